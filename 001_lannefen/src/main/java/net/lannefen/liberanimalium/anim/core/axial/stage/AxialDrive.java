package net.lannefen.liberanimalium.anim.core.axial.stage;

import net.lannefen.liberanimalium.anim.core.axial.AxialSpec;
import net.lannefen.liberanimalium.anim.core.math.GameMath;
import net.lannefen.liberanimalium.anim.core.math.Vec3;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.RigWrite;

final class AxialDrive
{
    private AxialDrive() {}

    /**
     * Adds the look-direction drive bends onto the drive bones: steps the drives once per elapsed tick,
     * eases the per-bone gains and interpolates them across the partial tick.
     */
    static void apply(AxialHost host, AxialSpec axial, AxialBody st, RigWrite write, float partialTick, boolean chains)
    {
        // Nothing is done when there are no drive rows.
        if (st.drives == null || st.drives.size() == 0) return;
        if (!host.creature() || !host.turns()) return;
        boolean grounded = host.grounded();
        // Step the drives over every tick since the last one; a rewind or a long gap resets them.
        int tick = host.tick();
        if (st.drivenTick != tick)
        {
            // The first call after resolve steps exactly one tick.
            int dt = st.drivenTick == Integer.MIN_VALUE ? 1 : tick - st.drivenTick;
            // A negative gap means a rewind; more than 20 ticks is too long to replay. Either way
            // the drives are cleared and stepped once.
            if (dt < 0 || dt > 20)
            {
                st.drives.clear();
                dt = 1;
            }
            // Steps once per elapsed tick, k counting down from dt-1 to 0.
            for (int k = dt - 1; k >= 0; k--)
            {
                Vec3 omega = host.omega(Math.min(k, 30));
                st.drives.step(omega.x, omega.y, omega.z);
            }
            st.drivenTick = tick;
            for (int i = 0; i < st.driveBones.length; i++)
            {
                // The previous tick's gain is kept so the partial tick can interpolate between it
                // and the new one.
                st.gainBefore[i] = st.gainNow[i];
                double want = gain(st.driveSection[i], axial, grounded, host.aquatic(), chains);
                // Eased gains close 35% of the gap each tick: from 0 toward 1 they run 0.35,
                // 0.5775, 0.725.
                st.gainNow[i] = st.driveEased[i] ? st.gainNow[i] + (want - st.gainNow[i]) * 0.35 : want;
            }
        }
        // Apply each bend, in degrees, scaled by its gain.
        double[] bend = new double[3];
        for (int k = 0; k < st.driveRefs.length; k++)
        {
            Bone bone = st.driveRefs[k];
            int i = st.driveRow[k];
            double g = st.driveEased[i] ? GameMath.lerp(partialTick, st.gainBefore[i], st.gainNow[i])
                : st.gainNow[i];
            // A zero gain skips both the bend and the capture for that bone.
            if (g == 0) continue;
            st.drives.bend(i, partialTick, bend);
            // The constant is π/180, turning the degree bends into radians.
            bone.setRotX(bone.getRotX() + (float) (bend[0] * g * 0.01745329238474369));
            bone.setRotY(bone.getRotY() + (float) (bend[1] * g * 0.01745329238474369));
            bone.setRotZ(bone.getRotZ() + (float) (bend[2] * g * 0.01745329238474369));
            // Captured after the write so the stored value includes this bend.
            AxialStage.capture(write, bone.getName());
        }
    }

    /**
     * Drive gain for a section: the authored ground, water or air gain; without one, 1, or 0 for
     * non-spine sections on the ground while chains run.
     */
    private static double gain(String section, AxialSpec axial, boolean grounded, boolean aquatic, boolean chains)
    {
        boolean chained = !section.equals("spine");
        // For example, a neck section on the ground while chains run falls back to 0; the spine
        // falls back to 1.
        double fallback = chained && chains && grounded ? 0 : 1;
        AxialSpec.Gains g = axial.section(section).drive();
        if (g == null) return fallback;
        // Ground takes precedence; the water gain applies only when not grounded and aquatic, and
        // air covers the rest.
        return grounded ? g.ground() : aquatic ? g.water() : g.air();
    }
}
