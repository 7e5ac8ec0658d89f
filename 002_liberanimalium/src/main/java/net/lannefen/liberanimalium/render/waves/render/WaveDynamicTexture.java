/*
 * Turns one wave simulation chunk into a size×size texture with one pixel per cell, coloured by
 * wave height in four bands tinted from the chunk's biome water colour. The class registers its
 * texture with the texture manager under a name built from the chunk coordinates. The surface
 * render type is created on first request and reused after that. update() redraws and uploads the
 * image only while the chunk is dirty, then clears that flag.
 */
package net.lannefen.liberanimalium.render.waves.render;

import com.mojang.blaze3d.platform.NativeImage;

import net.lannefen.liberanimalium.render.waves.simulation.WaveSimulationChunk;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

public class WaveDynamicTexture implements AutoCloseable {
    private final DynamicTexture texture;
    private final NativeImage image;
    private final ResourceLocation resourceLocation;
    private RenderType renderType;
    private final int size;
    /**
     * Index 0 is transparent, 1 is trough, 2 is swell and 3 is crest; each entry packs alpha,
     * blue, green and red from the high byte down to the low byte.
     */
    private final int[] chunkPalette = new int[4];
    /**
     * Starting at -1 means the first non-clear update builds the palette for any biome colour
     * other than -1.
     */
    private int lastBiomeColor = -1;

    public WaveDynamicTexture(int cx, int cy, int cz, int size, TextureManager manager) {
        this.size = size;
        this.image = new NativeImage(size, size, false);
        this.texture = new DynamicTexture(image);
        String rlName = "fauna_water_" + cx + "_" + cy + "_" + cz;
        this.resourceLocation = manager.register(rlName, texture);
    }

    public ResourceLocation getResourceLocation() {
        return resourceLocation;
    }

    public RenderType renderType() {
        if (renderType == null) {
            renderType = WaveRenderTypes.surface(resourceLocation);
        }
        return renderType;
    }

    private void updateChunkPalette(int biome) {
        int br = (biome >> 16) & 0xFF;
        int bg = (biome >> 8) & 0xFF;
        int bb = biome & 0xFF;

        chunkPalette[0] = 0x00000000;
        int troughR = br * 7 / 10, troughG = bg * 7 / 10, troughB = bb * 8 / 10, troughA = 60;
        chunkPalette[1] = (troughA << 24) | (troughB << 16) | (troughG << 8) | troughR;
        // Swell and crest blend each channel toward 255 by 115/256 and 235/256. For a channel of 0
        // that gives 29325>>8 = 114 and 59925>>8 = 234. The trough instead darkens the channel:
        // 100 becomes 70.
        int swellR = br + (((255 - br) * 115) >> 8), swellG = bg + (((255 - bg) * 115) >> 8), swellB = bb + (((255 - bb) * 115) >> 8), swellA = 165;
        chunkPalette[2] = (swellA << 24) | (swellB << 16) | (swellG << 8) | swellR;
        int crestR = br + (((255 - br) * 235) >> 8), crestG = bg + (((255 - bg) * 235) >> 8), crestB = bb + (((255 - bb) * 235) >> 8), crestA = 225;
        chunkPalette[3] = (crestA << 24) | (crestB << 16) | (crestG << 8) | crestR;

        lastBiomeColor = biome;
    }

    public void update(WaveSimulationChunk chunk) {
        if (!chunk.isDirty) return;

        // A clear request blanks every pixel, uploads, and resets both flags without reading any
        // heights.
        if (chunk.needsTextureClear) {
            for (int z = 0; z < size; z++) {
                for (int x = 0; x < size; x++) {
                    image.setPixelRGBA(x, z, 0);
                }
            }
            texture.upload();
            chunk.needsTextureClear = false;
            chunk.isDirty = false;
            return;
        }

        if (chunk.biomeWaterColor != lastBiomeColor) {
            updateChunkPalette(chunk.biomeWaterColor);
        }

        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) {
                // The +1 offset skips the chunk's border cell, so pixel 0 reads simulation cell 1.
                float h = chunk.getSmoothedHeight(x + 1, z + 1);

                int color = 0;

                // Heights between -0.04 and 0.04 leave the colour at 0, so calm water stays
                // transparent.
                if (h >= 0.6F) {
                    color = chunkPalette[3];
                } else if (h >= 0.04F) {
                    color = chunkPalette[2];
                } else if (h <= -0.04F) {
                    color = chunkPalette[1];
                }

                // Cells that are not water stay clear.
                boolean isWater = chunk.isWater(x + 1, z + 1);
                if (color != 0 && !isWater) {
                    color = 0;
                }

                image.setPixelRGBA(x, z, color);
            }
        }

        texture.upload();
        chunk.isDirty = false;
    }

    @Override
    public void close() {
        texture.close();
    }
}
