package net.lannefen.liberanimalium.render;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import mod.azure.azurelib.common.model.AzBone;

import net.lannefen.liberanimalium.anim.rig.BoneAxis;
import net.lannefen.liberanimalium.anim.rig.BoneFk;
import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.RigPass;
import net.lannefen.liberanimalium.chassis.FaunaBase;

/** Scales the body by its growth stage through the root bone. */
final class SizePass implements RigPass {

    @Override
    public String name() {
        return "size";
    }

    @Override
    public void solve(RigFrame frame) {
        applySizeScaling(frame);
    }

    /**
     * The body's size expressed as a root scale, and the written positions of the
     * bones above the root scaled to match.
     */
    private static void applySizeScaling(RigFrame frame) {
        // The cast throws if the frame's body is not a FaunaBase.
        FaunaBase body = (FaunaBase) frame.body;
        float scale = frame.spec.size().scaleFor(body.getGrowthStage());
        String root = FaunaProceduralAnimator.first(frame, "root");
        // If the model has no root bone, it gets no size scaling at all, neither scale nor
        // positions.
        if (root == null) {
            return;
        }
        frame.write.set(root, BoneAxis.SCALE_X, scale);
        frame.write.set(root, BoneAxis.SCALE_Y, scale);
        frame.write.set(root, BoneAxis.SCALE_Z, scale);
        scaleMovesAbove(frame, body, root, scale);
    }

    /**
     * Scales the non-zero written positions of every ancestor of the root (the root
     * itself excluded), using {@link #WRITTEN} to skip a value this pass already wrote
     * so it is never scaled twice.
     */
    private static void scaleMovesAbove(RigFrame frame, FaunaBase body, String root, float scale) {
        AzBone bone = frame.model.getBoneOrNull(root);
        if (bone == null) {
            return;
        }
        List<AzBone> chain = BoneFk.ancestorsTopDown(bone, frame.model);
        Map<String, float[]> written = WRITTEN.computeIfAbsent(body, b -> new HashMap<>());
        // The last entry of the top-down chain is the root itself, so it is excluded. The root's
        // scale already covers it.
        for (int i = 0; i < chain.size() - 1; i++) {
            String name = chain.get(i).getName();
            if (!frame.write.has(name)) {
                continue;
            }
            // NaN never compares equal to any float, so the first value seen on each axis is
            // always scaled.
            float[] last = written.computeIfAbsent(name, n -> new float[] {Float.NaN, Float.NaN, Float.NaN});
            for (int a = 0; a < 3; a++) {
                // This relies on POS_X, POS_Y and POS_Z sitting consecutively in BoneAxis order.
                BoneAxis axis = BoneAxis.values()[BoneAxis.POS_X.ordinal() + a];
                float now = frame.write.read(name, axis);
                // Zero is left alone because scaling it changes nothing. A value equal to the last
                // one written is this pass's own output still in the buffer. For example, 2.0 at
                // scale 0.5 is stored as 1.0, and a later 1.0 is skipped rather than shrunk to
                // 0.5.
                if (now == 0.0f || now == last[a]) {
                    continue;
                }
                last[a] = now * scale;
                frame.write.set(name, axis, last[a]);
            }
        }
    }

    /** The scaled position this pass last wrote for each bone of each body. */
    private static final Map<FaunaBase, Map<String, float[]>> WRITTEN =
        Collections.synchronizedMap(new WeakHashMap<>());
}
