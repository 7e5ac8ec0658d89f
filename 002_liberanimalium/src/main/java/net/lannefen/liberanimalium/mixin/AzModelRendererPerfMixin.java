/*
 * Times AzureLib's per-bone cube emission and its per-animator animation handling, but only when
 * the animatable is a FaunaBase. Each HEAD injection stores a start value from a PerfClock section
 * in an instance field, or -1 for any other animatable. The matching RETURN injection ends the
 * section only when that field is not negative. Because one field holds each start, a head and its
 * return pair up only while calls to the same method do not overlap on one renderer.
 */
package net.lannefen.liberanimalium.mixin;

import mod.azure.azurelib.common.animation.AzAnimator;
import mod.azure.azurelib.common.model.AzBone;
import mod.azure.azurelib.common.render.AzModelRenderer;
import mod.azure.azurelib.common.render.AzRendererPipelineContext;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.util.PerfClock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wraps AzureLib's per-bone cube emission and per-animator keyframe handling in perf sections,
 * timed only for {@link FaunaBase} animatables.
 */
@Mixin(value = AzModelRenderer.class, remap = false)
public class AzModelRendererPerfMixin {

    /**
     * Both sections are static and shared by every renderer, while start values are kept per
     * instance.
     */
    @Unique
    private static final PerfClock.Section liberanimalium$ANIMATE = PerfClock.client("azurelib.animate");
    @Unique
    private static final PerfClock.Section liberanimalium$CUBES = PerfClock.client("azurelib.cubes");
    /**
     * Set to -1 when the animatable is not a FaunaBase.
     */
    @Unique
    private long liberanimalium$animateStart;
    @Unique
    private long liberanimalium$cubesStart;

    @Inject(method = "renderCubesOfBone", at = @At("HEAD"))
    private void liberanimalium$cubesHead(AzRendererPipelineContext<?, ?> context, AzBone bone, CallbackInfo ci) {
        this.liberanimalium$cubesStart = context.animatable() instanceof FaunaBase ? liberanimalium$CUBES.start() : -1L;
    }

    @Inject(method = "renderCubesOfBone", at = @At("RETURN"))
    private void liberanimalium$cubesReturn(AzRendererPipelineContext<?, ?> context, AzBone bone, CallbackInfo ci) {
        // A call whose animatable was not a FaunaBase left -1 here, so it ends no section.
        if (this.liberanimalium$cubesStart >= 0) {
            liberanimalium$CUBES.end(this.liberanimalium$cubesStart);
        }
    }

    /**
     * The full descriptor selects the overload taking an AzAnimator, an Object animatable and a
     * float partial tick.
     */
    @Inject(method = "handleAnimation(Lmod/azure/azurelib/common/animation/AzAnimator;Ljava/lang/Object;F)V", at = @At("HEAD"))
    private void liberanimalium$animateHead(AzAnimator<?, ?> animator, Object animatable, float partialTick, CallbackInfo ci) {
        this.liberanimalium$animateStart = animatable instanceof FaunaBase ? liberanimalium$ANIMATE.start() : -1L;
    }

    @Inject(method = "handleAnimation(Lmod/azure/azurelib/common/animation/AzAnimator;Ljava/lang/Object;F)V", at = @At("RETURN"))
    private void liberanimalium$animateReturn(AzAnimator<?, ?> animator, Object animatable, float partialTick, CallbackInfo ci) {
        // Same -1 check as the cube timing.
        if (this.liberanimalium$animateStart >= 0) {
            liberanimalium$ANIMATE.end(this.liberanimalium$animateStart);
        }
    }
}
