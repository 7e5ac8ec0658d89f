package net.lannefen.liberanimalium.body;

import java.util.ArrayList;
import java.util.List;

import net.lannefen.liberanimalium.anim.core.axial.AxialSpec;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * World positions of a plan's parts from their rest offsets, with the neck chain bent by the head's
 * yaw and pitch.
 */
public final class RestChain {
    private RestChain() {
    }

    /**
     * Every part's world position, in plan.parts() order: the rest offset turned by the body yaw, with
     * the neck and head parts then bent along the chain.
     *
     * @param plan the species' parts and bones
     * @param body the entity's position
     * @param bodyYaw the body yaw the rest offsets turn by
     * @param headYaw the head's yaw relative to the body, shared down the chain
     * @param headPitch the head's pitch, shared the same way
     * @param weights how much of the turn each neck joint takes
     * @return one world position per plan part
     */
    public static Vec3[] solve(BodyPlan plan, Vec3 body, float bodyYaw, float headYaw, float headPitch,
                               AxialSpec.Look weights) {
        List<PartSpec> parts = plan.parts();
        Vec3[] out = new Vec3[parts.size()];
        for (int i = 0; i < parts.size(); i++) {
            // Every part is first placed rigidly by body yaw alone; bend then overwrites the chain
            // parts after the first.
            out[i] = body.add(toWorld(parts.get(i).rest(), bodyYaw, 0.0F));
        }
        //Each prefix gets its own chain; prefixes whose bones match no part are skipped
        for (String prefix : plan.prefixes()) {
            // Example: prefix "l_" with neck chain ["neck1"] matches the part whose bone is
            // "l_neck1".
            List<Integer> neck = neckOrder(plan, prefix);
            // Fewer than two matched parts leave no segment to bend.
            if (neck.size() < 2) {
                continue;
            }
            bend(out, parts, neck, body, bodyYaw, headYaw, headPitch, weights);
        }
        return out;
    }

    /**
     * The indices of the parts on the {@code neck} chain, then the {@code head} chain, for the given
     * prefix. Bones with no matching part are skipped.
     */
    static List<Integer> neckOrder(BodyPlan plan, String prefix) {
        var order = new ArrayList<Integer>();
        // Neck bones come before head bones, so the head chain's parts end up last and the final
        // joint takes the head weight.
        var bones = new ArrayList<String>(plan.chain("neck"));
        bones.addAll(plan.chain("head"));
        for (String bone : bones) {
            String full = prefix + bone;
            for (int i = 0; i < plan.parts().size(); i++) {
                if (plan.parts().get(i).bone().equals(full)) {
                    // Only the first part with a given bone is taken; a bone named twice across
                    // the chains appears twice.
                    order.add(i);
                    break;
                }
            }
        }
        return order;
    }

    private static void bend(
            Vec3[] out,
            List<PartSpec> parts,
            List<Integer> chain,
            Vec3 body,
            float bodyYaw,
            float headYaw,
            float headPitch,
            AxialSpec.Look weights) {
        int joints = chain.size();
        //Cumulative weights; each joint turns by its running share of the total
        float total = 0.0F;
        float[] cumulative = new float[joints];
        for (int j = 0; j < joints; j++) {
            // Joints past neckSlots all read the weight at neckSlots; the last joint reads at most
            // that slot as well.
            boolean head = j == joints - 1;
            float w = head
                    ? weights.weight(Math.min(joints - 1, weights.neckSlots()))
                    : weights.weight(Math.min(j, weights.neckSlots()));
            total += w;
            cumulative[j] = total;
        }
        // All-zero weights leave the rigid pose and avoid dividing by zero.
        if (total <= 0.0F) {
            return;
        }
        //Each segment keeps its rest offset and is turned by its joint's share, starting from the first joint
        Vec3 at = out[chain.get(0)];
        // Example: weights 1, 1, 2 give cumulative 1, 2, 4 and total 4. With headYaw 40 the two
        // segments turn by 10° and 20°.
        for (int j = 0; j < joints - 1; j++) {
            float share = cumulative[j] / total;
            // Rest offsets are subtracted in body space, so each segment keeps its rest length
            // however it is turned.
            Vec3 delta = parts.get(chain.get(j + 1)).rest().subtract(parts.get(chain.get(j)).rest());
            at = at.add(toWorld(delta, bodyYaw + headYaw * share, headPitch * share));
            out[chain.get(j + 1)] = at;
        }
    }

    /** A body-frame offset turned by a yaw and a pitch, as a world offset. */
    static Vec3 toWorld(Vec3 local, float yaw, float pitch) {
        // Pitch turns the offset about the lateral axis before yaw. Example: (0, 0, 1) at pitch 90
        // gives y -1 and z 0, tipping a forward offset straight down.
        float rad = pitch * Mth.DEG_TO_RAD;
        double rotY = local.y * Mth.cos(rad) - local.z * Mth.sin(rad);
        double rotZ = local.z * Mth.cos(rad) + local.y * Mth.sin(rad);
        Vec3 forward = Vec3.directionFromRotation(0.0F, yaw);
        // At yaw 0, forward is (0, 0, 1) and right is (-1, 0, 0), so local (1, 0, 2) lands at
        // world (-1, 0, 2).
        Vec3 right = Vec3.directionFromRotation(0.0F, yaw + 90.0F);
        return forward.scale(rotZ).add(0.0, rotY, 0.0).add(right.scale(local.x));
    }
}
