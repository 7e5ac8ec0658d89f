package net.lannefen.liberanimalium.render;

import java.util.List;

import net.lannefen.liberanimalium.anim.core.limb.LegTurn;
import net.lannefen.liberanimalium.anim.core.rig.BoneAxis;
import net.lannefen.liberanimalium.anim.core.rig.RigWrite;
import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.RigPass;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.LegTurnComponent;
import net.minecraft.util.Mth;

/**
 * leg_turn — adds the leg bends from {@link LegTurnComponent} (in degrees) onto the
 * leg bones' rotations.
 */
final class LegTurnPass implements RigPass {
    @Override public String name() { return "leg_turn"; }

    @Override
    public void solve(RigFrame frame) {
        if (!(frame.body instanceof FaunaBase body)) return;
        LegTurnComponent lt = body.componentRegistry.get(LegTurnComponent.class);
        if (lt == null) return;
        List<LegTurn.Leg> legs = lt.legs();
        double[] d = new double[3];
        // Every leg is applied under each prefix of the rig spec.
        for (String prefix : frame.spec.prefixes()) {
            for (int i = 0; i < legs.size(); i++) {
                String bone = prefix + legs.get(i).bone();
                if (!frame.write.has(bone)) continue;     // this model has no such leg — skip.
                // bend fills d with the X, Y and Z bends in degrees.
                lt.bend(i, frame.partialTick, d);
                // Degrees to radians, added once per axis against the bone's memo.
                float[] mem = lt.writtenOn(bone);
                // Multiplying degrees by π/180 gives radians; for example, 90° becomes about
                // 1.5708.
                addOnce(frame.write, bone, BoneAxis.ROT_X, (float) (d[0] * Mth.DEG_TO_RAD), mem, 0);
                addOnce(frame.write, bone, BoneAxis.ROT_Y, (float) (d[1] * Mth.DEG_TO_RAD), mem, 1);
                addOnce(frame.write, bone, BoneAxis.ROT_Z, (float) (d[2] * Mth.DEG_TO_RAD), mem, 2);
            }
        }
    }

    /**
     * Apply {@code delta} to a bone axis without stacking it on its own earlier write.
     * {@code memo[i]} holds the value this method last left on the axis and
     * {@code memo[3 + i]} the delta it added then. When the axis still holds that value,
     * the previous delta is taken out before the new one goes on; otherwise the new delta
     * is added onto the current value.
     */
    static void addOnce(RigWrite write, String bone, BoneAxis axis, float delta, float[] memo, int i) {
        float cur = write.read(bone, axis);
        // A NaN memo means this axis was never written here; 1e-6 absorbs float round-off.
        boolean untouched = !Float.isNaN(memo[i]) && Math.abs(cur - memo[i]) < 1e-6f;
        // Example: the memo left 0.3 after adding 0.1. If cur is still 0.3, base is 0.2 and a new
        // delta of 0.15 gives 0.35. If another pass moved cur to 0.5, base stays 0.5 and the
        // result is 0.65.
        float base = untouched ? cur - memo[3 + i] : cur;
        write.add(bone, axis, (base + delta) - cur);
        // The value is read back rather than computed, so the memo matches what the write actually
        // holds.
        memo[i] = write.read(bone, axis);
        memo[3 + i] = delta;
    }
}
