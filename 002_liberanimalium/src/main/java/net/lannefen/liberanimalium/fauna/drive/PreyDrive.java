package net.lannefen.liberanimalium.fauna.drive;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.Check;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.know.Wants;

/**
 * Hunt the most attractive prey the animal knows of, driven by hunger.
 */
public final class PreyDrive implements Drive {

    public static final String ID = "prey";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Wants.Want shows() {
        return Wants.Want.HUNGRY;
    }

    @Override
    public boolean occupies(DriveContext ctx) {
        return true;
    }

    @Override
    public String store() {
        return "hunger";
    }

    @Override
    public float score(DriveContext ctx) {
        // The need is hunger or the best food anyone provides, whichever is
        // larger, scaled by appetite.
        float need = Math.max(ctx.reservoir("hunger"), bestProvided(ctx)) * Arousal.appetite(ctx);
        if (need <= 0) {
            return 0;
        }
        float theta = BidShape.threshold(ctx.trait(Trait.AGGRESSION), 0.3f, 0.7f);
        Representation prey = bestPrey(ctx, null);
        float target = prey == null ? 0 : attract(ctx, prey);
        float bid = BidShape.felt(need, theta) * BidShape.gate(target, need);
        // Asked to hunt together: bid at least a share of the need.
        if (prey != null && askedToHuntTogether(ctx)) {
            // The shared-hunt floor only applies when some prey exists, and it is never more than
            // 0.35 times the need.
            bid = Math.max(bid, 0.35f * need);
        }
        return bid;
    }

    /**
     * @return whether a visible creature within 16 blocks has asked the animal
     *         to hunt together.
     */
    private static boolean askedToHuntTogether(DriveContext ctx) {
        for (Representation k : ctx.known()) {
            Check asked = k.asked();
            // Any visible creature, player or not, can make the request, as long as it is within
            // 16 blocks.
            if (asked != null && k.visible()
                && asked.engages() == Check.Engagement.HUNT_TOGETHER
                && ctx.estimate(k).distanceTo(ctx.position()) <= 16d) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the most anything known has provided.
     */
    public static float bestProvided(DriveContext ctx) {
        float best = 0;
        for (Representation k : ctx.known()) {
            // Starting from zero means negative provided values never count.
            if (k.provided() > best) {
                best = k.provided();
            }
        }
        return best;
    }

    /**
     * The prey it would hunt, elected by attraction with the current prey as
     * incumbent.
     */
    @Nullable
    public static Representation bestPrey(DriveContext ctx, @Nullable Representation current) {
        return Election.elect(ctx, current, k -> attract(ctx, k));
    }

    /**
     * @return how attractive this creature is as prey, clamped to [0, 1].
     */
    public static float attract(DriveContext ctx, Representation prey) {
        if (prey.relation().type() != net.lannefen.liberanimalium.fauna.api.RelationType.EATS) {
            return 0;
        }
        float intensity = prey.relation().intensity();
        if (intensity <= 0) {
            return 0;
        }
        float find = net.minecraft.util.Mth.clamp(prey.presence(), 0f, 1f);
        if (find <= 0) {
            return 0;
        }
        // Tethered or leashed prey is treated as right here.
        double distance = prey.tethered() || prey.leashHolder() != null ? 0d
            : ctx.estimate(prey).distanceTo(ctx.position());
        // Prey recently found unreachable draws only a quarter as much.
        float gate = prey.unreachableAt(ctx.age(), SurvivalTuning.PREY_PATIENCE_TICKS) ? SurvivalTuning.PREY_UNREACHABLE_GATE : 1f;
        // Whatever looms over the prey takes the edge off going for it.
        float clear = 1f - net.minecraft.util.Mth.clamp(prey.loom(), 0f, 1f);
        // The clamp matters for close prey. For example, a full draw at distance 0 is 2 before
        // clamping.
        return (float) net.minecraft.util.Mth.clamp(
            intensity * find * gate * clear / falloff(distance), 0d, 1d);
    }

    /**
     * @param distance from the animal to the prey
     * @return the divisor of the prey's draw: 0.5 at zero distance, growing
     *         with the distance to the power 1.5.
     */
    public static double falloff(double distance) {
        // Negative distances are floored at zero before the power. For example, distance 1 gives
        // 1, 4 gives 4.5 and 9 gives 14.
        return SurvivalTuning.PREY_DISTANCE_HALF * Math.pow(Math.max(0d, distance), SurvivalTuning.PREY_DISTANCE_EXPONENT)
            + SurvivalTuning.PREY_DISTANCE_HALF;
    }

}
