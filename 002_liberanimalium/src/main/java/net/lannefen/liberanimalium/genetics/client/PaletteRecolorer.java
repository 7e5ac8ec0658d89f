package net.lannefen.liberanimalium.genetics.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and caches palette PNGs and applies them to grayscale masks.
 * 
 * Grayscale values near 1, 50, 101, 152, 204 and 255 map to
 * palette indices 0-5. Output alpha never exceeds the mask alpha.
 */
public class PaletteRecolorer {
    
    /**
     * The logger name is a plain string rather than the class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("PaletteRecolorer");
    
    /**
     * Cached arrays are shared between callers and must not be modified. Two threads may load the
     * same palette at once; the later put wins with identical contents.
     */
    private static final Map<String, int[]> PALETTE_CACHE = new ConcurrentHashMap<>();
    
    private PaletteRecolorer() {
        // Utility class
    }
    
    /**
     * Clear the palette cache.
     */
    public static void clearCache() {
        // Call this after resource packs change; otherwise palettes from the old packs stay in
        // use.
        PALETTE_CACHE.clear();
        LOGGER.debug("Palette cache cleared");
    }
    
    /**
     * Load a 1x6 palette PNG and extract its 6 pixel colors.
     * Colors are cached by location.
     * Uses Minecraft's resource manager to load from any resource pack.
     * 
     * @param palettePng The palette texture location
     * @return int[6] array of pixel values as returned by NativeImage.getPixelRGBA,
     *         or a fixed fallback palette if the palette cannot be loaded
     */
    public static int[] load1x6Palette(ResourceLocation palettePng) {
        String cacheKey = palettePng.toString();
        int[] cached = PALETTE_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        
        try {
            // Use Minecraft's resource system to load from any pack
            Optional<Resource> resource = Minecraft.getInstance()
                .getResourceManager()
                .getResource(palettePng);
            
            if (resource.isEmpty()) {
                // A missing resource goes through IOException so it gets the same warning and
                // fallback as a bad image.
                throw new IOException("Palette not found: " + palettePng);
            }
            
            // Both the stream and the NativeImage, which holds native memory, are closed even when
            // the size check throws.
            try (InputStream in = resource.get().open();
                 NativeImage img = NativeImage.read(in)) {
                
                // Exactly 6 wide and 1 high; any other size is rejected rather than cropped.
                if (img.getWidth() != 6 || img.getHeight() != 1) {
                    throw new IOException("Palette must be 6x1, got " + 
                        img.getWidth() + "x" + img.getHeight() + " at " + palettePng);
                }
                
                int[] pal = new int[6];
                for (int x = 0; x < 6; x++) {
                    // Stored in getPixelRGBA order (0xAABBGGRR), the same order
                    // recolorMultiChannel reads masks in.
                    pal[x] = img.getPixelRGBA(x, 0);
                }
                
                PALETTE_CACHE.put(cacheKey, pal);
                LOGGER.debug("Loaded palette: {}", palettePng);
                return pal;
            }
        } catch (IOException e) {
            // The fallback is not cached, so each later call retries the load and warns again.
            LOGGER.warn("[Palette1x6] {}", e.getMessage());
            // Return a fixed placeholder palette as fallback (not cached)
            return new int[]{
                0xFF000000, 0xFFCC00FF, 0xFF9900FF, 0xFF6600FF, 0xFF3300FF, 0xFFFF00FF
            };
        }
    }
    
    /**
     * Apply multi-channel palette recoloring to a grayscale mask.
     * 
     * - Reads each pixel's RGB values to determine which channel it represents
     * - Samples the appropriate palette based on the channel
     * - Limits output alpha to the mask alpha
     * - Falls back to pass-through if the pixel doesn't match any channel or bucket
     * 
     * Channel detection (checked in this order):
     * - R=G=B → sample from palGray at grayIndex(R)
     * - R>0, G=0, B=0 → sample from palRed at grayIndex(R)
     * - G>0, R=0, B=0 → sample from palGreen at grayIndex(G)
     * - B>0, R=0, G=0 → sample from palBlue at grayIndex(B)
     * - Otherwise → pass-through (no change to pixel)
     * 
     * @param source Grayscale mask image (RGBA)
     * @param palRed Palette for red channel (6 colors)
     * @param palGreen Palette for green channel (6 colors)
     * @param palBlue Palette for blue channel (6 colors)
     * @param palGray Palette for grayscale/white (6 colors)
     * @return New recolored image with same dimensions, RGB from palette, alpha limited by mask
     */
    public static NativeImage recolorMultiChannel(NativeImage source,
                                                   int[] palRed, int[] palGreen, int[] palBlue, int[] palGray) {
        int w = source.getWidth();
        int h = source.getHeight();
        // A new image is returned and the caller owns and must close it; source is only read.
        NativeImage out = new NativeImage(w, h, true);
        
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int px = source.getPixelRGBA(x, y);  // 0xAABBGGRR
                int a = (px >> 24) & 0xFF;
                int b = (px >> 16) & 0xFF;
                int g = (px >> 8) & 0xFF;
                int r = px & 0xFF;
                
                // If mask pixel is fully transparent, emit transparent pixel with zero RGB
                if (a == 0) {
                    // Fully transparent pixels become 0 whatever their RGB, so hidden mask colors
                    // never reach the output.
                    out.setPixelRGBA(x, y, 0);
                    continue;
                }

                // Determine which channel the pixel belongs to
                int[] selectedPalette = null;
                int value = 0;
                
                // Gray is tested first, so black (0,0,0) is taken as gray with value 0, and
                // grayToIndex6(0) returns -1, so it passes through.
                if (r == g && g == b) {
                    selectedPalette = palGray;
                    value = r;
                } else if (r > 0 && g == 0 && b == 0) {
                    selectedPalette = palRed;
                    value = r;
                } else if (g > 0 && r == 0 && b == 0) {
                    selectedPalette = palGreen;
                    value = g;
                } else if (b > 0 && r == 0 && g == 0) {
                    selectedPalette = palBlue;
                    value = b;
                }
                
                // If no channel matched, pass through original
                if (selectedPalette == null) {
                    // Mixed colors such as (200,100,0) keep their original RGB and alpha.
                    out.setPixelRGBA(x, y, px);
                    continue;
                }
                
                // Gray values between buckets, e.g. 128, also pass through unchanged.
                int idx = grayToIndex6(value);
                if (idx < 0) {
                    // Out of range, pass through
                    out.setPixelRGBA(x, y, px);
                    continue;
                }
                
                // Sample palette color; respect mask alpha as an upper bound
                int palColor = selectedPalette[idx];
                int palAlpha = (palColor >> 24) & 0xFF;
                // Mask alpha 128 with palette alpha 255 gives 128; palette alpha 0 hides the
                // pixel.
                int outAlpha = Math.min(a, palAlpha);   // never exceed mask alpha

                // Replace color, limit alpha explicitly
                int rgb = palColor & 0x00FFFFFF;
                int outPx = (outAlpha << 24) | rgb;
                out.setPixelRGBA(x, y, outPx);
            }
        }
        
        return out;
    }
    
    /**
     * Map a grayscale value to palette index 0..5.
     * Returns -1 for values that don't fall into a bucket (pass-through).
     * 
     * Buckets:
     *   1-3      → index 0
     *   50-52    → index 1
     *   101-103  → index 2
     *   152-154  → index 3
     *   204-206  → index 4
     *   254-255  → index 5
     * 
     * @param g Grayscale value 0-255
     * @return Palette index 0-5, or -1 if out of range
     */
    private static int grayToIndex6(int g) {
        // Each bucket spans three values; 0, 4 to 49 and other gaps return -1. The last bucket is
        // only 254 and 255.
        if (g >= 1 && g <= 3)       return 0;
        if (g >= 50 && g <= 52)     return 1;
        if (g >= 101 && g <= 103)   return 2;
        if (g >= 152 && g <= 154)   return 3;
        if (g >= 204 && g <= 206)   return 4;
        if (g >= 254)    return 5;
        return -1; // not in any bucket
    }
}
