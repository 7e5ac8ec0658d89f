package net.lannefen.liberanimalium.fauna.know;

import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.lannefen.liberanimalium.fauna.identity.Temper;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** An animal's courage before a threat: its bravery, lifted by kin close by
 *  or by a bond. */
public final class Courage {

    private Courage() {
    }

    /** The felt courage from bravery, sympathy and the count of kin near. */
    public static float of(float bravery, float sympathy, int kin) {
        // While lift stays in 0..1, courage stays between bravery and 1.
        return bravery + (1f - bravery) * lift(sympathy, kin);
    }

    /** Bravery lifted by a bond, up to a fixed share of the remaining range. */
    public static float withBond(float bravery, float bond) {
        // A full bond closes 60% of the gap: bravery 0.5 with bond 1 gives 0.8.
        return bravery + (1f - bravery) * 0.6f * Mth.clamp(bond, 0f, 1f);
    }

    /** How much nearby kin lift a mind's courage; more sympathy, more lift. */
    public static float lift(float sympathy, int kin) {
        // Lift saturates toward 0.6 times sympathy. Two kin give half of that: sympathy 1 and kin
        // 2 give 0.3. A count of zero or less gives no lift.
        return kin <= 0 ? 0f : KnowTuning.COURAGE_LIFT * sympathy * kin / (kin + KnowTuning.COURAGE_HALF_KIN);
    }

    /** The calming factor a given lift gives. */
    public static float calm(float lift) {
        // A negative lift counts as none, so the factor is never below 1. The full lift of 0.6
        // gives 1.96.
        return 1f + KnowTuning.COURAGE_CALM * Math.max(0f, lift);
    }

    /** The felt courage from a temper and the kin it can see near a point. */
    public static float of(Temper temper, Iterable<Representation> known, Vec3 at) {
        return of(temper.get(Trait.BRAVERY), temper.get(Trait.SYMPATHY), kinNear(known, at));
    }

    /** Visible non-player pack members within sixteen blocks of a point. */
    public static int kinNear(Iterable<Representation> known, Vec3 at) {
        // squared range
        double range = KnowTuning.COURAGE_RANGE * KnowTuning.COURAGE_RANGE;
        int kin = 0;
        for (Representation rep : known) {
            // Only visible pack members count, at their last known position; players never count,
            // even in the pack. Distances stay squared to skip a square root.
            if (rep.relation().type() == RelationType.PACK && !rep.isPlayer() && rep.visible()
                    && rep.lastKnownPos().distanceToSqr(at) <= range) {
                kin++;
            }
        }
        return kin;
    }

}
