package net.lannefen.liberanimalium.render;

import java.util.List;

import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.AzBone;

import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.RigPass;
import net.lannefen.liberanimalium.body.PartSpec;
import net.lannefen.liberanimalium.body.anim.data.PerEntityHeadMatrixExtractor;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Hitboxes, multipart targeting, and the bone palettes.
 *
 * <p>"Observe" is the honest verb here: nothing is computed, only reported. This pass measures where the solved
 * geometry sits and hands it to whatever needs it.
 */
final class HitboxPass implements RigPass {
    @Override public String name() { return "hitbox"; }
    @Override public void solve(RigFrame frame) { extractAndSyncMultipartHitboxes(frame); }

    private static final PerfClock.Section CLOCK_PARTS
            = PerfClock.client("parts.observe");

    private static void extractAndSyncMultipartHitboxes(RigFrame frame) {
        observeParts((FaunaBase) frame.body, frame.model);
    }

    /**
     * Live multipart targeting. Observes the drawn world position of every reported slot's bone and hands the
     * set to the multipart component.
     *
     * <p>The points are ordered to match the plan's {@code reportSlots()}, which holds each part's slot (or the
     * {@code "muzzle"} sentinel) at the index the part holds, so a part's report position is the element at its
     * index.
     */
    private static void observeParts(FaunaBase body, AzBakedModel model) {
        long clock = CLOCK_PARTS.start();
        // The section is ended in finally, so every early return or exception still closes the
        // timing.
        try { observePartsTimed(body, model); } finally { CLOCK_PARTS.end(clock); }
    }

    private static void observePartsTimed(FaunaBase body, AzBakedModel model) {
        // The bone palettes update on either side; the rest is client-only.
        BonePalettes.update(body.getId(), model, FaunaProceduralAnimator.modelToWorld());
        if (!body.level().isClientSide) return;
        FaunaMultipartComponent multipart = body.componentRegistry.get(FaunaMultipartComponent.class);
        if (multipart == null || !body.isMultipartEntity()) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        // A "muzzle" slot reports the mouth; a slot whose bone is missing reports the centre so the order stays
        // right.
        List<String> slots = multipart.plan().reportSlots();
        // One point per slot, at the slot's index, so a part's point is found by its index.
        Vec3[] points = new Vec3[slots.size()];
        // The centre is half the bounding-box height above the feet; for a height of 2.0 that is
        // 1.0 up.
        Vec3 centre = body.position().add(0, body.getBbHeight() * 0.5, 0);
        for (int i = 0; i < points.length; i++) {
            String slot = slots.get(i);
            if ("muzzle".equals(slot)) {
                // The mouth from the head data, else the first head bone, else the centre.
                PerEntityHeadMatrixExtractor.HeadPositionData head =
                        PerEntityHeadMatrixExtractor.getHeadPositionData(body.getId(), body.level().getGameTime());
                // The head data's mouth position wins when present. A stale or missing entry falls
                // through to the first head bone.
                if (head != null && head.mouthPosition != null) { points[i] = head.mouthPosition; continue; }
                java.util.List<PartSpec> heads = multipart.plan().heads();
                AzBone headBone = heads.isEmpty() ? null : model.getBoneOrNull(heads.get(0).bone());
                // Missing bones report the centre rather than being skipped, so later indices stay
                // aligned.
                if (headBone == null) { points[i] = centre; continue; }
                Vec3 world = BonePalettes.worldPosition(body.getId(), headBone.getName(), body.position());
                // Returning drops the whole observation, so the multipart component never receives
                // a partly filled array.
                if (world == null) return; // model not yet baked; nothing is observed this time
                points[i] = world;
                continue;
            }
            AzBone bone = model.getBoneOrNull(slot);
            if (bone == null) { points[i] = centre; continue; }
            Vec3 world = BonePalettes.worldPosition(body.getId(), slot, body.position());
            if (world == null) return; // model not yet baked; nothing is observed this time
            points[i] = world;
        }
        // Reached only when every slot has a point.
        multipart.observe(points, player.getId());
    }
}
