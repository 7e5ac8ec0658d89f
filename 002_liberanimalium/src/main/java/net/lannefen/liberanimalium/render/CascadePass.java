package net.lannefen.liberanimalium.render;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.lannefen.liberanimalium.anim.rig.BoneAxis;
import net.lannefen.liberanimalium.anim.rig.PointChain;
import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.RigPass;
import net.lannefen.liberanimalium.anim.rig.RigWrite;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FaunaSpineCascadeComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Spring cascades along spines: every spec prefix carries the cascade's
 * segment set.
 *
 * <p>Depending on {@link CascadeSwitch}, bones owned by a physics chain may be
 * left to their chain.
 */
final class CascadePass implements RigPass {

    @Override
    public String name() {
        return "cascade";
    }

    @Override
    public void solve(RigFrame frame) {
        applyCascadeRotations(frame);
    }

    private static void applyCascadeRotations(RigFrame frame) {
        FaunaBase body = (FaunaBase) frame.body;

        FaunaSpineCascadeComponent cascade =
                body.componentRegistry.get(FaunaSpineCascadeComponent.class);
        if (cascade == null) return;

        // An empty set means no segment is skipped.
        Set<String> chained = new HashSet<>();
        // With chains active, chained bones are skipped: always when OFF, and
        // when grounded or climbing under GROUND.
        CascadeSwitch mode = CascadeSwitch.get();
        boolean skipChained = RigLod.of(body).chainActive()
                && (mode == CascadeSwitch.OFF
                || (mode == CascadeSwitch.GROUND
                && (body.getTransportMode() == TransportMode.GROUNDED || body.isClimbing())));
        if (skipChained) {
            for (Map.Entry<String, PointChain.Params> physics : frame.spec.physics().entrySet()) {
                chained.addAll(frame.spec.chain(physics.getKey()));
                // A head-led chain also claims the bones of the head chain.
                if (physics.getValue().headLed()) chained.addAll(frame.spec.chain("head"));
            }
        }
        for (String prefix : frame.spec.prefixes()) {
            for (FaunaSpineCascadeComponent.Segment seg : cascade.getSegments()) {
                // The check uses the unprefixed segment name, so a chained bone is skipped under
                // every prefix.
                if (chained.contains(seg.bone())) continue;
                String bone = prefix + seg.bone();
                // The accumulated offset is in degrees and is converted to radians when written.
                Vec3 offset = cascade.getAccumForBone(seg.bone(), frame.partialTick);

                if (!frame.write.has(bone)) continue;

                // The memo belongs to each prefixed bone: slots 0 to 2 hold the values written and
                // slots 3 to 5 the deltas.
                float[] memo = cascade.writtenOn(bone);
                addOnce(frame.write, bone, BoneAxis.ROT_X, (float) (offset.x * Mth.DEG_TO_RAD), memo, 0);
                addOnce(frame.write, bone, BoneAxis.ROT_Y, (float) (offset.y * Mth.DEG_TO_RAD), memo, 1);
                addOnce(frame.write, bone, BoneAxis.ROT_Z, (float) (offset.z * Mth.DEG_TO_RAD), memo, 2);
            }
        }
    }

    /**
     * Adds this frame's cascade delta without accumulating. If the bone still
     * holds the value this pass wrote last time, the previous delta is removed
     * before the new one is applied; memo[i] keeps the written value and
     * memo[3 + i] the delta.
     */
    static void addOnce(RigWrite write, String bone, BoneAxis axis, float delta, float[] memo, int i) {
        float cur = write.read(bone, axis);
        // NaN means nothing was written before. The tolerance lets a value that round-trips
        // through the write still count as untouched.
        boolean untouched = !Float.isNaN(memo[i]) && Math.abs(cur - memo[i]) < 1e-6f;
        // For example, last frame the base was 0.3 and the delta 0.2, so 0.5 was written. If the
        // bone still reads 0.5, the base is 0.3 again. If another pass has set it to 0.7, 0.7 is
        // taken as the base and the old delta stays in.
        float base = untouched ? cur - memo[3 + i] : cur;
        // Adding the difference leaves the bone at exactly base + delta, with no build-up over
        // frames.
        write.add(bone, axis, base + delta - cur);
        // The value is read back instead of storing base + delta, so next frame's comparison
        // matches what the write actually holds.
        memo[i] = write.read(bone, axis);
        memo[3 + i] = delta;
    }
}
