package net.lannefen.bookofdragons.client.gui.hud;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-side screen reticles for the mounted HUD. The vector shape (or PNG) is filled in flat
 * colour through {@code blendFuncSeparate(ONE_MINUS_DST_COLOR, ONE_MINUS_SRC_COLOR, ...)}, so the
 * reticle inverts whatever sits behind it and stays visible on any terrain.
 *
 * Styles are interchangeable strings: the named vector shapes here, or the id of any PNG under
 * textures/gui/reticle/. New named shapes are added above and to {@link #SHAPES}.
 */
public final class Reticles {

    private Reticles() {
    }

    /** Built-in vector shapes, computed per size. */
    public static final List<String> SHAPES = List.of("cross", "dot", "circle", "ring_dot", "brackets", "chevron");

    private static final String FOLDER = "textures/gui/reticle";
    private static final ResourceLocation WHITE =
            ResourceLocation.tryParse("bookofdragons:textures/gui/white.png");
    private static final Map<String, ResourceLocation> TEXTURES = new HashMap<>();

    /** Shape names first, then any reticle textures found under {@value FOLDER}. */
    public static List<String> styles() {
        List<String> out = new ArrayList<>(SHAPES);
        Minecraft.getInstance().getResourceManager()
                .listResources(FOLDER, path -> path.getPath().endsWith(".png")).keySet().stream()
                .map(id -> {
                    // Cut the folder, the "/" and ".png" from the path:
                    // "textures/gui/reticle/foo.png" becomes "foo".
                    String name = id.getPath().substring(FOLDER.length() + 1, id.getPath().length() - 4);
                    // Reticles in the mod's own namespace are listed bare; texture() adds
                    // "bookofdragons:" back.
                    return id.getNamespace().equals("bookofdragons") ? name : id.getNamespace() + ":" + name;
                })
                .sorted()
                .forEach(out::add);
        return out;
    }

    /** Draw the named reticle, {@code size} pixels around centre {@code (x, y)}, inverted, at the colour's alpha. */
    public static void draw(GuiGraphics g, String style, int x, int y, int size, int argb) {
        // r is at least 1, so masks are at least 3 px wide. The mask is 2r+1 px, so size 16 draws
        // 17 px.
        int r = Math.max(1, size / 2);
        boolean[][] mask = SHAPES.contains(style) ? mask(style, r) : null;
        // An unknown style returns here, before any render state is changed.
        if (mask == null && texture(style) == null) return;

        float a = ((argb >>> 24) & 0xFF) / 255F;
        RenderSystem.enableBlend();
        // The invert trick: a full white source gives 1 - dst, the complement of what's behind.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR, GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        // Colour is premultiplied by alpha. With this blend a zero source leaves the background
        // unchanged, so alpha 0 draws nothing.
        RenderSystem.setShaderColor(((argb >> 16) & 0xFF) / 255F * a, ((argb >> 8) & 0xFF) / 255F * a,
                (argb & 0xFF) / 255F * a, 1F);

        if (mask == null) {
            int half = size / 2;
            // A texture is drawn at the full size, centred on (x, y).
            g.blit(texture(style), x - half, y - half, 0F, 0F, size, size, size, size);
        } else {
            spans(g, mask, x - r, y - r);
        }

        // Restore the shader colour and the blend function for later drawing.
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        RenderSystem.defaultBlendFunc();
    }

    /** Coalesce each mask row into horizontal 1px runs — far fewer quads than one blit per pixel. */
    private static void spans(GuiGraphics g, boolean[][] mask, int left, int top) {
        for (int row = 0; row < mask.length; row++) {
            int col = 0;
            while (col < mask[row].length) {
                if (!mask[row][col]) {
                    col++;
                    continue;
                }
                int start = col;
                while (col < mask[row].length && mask[row][col]) col++;
                // Each run is the 1x1 white texture stretched to (col - start) x 1.
                g.blit(WHITE, left + start, top + row, col - start, 1, 0F, 0F, 1, 1, 1, 1);
            }
        }
    }

    /** The named shapes, drawn on a square mask of half-extent {@code r} (so 2r+1 px on a side). */
    private static boolean[][] mask(String shape, int r) {
        int n = 2 * r + 1;
        boolean[][] m = new boolean[n][n];
        switch (shape) {
            case "cross" -> { // a plus through the centre
                for (int i = 0; i < n; i++) {
                    // Fill row r and column r.
                    m[r][i] = true;
                    m[i][r] = true;
                }
            }
            case "dot" -> { // a 3x3 block
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++) set(m, r + dx, r + dy);
            }
            case "circle" -> ring(m, r);
            case "ring_dot" -> { // a circle with a centre pip
                ring(m, r);
                m[r][r] = true;
            }
            case "brackets" -> { // corner marks
                // Bracket arms are half of r, but at least 2 px.
                int l = Math.max(2, r / 2);
                for (int i = 0; i < l; i++) {
                    set(m, i, 0);
                    set(m, 0, i);
                    set(m, n - 1 - i, 0);
                    set(m, n - 1, i);
                    set(m, i, n - 1);
                    set(m, 0, n - 1 - i);
                    set(m, n - 1 - i, n - 1);
                    set(m, n - 1, n - 1 - i);
                }
            }
            case "chevron" -> { // an upward-pointing chevron with its tip at the centre
                for (int i = 0; i <= r; i++) {
                    set(m, r - i, r + i);
                    set(m, r + i, r + i);
                }
            }
            default -> {
                return null;
            }
        }
        return m;
    }

    private static void ring(boolean[][] m, int r) {
        // About 4πr points, twice the circumference, so the rounded points join without gaps.
        // There are at least 12 for small r; r = 8 gives 101.
        int points = Math.max(12, (int) Math.ceil(4 * Math.PI * r));
        for (int i = 0; i < points; i++) {
            double a = 2 * Math.PI * i / points;
            set(m, r + (int) Math.round(Math.cos(a) * r), r + (int) Math.round(Math.sin(a) * r));
        }
    }

    private static void set(boolean[][] m, int x, int y) {
        // m is indexed [y][x], so x is the column. Points outside the mask are dropped.
        if (y >= 0 && y < m.length && x >= 0 && x < m[y].length) m[y][x] = true;
    }

    /** Resolve a texture style id to a file, or null if it has no PNG. */
    private static ResourceLocation texture(String style) {
        // The cache holds only the id. computeIfAbsent stores no null result, so names that fail
        // to parse are retried on each call.
        ResourceLocation id = TEXTURES.computeIfAbsent(style, name -> {
            ResourceLocation named = ResourceLocation.tryParse(name.contains(":") ? name : "bookofdragons:" + name);
            return named == null ? null
                    : ResourceLocation.tryParse(named.getNamespace() + ":" + FOLDER + "/" + named.getPath() + ".png");
        });
        // The file's existence is checked on every call against the current resource manager.
        return id != null && !Minecraft.getInstance().getResourceManager().getResource(id).isEmpty() ? id : null;
    }

    /** "#RRGGBB" + opacity (0 to 1) -> 0xAARRGGBB, the form {@link #draw} expects; bad hex falls back to white. */
    public static int argb(String hex, double opacity) {
        int rgb;
        try {
            // Only the low 24 bits are kept.
            rgb = Integer.parseInt(hex.startsWith("#") ? hex.substring(1) : hex, 16) & 0xFFFFFF;
        } catch (NumberFormatException e) {
            rgb = 0xFFFFFF;
        }
        // Opacity is clamped to 0–1 and scaled to 0–255: 0.5 becomes 128.
        int alpha = (int) Math.round(Math.max(0.0, Math.min(1.0, opacity)) * 255.0);
        return (alpha << 24) | rgb;
    }
}
