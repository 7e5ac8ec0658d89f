/*
 * Builds one entity texture in memory by stacking genetics layers in render order onto a
 * transparent canvas sized by the first layer that loads. Each layer is either read as a finished
 * texture, or read as a grayscale mask whose gray, red, green and blue channels are recolored with
 * palettes picked by the resolver. A per-call map counts the color units used on each color locus,
 * so successive channels, expressions and layers sharing a locus draw successive palette pairs. An
 * optional saddle image is blended on top last, and the finished image is returned open to the
 * caller. composeSimpleOverlay skips all palette work and blends one texture over another.
 */
package net.lannefen.liberanimalium.genetics.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.lannefen.liberanimalium.genetics.GeneticsLayer;
import net.lannefen.liberanimalium.genetics.Genotype;
import net.lannefen.liberanimalium.genetics.Locus;
import net.lannefen.liberanimalium.genetics.PaletteDraws;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfig;
import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public class GeneticsTextureCompositor {
    private static final Logger LOGGER = Logs.get("GeneticsCompositor");
    
    /**
     * Decides which layers render and supplies each layer's texture paths and palette blends.
     */
    private final PaletteLayerResolver layerResolver;

    public GeneticsTextureCompositor() {
        this.layerResolver = new PaletteLayerResolver();
    }

    /**
     * Takes a resolver from the caller instead of building a default one.
     */
    public GeneticsTextureCompositor(PaletteLayerResolver layerResolver) {
        this.layerResolver = layerResolver;
    }

    /**
     * Returns null when no layer could be composited, so the caller can fall back to another
     * texture.
     */
    public NativeImage compose(Genotype genotype, SpeciesGeneticsConfig config, String speciesId,
            @Nullable ResourceLocation saddleOverlay, PaletteDraws paletteDraws) {
        
        NativeImage result = null;
        int layersComposited = 0;

        // Counts the color units consumed per color locus. It lives for the whole call, not per
        // layer, so a later layer on the same locus continues where an earlier one stopped instead
        // of reusing its palettes.
        Map<Locus, Integer> consumedColorUnits = new HashMap<>();

        for (GeneticsLayer layer : GeneticsLayer.getLayersInRenderOrder()) {
            if (!layerResolver.shouldRenderLayer(layer, config)) {
                 LOGGER.debug("Skipping layer: {}", layer.name());
                 continue;
            }
            
            NativeImage layerImage = null;

            Locus structLocus = layer.getStructureLocus();
            // How many times this layer is drawn. Layers without a structure locus are drawn
            // exactly once.
            int structCount = (structLocus != null) ? config.getExpressionCount(structLocus) : 1;
            // Channels each expression reserves on the color locus: one with no structure locus,
            // otherwise the palette draws' count, or the config's count when no draws are given.
            // Reserved channels a mask leaves unused are still charged below.
            int reservedChannels = (structLocus == null) ? 1
                    : (paletteDraws != null ? paletteDraws.channels(structLocus, config)
                        : config.getMultiChannelCount(structLocus));
            
            for (int sIdx = 0; sIdx < structCount; sIdx++) {
                
                if (structLocus != null) {
                    config.getPairIndexOffset(structLocus);
                }

                String debugInfo;
                if (layer.usesNativeTexture()) {
                    ResourceLocation nativeTexturePath = layerResolver.getNativeTexture(
                        layer, genotype, config, speciesId, paletteDraws);
                    debugInfo = "native: " + nativeTexturePath;
                    try {
                        // loadNativeImage returns null for a missing file, which just skips the
                        // layer at the null check below. This catch covers exceptions that escape
                        // the loader.
                        layerImage = loadNativeImage(nativeTexturePath);
                    } catch (Exception e) {
                        LOGGER.debug("Failed to load native texture: {} - {}", nativeTexturePath, e.getMessage());
                        continue;
                    }
                } else {
                    ResourceLocation grayscalePath = layerResolver.getGrayscaleTexture(
                        layer, genotype, config, speciesId, sIdx, paletteDraws);
                    NativeImage sourceImage = null;
                    try {
                        sourceImage = loadNativeImage(grayscalePath);
                    } catch (Exception e) {
                        LOGGER.debug("Failed to load grayscale texture: {}", grayscalePath);
                        continue;
                    }
                    
                    // The loader returns null when the mask is missing or unreadable.
                    if (sourceImage == null) continue;

                    // Index 0 is gray, 1 red, 2 green, 3 blue.
                    boolean[] channels = detectActiveChannels(sourceImage);
                    
                    PaletteLayerResolver.PaletteBlendResult resGray = null;
                    PaletteLayerResolver.PaletteBlendResult resRed = null;
                    PaletteLayerResolver.PaletteBlendResult resGreen = null;
                    PaletteLayerResolver.PaletteBlendResult resBlue = null;
                    
                    StringBuilder debugBuilder = new StringBuilder();
                    debugBuilder.append("grayscale: ").append(grayscalePath);

                    Locus colorLocus = layer.getColorLocus();
                    int colorBaseStart = config.getPairIndexOffset(colorLocus);

                    // The gray, red, green, blue order decides which unit each channel receives.
                    // With the counter at 0 and a mask using gray and blue, gray gets unit 0 and
                    // blue gets unit 1.
                    if (channels[0]) { 
                        resGray = consumeAndResolve(layer, genotype, config, speciesId, colorLocus, colorBaseStart, consumedColorUnits, "Gray", debugBuilder, paletteDraws);
                    }
                    if (channels[1]) { 
                        resRed = consumeAndResolve(layer, genotype, config, speciesId, colorLocus, colorBaseStart, consumedColorUnits, "Red", debugBuilder, paletteDraws);
                    }
                    if (channels[2]) { 
                        resGreen = consumeAndResolve(layer, genotype, config, speciesId, colorLocus, colorBaseStart, consumedColorUnits, "Green", debugBuilder, paletteDraws);
                    }
                    if (channels[3]) { 
                        resBlue = consumeAndResolve(layer, genotype, config, speciesId, colorLocus, colorBaseStart, consumedColorUnits, "Blue", debugBuilder, paletteDraws);
                    }

                    // Charges reserved but unused channels so the next expression starts on its
                    // own units. Example: 3 reserved, mask uses only gray. Gray takes unit 0 and
                    // the counter becomes 1. The 2 wasted channels raise it to 3, so the next
                    // expression starts at unit 3.
                    if (structLocus != null) {
                        int used = countTrue(channels);
                        int waste = reservedChannels - used;
                        if (waste > 0) {
                            int current = consumedColorUnits.getOrDefault(colorLocus, 0);
                            consumedColorUnits.put(colorLocus, current + waste);
                            debugBuilder.append(" [Skipped ").append(waste).append(" unused channels]");
                        }
                    }

                    // Channels that are absent or have no palette reach the recolorer as null.
                    int[] palGray = loadPaletteFromBlend(resGray);
                    int[] palRed = loadPaletteFromBlend(resRed);
                    int[] palGreen = loadPaletteFromBlend(resGreen);
                    int[] palBlue = loadPaletteFromBlend(resBlue);

                    layerImage = PaletteRecolorer.recolorMultiChannel(sourceImage, palRed, palGreen, palBlue, palGray);
                    
                    // The mask is closed as soon as it has been recolored.
                    sourceImage.close();
                    
                    debugInfo = debugBuilder.toString();
                }

                if (layerImage != null) {
                    // The canvas is created from the first image that loads and is explicitly
                    // cleared, so blending starts from fully transparent pixels.
                    if (result == null) {
                        result = new NativeImage(layerImage.getWidth(), layerImage.getHeight(), true);
                        clearToTransparent(result);
                        LOGGER.trace("Initialized result texture for {} with size {}x{}", speciesId, layerImage.getWidth(), layerImage.getHeight());
                    }
                    
                    // Later layers cover earlier ones. When sizes differ, only the overlapping
                    // top-left region is blended.
                    alphaBlendOver(result, layerImage);
                    layerImage.close();
                    layersComposited++;
                    LOGGER.trace("Composited layer: {} Expr#{} ({})", layer.name(), sIdx, debugInfo);
                }
            }
        }

        // Closes any canvas and returns null instead of an empty texture.
        if (layersComposited == 0) {
            LOGGER.warn("No layers composited for {} genotype {}", speciesId, genotype.toString());
            if (result != null) result.close();
            return null;
        }

        // The saddle goes on after every genetic layer, so it always draws on top. If the saddle
        // file is missing it is silently skipped.
        if (saddleOverlay != null && result != null) {
            NativeImage saddleImage = loadNativeImage(saddleOverlay);
            if (saddleImage != null) {
                alphaBlendOver(result, saddleImage);
                saddleImage.close();
                LOGGER.trace("Composited saddle overlay: {}", saddleOverlay);
            }
        }

        LOGGER.debug("[GeneticsCompositor] Finished composing {} texture: {} layers rendered", speciesId, layersComposited);
        return result;
    }

    /**
     * Blends the overlay into the loaded base image itself and returns that image. Returns null
     * only when the base fails to load; a missing overlay yields the base unchanged.
     */
    public NativeImage composeSimpleOverlay(ResourceLocation base, ResourceLocation overlay) {
        NativeImage baseImage = loadNativeImage(base);
        if (baseImage == null) {
            LOGGER.warn("Failed to load base texture for simple overlay: {}", base);
            return null;
        }
        
        NativeImage overlayImage = loadNativeImage(overlay);
        if (overlayImage != null) {
            alphaBlendOver(baseImage, overlayImage);
            overlayImage.close();
        } else {
            LOGGER.warn("Failed to load overlay texture: {}", overlay);
        }
        
        return baseImage;
    }
    
    private int countTrue(boolean[] bools) {
        int c = 0;
        for (boolean b : bools) if (b) c++;
        return c;
    }

    /**
     * The next unit index comes from the counter, and its pair index steps by three per unit.
     * Example: base 6 and unit 2 give pair 12.
     */
    private PaletteLayerResolver.PaletteBlendResult consumeAndResolve(GeneticsLayer layer, Genotype genotype, SpeciesGeneticsConfig config, String speciesId, Locus colorLocus, int colorBaseStart, Map<Locus, Integer> consumedMap, String channelName, StringBuilder debugBuilder, PaletteDraws paletteDraws) {
        int formIndex = consumedMap.getOrDefault(colorLocus, 0);
        
        int actualPairIndex = colorBaseStart + (formIndex * 3);

        PaletteLayerResolver.PaletteBlendResult result = layerResolver.getPaletteBlend(layer, genotype, config, speciesId, actualPairIndex, formIndex, paletteDraws);

        if (result == null) {
            debugBuilder.append("\n  [").append(channelName).append("]: MISSING");
            // The counter advances even when no palette resolves, so the channels after it keep
            // their positions.
            consumedMap.put(colorLocus, formIndex + 1);
            return null;
        } else {
            if (result.isSinglePalette) {
                debugBuilder.append("\n  [").append(channelName).append("]: ").append(result.palette1.getPath());
            } else {
                debugBuilder.append("\n  [").append(channelName).append("]: Blend ").append(result.percent1).append("% (")
                    .append(result.palette1.getPath()).append(" + ").append(result.palette2.getPath()).append(")");
            }
        }

        consumedMap.put(colorLocus, formIndex + 1);
        return result;
    }

    /**
     * A single palette loads directly. A blend mixes two palettes, using percent1 as the dominant
     * share.
     */
    private int[] loadPaletteFromBlend(PaletteLayerResolver.PaletteBlendResult result) {
        if (result == null) return null;
        if (result.isSinglePalette) {
            return PaletteRecolorer.load1x6Palette(result.palette1);
        }
        
        int[] p1 = PaletteRecolorer.load1x6Palette(result.palette1);
        int[] p2 = PaletteRecolorer.load1x6Palette(result.palette2);
        
        return blendPalettes(p1, p2, result.percent1 / 100.0f);
    }
    
    /**
     * Expects six-entry palettes and lays p2 over p1 at opacity 1 - ratio, scaled by p2's alpha.
     * Example: ratio 0.75 and opaque p2 give effAlpha 0.25, so red values 200 and 40 yield 40*0.25
     * + 200*0.75 = 160. Alpha takes p1's alpha or p2's weakened alpha, whichever is larger.
     */
    private int[] blendPalettes(int[] p1, int[] p2, float ratio) {
        int[] result = new int[6];
        float recessiveOpacity = 1.0f - ratio;

        for (int i = 0; i < 6; i++) {
            int c1 = p1[i];
            int c2 = p2[i];
            
            // Pixels are unpacked with red in the low byte and alpha in the high byte, matching
            // NativeImage's packed RGBA ints.
            int a1 = (c1 >> 24) & 0xFF, b1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, r1 = c1 & 0xFF;
            int a2 = (c2 >> 24) & 0xFF, b2 = (c2 >> 16) & 0xFF, g2 = (c2 >> 8) & 0xFF, r2 = c2 & 0xFF;
            
            float effAlpha = (a2 / 255.0f) * recessiveOpacity;
            
            int outR = (int)(r2 * effAlpha + r1 * (1.0f - effAlpha));
            int outG = (int)(g2 * effAlpha + g1 * (1.0f - effAlpha));
            int outB = (int)(b2 * effAlpha + b1 * (1.0f - effAlpha));
            int outA = Math.max(a1, (int)(a2 * recessiveOpacity));
            
            result[i] = (outA << 24) | (outB << 16) | (outG << 8) | outR;
        }
        return result;
    }

    private void clearToTransparent(NativeImage image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setPixelRGBA(x, y, 0);
            }
        }
    }

    /**
     * Source-over blending of straight, non-premultiplied colors. Example: half-transparent red
     * (srcA 128, sA about 0.502) over opaque blue gives oA 1.0 and red about 128.
     */
    private void alphaBlendOver(NativeImage dst, NativeImage src) {
        int width = Math.min(dst.getWidth(), src.getWidth());
        int height = Math.min(dst.getHeight(), src.getHeight());

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int srcColor = src.getPixelRGBA(x, y);
                int dstColor = dst.getPixelRGBA(x, y);

                int srcA = (srcColor >> 24) & 0xFF, srcB = (srcColor >> 16) & 0xFF, srcG = (srcColor >> 8) & 0xFF, srcR = srcColor & 0xFF;
                int dstA = (dstColor >> 24) & 0xFF, dstB = (dstColor >> 16) & 0xFF, dstG = (dstColor >> 8) & 0xFF, dstR = dstColor & 0xFF;

                // Fully transparent source pixels leave dst untouched, and fully opaque ones
                // replace it without any arithmetic.
                if (srcA == 0) continue;
                if (srcA == 255) {
                    dst.setPixelRGBA(x, y, srcColor);
                    continue;
                }

                float sA = srcA / 255f, dA = dstA / 255f;
                float oA = sA + dA * (1 - sA);
                
                // Near-zero coverage is written as fully transparent rather than dividing by
                // almost nothing.
                if (oA < 0.001f) {
                    dst.setPixelRGBA(x, y, 0);
                    continue;
                }

                int outR = (int)((srcR * sA + dstR * dA * (1 - sA)) / oA);
                int outG = (int)((srcG * sA + dstG * dA * (1 - sA)) / oA);
                int outB = (int)((srcB * sA + dstB * dA * (1 - sA)) / oA);
                int outA = (int)(oA * 255);

                // Clamps guard against float rounding pushing a channel outside 0 to 255.
                outR = Math.min(255, Math.max(0, outR));
                outG = Math.min(255, Math.max(0, outG));
                outB = Math.min(255, Math.max(0, outB));
                outA = Math.min(255, Math.max(0, outA));

                int outColor = (outA << 24) | (outB << 16) | (outG << 8) | outR;
                dst.setPixelRGBA(x, y, outColor);
            }
        }
    }

    /**
     * Returns null for a missing resource or an IOException. Other exceptions reach the caller,
     * which is why compose wraps its calls.
     */
    private NativeImage loadNativeImage(ResourceLocation texturePath) {
        try {
            Optional<Resource> resource = Minecraft.getInstance()
                .getResourceManager().getResource(texturePath);
            
            if (resource.isEmpty()) {
                LOGGER.debug("Native texture not found: {}", texturePath);
                return null;
            }
            
            try (InputStream in = resource.get().open()) {
                return NativeImage.read(in);
            }
        } catch (IOException e) {
            LOGGER.debug("Failed to load native texture: {} - {}", 
                texturePath, e.getMessage());
            return null;
        }
    }

    /**
     * Skips transparent pixels. A pixel with r, g and b equal, including black and white, marks
     * gray. A pixel with exactly one nonzero channel marks that channel, and mixed colors mark
     * nothing. The scan stops early once all four channels are found.
     */
    private boolean[] detectActiveChannels(NativeImage image) {
        boolean[] channels = new boolean[4];
        int w = image.getWidth();
        int h = image.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int px = image.getPixelRGBA(x, y);
                int a = (px >> 24) & 0xFF;
                if (a == 0) continue;
                
                int r = px & 0xFF;
                int g = (px >> 8) & 0xFF;
                int b = (px >> 16) & 0xFF;
                
                if (r == g && g == b) {
                    channels[0] = true;
                } else if (r > 0 && g == 0 && b == 0) {
                    channels[1] = true;
                } else if (g > 0 && r == 0 && b == 0) {
                    channels[2] = true;
                } else if (b > 0 && r == 0 && g == 0) {
                    channels[3] = true;
                }
                
                if (channels[0] && channels[1] && channels[2] && channels[3]) return channels;
            }
        }
        return channels;
    }
}
