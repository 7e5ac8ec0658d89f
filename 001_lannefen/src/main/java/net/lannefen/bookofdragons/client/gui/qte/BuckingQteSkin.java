package net.lannefen.bookofdragons.client.gui.qte;

import com.mojang.blaze3d.systems.RenderSystem;

import net.lannefen.bookofdragons.client.gui.book.BookLayoutEditor;
import net.lannefen.bookofdragons.client.gui.book.BookLayoutStore;
import net.lannefen.bookofdragons.config.ModClientConfig;
import net.lannefen.liberanimalium.qte.QteRenderState;
import net.lannefen.liberanimalium.qte.client.QteSkin;
import net.lannefen.liberanimalium.ride.client.RideKeys;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Bucking QTE skin: tame and soul bars, a jittering cursor inside the
 * arena, and a blinking key prompt with press pips during a skew.
 */
public final class BuckingQteSkin implements QteSkin {

    public static final ResourceLocation SHEET =
            ResourceLocation.fromNamespaceAndPath("bookofdragons",
                    "textures/gui/bucking_qte.png");
    private static final int SHEET_W = 148, SHEET_H = 146;

    /**
     * These colours are shared with the break-free skin. In TAME and SOUL, index 0 is the light
     * top edge, 1 the body and 2 the dark bottom edge, so each array needs three entries.
     */
    static final int EMPTY = 0xFF241510;
    static final int[] TAME = { 0xFFD85A3C, 0xFFB0302A, 0xFF7A1E1A };
    static final int[] SOUL = { 0xFFF5D060, 0xFFE0A82E, 0xFF9C6A14 };
    private static final float SHAKE_REST = 0.75f, SHAKE_STRAIN = 2.25f;
    private static final long SHAKE_STEP_MS = 40;

    @Override
    public void render(GuiGraphics g, QteRenderState s, int screenWidth, int screenHeight) {
        draw(g, s, areaLeft(screenWidth), areaTop(screenHeight));
    }

    public static int areaLeft(int screenWidth) {
        // Centres the area on two thirds of the screen width.
        return Math.round(screenWidth * 2.0f / 3.0f) - AREA_W / 2;
    }

    public static int areaTop(int screenHeight) {
        return (screenHeight - AREA_H) / 2;
    }

    public static final int FRAME_W = 137, FRAME_H = 146;
    private static final int CURSOR = 11;
    public static final int AREA_W = 384, AREA_H = 256;

    /** Layout regions of the skin, editable in the book layout editor. */
    public static final BookLayoutEditor EDITOR = new BookLayoutEditor();
    static {
        // These are default regions. Drawing reads every position through EDITOR, so edited
        // regions move what is drawn.
        EDITOR.add("FRAME", "Bucking frame (whole game)",
                0x40FFAA00, 0xFFAA00, false, true,
                (AREA_W - FRAME_W) / 2, (AREA_H - FRAME_H) / 2,
                FRAME_W, FRAME_H);
        EDITOR.addChild("BAR_TOP", "FRAME", "Tame bar (fill area)",
                0xCC3333, true, 21, 21, 70, 11);
        EDITOR.addChild("BAR_BOTTOM", "FRAME", "Soul bar (fill area)",
                0xE0B030, true, 23, 128, 68, 12);
        EDITOR.addChild("ARENA", "FRAME", "Arena (cursor range)",
                0x33AA33, true, 20, 43, 72, 72);
        EDITOR.addChild("LETTER", "FRAME", "Skew letter",
                0x3399FF, true, 104, 61, 32, 22);
        EDITOR.addChild("PIPS", "FRAME", "Skew presses",
                0x9966FF, true, 106, 84, 28, 4);
        BookLayoutStore.attach("bucking", EDITOR);
    }
    /** Lit and unlit skew-press pip colours. */
    static final int PIP_ON = 0xFFFFE066, PIP_OFF = 0x80FFFFFF;

    /** Draws the skin with its layout area's top-left corner at (leftX, topY). */
    public static void draw(GuiGraphics g, QteRenderState s, int leftX, int topY) {
        float stamina = s.get(3);
        float taming = s.get(2);
        float x = s.get(0);
        float y = s.get(1);

        RenderSystem.enableBlend();
        bar(g, "BAR_TOP", taming, TAME, leftX, topY);
        bar(g, "BAR_BOTTOM", stamina, SOUL, leftX, topY);
        int fx = leftX + EDITOR.getX("FRAME"), fy = topY + EDITOR.getY("FRAME");
        g.blit(SHEET, fx, fy, 0f, 0f, FRAME_W, FRAME_H, SHEET_W, SHEET_H);
        // The cursor inside the ARENA, jittering harder the further it is
        // pulled; a skew forces full jitter.
        int ax = leftX + EDITOR.getX("ARENA"), ay = topY + EDITOR.getY("ARENA");
        int aw = EDITOR.getW("ARENA"), ah = EDITOR.getH("ARENA");
        // A full ±1 deflection puts the cursor centre on the edge of the arena's shorter side.
        float rad = Math.min(aw, ah) / 2f;
        // Channel 5 holds a skew code; a negative value means no skew.
        int skewCode = Math.round(s.get(5));
        float strain = skewCode >= 0
                ? 1f
                : Mth.clamp((float) Math.hypot(x, y), 0f, 1f);
        float shake = SHAKE_REST + SHAKE_STRAIN * strain;
        int h = Mth.murmurHash3Mixer((int) (System.currentTimeMillis() / SHAKE_STEP_MS));
        int cx = ax + aw / 2 + Math.round(Mth.clamp(x, -1f, 1f) * rad
                + shake * ((h & 0xFFFF) / 32767.5f - 1f));
        // Subtracted because screen y grows downward, so positive y moves the cursor up.
        int cy = ay + ah / 2 - Math.round(Mth.clamp(y, -1f, 1f) * rad
                + shake * ((h >>> 16) / 32767.5f - 1f));
        // This is the 11 px cursor sprite at (137, 135) on the sheet, centred on (cx, cy).
        g.blit(SHEET, cx - CURSOR / 2, cy - CURSOR / 2, 137f, 135f,
                CURSOR, CURSOR, SHEET_W, SHEET_H);
        RenderSystem.disableBlend();
        if (skewCode >= 0) {
            String key = RideKeys.moveKeyName(skewCode);
            // With no key name, neither the letter nor the pips are drawn.
            if (key != null) {
                letter(g, key, leftX, topY);
                pips(g, s.get(6), leftX, topY);
            }
        }
    }

    /** Where the frame goes on this screen, from the client config, and its size: {x, y, w, h}. */
    public static int[] frameBox(int screenWidth, int screenHeight) {
        int w = EDITOR.getW("FRAME"), h = EDITOR.getH("FRAME");
        int[] at = ModClientConfig.INSTANCE.buckingHud.place(screenWidth, screenHeight, w, h);
        return new int[] {at[0], at[1], w, h};
    }

    /** Draws the frame alone, bars empty and no cursor, with its top-left corner at (x, y). */
    public static void drawFrame(GuiGraphics g, int x, int y) {
        // The bars are laid out from the area's corner, which lies the frame's offset up and left.
        int leftX = x - EDITOR.getX("FRAME"), topY = y - EDITOR.getY("FRAME");
        RenderSystem.enableBlend();
        bar(g, "BAR_TOP", 0f, TAME, leftX, topY);
        bar(g, "BAR_BOTTOM", 0f, SOUL, leftX, topY);
        g.blit(SHEET, x, y, 0f, 0f, FRAME_W, FRAME_H, SHEET_W, SHEET_H);
        RenderSystem.disableBlend();
    }

    /** One fill bar with a light top edge and a dark bottom edge. */
    private static void bar(GuiGraphics g, String id, float fill, int[] c,
                            int leftX, int topY) {
        int x = leftX + EDITOR.getX(id), y = topY + EDITOR.getY(id);
        int w = EDITOR.getW(id), h = EDITOR.getH(id);
        g.fill(x, y, x + w, y + h, EMPTY);
        // For example, a 70 px bar at fill 0.5 grows 35 px. The fill is clamped, so values outside
        // 0..1 never overrun the region.
        int grown = Math.round(w * Mth.clamp(fill, 0f, 1f));
        if (grown <= 0) {
            return;
        }
        // Grows from the region's ends, by side: top-half = left.
        boolean top = EDITOR.getY(id) + h / 2 < EDITOR.getY("FRAME") + FRAME_H / 2;
        int x0 = top ? x : x + w - grown;
        int x1 = x0 + grown;
        g.fill(x0, y, x1, y + h, c[1]);
        g.fill(x0, y, x1, y + 1, c[0]);
        g.fill(x0, y + h - 1, x1, y + h, c[2]);
    }

    /** The big blinking prompt letter above the pips. */
    private static void letter(GuiGraphics g, String key, int leftX, int topY) {
        Font font = Minecraft.getInstance().font;
        int lx = leftX + EDITOR.getX("LETTER"), ly = topY + EDITOR.getY("LETTER");
        int lw = EDITOR.getW("LETTER"), lh = EDITOR.getH("LETTER");
        // Whole-number scale, at least 1. A 22 px region with a 9 px line gives 2.
        float scale = Math.max(1f, (float) Math.floor(lh / (float) font.lineHeight));
        var level = Minecraft.getInstance().level;
        long tick = level != null ? level.getGameTime() : System.currentTimeMillis() / 50;
        int c = (tick / 4) % 2 == 0 ? PIP_ON : 0xFFFFFFFF;
        g.pose().pushPose();
        // Centres the scaled line vertically in the region before scaling the pose.
        g.pose().translate(lx + lw / 2f, ly + (lh - font.lineHeight * scale) / 2f + scale, 0);
        g.pose().scale(scale, scale, 1f);
        g.drawString(font, key, -font.width(key) / 2, 0, c, true);
        g.pose().popPose();
    }

    /** The row of skew-press pips. */
    private static void pips(GuiGraphics g, float fill, int leftX, int topY) {
        int n = Math.max(1, 5);
        int lx = leftX + EDITOR.getX("PIPS"), ly = topY + EDITOR.getY("PIPS");
        int lw = EDITOR.getW("PIPS"), lh = EDITOR.getH("PIPS");
        int gap = 2;
        // For example, 28 px with 5 pips and 2 px gaps gives (28 - 8) / 5 = 4 px cells.
        int cell = Math.max(1, (lw - gap * (n - 1)) / n);
        // Rounds to the nearest pip, so 0.5 of 5 lights 3.
        int lit = Math.round(Mth.clamp(fill, 0f, 1f) * n);
        for (int i = 0; i < n; i++) {
            int x = lx + i * (cell + gap);
            g.fill(x, ly, x + cell, ly + lh, i < lit ? PIP_ON : PIP_OFF);
        }
    }
}
