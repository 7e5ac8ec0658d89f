/*
 * Converts the AzureLib render context's packed ARGB color to and from float channels in the 0 to
 * 1 range.
 */
package net.lannefen.liberanimalium.compat.v21;

import mod.azure.azurelib.common.render.AzRendererPipelineContext;

import net.minecraft.util.FastColor;

public final class AzColorImpl {

    private AzColorImpl() {}

    /**
     * Each channel getter extracts one 8-bit byte and divides by 255, so a byte of 255 gives 1.0
     * and 128 gives about 0.502.
     */
    public static float r(AzRendererPipelineContext<?, ?> ctx) {
        return FastColor.ARGB32.red(ctx.renderColor()) / 255F;
    }

    public static float g(AzRendererPipelineContext<?, ?> ctx) {
        return FastColor.ARGB32.green(ctx.renderColor()) / 255F;
    }

    public static float b(AzRendererPipelineContext<?, ?> ctx) {
        return FastColor.ARGB32.blue(ctx.renderColor()) / 255F;
    }

    public static float a(AzRendererPipelineContext<?, ?> ctx) {
        return FastColor.ARGB32.alpha(ctx.renderColor()) / 255F;
    }

    /**
     * The floats are packed in alpha, red, green, blue order, which is the order colorFromFloat
     * takes, and they replace the whole color.
     */
    public static void set(AzRendererPipelineContext<?, ?> ctx, float r, float g, float b, float a) {
        ctx.setRenderColor(FastColor.ARGB32.colorFromFloat(a, r, g, b));
    }
}
