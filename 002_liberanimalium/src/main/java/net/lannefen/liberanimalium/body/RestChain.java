package net.lannefen.liberanimalium.body;

import java.util.ArrayList;
import java.util.List;

import net.lannefen.liberanimalium.anim.rig.HeadTrackSpec;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Pure neck-chain solver: places every part's rest point in world space, then bends each
    neck chain by the head yaw and pitch, spread along the chain by per-part weights
    (the head repeating the last neck slot's weight when the chain is longer). */
public final class RestChain {
    private RestChain() {}

    /** World-space rest points per part index, for the given body position, body yaw and head look. */
    public static Vec3[] solve(BodyPlan plan, Vec3 rootAnchor, float bodyYaw,
                               float headYaw, float headPitch, HeadTrackSpec weights) {
        List<PartSpec> parts = plan.parts();
        Vec3[] points = new Vec3[parts.size()];
        for (int i = 0; i < parts.size(); i++)
            points[i] = rootAnchor.add(toWorld(parts.get(i).rest(), bodyYaw, 0f));
        for (String prefix : plan.prefixes()) {
            List<Integer> chain = neckOrder(plan, prefix);
            // Fewer than two found bones give no segment to bend, so those parts stay at rest.
            if (chain.size() < 2) continue;
            bend(points, parts, chain, rootAnchor, bodyYaw, headYaw, headPitch, weights);
        }
        return points;
    }

    /** The per-prefix neck chain as part indices: neck bones, then head bones. */
    static List<Integer> neckOrder(BodyPlan plan, String prefix) {
        List<Integer> ordered = new ArrayList<>();
        // Bones absent from the plan are skipped, so the chain can be shorter than the bone list;
        // the first part with a matching bone is used.
        List<String> chainBones = new ArrayList<>(plan.chain("neck"));
        chainBones.addAll(plan.chain("head"));
        for (String chainBone : chainBones) {
            String bone = prefix + chainBone;
            for (int i = 0; i < plan.parts().size(); i++)
                if (plan.parts().get(i).bone().equals(bone)) { ordered.add(i); break; }
        }
        return ordered;
    }

    /** Rebuilds the chain from its first point, each segment turned by the cumulative weight
        share of the head yaw and pitch. Positions past the weight slots reuse the last slot. */
    private static void bend(Vec3[] points, List<PartSpec> parts, List<Integer> chain, Vec3 rootAnchor,
                             float bodyYaw, float headYaw, float headPitch, HeadTrackSpec weights) {
        int chainLength = chain.size();
        int lastNeck = weights.neckSlots();
        float totalWeight = 0f;
        float[] cumulative = new float[chainLength];
        for (int j = 0; j < chainLength; j++) {
            boolean isHead = (j == chainLength - 1);
            // Slots are clamped to neckSlots: with neckSlots 2 and five parts, the slots run 0, 1,
            // 2, 2, 2.
            float w = isHead ? weights.weight(Math.min(chainLength - 1, lastNeck))
                             : weights.weight(Math.min(j, lastNeck));
            totalWeight += w;
            cumulative[j] = totalWeight;
        }
        // All-zero weights leave the chain at rest and avoid a division by zero below.
        if (totalWeight <= 0f) return;
        Vec3 current = points[chain.get(0)];
        for (int j = 0; j < chainLength - 1; j++) {
            // The head's own weight only enlarges the total: weights 1, 1, 2 give a total of 4 and
            // segment shares of 0.25, then 0.5.
            float share = cumulative[j] / totalWeight;
            // The segment comes from body-local rest offsets, so bone lengths are kept and only
            // their direction changes.
            Vec3 bone = parts.get(chain.get(j + 1)).rest().subtract(parts.get(chain.get(j)).rest());
            current = current.add(toWorld(bone, bodyYaw + headYaw * share, headPitch * share));
            points[chain.get(j + 1)] = current;
        }
    }

    /** A body-local offset (x right, y up, z forward) pitched about the side axis, then
        turned to the given yaw in world space. */
    static Vec3 toWorld(Vec3 local, float bodyYaw, float pitch) {
        float radians = pitch * Mth.DEG_TO_RAD;
        // Positive pitch turns forward offsets down: (0, 0, 1) at 90° becomes (0, −1, 0).
        double py = local.y * Mth.cos(radians) - local.z * Mth.sin(radians);
        double pz = local.z * Mth.cos(radians) + local.y * Mth.sin(radians);
        Vec3 forward = Vec3.directionFromRotation(0f, bodyYaw);
        Vec3 right = Vec3.directionFromRotation(0f, bodyYaw + 90f);
        return forward.scale(pz).add(0, py, 0).add(right.scale(local.x));
    }
}
