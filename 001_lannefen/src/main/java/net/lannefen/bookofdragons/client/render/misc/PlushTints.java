package net.lannefen.bookofdragons.client.render.misc;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.lannefen.bookofdragons.entity.custom.toy.PlushKind;
import net.lannefen.bookofdragons.entity.custom.toy.PlushSkins;
import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.DyeColor;

import org.slf4j.Logger;

/**
 * Recolours a plush's texture for its dye colour, building and caching a dynamic texture per
 * kind and dye.
 */
final class PlushTints {

    private static final Logger LOGGER = Logs.get();
    /** One dyed texture per (kind, dye) pair, built once and released on {@link #clear()}. */
    private static final Map<String, ResourceLocation> MADE = new HashMap<>();

    /** Brightness above which an untinted base pixel counts as stuffing worth colouring. */
    private static final int WHITE = 250;

    private PlushTints() {
    }

    /**
     * Which file this plush should wear. White is the texture as authored; any other dye recolours
     * the fabric, using the kind's wool mask when present. Kinds that are not dyeable keep the
     * texture file itself.
     */
    static ResourceLocation texture(PlushKind kind, @Nullable DyeColor color) {
        /*
         * Hand-coloured skin sets take precedence over the dye recolours: where a skin file
         * exists for a colour it is used, and where it does not the plush falls back to the
         * set's fallback or the base texture.
         */
        PlushSkins.Skins skins = PlushSkins.of(kind);
        if (skins != null) {
            // When a skin set has no fallback of its own, the kind's base texture stands in.
            ResourceLocation fallback = skins.fallback() != null ? skins.fallback() : kind.textureFile();
            return color == null ? fallback : skins.byDye().getOrDefault(color, fallback);
        }
        // No dye, white or a non-dyeable kind uses the base file directly, and nothing is cached.
        if (color == null || color == DyeColor.WHITE || !kind.dyeable()) {
            return kind.textureFile();
        }
        return MADE.computeIfAbsent(kind.id() + "_" + color.getName(), name -> make(kind, color, name));
    }

    /** Release every made texture and forget it. */
    static void clear() {
        // Each registered texture is released before the map forgets it; otherwise it would stay
        // registered with nothing pointing at it.
        for (ResourceLocation made : MADE.values()) {
            Minecraft.getInstance().getTextureManager().release(made);
        }
        MADE.clear();
    }

    private static ResourceLocation make(PlushKind kind, DyeColor color, String name) {
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        NativeImage image = null;
        try (InputStream base = resources.open(kind.textureFile())) {
            // On success the image is handed to DynamicTexture, so it is not closed here.
            image = NativeImage.read(base);
            Optional<Resource> woolFile = resources.getResource(kind.woolFile());
            // The firework colour is 0xRRGGBB; for example, 0x3366CC gives red 51, green 102, blue
            // 204.
            int dye = color.getFireworkColor();
            int red = dye >> 16 & 0xFF;
            int green = dye >> 8 & 0xFF;
            int blue = dye & 0xFF;
            if (woolFile.isPresent()) { // a wool mask: its shaded pixels are painted in the dye
                try (InputStream in = woolFile.get().open(); NativeImage wool = NativeImage.read(in)) {
                    // Only the overlap is recoloured, so a mask of a different size cannot read
                    // out of bounds.
                    int width = Math.min(image.getWidth(), wool.getWidth());
                    int height = Math.min(image.getHeight(), wool.getHeight());
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            int pixel = wool.getPixelRGBA(x, y);
                            // Any mask pixel with non-zero alpha is painted, and its alpha carries
                            // over.
                            if (pixel >>> 24 != 0) {
                                // Each wool channel scales the matching dye channel.
                                int shade = pixel & 0xFF;
                                image.setPixelRGBA(x, y, abgr(pixel >>> 24,
                                        shade * red / 255,
                                        (pixel >> 8 & 0xFF) * green / 255,
                                        (pixel >> 16 & 0xFF) * blue / 255));
                            }
                        }
                    }
                }
            } else { // no mask: stain only the opaque near-white pixels
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        int pixel = image.getPixelRGBA(x, y);
                        // Only fully opaque pixels with every channel at 250 or above count.
                        if (pixel >>> 24 == 255 && (pixel & 0xFF) >= WHITE && (pixel >> 8 & 0xFF) >= WHITE
                                && (pixel >> 16 & 0xFF) >= WHITE) {
                            // These pixels become the flat dye colour, and any shading they had is
                            // lost.
                            image.setPixelRGBA(x, y, abgr(255, red, green, blue));
                        }
                    }
                }
            }
            ResourceLocation made = ResourceLocation.fromNamespaceAndPath("bookofdragons", "dynamic/plush/" + name);
            Minecraft.getInstance().getTextureManager().register(made, new DynamicTexture(image));
            return made;
        } catch (Exception unreadable) { // a missing or corrupt base texture falls back to the undyed file
            // The colour cannot be null here, because texture() returns before calling make for a
            // null dye.
            LOGGER.warn("{} could not be dyed {}: {}", kind.textureFile(), color.getName(), unreadable.toString());
            if (image != null) {
                image.close();
            }
            return kind.textureFile();
        }
    }

    /** NativeImage reads and writes little-endian ints: ABGR in memory. */
    private static int abgr(int alpha, int red, int green, int blue) {
        // For example, abgr(255, 200, 100, 50) gives 0xFF3264C8.
        return alpha << 24 | blue << 16 | green << 8 | red;
    }
}
