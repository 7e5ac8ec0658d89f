/*
 * Static getters and one setter over the colour channels of an AzureLib pipeline context, so
 * callers read and write red, green, blue and alpha through plain floats.
 */
package net.lannefen.liberanimalium.compat.v20;

import mod.azure.azurelib.render.AzRendererPipelineContext;

/** AzRendererPipelineContext colour access. */
public final class AzColorImpl {
    private AzColorImpl() {}

    public static float r(AzRendererPipelineContext<?, ?> c) { return c.red(); }
    public static float g(AzRendererPipelineContext<?, ?> c) { return c.green(); }
    public static float b(AzRendererPipelineContext<?, ?> c) { return c.blue(); }
    public static float a(AzRendererPipelineContext<?, ?> c) { return c.alpha(); }

    public static void set(AzRendererPipelineContext<?, ?> c, float r, float g, float b, float a) {
        // All four channels are written together in one call; there is no way to set a single
        // channel here.
        c.setRed(r); c.setGreen(g); c.setBlue(b); c.setAlpha(a);
    }
}
