package net.lannefen.liberanimalium.qte.client;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.lannefen.liberanimalium.qte.QteRenderState;
import net.lannefen.liberanimalium.qte.QteType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Kirajzolja egy entitas QTE UI-jat. Ha a fajtahoz van {@link QteSkin}
 * regisztralva ({@link #skin(QteType, QteSkin)}), az rajzol; kulonben a beepitett
 * renderer a {@link QteType} szerint ({@code switch}) a
 * {@link QteRenderState} adatait rajzolja ki.
 */
public final class QteOverlay {

    /**
     * EnumMap is not thread-safe, so access is synchronized. Each type has one skin, and a later
     * registration replaces the earlier one.
     */
    private static final Map<QteType, QteSkin> SKINS =
            Collections.synchronizedMap(new EnumMap<>(QteType.class));

    private QteOverlay() {}

    /** Ad a fajtanak sajat UI-t a beepitett renderer helyett. */
    public static void skin(QteType type, QteSkin skin) {
        // A null type throws NullPointerException, because EnumMap rejects null keys.
        SKINS.put(type, skin);
    }

    /** Kirajzolja egy entitas QTE-jet, ha van; kulonben semmit sem csinal. */
    public static void render(GuiGraphics g, int entityId, int screenWidth, int screenHeight) {
        QteRenderState state = ClientQteState.get(entityId);
        if (state == null) return;
        // A registered skin takes precedence, and the built-in renderer is skipped for that type.
        QteSkin custom = SKINS.get(state.type());
        if (custom != null) {
            custom.render(g, state, screenWidth, screenHeight);
            return;
        }
        // Types without a case here draw nothing.
        switch (state.type()) {
            case TAME_CIRCLE -> tameCircle(g, state, screenWidth, screenHeight);
            case ARROW_SEQUENCE -> arrowSequence(g, state, screenWidth, screenHeight);
        }
    }

    // ---- ARROW_SEQUENCE: szoveges nyilsorozat a kepernyo kozepe alatt ----
    // data = {len, pressed, mistakeAge, dir x len}.
    // A soron kovetkezo feher, kesz=zold, hiba utan rovid ideig minden voros.

    private static final String[] ARROWS = {"←", "→", "↑", "↓"}; // Dir.ordinal() szerint
    /** A hiba-villanas addig latszik, amig {@code mistakeAge < 10}. */
    private static final int FLASH_VISIBLE = 10;
    private static final float ARROW_SCALE = 2.5F;

    private static void arrowSequence(GuiGraphics g, QteRenderState s, int sw, int sh) {
        int len = (int) s.get(0);
        int pressed = (int) s.get(1);
        // sinceMistake rests at 1000 when there was no mistake, so the flash shows only for the
        // first ten ticks after a wrong press.
        boolean flash = s.get(2) < FLASH_VISIBLE;
        Font font = Minecraft.getInstance().font;

        // Every cell uses the scaled width of the up arrow plus 6 px of padding; e.g. a 7 px glyph
        // gives (int) 17.5 + 6 = 23.
        int cell = (int) (font.width(ARROWS[2]) * ARROW_SCALE) + 6;
        int x = (sw - cell * len) / 2;
        int y = sh / 2 + 40;

        g.pose().pushPose();
        for (int i = 0; i < len; i++) {
            // The clamp keeps an out-of-range ordinal inside ARROWS.
            int dir = Math.max(0, Math.min(ARROWS.length - 1, (int) s.get(3 + i)));
            int color;
            // A recent mistake turns every arrow red, overriding the progress colours.
            if (flash) color = 0xFFFF5050;          // hiba = voros
            else if (i < pressed) color = 0xFF50FF70; // kesz = zold
            else if (i == pressed) color = 0xFFFFFFFF; // kovetkezo = feher
            else color = 0xFF808080;                 // hatralevo = szurke
            drawScaled(g, font, ARROWS[dir], x + i * cell, y, ARROW_SCALE, color);
        }
        g.pose().popPose();
    }

    private static void drawScaled(GuiGraphics g, Font font, String s, int x, int y, float scale, int color) {
        // Each glyph gets its own pose, so the scale does not build up across the loop.
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1);
        g.drawString(font, s, 0, 0, color, true);
        g.pose().popPose();
    }

    // ---- TAME_CIRCLE: grafikus UI a {@link TameCircleAtlas} PNG-bol ----
    // data = {iconX, iconY, tame, soul, innerRadius, skewLetter, skewProgress}.
    //   1. korterseg — kozepen.
    //   2. ikon — a korben az {@code (iconX, iconY)} szerint.
    //   3. lelek-sav — balra, alulrol felfele toltve {@code soul} szerint.
    //   4. tame-sav — jobbra, alulrol felfele toltve {@code tame} szerint.
    //   5. skew-betu (amikor {@code skewLetter >= 0}) — villogo betu + haladas-pontok.

    private static final float TAME_CIRCLE_SCALE = 3.0F;
    private static final int TAME_CIRCLE_RADIUS = 40;
    private static final int SKEW_PIPS = 5;

    private static void tameCircle(GuiGraphics g, QteRenderState s, int sw, int sh) {
        float iconX = s.get(0);
        float iconY = s.get(1);
        float tame = s.get(2);
        float soul = s.get(3);
        // The letter index travels as a float; rounding restores it, and -1 means no skew.
        int letter = Math.round(s.get(5));
        float mash = s.get(6);

        int cx = sw / 2;
        int cy = sh / 2 - 8;

        // korterseg
        int size = TameCircleAtlas.ARENA.w();
        tcBlit(g, TameCircleAtlas.ARENA, cx - size / 2, cy - size / 2);
        // ikon
        int ix = cx + Math.round(Mth.clamp(iconX, -1F, 1F) * TAME_CIRCLE_RADIUS);
        // Subtracted because screen y grows downward while iconY grows upward.
        int iy = cy - Math.round(Mth.clamp(iconY, -1F, 1F) * TAME_CIRCLE_RADIUS);
        int is = TameCircleAtlas.ICON.w();
        tcBlit(g, TameCircleAtlas.ICON, ix - is / 2, iy - is / 2);
        // lelek-sav (bal), tame-sav (jobb)
        int barH = TAME_CIRCLE_RADIUS * 2;
        int barY = cy - TAME_CIRCLE_RADIUS;
        // The left frame starts 62 px left of centre, and its 16 px width ends 6 px outside the
        // radius. This mirrors the right bar at +46.
        tcMeter(g, cx - TAME_CIRCLE_RADIUS - 22, barY, barH, soul, TameCircleAtlas.FILL_SOUL);
        tcMeter(g, cx + TAME_CIRCLE_RADIUS + 6, barY, barH, tame, TameCircleAtlas.FILL_TAME);
        // skew-betu (csak amikor skewLetter >= 0): a jarmu struggle-billentyujenek
        // felirata, ha van; kulonben az alapertelmezett betu az "FGHJKL" sorbol.
        if (letter >= 0) {
            String txt = null;
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc.player != null && mc.player.getVehicle() != null) {
                net.lannefen.liberanimalium.ride.client.RideKeys.Bound bound =
                        net.lannefen.liberanimalium.ride.client.RideKeys.of(mc.player.getVehicle());
                // Falls back to the default letters when the bound array is too short or the slot
                // is empty.
                if (letter < bound.struggleLetters().length && bound.struggleLetters()[letter] != null) {
                    txt = bound.struggleLetters()[letter].getTranslatedKeyMessage().getString();
                }
            }
            // These are the same six letters that TameCircleQte.LETTER_COUNT counts.
            if (txt == null && letter < "FGHJKL".length()) {
                txt = String.valueOf("FGHJKL".charAt(letter));
            }
            if (txt != null) {
                Font font = Minecraft.getInstance().font;
                // Without a level the colour stays fixed.
                long now = Minecraft.getInstance().level != null
                        ? Minecraft.getInstance().level.getGameTime() : 0L;
                // Switches colour every 4 game ticks.
                int color = (now / 4L) % 2L == 0L ? 0xFFFFE066 : 0xFFFFFFFF; // villog
                g.pose().pushPose();
                g.pose().translate(cx, cy, 0);
                g.pose().scale(TAME_CIRCLE_SCALE, TAME_CIRCLE_SCALE, 1);
                g.drawCenteredString(font, txt, 0, -font.lineHeight / 2, color);
                g.pose().popPose();
            }
            // haladas-jelzo: pontsor a kor alatt, a teli pontok a skewProgress aranyaban
            int total = Math.max(1, SKEW_PIPS);
            // With 5 pips, progress 0.5 fills Math.round(2.5) = 3.
            int filled = Math.round(mash * total);
            int dotSize = 6;
            int gap = 3;
            // 5 * 6 + 4 * 3 = 42 px, centred under the circle.
            int rowW = total * dotSize + (total - 1) * gap;
            int dx0 = cx - rowW / 2;
            int dy = cy + TAME_CIRCLE_RADIUS + 6;
            for (int i = 0; i < total; i++) {
                int x0 = dx0 + i * (dotSize + gap);
                g.fill(x0, dy, x0 + dotSize, dy + 4,
                        i < filled ? 0xFFFFE066 : 0x80FFFFFF);
            }
        }
    }

    /** Egy atlas-regio kirajzolasa a sheetbol. */
    private static void tcBlit(GuiGraphics g, QteAtlas.Region r, int dx, int dy) {
        // Passing the sheet size makes u and v pixel coordinates on the 256x128 sheet; the region
        // is drawn unscaled.
        g.blit(TameCircleAtlas.SHEET, dx, dy, r.w(), r.h(),
                r.u(), r.v(), r.w(), r.h(),
                TameCircleAtlas.SHEET_W, TameCircleAtlas.SHEET_H);
    }

    /** Egy sav: kerete, aztan alulrol felfele a toltes. */
    private static void tcMeter(GuiGraphics g, int x, int y, int h, float t, QteAtlas.Region fill) {
        // The 84 px frame extends 2 px above and below the 80 px bar.
        tcBlit(g, TameCircleAtlas.BAR_FRAME, x, y - 2);
        // a toltes a regio aljarol vagva, 2 px-tel beljebb a kereten
        int hh = Math.round(Math.min(h, fill.h()) * Mth.clamp(t, 0F, 1F));
        // With an empty fill only the frame is drawn.
        if (hh <= 0) return;
        g.blit(TameCircleAtlas.SHEET, x + 2, y + (h - hh), fill.w(), hh,
                fill.u(), fill.v() + fill.h() - hh, fill.w(), hh,
                TameCircleAtlas.SHEET_W, TameCircleAtlas.SHEET_H);
    }
}
