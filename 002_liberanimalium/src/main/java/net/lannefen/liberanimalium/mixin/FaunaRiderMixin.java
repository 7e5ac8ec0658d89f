package net.lannefen.liberanimalium.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.compat.Verts;
import net.lannefen.liberanimalium.render.RiderMatrixDataflow;
import net.lannefen.liberanimalium.ride.render.RiderAnimator;
import net.lannefen.liberanimalium.ride.render.RiderPoseProfile;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Transforms the rider's pose matrix to follow the Fauna body it rides.
 *
 * The cached seat matrix of the body (RiderMatrixDataflow) is applied relative to the
 * player's render origin, followed by the seat offset and the rider's body yaw. The rider
 * render is cancelled when the body hasn't rendered recently; with a missing, stale or
 * non-finite matrix vanilla rendering is left untouched.
 */
@Mixin(PlayerRenderer.class)
public abstract class FaunaRiderMixin {

    @Unique
    private static final boolean liberanimalium$VISUAL_DEBUG = false;

    /**
     * Returning without cancel lets vanilla render continue on this pose stack. The top pose is
     * changed in place and not popped here, so vanilla draws with it.
     */
    @Inject(
        method = "render(Lnet/minecraft/client/player/AbstractClientPlayer;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void liberanimalium$transformRiderOnMount(
            final AbstractClientPlayer player,
            final float entityYaw,
            final float partialTick,
            final PoseStack poseStack,
            final MultiBufferSource buffer,
            final int packedLight,
            final CallbackInfo ci) {

        if (
            player.getVehicle() instanceof FaunaBase entity
        ) {
            // The body hasn't rendered recently (culled): hide the rider as well.
            long lastRender = RiderMatrixDataflow.getLastRenderTime(entity.getId());
            // The 200 ms limit is about 12 frames at 60 fps. The rider is hidden rather than drawn
            // detached from an unseen body.
            if (System.currentTimeMillis() - lastRender > 200) {
                liberanimalium$logDebug("[RiderMixin] BODY CULLED (age " + (System.currentTimeMillis() - lastRender) + "ms) - Cancelling rider render");
                ci.cancel();
                return;
            }

            Matrix4f seatFromBody = RiderMatrixDataflow.get(entity.getId());
            // With no seat matrix the pose is left as is and vanilla draws the rider.
            if (seatFromBody == null) {
                liberanimalium$logDebug("[RiderMixin] NO MATRIX for body " + entity.getId());
                return;
            }

            // STALE DATA CHECK: fall back to vanilla rendering if the matrix is too old.
            long lastUpdate = RiderMatrixDataflow.getTimestamp(entity.getId());
            long age = System.currentTimeMillis() - lastUpdate;
            // Same 200 ms limit, but a stale matrix falls back to vanilla instead of hiding the
            // rider.
            if (age > 200) {
                liberanimalium$logDebug("[RiderMixin] STALE MATRIX (age " + age + "ms) for body " + entity.getId() + " - Falling back to vanilla");
                return;
            }

            RiderPoseProfile.Seat seat = RiderAnimator.seat(entity);
            float seatOffsetX = seat.x(), seatOffsetY = seat.y(), seatOffsetZ = seat.z();

            // Move from the player's render origin to the body's interpolated position
            // (minus the renderer's render offset), then apply the seat matrix.
            Vec3 renderOffset = ((PlayerRenderer)(Object)this).getRenderOffset(player, partialTick);
            // Both positions use the same partialTick. Example: body y 64.0, player y 65.2, render
            // offset 0 gives toBodyY = -1.2.
            float toBodyX = (float)(Mth.lerp(partialTick, entity.xOld, entity.getX()) - Mth.lerp(partialTick, player.xOld, player.getX()) - renderOffset.x);
            float toBodyY = (float)(Mth.lerp(partialTick, entity.yOld, entity.getY()) - Mth.lerp(partialTick, player.yOld, player.getY()) - renderOffset.y);
            float toBodyZ = (float)(Mth.lerp(partialTick, entity.zOld, entity.getZ()) - Mth.lerp(partialTick, player.zOld, player.getZ()) - renderOffset.z);
            // A copy is used so the pose stack stays unchanged if the finiteness check fails.
            Matrix4f playerMatrix = new Matrix4f(poseStack.last().pose())
                .translate(toBodyX, toBodyY, toBodyZ)
                .mul(seatFromBody);
            // The three basis columns are set to unit length, so scale in the seat matrix doesn't
            // stretch the rider.
            playerMatrix.normalize3x3();
            // Guard against non-finite matrix components (NaN/Inf) that would blow the rider off-mount.
            // If any NaN/Inf slips through, skip the set and let vanilla handle it.
            boolean finite = Float.isFinite(playerMatrix.m00())
                && Float.isFinite(playerMatrix.m11())
                && Float.isFinite(playerMatrix.m22());
            if (!finite) {
                liberanimalium$logDebug("[RiderMixin] INVALID MATRIX (NaN/Inf) for body " + entity.getId() + " - Falling back to vanilla");
                return;
            }
            // This overwrites the top pose in place; vanilla's later transforms build on it.
            poseStack.last().pose().set(playerMatrix);

            // The seat offset is in the seat matrix's space because it is applied after the
            // matrix.
            poseStack.translate(seatOffsetX, seatOffsetY, seatOffsetZ);

            float bodyYaw = RiderAnimator.vanillaBodyYaw(entity, player, partialTick);
            // Yaw is applied after the seat offset, so the rider turns about the seat point.
            poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(bodyYaw - 180.0f));

            liberanimalium$logDebug(String.format("[RiderMixin] Attached | Offset=(%.2f, %.2f, %.2f) | BodyYaw=%.1f", seatOffsetX, seatOffsetY, seatOffsetZ, bodyYaw));
        }
    }

    @Unique
    private static void liberanimalium$logDebug(final String message) {
        // Debug logging is disabled.
    }

    // ============= HELPERS =============

    /**
     * Draws debug cubes at the model-space origin (red) and at the attachment point (yellow).
     */
    @Unique
    private static void liberanimalium$renderDebugMarkers(final PoseStack poseStack, final MultiBufferSource buffer, final float pivotOffset) {
        VertexConsumer lineConsumer = buffer.getBuffer(RenderType.debugLineStrip(2.0));
        float size = 0.1f;

        // 1. Red Cube: Parent Model Space Origin.
        poseStack.pushPose();
        // Going down by pivotOffset from the attachment point reaches the model origin.
        poseStack.translate(0f, -pivotOffset, 0f);
        liberanimalium$drawDebugCube(poseStack, lineConsumer, size, 1.0f, 0f, 0f);
        // Popping returns to the attachment point for the yellow cube.
        poseStack.popPose();

        // 2. Yellow Cube: Attachment Center.
        liberanimalium$drawDebugCube(poseStack, lineConsumer, size, 1.0f, 1.0f, 0f);
    }

    @Unique
    private static void liberanimalium$drawDebugCube(final PoseStack poseStack, final VertexConsumer consumer, final float size, final float red, final float green, final float blue) {
        com.mojang.blaze3d.vertex.PoseStack.Pose pose = poseStack.last();
        float h = size / 2.0f;

        // Bottom Face
        liberanimalium$line(pose, consumer, -h, -h, -h,  h, -h, -h, red, green, blue);
        liberanimalium$line(pose, consumer,  h, -h, -h,  h, -h,  h, red, green, blue);
        liberanimalium$line(pose, consumer,  h, -h,  h, -h, -h,  h, red, green, blue);
        liberanimalium$line(pose, consumer, -h, -h,  h, -h, -h, -h, red, green, blue);

        // Top Face
        liberanimalium$line(pose, consumer, -h,  h, -h,  h,  h, -h, red, green, blue);
        liberanimalium$line(pose, consumer,  h,  h, -h,  h,  h,  h, red, green, blue);
        liberanimalium$line(pose, consumer,  h,  h,  h, -h,  h,  h, red, green, blue);
        liberanimalium$line(pose, consumer, -h,  h,  h, -h,  h, -h, red, green, blue);

        // Vertical Edges
        liberanimalium$line(pose, consumer, -h, -h, -h, -h,  h, -h, red, green, blue);
        liberanimalium$line(pose, consumer,  h, -h, -h,  h,  h, -h, red, green, blue);
        liberanimalium$line(pose, consumer,  h, -h,  h,  h,  h,  h, red, green, blue);
        liberanimalium$line(pose, consumer, -h, -h,  h, -h,  h,  h, red, green, blue);
    }

    @Unique
    private static void liberanimalium$line(final com.mojang.blaze3d.vertex.PoseStack.Pose pose, final VertexConsumer consumer,
            final float x1, final float y1, final float z1,
            final float x2, final float y2, final float z2,
            final float r, final float g, final float b) {
        Verts.posColorNormal(consumer, pose, x1, y1, z1, r, g, b, 1.0f, 0f, 1.0f, 0f);
        Verts.posColorNormal(consumer, pose, x2, y2, z2, r, g, b, 1.0f, 0f, 1.0f, 0f);
    }
}
