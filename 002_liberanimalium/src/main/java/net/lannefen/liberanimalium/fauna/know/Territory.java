package net.lannefen.liberanimalium.fauna.know;

import java.util.Set;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.identity.Temper;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The territory faculty. A territorial creature settles a home centre where it stands,
 * its claim sized by {@link Trait#DOMINANCE}, and drifts that centre toward itself while it
 * dwells inside the claim. A lost contest exiles it from a rival's claim until a given tick.
 */
public final class Territory implements Faculty {
    @Override public String id() { return "territory"; }

    @Override public void integrate(FacultyContext ctx) {
        // The behaviour passed here is null, so a tick through this faculty never counts as
        // dwelling and never drifts the home centre.
        tick(ctx.handle(), ctx.temper(), null, ctx.now());
    }

    /** Behaviours that count as the creature being at home. */
    private static final Set<String> DWELLING_BEHAVIORS = Set.of("wander", "rest", "social", "idle", "forage");

    /**
     * The home centre in the form kept through the handle by settle; positions are read from
     * homeNow, which resolve re-derives from this each tick.
     */
    @Nullable private Vec3 homeCenter = null;
    /** The home centre re-read to where it now lies; refreshed every tick. */
    @Nullable private Vec3 homeNow = null;
    /**
     * Zero for a non-territorial animal and while an exile runs, which makes homeAdvantage(Vec3)
     * return 0.
     */
    private float radius = 0f;
    /** An anchor that overrides the settled home centre, if one is set — see {@link #setRoostAnchor}. */
    @Nullable private BlockPos roostAnchor = null;
    /** The rival claim an exile keeps the creature out of, stored like {@link #homeCenter}. */
    @Nullable private Vec3 avoidedCenter = null;
    @Nullable private Vec3 avoidedNow = null;
    /** The handle last ticked — {@link #setExile} stores the avoided centre through it. */
    @Nullable private AnimalHandle body;
    /**
     * Like the expiry tick, reset to zero whenever the exile record is dropped.
     */
    private float avoidedRadius = 0f;
    private long exileExpiryTick = 0L;

    /**
     * Territory radius in blocks from the {@link Trait#DOMINANCE} axis: the dominance,
     * clamped to {@code [0,1]}, lerped across {@code [16,64]}.
     */
    public static float territoryRadius(float dominance) {
        // Dominance 0.5 gives 40 blocks; 1.5 clamps to 1 and gives 64; -1 gives 16.
        float t = net.minecraft.util.Mth.clamp(dominance, 0f, 1f);
        return net.minecraft.util.Mth.lerp(t, KnowTuning.TERRITORY_MIN_RADIUS, KnowTuning.TERRITORY_MAX_RADIUS);
    }

    /**
     * The home advantage at {@code distance} blocks from the home centre:
     * {@code clamp(1 - distance/radius, 0, 1)}. At the centre it is {@code 1.0}; at or
     * beyond the radius, {@code 0.0}.
     *
     * @param distance blocks between the place judged and the home centre
     * @param radius   territory radius from {@link #territoryRadius}; a non-positive radius gives {@code 0}
     * @return the multiplier in {@code [0,1]}
     */
    public static float homeAdvantage(double distance, float radius) {
        if (radius <= 0f) return 0f;
        // Distance 10 in a radius of 40 gives 0.75; distance 50 gives 0.
        return (float) net.minecraft.util.Mth.clamp(1.0 - distance / radius, 0.0, 1.0);
    }

    /** Whether {@code pos} lies within {@code radius} blocks of {@code home}. */
    public static boolean withinClaim(Vec3 home, Vec3 pos, float radius) {
        // Squared on both sides, so no square root is taken; a point exactly on the radius counts
        // as inside.
        return pos.distanceToSqr(home) <= (double) radius * radius;
    }

    /**
     * The home centre moved a small step toward {@code pos} while the creature is
     * dwelling; returned unchanged otherwise.
     */
    public static Vec3 drift(Vec3 home, Vec3 pos, boolean dwelling) {
        // Each call closes 5% of the gap: home at x 0 and creature at x 20 gives x 1. Repeated
        // every tick, the gap shrinks geometrically rather than the centre jumping.
        if (!dwelling) return home;
        // A slow, damped step toward where the creature is.
        return new Vec3(
            net.minecraft.util.Mth.lerp(KnowTuning.TERRITORY_DRIFT_EMA, home.x, pos.x),
            net.minecraft.util.Mth.lerp(KnowTuning.TERRITORY_DRIFT_EMA, home.y, pos.y),
            net.minecraft.util.Mth.lerp(KnowTuning.TERRITORY_DRIFT_EMA, home.z, pos.z));
    }

    /**
     * Whether the creature is currently exiled: a record is held, it has not expired, and
     * the creature is inside the avoided territory.
     *
     * @param hasRecord        an exile record is held
     * @param distanceToCenter blocks from the body to the avoided centre
     * @param radius           the avoided territory radius
     * @param expiry           the tick the exile lapses
     * @param now              the current game time
     * @return whether the exile is active and the creature is inside the avoided territory
     */
    public static boolean isExiled(boolean hasRecord, double distanceToCenter, float radius, long expiry, long now) {
        // Both bounds are strict: at the expiry tick itself, or exactly on the radius, the
        // creature is not exiled.
        return hasRecord && now < expiry && distanceToCenter < radius;
    }

    /**
     * The full territory tick. Non-territorial animals hold no claim; their home centre is
     * the roost anchor, if any. Territorial animals settle a home centre where they stand
     * when they have none and no exile is running, and once an exile lapses. A roost anchor
     * overrides the settled centre. Otherwise the centre drifts toward the creature only
     * while it is dwelling inside its claim (see {@link #drift}).
     */
    public void tick(AnimalHandle handle, Temper temper, @Nullable String activeBehavior, long gameTime) {
        // Recorded before anything else, so a setExile call after any tick stores its centre
        // through this handle.
        this.body = handle;
        // Re-read the stored places to where they now lie; ones that can't be placed are dropped.
        resolve(handle);
        boolean isTerritorial = handle.species().social().territorial();

        if (!isTerritorial) {
            radius = 0f;
            if (roostAnchor != null) {
                settle(handle, Vec3.atCenterOf(roostAnchor));
            } else {
                homeCenter = null;
                homeNow = null;
            }
            return;
        }

        float baseRadius = territoryRadius(temper.get(Trait.DOMINANCE));
        // While an exile runs the animal holds no claim of its own; once it lapses the
        // record is cleared and the animal settles where it stands.
        if (avoidedCenter != null) {
            // The exile lapses at the expiry tick itself, matching the strict now < expiry in
            // isExiled.
            if (gameTime >= exileExpiryTick) {
                avoidedCenter = null;
                avoidedNow = null;
                avoidedRadius = 0f;
                exileExpiryTick = 0L;
                // The new home is where the creature stands now, not the home it held before the
                // exile.
                settle(handle, handle.bodyPosition());
                radius = baseRadius;
            } else {
                // No radius while exiled, so the drift step below is skipped and the home
                // advantage is 0.
                radius = 0f;
            }
        }
        // No home centre and no exile: settle where the body stands now.
        if (homeCenter == null && avoidedCenter == null) {
            settle(handle, handle.bodyPosition());
            radius = baseRadius;
        } else if (avoidedCenter == null && radius <= 0f) {
            // An exile record dropped by resolve leaves the kept home; its claim comes back.
            radius = baseRadius;
        }

        // The early return means a set anchor never drifts.
        if (roostAnchor != null) {
            // A roost anchor is the home centre outright.
            settle(handle, Vec3.atCenterOf(roostAnchor));
            radius = baseRadius;
            return;
        }

        if (homeNow != null && radius > 0f && avoidedCenter == null) {
            boolean dwelling = activeBehavior != null
                && DWELLING_BEHAVIORS.contains(activeBehavior.toLowerCase());
            boolean inside = withinClaim(homeNow, handle.bodyPosition(), radius);
            if (dwelling && inside) {
                // Settles again every dwelling tick, so the kept form follows the drifted centre.
                settle(handle, drift(homeNow, handle.bodyPosition(), true));
            }
        }
    }

    /** Store a (re)settled home: kept through the handle, and live as given. */
    private void settle(AnimalHandle handle, Vec3 home) {
        homeCenter = handle.keepPlace(home);
        homeNow = home;
    }

    /** Re-express both stored places to where they now lie. An avoided place that can no
     *  longer be placed drops the whole exile record. */
    private void resolve(AnimalHandle handle) {
        // A home that can't be placed is dropped. A territorial animal with no exile then settles
        // where it stands later in the same tick.
        homeNow = homeCenter == null ? null : handle.placeNow(homeCenter);
        if (homeNow == null) homeCenter = null;
        avoidedNow = avoidedCenter == null ? null : handle.placeNow(avoidedCenter);
        if (avoidedCenter != null && avoidedNow == null) {
            avoidedCenter = null;
            avoidedRadius = 0f;
            exileExpiryTick = 0L;
        }
    }

    /**
     * The home advantage at {@code pos} against the current home centre and radius —
     * {@code clamp(1 - dist/r, 0, 1)}, or {@code 0} with no centre or no radius (as during
     * an {@linkplain #setExile exile}).
     *
     * @param pos the place to judge; non-null
     * @return the multiplier in {@code [0,1]}
     */
    public float homeAdvantage(Vec3 pos) {
        // Home 10 blocks from pos with radius 40 gives 0.75.
        if (homeNow == null || radius <= 0f) return 0f;
        return homeAdvantage(homeNow.distanceTo(pos), radius);
    }

    /**
     * Whether {@code pos} is inside a territory this creature is exiled from, while the
     * exile has not expired.
     *
     * @param pos the place to judge; non-null
     * @param now the current game time, for the expiry comparison
     * @return whether a held exile record covers {@code pos} and is still unexpired
     * @see #isExiled
     */
    public boolean isExiledFrom(Vec3 pos, long now) {
        // Returns early on a dropped or expired record; isExiled then only adds the distance test.
        if (avoidedNow == null || now >= exileExpiryTick) return false;
        return isExiled(true, avoidedNow.distanceTo(pos), avoidedRadius, exileExpiryTick, now);
    }

    /**
     * Whether an exile record is held and has not yet expired.
     *
     * @param now the current game time, for the expiry comparison
     * @return whether the exile is live
     */
    public boolean isExileActive(long now) {
        // Reads the kept centre; after resolve, a kept centre that can't be placed has already
        // been cleared.
        return avoidedCenter != null && now < exileExpiryTick;
    }

    /**
     * Record a contest lost: exile the creature from the {@code winnerCenter} territory,
     * with the winner's radius, until {@code expiryTick}, and drop its own claim radius.
     *
     * @param winnerCenter the winning rival's home centre; non-null
     * @param winnerRadius the winner's territory radius
     * @param expiryTick   game-time tick at which the exile lapses
     */
    public void setExile(Vec3 winnerCenter, float winnerRadius, long expiryTick) {
        // Stored through the last ticked handle when there is one.
        this.avoidedCenter = body == null ? winnerCenter : body.keepPlace(winnerCenter);
        // The live form is used as given until the next tick's resolve re-derives it.
        this.avoidedNow = winnerCenter;
        this.avoidedRadius = winnerRadius;
        this.exileExpiryTick = expiryTick;
        // No claim of its own while exiled.
        this.radius = 0f;
    }

    /**
     * Returns the live centre, not the kept form.
     */
    @Nullable public Vec3 homeCenter() { return homeNow; }
    public float radius() { return radius; }

    /** The roost anchor overriding the settled home centre, if set ({@link #setRoostAnchor}). */
    @Nullable public BlockPos roostAnchor() { return roostAnchor; }

    /**
     * Set or clear the roost anchor. While set it is the home centre; for a
     * non-territorial animal it is the only home centre it ever has.
     *
     * @param anchor the anchor position, or {@code null} to clear it
     */
    public void setRoostAnchor(@Nullable BlockPos anchor) { this.roostAnchor = anchor; }

    /** The centre of the territory an exile keeps the creature out of. */
    @Nullable public Vec3 avoidedCenter() { return avoidedNow; }
    public float avoidedRadius() { return avoidedRadius; }

    /** The game time the exile lapses at — zero when no exile is held. */
    public long exileExpiryTick() { return exileExpiryTick; }

    /**
     * The ticks the exile still has to run at {@code now}.
     *
     * @param now the current game time
     * @return ticks until {@link #exileExpiryTick()}, never negative; {@code 0} with nothing avoided
     */
    public long exileRemaining(long now) {
        // Clamped at zero: an expiry of 1000 read at tick 1200 gives 0, not -200.
        return avoidedCenter == null ? 0L : Math.max(0L, exileExpiryTick - now);
    }
}
