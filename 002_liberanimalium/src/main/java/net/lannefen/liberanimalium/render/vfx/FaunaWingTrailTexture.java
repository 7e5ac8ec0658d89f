/*
 * Keeps one 64x16 white texture whose alpha holds a soft band across its height, with a pulse
 * moving along its width. The image is redrawn and re-uploaded on each tick. The first getInstance
 * builds it, registers it with the client texture manager and paints it once, so it needs the
 * client to be running. Callers then bind it through the returned location.
 */
package net.lannefen.liberanimalium.render.vfx;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public class FaunaWingTrailTexture implements AutoCloseable {
    private static FaunaWingTrailTexture instance;
    private final DynamicTexture texture;
    private final NativeImage image;
    private final ResourceLocation resourceLocation;

    private final int width = 64;
    private final int height = 16;

    private float time = 0f;

    private FaunaWingTrailTexture() {
        this.image = new NativeImage(width, height, false);
        this.texture = new DynamicTexture(this.image);
        // Register with a unique name
        this.resourceLocation = Minecraft.getInstance().getTextureManager().register("fauna_wing_trail_dynamic", texture);
        updateTexture();
    }

    public static FaunaWingTrailTexture getInstance() {
        if (instance == null) {
            instance = new FaunaWingTrailTexture();
        }
        return instance;
    }

    public ResourceLocation getResourceLocation() {
        return resourceLocation;
    }

    public void tick() {
        // Each tick shifts the sine pulse's phase by 0.2. With a frequency of 10 per unit of u,
        // its crests move 0.02 along u per tick, toward higher u.
        time += 0.2f;
        updateTexture();
    }

    private void updateTexture() {
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                float u = x / (float) width;
                float v = y / (float) height;

                // Vertical fade: strongest in middle (0.5)
                float widthFade = 1.0f - Math.abs(v - 0.5f) * 2.0f;
                // v = 0.5 gives 1 and the edges give 0. At y = 4, v = 0.25, so the fade is 0.5
                // before squaring and 0.25 after.
                widthFade = widthFade * widthFade; // Sharpness

                // Horizontal energy pulse
                float noise = (float) Math.sin(u * 10.0f - time) * 0.5f + 0.5f;
                float noise2 = (float) Math.cos(u * 20.0f + v * 5.0f + time * 0.5f) * 0.3f;

                // The bracketed term stays between 0.47 and 0.93, so even the middle row is never
                // fully clear or fully opaque.
                float intensity = widthFade * (0.5f + noise * 0.4f + noise2 * 0.1f);

                // Clamp intensity
                intensity = Math.max(0, Math.min(1, intensity));

                int alpha = (int) (intensity * 255);

                // White; the colour comes from alpha only
                int r = 255;
                int g = 255;
                int b = 255;

                if (intensity < 0.5) {
                    r = 255;
                    g = 255;
                    b = 255;
                }

                int color = (alpha << 24) | (r << 16) | (g << 8) | b;
                image.setPixelRGBA(x, y, color);
            }
        }
        texture.upload();
    }

    @Override
    public void close() {
        texture.close();
    }
}
