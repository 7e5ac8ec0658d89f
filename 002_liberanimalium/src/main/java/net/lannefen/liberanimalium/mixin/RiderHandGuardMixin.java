/*
 * Wraps PlayerRenderer.renderHand in begin and end calls to RiderAnimator, so during that call
 * RiderAnimator can tell that the first-person hand is being drawn rather than the full body.
 */
package net.lannefen.liberanimalium.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lannefen.liberanimalium.ride.render.RiderAnimator;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets the first-person hand render so {@link RiderAnimator} knows when a
 * hand pass is in progress.
 */
@Mixin(PlayerRenderer.class)
public abstract class RiderHandGuardMixin {

    /**
     * HEAD: the pass is opened before any arm part is posed or drawn.
     */
    @Inject(method = "renderHand", at = @At("HEAD"))
    private void liberanimalium$handBegin(PoseStack poseStack, MultiBufferSource buffer, int light, AbstractClientPlayer player, ModelPart arm, ModelPart armwear, CallbackInfo ci) {
        RiderAnimator.beginHandPass();
    }

    @Inject(method = "renderHand", at = @At("RETURN"))
    private void liberanimalium$handEnd(PoseStack poseStack, MultiBufferSource buffer, int light, AbstractClientPlayer player, ModelPart arm, ModelPart armwear, CallbackInfo ci) {
        // Each return from renderHand closes the pass that the HEAD hook opened, which keeps the
        // begin and end calls paired.
        RiderAnimator.endHandPass();
    }
}
