package net.lannefen.liberanimalium.compat;

import mod.azure.azurelib.common.render.AzRendererPipelineContext;

import net.lannefen.liberanimalium.compat.v21.AzColorImpl;

/**
 * Tinte y opacidad de la pasada de render de AzureLib (multiplicadores de
 * color), delegados a la implementación de la rama.
 */
public final class AzColor {

    private AzColor() {}

    /**
     * Each getter reads one multiplier channel of the current pass. set always writes all four, so
     * to change one channel pass the other three as read.
     */
    public static float r(AzRendererPipelineContext<?, ?> ctx) { return AzColorImpl.r(ctx); }
    public static float g(AzRendererPipelineContext<?, ?> ctx) { return AzColorImpl.g(ctx); }
    public static float b(AzRendererPipelineContext<?, ?> ctx) { return AzColorImpl.b(ctx); }
    public static float a(AzRendererPipelineContext<?, ?> ctx) { return AzColorImpl.a(ctx); }

    public static void set(AzRendererPipelineContext<?, ?> ctx,
                           float r, float g, float b, float a) {
        AzColorImpl.set(ctx, r, g, b, a);
    }
}
