package net.lannefen.liberanimalium.genetics.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.lannefen.liberanimalium.body.BabyArt;
import net.lannefen.liberanimalium.genetics.GeneticsLayer;
import net.lannefen.liberanimalium.genetics.Genotype;
import net.lannefen.liberanimalium.genetics.Locus;
import net.lannefen.liberanimalium.genetics.PaletteDraws;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Composes genetic textures at runtime (client-side only).
 * 
 * <p>The compositor:</p>
 * <ul>
 *   <li>Detects active RGB channels in grayscale textures</li>
 *   <li>Maps channels to species palette locus indices</li>
 *   <li>Composites layers in {@link GeneticsLayer#getLayersInRenderOrder()} order</li>
 * </ul>
 */
public class GeneticsTextureCompositor {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("GeneticsCompositor");
    
    /** Palette layer resolver */
    private final PaletteLayerResolver layerResolver;
    
    /**
     * Creates a compositor with default resolver.
     */
    public GeneticsTextureCompositor() {
        this.layerResolver = new PaletteLayerResolver();
    }
    
    /**
     * Creates a compositor with custom resolver.
     * 
     * @param layerResolver Custom layer resolver
     */
    public GeneticsTextureCompositor(PaletteLayerResolver layerResolver) {
        this.layerResolver = layerResolver;
    }
    
    /**
     * Composites layers for a genotype using channel detection and distribution.
     * 
     * <p>Layers are drawn in {@link GeneticsLayer#getLayersInRenderOrder()} order,
     * each one blended over the previous result.</p>
     * 
     * @param genotype The genetic expression
     * @param config Species genetics configuration
     * @param speciesId Species identifier
     * @param saddleOverlay Saddle overlay texture (null if no saddle)
     * @param paletteDraws Color shuffle probabilities
     * @return Composited NativeImage, or null on failure
     */
    public @Nullable NativeImage compose(Genotype genotype,
                                          SpeciesGeneticsConfig config,
                                          String speciesId,
                                          @Nullable ResourceLocation saddleOverlay,
                                          PaletteDraws paletteDraws) {
        return compose(genotype, config, speciesId, saddleOverlay, paletteDraws, false);
    }

    /**
     * {@link #compose(Genotype, SpeciesGeneticsConfig, String,
     * ResourceLocation, PaletteDraws)} with the baby art
     * variant toggle ({@link BabyArt}).
     *
     * @param young {@code true} → composite the baby art variant
     */
    public @Nullable NativeImage compose(Genotype genotype,
                                          SpeciesGeneticsConfig config,
                                          String speciesId,
                                          @Nullable ResourceLocation saddleOverlay,
                                          PaletteDraws paletteDraws,
                                          boolean young) {
        // Result image (will be created on first successful layer)
        NativeImage result = null;
        // Counts blended images, not layers: a structure layer adds one for each expression that
        // produced an image.
        int layersComposited = 0;
        
        // Track color chromosome consumption per locus
        // Key: Locus. Value: count of formIndices already used from this pair of chromosomes
        Map<Locus, Integer> consumedColorUnits = new HashMap<>();
        
        // Iterate layers in render order
        for (GeneticsLayer layer : GeneticsLayer.getLayersInRenderOrder()) {
            
            // Check if layer should render (unified check)
            if (!layerResolver.shouldRenderLayer(layer, config)) {
                LOGGER.debug("Skipping layer: {}", layer.name());
                continue;
            }
            
            NativeImage layerImage = null;
            
            // 1. Determine iteration count (Multiples of Expression Macros)
            // Only structure layers (with required macros) have multiple expressions
            // All other layers render only once (index 0)
            Locus structLocus = layer.getStructureLocus();
            // Non-structure layers run once with sIdx 0. Structure layers run once per expression,
            // and sIdx selects the grayscale texture.
            int structCount = (structLocus != null) ? config.getExpressionCount(structLocus) : 1;
            int reservedChannels = (structLocus != null) ? config.getMultiChannelCount(structLocus) : 1;
            
            // Loop through each expression (Layer #0, #1, #2...)
            for (int sIdx = 0; sIdx < structCount; sIdx++) {
                
                // Structure pair offset is queried but not used; colors come from the color locus below
                if (structLocus != null) {
                    config.getPairIndexOffset(structLocus);
                }
                String debugInfo;
                
                // Native textures are drawn as they are and consume no color units.
                if (layer.usesNativeTexture()) {
                    ResourceLocation nativeTexturePath =
                        layerResolver.getNativeTexture(layer, genotype, config, speciesId, paletteDraws);
                    // The baby variant is mapped after resolution, and only for a resolved path.
                    if (young && nativeTexturePath != null) {
                        nativeTexturePath = BabyArt.layer(nativeTexturePath);
                    }
                    debugInfo = "native: " + nativeTexturePath;
                    try {
                        layerImage = loadNativeImage(nativeTexturePath);
                    } catch (Exception e) {
                        LOGGER.debug("Failed to load native texture: {} - {}", nativeTexturePath, e.getMessage());
                        // This continue moves to the next expression of the same layer, not to the
                        // next layer.
                        continue;
                    }
                } else {
                    ResourceLocation grayscalePath =
                        layerResolver.getGrayscaleTexture(layer, genotype, config, speciesId, sIdx, paletteDraws);
                    if (young && grayscalePath != null) {
                        grayscalePath = BabyArt.layer(grayscalePath);
                    }
                    NativeImage sourceImage = null;
                    try {
                        sourceImage = loadNativeImage(grayscalePath);
                    } catch (Exception e) {
                        LOGGER.debug("Failed to load grayscale texture: {}", grayscalePath);
                        continue;
                    }
                    // A missing grayscale image skips this expression before any unit is consumed,
                    // so later channels of the locus move down to the units it would have taken.
                    if (sourceImage == null) continue;
                    boolean[] channels = detectActiveChannels(sourceImage);
                    
                    PaletteLayerResolver.PaletteBlendResult resGray = null;
                    PaletteLayerResolver.PaletteBlendResult resRed = null;
                    PaletteLayerResolver.PaletteBlendResult resGreen = null;
                    PaletteLayerResolver.PaletteBlendResult resBlue = null;
                    
                    StringBuilder debugBuilder = new StringBuilder();
                    debugBuilder.append("grayscale: ").append(grayscalePath);

                    // Unified Color Lookup Logic
                    // (Same for random multi-channel and standard layers)
                    Locus colorLocus = layer.getColorLocus();
                    int colorBaseStart = config.getPairIndexOffset(colorLocus);
                    
                    // Channels claim color units in the fixed order gray, red, green, blue, each
                    // taking the next unit of colorLocus. Example: an image with gray and blue
                    // pixels gives gray unit 0 and blue unit 1; red and green take none. The
                    // counter is shared by all layers and expressions with the same color locus
                    // within one compose call.
                    if (channels[0]) // Gray
                        resGray = consumeAndResolve(layer, genotype, config, speciesId, colorLocus, colorBaseStart, consumedColorUnits, "Gray", debugBuilder, paletteDraws);
                    
                    if (channels[1]) // Red
                        resRed = consumeAndResolve(layer, genotype, config, speciesId, colorLocus, colorBaseStart, consumedColorUnits, "Red", debugBuilder, paletteDraws);
                    
                    if (channels[2]) // Green
                        resGreen = consumeAndResolve(layer, genotype, config, speciesId, colorLocus, colorBaseStart, consumedColorUnits, "Green", debugBuilder, paletteDraws);
                    
                    if (channels[3]) // Blue
                        resBlue = consumeAndResolve(layer, genotype, config, speciesId, colorLocus, colorBaseStart, consumedColorUnits, "Blue", debugBuilder, paletteDraws);

                    // Skip unused multi-channel units at the end of iteration (only if structure layer)
                    if (structLocus != null) {
                        // Each structure expression reserves reservedChannels color units, and
                        // skipping the unused rest keeps every expression at a fixed stride.
                        // Example: with reservedChannels 3, an image using only gray and red takes
                        // units 0 and 1 and skips 1 more, so the next expression starts at unit 3.
                        // If an image uses more channels than reserved, waste is negative, nothing
                        // is skipped and later expressions shift.
                        int used = countTrue(channels);
                        int waste = reservedChannels - used;
                        if (waste > 0) {
                            int current = consumedColorUnits.getOrDefault(colorLocus, 0);
                            consumedColorUnits.put(colorLocus, current + waste);
                            debugBuilder.append(" [Skipped ").append(waste).append(" unused channels]");
                        }
                    }
                    
                    int[] palGray = loadPaletteFromBlend(resGray);
                    int[] palRed = loadPaletteFromBlend(resRed);
                    int[] palGreen = loadPaletteFromBlend(resGreen);
                    int[] palBlue = loadPaletteFromBlend(resBlue);
                    
                    // Recolor source image with resolved palettes
                    layerImage = PaletteRecolorer.recolorMultiChannel(sourceImage, palRed, palGreen, palBlue, palGray);
                    
                    sourceImage.close();
                    debugInfo = debugBuilder.toString();
                }
                
                // Composite into result image
                if (layerImage != null) {
                    // The result takes its size from the first layer that yields an image. Later
                    // layers of another size are blended only over the overlapping area.
                    if (result == null) {
                        // Create result image with same dimensions
                        result = new NativeImage(layerImage.getWidth(), layerImage.getHeight(), true);
                        // Initialize with transparency
                        clearToTransparent(result);
                        LOGGER.trace("Initialized result texture for {} with size {}x{}", 
                            speciesId, layerImage.getWidth(), layerImage.getHeight());
                    }
                    
                    // Composite layer over result (Source-Over blending)
                    alphaBlendOver(result, layerImage);
                    
                    // Closed right after blending; the result holds only the composited pixels.
                    layerImage.close();
                    
                    layersComposited++;
                    LOGGER.trace("Composited layer: {} Expr#{} ({})", layer.name(), sIdx, debugInfo);
                }
            }
        }
        
        // Check if any layers were composited
        if (layersComposited == 0) {
            // A null return makes the cache use its fallback texture.
            LOGGER.warn("No layers composited for {} genotype {}", speciesId, genotype.toString());
            if (result != null) {
                result.close();
            }
            return null;
        }
        
        // Composite saddle overlay on top if present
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
     * Composites a simple base + overlay texture (for nametag skins, etc.).
     * 
     * @param base Base texture
     * @param overlay Overlay texture
     * @return Composited NativeImage, or null on failure
     */
    public @Nullable NativeImage composeSimpleOverlay(
            ResourceLocation base,
            ResourceLocation overlay) {
        
        // Load base
        NativeImage baseImage = loadNativeImage(base);
        if (baseImage == null) {
            LOGGER.warn("Failed to load base texture for simple overlay: {}", base);
            return null;
        }
        
        // Load and composite overlay
        NativeImage overlayImage = loadNativeImage(overlay);
        if (overlayImage != null) {
            alphaBlendOver(baseImage, overlayImage);
            overlayImage.close();
        } else {
            LOGGER.warn("Failed to load overlay texture: {}", overlay);
        }
        
        // The base image is modified in place and returned. When the overlay fails to load, it
        // comes back unchanged and is still cached as the nametag skin.
        return baseImage;
    }
    
    // ==================== Internal Methods ====================
    
    private int countTrue(boolean[] bools) {
        int c = 0;
        for (boolean b : bools) if (b) c++;
        return c;
    }

    private PaletteLayerResolver.PaletteBlendResult consumeAndResolve(
            GeneticsLayer layer, Genotype genotype, SpeciesGeneticsConfig config,
            String speciesId, Locus colorLocus, int colorBaseStart, 
            Map<Locus, Integer> consumedMap, String channelName, StringBuilder debugBuilder,
            PaletteDraws paletteDraws) {
        
        int formIndex = consumedMap.getOrDefault(colorLocus, 0);
        // Each unit spans three pair indices. Example: colorBaseStart 4 and formIndex 2 give pair
        // index 10.
        int actualPairIndex = colorBaseStart + (formIndex * 3);
        
        PaletteLayerResolver.PaletteBlendResult result = 
            layerResolver.getPaletteBlend(layer, genotype, config, speciesId, actualPairIndex, formIndex, paletteDraws);
        
        if (result == null) {
            debugBuilder.append("\n  [").append(channelName).append("]: MISSING");
            // A missing palette still uses up its unit, so the channels after it keep their units.
            consumedMap.put(colorLocus, formIndex + 1);
            return null;
        }
        
        if (result.isSinglePalette) {
            debugBuilder.append("\n  [").append(channelName).append("]: ").append(result.palette1.getPath());
        } else {
            debugBuilder.append("\n  [").append(channelName).append("]: Blend ").append(result.percent1).append("% (").append(result.palette1.getPath()).append(" + ").append(result.palette2.getPath()).append(")");
        }
        
        consumedMap.put(colorLocus, formIndex + 1);
        return result;
    }
    
    /**
     * Loads a 1x6 palette based on the blend result.
     * Handles single palette fallback or visual blending.
     */
    private int[] loadPaletteFromBlend(PaletteLayerResolver.PaletteBlendResult result) {
        // A channel with no palette passes null on to the recolorer.
        if (result == null) return null;
        
        if (result.isSinglePalette) {
            return PaletteRecolorer.load1x6Palette(result.palette1);
        } else {
            // Visual blending of palettes
            int[] p1 = PaletteRecolorer.load1x6Palette(result.palette1);
            int[] p2 = PaletteRecolorer.load1x6Palette(result.palette2);
            
            // Interpolate
            return blendPalettes(p1, p2, result.percent1 / 100.0f);
        }
    }
    
    /**
     * Visually blends two 1x6 palettes.
     * Treats p2 as an overlay onto p1 based on opacity.
     */
    private int[] blendPalettes(int[] p1, int[] p2, float ratio) {
        int[] result = new int[6];
        // ratio weights p1; p2 is laid over it at 1 - ratio, scaled by p2's own alpha. Example:
        // ratio 0.75, a2 255, r1 200, r2 40 give effAlpha 0.25 and outR 40*0.25 + 200*0.75 = 160.
        float recessiveOpacity = 1.0f - ratio;

        for (int i = 0; i < 6; i++) {
            int c1 = p1[i];
            int c2 = p2[i];

            // Unpack ABGR
            int a1 = (c1 >> 24) & 0xFF;
            int b1 = (c1 >> 16) & 0xFF;
            int g1 = (c1 >> 8) & 0xFF;
            int r1 = c1 & 0xFF;

            int a2 = (c2 >> 24) & 0xFF;
            int b2 = (c2 >> 16) & 0xFF;
            int g2 = (c2 >> 8) & 0xFF;
            int r2 = c2 & 0xFF;

            // Alpha Method for p2 over p1
            // The blending factor is determined by p2's source alpha scaled by the palette ratio.
            float effAlpha = (a2 / 255.0f) * recessiveOpacity;
            
            // Interpolate RGB: Result = Background * (1 - alpha) + Overlay * alpha
            int outR = (int)(r2 * effAlpha + r1 * (1.0f - effAlpha));
            int outG = (int)(g2 * effAlpha + g1 * (1.0f - effAlpha));
            int outB = (int)(b2 * effAlpha + b1 * (1.0f - effAlpha));
            
            // Output alpha represents the union of the two samples
            int outA = Math.max(a1, (int)(a2 * recessiveOpacity));
            
            // Recompose in A B G R order for NativeImage
            result[i] = (outA << 24) | (outB << 16) | (outG << 8) | outR;
        }
        return result;
    }
    
    /**
     * Clears an image to fully transparent.
     */
    private void clearToTransparent(NativeImage image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setPixelRGBA(x, y, 0x00000000);
            }
        }
    }
    
    /**
     * Composites a source image over a destination image using alpha blending.
     * 
     * <p>Uses standard alpha compositing formula:
     * Aout = As + Ab(1 - As)
     * Cout = (Cs·As + Cb·Ab·(1 - As)) / Aout</p>
     * 
     * @param dst Destination image (modified in place)
     * @param src Source image to composite
     */
    private void alphaBlendOver(NativeImage dst, NativeImage src) {
        // Only the overlapping area, anchored at the top-left corner, is blended; pixels of src
        // beyond dst are dropped.
        int width = Math.min(dst.getWidth(), src.getWidth());
        int height = Math.min(dst.getHeight(), src.getHeight());
        
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int srcColor = src.getPixelRGBA(x, y);
                int dstColor = dst.getPixelRGBA(x, y);
                
                // Extract components (NativeImage uses ABGR format)
                int srcA = (srcColor >> 24) & 0xFF;
                int srcB = (srcColor >> 16) & 0xFF;
                int srcG = (srcColor >> 8) & 0xFF;
                int srcR = srcColor & 0xFF;
                
                int dstA = (dstColor >> 24) & 0xFF;
                int dstB = (dstColor >> 16) & 0xFF;
                int dstG = (dstColor >> 8) & 0xFF;
                int dstR = dstColor & 0xFF;
                
                // Skip fully transparent source pixels
                if (srcA == 0) {
                    continue;
                }
                
                // If source is fully opaque, just copy
                if (srcA == 255) {
                    // An opaque source replaces the destination pixel entirely, alpha included.
                    dst.setPixelRGBA(x, y, srcColor);
                    continue;
                }
                
                // Alpha composite
                float sA = srcA / 255.0f;
                float dA = dstA / 255.0f;
                // Example: source alpha 128 (sA about 0.502) over an opaque destination gives oA
                // 1.0, and source red 200 over destination red 0 gives outR 100.
                float oA = sA + dA * (1.0f - sA);
                
                if (oA < 0.001f) {
                    // Result is fully transparent
                    dst.setPixelRGBA(x, y, 0x00000000);
                    continue;
                }
                
                int outR = (int)((srcR * sA + dstR * dA * (1.0f - sA)) / oA);
                int outG = (int)((srcG * sA + dstG * dA * (1.0f - sA)) / oA);
                int outB = (int)((srcB * sA + dstB * dA * (1.0f - sA)) / oA);
                // Truncation, not rounding: oA 0.999 gives 254.
                int outA = (int)(oA * 255.0f);
                
                // Clamp values
                outR = Math.min(255, Math.max(0, outR));
                outG = Math.min(255, Math.max(0, outG));
                outB = Math.min(255, Math.max(0, outB));
                outA = Math.min(255, Math.max(0, outA));
                
                // Pack as ABGR for NativeImage
                int outColor = (outA << 24) | (outB << 16) | (outG << 8) | outR;
                dst.setPixelRGBA(x, y, outColor);
            }
        }
    }
    
    /**
     * Loads a NativeImage from a resource location.
     */
    private NativeImage loadNativeImage(ResourceLocation texturePath) {
        // Returns null when the resource is missing or cannot be read; other exceptions reach the
        // caller.
        try {
            Optional<Resource> resource = 
                Minecraft.getInstance().getResourceManager().getResource(texturePath);
            
            if (resource.isEmpty()) {
                LOGGER.debug("Native texture not found: {}", texturePath);
                return null;
            }
            
            try (InputStream in = resource.get().open()) {
                return NativeImage.read(in);
            }
        } catch (IOException e) {
            LOGGER.debug("Failed to load native texture: {} - {}", texturePath, e.getMessage());
            return null;
        }
    }
    
    /**
     * Detects which RGB channels are present in a grayscale image.
     * 
     * <p>An image with only gray pixels should only use Index 0.
     * Red, Green, Blue channels are detected if present.</p>
     * 
     * @param image The source image
     * @return Boolean array: [hasGray, hasRed, hasGreen, hasBlue]
     */
    private boolean[] detectActiveChannels(NativeImage image) {
        // Only exactly pure pixels count. Equal r, g and b, black included, marks gray. One
        // non-zero channel with the other two at zero marks that color. A mixed pixel such as r
        // 200, g 10, b 0 marks nothing, and fully transparent pixels are ignored.
        boolean[] channels = new boolean[4];
        
        int w = image.getWidth();
        int h = image.getHeight();
        
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int px = image.getPixelRGBA(x, y);
                
                // Alpha check
                int a = (px >> 24) & 0xFF;
                if (a == 0) continue;
                
                int r = px & 0xFF;
                int g = (px >> 8) & 0xFF;
                int b = (px >> 16) & 0xFF;
                
                // Hierarchical check to favor Grayscale (Static/Tone)
                // 1. Pure Gray (Static)
                if (r == g && g == b) {
                    channels[0] = true;
                }
                // 2. Pure Red (High Purity Only)
                else if (r > 0 && g == 0 && b == 0) {
                    channels[1] = true;
                }
                // 3. Pure Green (High Purity Only)
                else if (g > 0 && r == 0 && b == 0) {
                    channels[2] = true;
                }
                // 4. Pure Blue (High Purity Only)
                else if (b > 0 && r == 0 && g == 0) {
                    channels[3] = true;
                }
                
                // Early exit: If all channels active, stop searching
                if (channels[0] && channels[1] && channels[2] && channels[3]) {
                    return channels;
                }
            }
        }
        
        return channels;
    }
}
