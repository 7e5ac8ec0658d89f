/*
 * Refreshes the entity's bone palette from the solved pose, then on the client turns each
 * multipart report slot into a world point and hands the whole array to the multipart component.
 * solve goes through observeParts, which times observePartsTimed inside the parts.observe section.
 * The palette is updated first so that each later world-position lookup reads the pose just
 * solved. A slot without its own bone borrows an earlier bone of its chain, or falls back to the
 * body's centre.
 */
package net.lannefen.liberanimalium.render;

import java.util.List;

import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.RigPass;
import net.lannefen.liberanimalium.body.BodyPlan;
import net.lannefen.liberanimalium.body.PartSpec;
import net.lannefen.liberanimalium.body.anim.data.PerEntityHeadMatrixExtractor;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * hitbox — refreshes the bone palette from the solved pose and, on the client, observes
 * the world positions of the multipart report slots back into the multipart component.
 * No rig writes.
 */
final class HitboxPass implements RigPass {
    @Override public String name() { return "hitbox"; }

    @Override
    public void solve(RigFrame frame) {
        extractAndSyncMultipartHitboxes(frame);
    }

    /** Times the palette update and part observation. */
    private static final PerfClock.Section CLOCK_PARTS = PerfClock.client("parts.observe");

    private static void extractAndSyncMultipartHitboxes(RigFrame frame) {
        // The cast has no check, so this pass expects a FaunaBase body.
        observeParts((FaunaBase) frame.body, frame.skeleton);
    }

    /**
     * The bone for a report slot: the bone itself when present, otherwise the nearest
     * existing bone before it along a chain of the plan; {@code null} if none.
     */
    private static Bone standIn(Skeleton model, BodyPlan plan, String slot) {
        Bone own = model.getBoneOrNull(slot);
        if (own != null) return own;
        // A missing slot bone is searched for under each plan prefix the slot starts with.
        for (String prefix : plan.prefixes()) {
            if (!slot.startsWith(prefix)) continue;
            String local = slot.substring(prefix.length());
            for (List<String> chain : plan.chains().values()) {
                // Example: with prefix "p_" and chain [hip, knee, foot], a missing "p_foot" gives
                // i = 2, so "p_knee" is tried and then "p_hip"; a local name that is in no chain
                // gives i = -1 and the inner loop never runs.
                int i = chain.indexOf(local);
                for (int k = i - 1; i >= 0 && k >= 0; k--) {
                    Bone b = model.getBoneOrNull(prefix + chain.get(k));
                    if (b != null) return b;
                }
            }
        }
        return null;
    }

    private static void observeParts(FaunaBase entity, Skeleton skeleton) {
        long hTok = CLOCK_PARTS.start();
        try {
            observePartsTimed(entity, skeleton);
        } finally {
            CLOCK_PARTS.end(hTok);
        }
    }

    private static void observePartsTimed(FaunaBase entity, Skeleton skeleton) {
        BonePalettes.update(entity.getId(), skeleton, FaunaProceduralAnimator.modelToWorld());
        // The palette is refreshed on both sides, but only the client goes on to report parts.
        if (!entity.level().isClientSide()) return;
        FaunaMultipartComponent multi = entity.componentRegistry.get(FaunaMultipartComponent.class);
        if (multi == null || !entity.isMultipartEntity()) return;

        LocalPlayer localPlayer = Minecraft.getInstance().player;
        if (localPlayer == null) return;

        List<String> slots = multi.plan().reportSlots();
        Vec3[] points = new Vec3[slots.size()];
        // Fallback point for slots without a bone.
        Vec3 centre = entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
        for (int i = 0; i < points.length; i++) {
            String slot = slots.get(i);
            if ("muzzle".equals(slot)) {
                // The extracted mouth position when available, else the first head bone.
                PerEntityHeadMatrixExtractor.HeadPositionData head = PerEntityHeadMatrixExtractor.getHeadPositionData(
                        entity.getId(), entity.level().getGameTime());
                // The extracted mouth position wins, and the first head bone is only the fallback.
                if (head != null && head.mouthOffset != null) {
                    points[i] = head.mouth(entity);
                } else {
                    List<PartSpec> heads = multi.plan().heads();
                    Bone headBone = heads.isEmpty() ? null : skeleton.getBoneOrNull(heads.get(0).bone());
                    if (headBone == null) {
                        points[i] = centre;
                    } else {
                        Vec3 world = BonePalettes.worldPosition(entity.getId(), headBone.getName(), entity.position());
                        // A bone with no palette position ends the whole observation for this
                        // frame, so a partly filled array is never reported.
                        if (world == null) return;
                        points[i] = world;
                    }
                }
            } else {
                Bone bone = standIn(skeleton, multi.plan(), slot);
                if (bone == null) {
                    points[i] = centre;
                } else {
                    Vec3 world = BonePalettes.worldPosition(entity.getId(), bone.getName(), entity.position());
                    if (world == null) return;
                    points[i] = world;
                }
            }
        }
        // Reported under the local player's id, once every slot has a point.
        multi.observe(points, localPlayer.getId());
    }
}
