package net.lannefen.liberanimalium.fauna.know;

import java.util.Set;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.identity.Temper;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A creature's territory: the spot it treats as its own and the radius of ground it claims around it. Dominance sets
 * its reach. A territorial animal claims its current position on first pass, and while it dwells inside its claim the
 * home drifts toward where it stands. After a lost contest it avoids the winner's ground until its exile expires.
 */
public final class Territory implements Faculty {

    @Override
    public String id() {
        return "territory";
    }

    @Override
    public void integrate(FacultyContext ctx) {
        tick(ctx.handle(), ctx.temper(), null, ctx.now());
    }

    /** Behaviours during which an animal lingers around its centre. */
    private static final Set<String> DWELLING_BEHAVIORS = Set.of("wander", "rest", "social", "idle", "forage");
    @Nullable private Vec3 homeCenter = null; // keep-space centre, resolved like a memory place
    // The resolved forms, recomputed each pass; the stored fields hold the keep-space.
    @Nullable private Vec3 homeNow = null;
    @Nullable private Vec3 avoidedNow = null;
    private float radius = 0f;

    /** The owner's roost anchor. */
    @Nullable private BlockPos roostAnchor = null;

    /**
     * The winner's home centre after a territorial loss. Separate from {@link #homeCenter}: home is the ground the
     * animal keeps returning to; this is the rival's ground it has been chased off until {@link #avoidedUntilTick}.
     */
    @Nullable private Vec3 avoidedCenter = null; // keep-space centre, resolved like a memory place
    /**
     * The last handle seen by tick. setExile uses it to store the winner's centre in keep-space,
     * and keeps the raw centre if no tick has run yet.
     */
    @Nullable private AnimalHandle body;

    private float avoidedRadius = 0f;
    private long avoidedUntilTick = 0L;
    /**
     * Radius from dominance alone, growing linearly from 16 to 64 blocks.
     */
    public static float territoryRadius(float dominance) {
        float t = Mth.clamp(dominance, 0f, 1f);
        // Dominance 0 gives 16 blocks, 0.5 gives 40, 1 gives 64; values outside 0..1 are clamped
        // first.
        return Mth.lerp(t, KnowTuning.TERRITORY_MIN_RADIUS, KnowTuning.TERRITORY_MAX_RADIUS);
    }

    /**
     * The home advantage: 0 at or beyond the radius, rising towards 1 at the home centre.
     */
    public static float homeAdvantage(double distFromHome, float radius) {
        if (radius <= 0f) {
            return 0f;
        }
        // Linear falloff: radius 40 at distance 10 gives 0.75.
        return (float) Mth.clamp(1.0 - distFromHome / radius, 0.0, 1.0);
    }

    /** Whether {@code pos} lies within {@code radius} of {@code center}. */
    public static boolean withinClaim(Vec3 center, Vec3 pos, float radius) {
        // Compares squared distances to avoid a square root; radius is widened to double before
        // squaring.
        return pos.distanceToSqr(center) <= (double) radius * radius;
    }

    /** Where the home moves: while the animal holds the ground ({@code holding}) it eases 5% toward the body; otherwise it stays put. */
    public static Vec3 drift(Vec3 home, Vec3 bodyPos, boolean holding) {
        if (!holding) {
            return home;
        }
        // Each call moves 5% of the gap: home x 0 and body x 20 gives 1.0.
        return new Vec3(
                Mth.lerp(KnowTuning.TERRITORY_DRIFT_EMA, home.x, bodyPos.x),
                Mth.lerp(KnowTuning.TERRITORY_DRIFT_EMA, home.y, bodyPos.y),
                Mth.lerp(KnowTuning.TERRITORY_DRIFT_EMA, home.z, bodyPos.z));
    }

    /** Whether exile from a won claim is in force: there is a recorded ground, its window has not closed, and the animal stands on it. */
    public static boolean isExiled(boolean avoidedSet, double distFromVanquished, float avoidedRadius,
                                   long avoidedUntilTick, long now) {
        // Both tests are strict, so standing exactly on the edge or at the expiry tick is not
        // exile.
        return avoidedSet && now < avoidedUntilTick && distFromVanquished < avoidedRadius;
    }

    /**
     * Runs resolve first, so every later step sees this pass's resolved home and exile. integrate
     * passes a null behaviour, so that route never drifts the home.
     */
    public void tick(AnimalHandle handle, Temper temper, @Nullable String activeBehavior, long gameTime) {
        this.body = handle;
        resolve(handle);
        boolean territorial = handle.species().social().territorial();
        // An owned animal is anchored to its roost, else the halter home, else its body. It
        // returns before the exile checks, so the radius here follows dominance even while exiled.
        if (Halter.of(handle).ownerId() != null) {
            Vec3 care = roostAnchor != null ? Vec3.atCenterOf(roostAnchor) : Halter.of(handle).home();
            this.settle(handle, care != null ? care : handle.bodyPosition());
            this.radius = territorial ? territoryRadius(temper.get(Trait.DOMINANCE)) : 0f;
            return;
        }
        // A non-territorial animal defends nothing; its home is only the roost anchor, or null
        // without one.
        if (!territorial) {
            this.radius = 0f;
            if (roostAnchor != null) {
                this.settle(handle, Vec3.atCenterOf(roostAnchor));
            } else {
                this.homeCenter = null;
                this.homeNow = null;
            }
            return;
        }
        float baseRadius = territoryRadius(temper.get(Trait.DOMINANCE));
        // An expired exile clears and the animal resettles where it stands; an active one holds the radius at zero.
        if (avoidedCenter != null) {
            if (gameTime >= avoidedUntilTick) {
                avoidedCenter = null;
                avoidedNow = null;
                avoidedRadius = 0f;
                avoidedUntilTick = 0;
                this.settle(handle, handle.bodyPosition());
                this.radius = baseRadius;
            } else {
                this.radius = 0f;
            }
        }
        // First claim: settle on the current position.
        if (homeCenter == null && avoidedCenter == null) {
            this.settle(handle, handle.bodyPosition());
            this.radius = baseRadius;
        } else if (avoidedCenter == null && radius <= 0f) {
            // An exile record dropped by resolve leaves the kept home; its claim comes back.
            this.radius = baseRadius;
        }
        // A roost anchor overrides the claimed home and restores the full radius, even during an
        // active exile.
        if (roostAnchor != null) {
            this.settle(handle, Vec3.atCenterOf(roostAnchor));
            this.radius = baseRadius;
            return;
        }
        // While the animal dwells inside its claim, the home drifts toward it.
        if (homeNow != null && radius > 0f && avoidedCenter == null) {
            // Behaviour names are matched case-insensitively against the dwelling set.
            boolean dwelling = activeBehavior != null && DWELLING_BEHAVIORS.contains(activeBehavior.toLowerCase());
            boolean holding = dwelling && withinClaim(homeNow, handle.bodyPosition(), radius);
            if (holding) {
                this.settle(handle, drift(homeNow, handle.bodyPosition(), true));
            }
        }
    }

    /**
     * Keeps the stored keep-space form and this pass's resolved form in step.
     */
    private void settle(AnimalHandle handle, Vec3 home) {
        this.homeCenter = handle.keepPlace(home);
        this.homeNow = home;
    }

    private void resolve(AnimalHandle handle) {
        // If the kept home no longer resolves it is dropped, so the next territorial pass
        // re-claims at the body's position.
        this.homeNow = this.homeCenter == null ? null : handle.placeNow(this.homeCenter);
        if (this.homeNow == null) {
            this.homeCenter = null; // the kept ground no longer resolves
        }
        this.avoidedNow = this.avoidedCenter == null ? null : handle.placeNow(this.avoidedCenter);
        // An exile whose ground no longer resolves is cleared entirely, window included.
        if (this.avoidedCenter != null && this.avoidedNow == null) {
            this.avoidedCenter = null;
            this.avoidedRadius = 0f;
            this.avoidedUntilTick = 0;
        }
    }

    /** Home advantage for an animal at {@code pos}: 0 with no home centre or radius, rising to 1 at the centre. */
    public float homeAdvantage(Vec3 pos) {
        if (homeNow == null || radius <= 0f) {
            return 0f;
        }
        return homeAdvantage(homeNow.distanceTo(pos), radius);
    }

    /** Whether {@code pos} is on the ground this animal was exiled from and that window has not yet elapsed. */
    public boolean isExiledFrom(Vec3 pos, long now) {
        if (avoidedNow == null || now >= avoidedUntilTick) {
            return false;
        }
        return isExiled(true, avoidedNow.distanceTo(pos), avoidedRadius, avoidedUntilTick, now);
    }

    /**
     * A recorded exile whose window has not closed, whether or not its centre currently resolves.
     */
    public boolean isExileActive(long now) {
        // Unlike isExiledFrom, this does not need the centre to resolve or a position to test.
        return avoidedCenter != null && now < avoidedUntilTick;
    }

    /**
     * Records a territorial loss: the winner's ground, its radius and until when to stay off it. Also drops this
     * animal's own defended radius to zero.
     */
    public void setExile(Vec3 winnerCenter, float radius, long exileUntilTick) {
        this.avoidedCenter = body == null ? winnerCenter : body.keepPlace(winnerCenter);
        this.avoidedNow = winnerCenter;
        this.avoidedRadius = radius;
        this.avoidedUntilTick = exileUntilTick;
        // While the exile lasts, tick keeps this at zero unless the owner or roost path resets it.
        this.radius = 0f;
    }

    /**
     * Returns the resolved form, not the stored keep-space centre.
     */
    @Nullable public Vec3 homeCenter() { return homeNow; }

    public float radius() { return radius; }
    @Nullable public BlockPos roostAnchor() { return roostAnchor; }

    public void setRoostAnchor(@Nullable BlockPos anchor) {
        this.roostAnchor = anchor;
    }

    @Nullable public Vec3 avoidedCenter() { return avoidedNow; }
    public float avoidedRadius() { return avoidedRadius; }
    public long exileExpiryTick() { return avoidedUntilTick; }
    /**
     * Zero once no exile is recorded; clamped at zero past the expiry tick.
     */
    public long exileRemaining(long gameTime) { return avoidedCenter == null ? 0L : Math.max(0L, avoidedUntilTick - gameTime); }
}
