package net.lannefen.liberanimalium.render.limbs;

import net.lannefen.liberanimalium.anim.core.limb.Limb;
import net.lannefen.liberanimalium.anim.core.limb.LimbRig;
import net.lannefen.liberanimalium.anim.core.limb.LimbState;
import net.lannefen.liberanimalium.anim.rig.Footing;
import net.lannefen.liberanimalium.chassis.FaunaBase;

/**
 * Step feedback from the solved plant facts: a limb's change into the planted state is a
 * landing, which emits ground dust at the limb's foot.
 *
 * <p>Each limb's {@code down} is derived from its current plant share: {@code >= 0.5} is
 * down, {@code < 0} is lifted, and anything between (or NaN) keeps the previous state.
 */
public final class Footfalls {
    private Footfalls() {}

    /**
     * One limb's planted state from its plant share, keeping {@code was} when the share is
     * undecided.
     */
    static boolean down(boolean was, double share) {
        // Between 0 and 0.5 the previous state holds, so a share that drops from 0.6 to 0.3 stays
        // down and cannot fire a second landing.
        if (Double.isNaN(share)) return was;
        if (share >= 0.5) return true;
        if (share < 0.0) return false;
        return was;
    }

    /**
     * At most once per host tick: updates each limb's planted state and emits ground dust for
     * every foot that landed this tick.
     * @param body the host the footfalls land on
     * @param rig the rig carrying the limbs' plant states
     */
    public static void tick(FaunaBase body, LimbRig rig) {
        int tick = body.tickCount;
        // A second call in the same tick returns here, so each landing fires dust once.
        if (rig.footfallTick == tick) return;
        rig.footfallTick = tick;
        // Horizontal body motion since the last ground sample, passed along to the dust.
        Footing foot = body.footing();
        net.minecraft.world.phys.Vec3 was = foot.groundOld();
        double vx = foot.x() - was.x, vz = foot.z() - was.z;
        for (Limb limb : rig.limbs) {
            LimbState st = limb.st;
            // Only limbs solved this tick and holding a foot target take part; the others keep
            // their down state.
            if (st.tick != tick || st.footTarget == null) continue;
            boolean down = down(st.down, st.plant.share);
            // Only the change from lifted to down counts as a landing.
            boolean landed = down && !st.down;
            st.down = down;
            if (landed) {
                // Ticks since this limb last landed; the first landing counts as 8.
                int stride = st.landedTick == Integer.MIN_VALUE ? 8 : tick - st.landedTick;
                st.landedTick = tick;
                // Unresolved ground falls back to the body's height.
                double groundY = Double.isNaN(st.groundY) ? foot.y() : st.groundY;
                // The dust lands at the foot target's x and z at ground height, mapped through the
                // footing's toWorld.
                net.minecraft.world.phys.Vec3 at = foot.toWorld(new net.minecraft.world.phys.Vec3(
                        st.footTarget.x, groundY, st.footTarget.z));
                net.lannefen.liberanimalium.render.vfx.FootDust.footfall(
                        body, at.x, at.y, at.z, vx, vz, stride);
            }
        }
    }
}
