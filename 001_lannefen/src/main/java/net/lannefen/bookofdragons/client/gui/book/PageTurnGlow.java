/*
 * Draws a pulsing red halo and rising ember sparks around a page-turn button picture. The first
 * time a picture is seen, make reads it, finds its brighter flap pixels, and bakes a larger glow
 * texture plus a list of ember spawn points just outside the flap. The result is cached in a
 * static map shared by all instances until forget releases the textures. Each render call blits
 * that glow with a time-based alpha, then advances and draws the embers for its side, and each
 * instance keeps separate timing, spawn debt and ember lists for left and right.
 */
package net.lannefen.bookofdragons.client.gui.book;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

public final class PageTurnGlow {

    /**
     * only this top-left area of the picture is read, so larger images are cropped; with REACH the
     * baked texture is 41 by 40 pixels.
     */
    private static final int W = 29;
    private static final int H = 28;
    private static final int REACH = 6;
    private static final int GLOW_W = W + 2 * REACH;
    private static final int GLOW_H = H + 2 * REACH;

    /**
     * red, green, blue of the halo; it is packed into the texture's ABGR order when baked.
     */
    private static final int[] GLOW_RGB = {255, 36, 24};

    /**
     * TINT is the opacity given to recoloured flap pixels, and TINT_G and TINT_B scale their green
     * and blue down so the flap turns red.
     */
    private static final long PULSE_MS = 1100;
    private static final float TINT = 0.70f;
    private static final float TINT_G = 0.22f;
    private static final float TINT_B = 0.16f;

    /**
     * spawn rate per side; rise and drift are in pixels per second, and FADE_IN is the seconds
     * taken to reach full alpha.
     */
    private static final float EMBERS_A_SECOND = 16f;
    private static final float LIFE_MIN = 0.7f;
    private static final float LIFE_MAX = 1.4f;
    private static final float RISE_MIN = 10f;
    private static final float RISE_MAX = 24f;
    private static final float DRIFT = 7f;
    private static final float FADE_IN = 0.12f;
    private static final int EMBER_BORN = 0xFF4A1C;
    private static final int EMBER_DYING = 0xA0100A;

    private static final float GAP_SECONDS = 0.25f;

    /**
     * failed pictures are cached too, so they are not retried until forget runs.
     */
    private static final Map<ResourceLocation, Glow> GLOWS = new HashMap<>();

    /**
     * fold holds flattened x,y pairs in picture coordinates; a null texture with an empty fold
     * marks a picture that could not be used.
     */
    private record Glow(ResourceLocation texture, int[] fold) {}

    /**
     * position is relative to the picture's top-left corner, and age and life are in seconds.
     */
    private static final class Ember {
        float x, y;
        float vx, vy;
        float age, life;
        float phase;
        boolean big;
    }

    /**
     * index 0 is the left button and 1 the right; owed keeps the fraction of an ember not yet
     * spawned, and last holds the previous render time in ms, with MIN_VALUE meaning none yet.
     */
    private final List<List<Ember>> embers = List.of(new ArrayList<>(), new ArrayList<>());
    private final float[] owed = new float[2];
    private final long[] last = {Long.MIN_VALUE, Long.MIN_VALUE};
    private final Random random = new Random();

    /**
     * the next render after this rebuilds each glow from the current resources.
     */
    public static void forget() {
        for (Glow glow : GLOWS.values()) {
            if (glow.texture() != null) {
                Minecraft.getInstance().getTextureManager().release(glow.texture());
            }
        }
        GLOWS.clear();
    }

    public void render(GuiGraphics graphics, int x, int y, boolean isLeft, boolean hovered) {
        ResourceLocation picture = BookRenderHelper.pageTurn(isLeft, hovered);
        Glow glow = GLOWS.computeIfAbsent(picture, PageTurnGlow::make);

        int side = isLeft ? 0 : 1;
        long now = Util.getMillis();
        // the first render of a side gets dt 0, so nothing moves or spawns on that frame.
        float dt = last[side] == Long.MIN_VALUE ? 0f : (now - last[side]) / 1000f;
        last[side] = now;
        if (dt > GAP_SECONDS) {
            // after a long pause the old embers are dropped instead of jumping ahead
            embers.get(side).clear();
            dt = 0f;
        }

        float wave = 0.5f + 0.5f * (float) Math.sin(now % PULSE_MS / (double) PULSE_MS * 2 * Math.PI);
        // wave runs 0 to 1 once every 1100 ms, so strength swings from 0.40 to 1.0; at wave 0.5 it
        // is 0.40 + 0.60 * 0.25 = 0.55.
        float strength = 0.40f + 0.60f * wave * wave;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        if (glow.texture() != null) {
            RenderSystem.setShaderColor(1f, 1f, 1f, strength);
            // drawn REACH pixels up and left so the baked flap pixels land over the picture at
            // x,y.
            graphics.blit(glow.texture(), x - REACH, y - REACH, 0.0f, 0.0f, GLOW_W, GLOW_H, GLOW_W, GLOW_H);
            // reset so later GUI drawing is not faded by the pulse.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
        RenderSystem.disableBlend();

        embers(graphics, embers.get(side), side, glow.fold(), x, y, dt);
    }

    private void embers(GuiGraphics graphics, List<Ember> list, int side,
                        int[] fold, int x, int y, float dt) {
        // with no spawn points nothing is spawned and owed does not grow; nextInt in ember would
        // also reject a bound of 0.
        if (fold.length > 0) {
            // at 16 a second with 50 ms frames, owed goes 0.8, then 1.6, which spawns one ember
            // and carries 0.6.
            owed[side] += dt * EMBERS_A_SECOND;
            while (owed[side] >= 1f) {
                owed[side] -= 1f;
                list.add(ember(fold));
            }
        }

        for (Iterator<Ember> it = list.iterator(); it.hasNext(); ) {
            Ember e = it.next();
            e.age += dt;
            if (e.age >= e.life) {
                it.remove();
                continue;
            }
            e.x += e.vx * dt;
            e.y += e.vy * dt;
            float t = e.age / e.life;
            // fades in over FADE_IN, then out linearly; at age 0.06 with life 1.0, alpha is 0.5 *
            // 0.94 = 0.47.
            float alpha = Math.min(1f, e.age / FADE_IN) * (1f - t);
            // sways up to 1.2 px sideways around the drifting path.
            int px = x + Math.round(e.x + (float) Math.sin(e.age * 5f + e.phase) * 1.2f);
            int py = y + Math.round(e.y);
            // big embers are 2 by 2 only for the first half of their life.
            int s = e.big && t < 0.5f ? 2 : 1;
            // fill takes ARGB, so the alpha goes into the top byte above the mixed RGB.
            graphics.fill(px, py, px + s, py + s, Math.round(alpha * 255) << 24 | mix(EMBER_BORN, EMBER_DYING, t));
        }
    }

    private Ember ember(int[] fold) {
        // an even index so that at and at + 1 form one x,y pair.
        int at = random.nextInt(fold.length / 2) * 2;
        Ember e = new Ember();
        e.x = fold[at];
        e.y = fold[at + 1];
        e.vx = (random.nextFloat() * 2 - 1) * DRIFT;
        // negative y moves up the screen.
        e.vy = -(RISE_MIN + random.nextFloat() * (RISE_MAX - RISE_MIN));
        e.life = LIFE_MIN + random.nextFloat() * (LIFE_MAX - LIFE_MIN);
        e.phase = random.nextFloat() * 6.2832f;
        e.big = random.nextFloat() < 0.35f;
        return e;
    }

    /**
     * interpolates each RGB channel separately; from 0xFF red to 0xA0 at t = 0.5 gives round(255 -
     * 95 * 0.5) = 208.
     */
    private static int mix(int from, int to, float t) {
        int r = Math.round((from >> 16 & 0xff) + ((to >> 16 & 0xff) - (from >> 16 & 0xff)) * t);
        int g = Math.round((from >> 8 & 0xff) + ((to >> 8 & 0xff) - (from >> 8 & 0xff)) * t);
        int b = Math.round((from & 0xff) + ((to & 0xff) - (from & 0xff)) * t);
        return r << 16 | g << 8 | b;
    }

    private static Glow make(ResourceLocation picture) {
        // numbered by entries already cached, since computeIfAbsent has not inserted this one yet;
        // after forget the numbering starts again at 0.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("bookofdragons", "page_turn_glow_" + GLOWS.size());

        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(picture);
        if (resource.isEmpty()) {
            return new Glow(null, new int[0]);
        }

        try (InputStream in = resource.get().open(); NativeImage image = NativeImage.read(in)) {
            // NativeImage gives ABGR with red in the low byte; 0 is left for transparent pixels
            // and for any area beyond the image.
            int[][] abgr = new int[W][H];
            Map<Integer, Integer> tones = new HashMap<>();
            // each flag records whether an opaque pixel lies on that border row or column.
            boolean top = false, bottom = false, left = false, right = false;
            for (int px = 0; px < Math.min(W, image.getWidth()); px++) {
                for (int py = 0; py < Math.min(H, image.getHeight()); py++) {
                    int c = image.getPixelRGBA(px, py);
                    if (c >>> 24 == 0) continue;
                    abgr[px][py] = c;
                    tones.merge(c & 0xffffff, 1, Integer::sum);
                    top |= py == 0;
                    bottom |= py == H - 1;
                    left |= px == 0;
                    right |= px == W - 1;
                }
            }
            if (tones.isEmpty()) {
                return new Glow(null, new int[0]);
            }

            // pixels brighter than the most common tone count as lit
            float margin = luminance(Collections.max(tones.entrySet(), Map.Entry.comparingByValue()).getKey());
            boolean[][] lit = new boolean[W][H];
            for (int px = 0; px < W; px++) {
                for (int py = 0; py < H; py++) {
                    lit[px][py] = abgr[px][py] >>> 24 != 0 && luminance(abgr[px][py]) > margin;
                }
            }

            // the flap is each opaque pixel that is lit or next to a lit one, diagonals included.
            boolean[][] flap = new boolean[W][H];
            List<int[]> flapPixels = new ArrayList<>();
            for (int px = 0; px < W; px++) {
                for (int py = 0; py < H; py++) {
                    flap[px][py] = abgr[px][py] >>> 24 != 0 && touches(lit, px, py);
                    if (flap[px][py]) flapPixels.add(new int[]{px, py});
                }
            }

            NativeImage out = new NativeImage(GLOW_W, GLOW_H, true);
            List<Integer> fold = new ArrayList<>();
            for (int gx = 0; gx < GLOW_W; gx++) {
                for (int gy = 0; gy < GLOW_H; gy++) {
                    // every pixel starts transparent, and the continue branches leave it that way.
                    out.setPixelRGBA(gx, gy, 0);
                    int px = gx - REACH;
                    int py = gy - REACH;
                    boolean inside = px >= 0 && py >= 0 && px < W && py < H;

                    if (inside && flap[px][py]) {
                        int c = abgr[px][py];
                        // red is kept while green and blue are cut, which pushes the flap toward
                        // red.
                        int g = Math.round((c >> 8 & 0xff) * TINT_G);
                        int b = Math.round((c >> 16 & 0xff) * TINT_B);
                        out.setPixelRGBA(gx, gy, Math.round(255 * TINT) << 24 | b << 16 | g << 8 | (c & 0xff));
                        continue;
                    }

                    // no glow past an edge that the picture itself touches
                    if ((px < 0 && left) || (px >= W && right) || (py < 0 && top) || (py >= H && bottom)) {
                        continue;
                    }
                    // brute-force search for the nearest flap pixel; with no flap pixels near
                    // stays at MAX_VALUE and nothing glows.
                    double near = Double.MAX_VALUE;
                    for (int[] s : flapPixels) {
                        near = Math.min(near, (s[0] - px) * (s[0] - px) + (s[1] - py) * (s[1] - py));
                    }
                    double d = Math.sqrt(near);
                    if (d > REACH) {
                        continue;
                    }
                    // spawn points are transparent pixels within a straight or diagonal step of
                    // the flap, since a diagonal is about 1.41.
                    if (inside && abgr[px][py] >>> 24 == 0 && d < 1.5) {
                        fold.add(px);
                        fold.add(py);
                    }

                    // full strength at distance 1; at 4, t is 0.5 and alpha is round(0.25 * 235) =
                    // 59, and at 6 it drops to 7.
                    double t = Math.min(1.0, 1.0 - (d - 1) / (REACH + 0.0));
                    int alpha = (int) Math.round(t * t * 235.0);
                    out.setPixelRGBA(gx, gy, alpha << 24 | GLOW_RGB[2] << 16 | GLOW_RGB[1] << 8 | GLOW_RGB[0]);
                }
            }
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(out));
            return new Glow(id, fold.stream().mapToInt(Integer::intValue).toArray());
        } catch (IOException e) {
            // an unreadable image is cached the same way as a missing one.
            return new Glow(null, new int[0]);
        }
    }

    /**
     * common luma weights, reading red from the low byte as in ABGR.
     */
    private static float luminance(int abgr) {
        return 0.299f * (abgr & 0xff) + 0.587f * (abgr >> 8 & 0xff) + 0.114f * (abgr >> 16 & 0xff);
    }

    /**
     * the pixel itself counts as well as its eight neighbours; positions off the W by H area are
     * ignored.
     */
    private static boolean touches(boolean[][] set, int x, int y) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                int nx = x + dx, ny = y + dy;
                if (nx >= 0 && ny >= 0 && nx < W && ny < H && set[nx][ny]) return true;
            }
        }
        return false;
    }
}
