package net.lannefen.liberanimalium.render;

import net.lannefen.liberanimalium.anim.core.axial.AxialSpec;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Applies the shared inertial drives to the driven bones: steps the drives once per entity
 *  tick, eases each row's gain, and adds the resulting bend to each driven bone's rotation. */
final class AxialDrive {
    private AxialDrive() {}

    /** Steps the drives with the flight rotation component's angular rate for every elapsed
     *  tick, updates each row's gain, then adds each row's bend, scaled by its gain, to the
     *  driven bones. Does nothing without drives, a body or its rotation component. */
    static void apply(RigFrame frame, Entity self, FaunaBase body, AxialBody st, boolean chains) {
        // An empty drive set or missing body leaves the bones untouched, and drivenTick is not
        // advanced.
        if (st.drives == null || st.drives.size() == 0 || body == null) return;
        FaunaFlightRotationComponent rot = body.componentRegistry.get(FaunaFlightRotationComponent.class);
        if (rot == null) return;
        // Climbing counts as grounded, so climbing uses ground gains and the grounded fallback.
        boolean grounded = body.getTransportMode() == TransportMode.GROUNDED || body.isClimbing();
        net.lannefen.liberanimalium.anim.core.axial.AxialSpec axial = frame.spec.axial();
        // Step once per elapsed tick, oldest first. A backwards or long gap clears the drives
        // and steps a single tick; the first tick also steps once.
        if (st.drivenTick != self.tickCount) {
            // The sentinel is special-cased because tickCount minus MIN_VALUE would overflow.
            int elapsed = st.drivenTick == Integer.MIN_VALUE ? 1 : self.tickCount - st.drivenTick;
            // More than 20 missed ticks, or a clock that ran backwards, drops the drive history
            // instead of replaying stale rates.
            if (elapsed < 0 || elapsed > 20) {
                st.drives.clear();
                elapsed = 1;
            }
            // k is how many ticks ago the sample was taken, so the replay runs from oldest to
            // newest.
            for (int k = elapsed - 1; k >= 0; k--) {
                Vec3 omega = rot.getLocalOmegaAtLag(Math.min(k, 30), 0f);
                st.drives.step(omega.x, omega.y, omega.z);
            }
            st.drivenTick = self.tickCount;
            // Keep the previous gain for partial-tick interpolation; eased rows move part of the
            // way toward the target each tick, the rest snap to it.
            for (int i = 0; i < st.driveBones.length; i++) {
                st.gainBefore[i] = st.gainNow[i];
                double want = gain(st.driveSection[i], axial, grounded,
                        body.isAquatic(), chains);
                // Eased rows close 35% of the gap per tick. From 0 toward 1 the gain goes 0.35,
                // 0.58, 0.73.
                st.gainNow[i] = st.driveEased[i]
                        ? st.gainNow[i] + 0.35 * (want - st.gainNow[i]) : want;
            }
        }
        // Scratch written by bend for each ref in turn.
        double[] bend = new double[3];
        for (int k = 0; k < st.driveRefs.length; k++) {
            Bone bone = st.driveRefs[k];
            int i = st.driveRow[k];
            // Eased rows interpolate their gain across the partial tick.
            double g = st.driveEased[i]
                    ? Mth.lerp(frame.partialTick, st.gainBefore[i], st.gainNow[i]) : st.gainNow[i];
            // A zero gain adds no bend and records no capture for this bone.
            if (g == 0) continue;
            st.drives.bend(i, frame.partialTick, bend);
            // bend[] is in degrees; add it to the bone's X/Y/Z rotation in radians.
            bone.setRotX(bone.getRotX() + (float) (bend[0] * g * Mth.DEG_TO_RAD));
            bone.setRotY(bone.getRotY() + (float) (bend[1] * g * Mth.DEG_TO_RAD));
            bone.setRotZ(bone.getRotZ() + (float) (bend[2] * g * Mth.DEG_TO_RAD));
            // Record the bone's rotation with the drive included.
            AxialPass.capture(frame, bone.getName());
        }
    }

    /** One drive row's gain: the section's authored gains for the current medium when it has
     *  them, else 0 for non-spine sections on the ground while chains run, and 1 otherwise. */
    private static double gain(String section, net.lannefen.liberanimalium.anim.core.axial.AxialSpec axial,
                               boolean grounded, boolean aquatic, boolean chains) {
        boolean chained = !section.equals("spine");
        // Without authored gains, non-spine sections stay still on the ground while chains run, so
        // chains and drives do not both bend them.
        double fallback = (chained && chains && grounded) ? 0.0 : 1.0;
        AxialSpec.Gains g = axial.section(section).drive();
        if (g == null) return fallback;
        // Ground takes precedence over water; air applies only when neither is true.
        return grounded ? g.ground() : (aquatic ? g.water() : g.air());
    }
}
