package net.lannefen.liberanimalium.qte.client;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.lannefen.liberanimalium.qte.QteRenderState;
import net.lannefen.liberanimalium.qte.QteType;
import net.lannefen.liberanimalium.ride.client.RideKeys;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Draws the active QTE of an entity.
 *
 * <p>A {@link QteSkin} registered for the state's {@link QteType} takes precedence;
 * without one, the tame circle and the arrow sequence fall back to the built-in
 * drawing below. The registry is keyed on the type, so the same skin serves every
 * entity that runs that QTE.
 */
public final class QteOverlay {

    /**
     * One skin per type behind a synchronized wrapper, so registration and lookups from different
     * threads go through one lock.
     */
    private static final Map<QteType, QteSkin> SKINS =
            Collections.synchronizedMap(new EnumMap<>(QteType.class));

    private QteOverlay() {}

    /** Sets the skin for a type, replacing the previous one. */
    public static void skin(QteType type, QteSkin skin) {
        // A null skin makes the lookup return null, so the built-in drawing applies again; a null
        // type throws.
        SKINS.put(type, skin);
    }

    /** Draws this entity's active QTE, or nothing while it has none. */
    public static void render(GuiGraphics g, int entityId, int screenWidth, int screenHeight) {
        QteRenderState state = ClientQteState.get(entityId);
        // No state means this entity has no active QTE.
        if (state == null) return;
        QteSkin skin = SKINS.get(state.type());
        if (skin != null) {
            skin.render(g, state, screenWidth, screenHeight);
            return;
        }
        switch (state.type()) {
            case TAME_CIRCLE -> tameCircle(g, state, screenWidth, screenHeight);
            case ARROW_SEQUENCE -> arrowSequence(g, state, screenWidth, screenHeight);
            default -> {
                // Other types have no built-in drawing.
            }
        }
    }

    // --- Built-in drawing ---

    private static final String[] ARROWS = {"←", "→", "↑", "↓"};
    private static final float ARROW_SCALE = 2.5f;
    private static final float SKEW_LETTER_SCALE = 3.0f;
    private static final int SKEW_PIPS = 5;

    private static void arrowSequence(GuiGraphics g, QteRenderState s, int screenWidth, int screenHeight) {
        // State layout for this type: [0] length, [1] index of the next arrow, [2] below 10 turns
        // every arrow red, [3..] direction ordinals.
        int length = (int) s.get(0);
        int next = (int) s.get(1);
        boolean bad = s.get(2) < 10f;
        var font = Minecraft.getInstance().font;
        // Cell width is the scaled glyph width plus 6 pixels; a 5-pixel glyph gives 12 + 6 = 18.
        int w = (int) (font.width("↑") * ARROW_SCALE) + 6;
        int x0 = (screenWidth - w * length) / 2;
        // Below the screen centre.
        int y = screenHeight / 2 + 40;
        var pose = g.pose();
        pose.pushPose();
        for (int i = 0; i < length; i++) {
            // Out-of-range direction values are clamped onto the four arrows instead of indexing
            // out of bounds.
            int dir = Math.max(0, Math.min(ARROWS.length - 1,
                    (int) s.get(3 + i)));
            // Red overrides everything; otherwise done arrows are green, the current one white,
            // the rest grey.
            int colour = bad ? 0xFFFF5050 :
                    i < next ? 0xFF50FF70 :
                            i == next ? 0xFFFFFFFF : 0xFF808080;
            pose.pushPose();
            pose.translate(x0 + i * w, y, 0);
            pose.scale(ARROW_SCALE, ARROW_SCALE, 1f);
            g.drawString(font, ARROWS[dir], 0, 0, colour, true);
            pose.popPose();
        }
        pose.popPose();
    }

    private static void tameCircle(
            GuiGraphics g, QteRenderState s, int screenWidth, int screenHeight) {
        float ix    = s.get(0);
        float iy    = s.get(1);
        float tame  = s.get(2);
        float soul  = s.get(3);
        // The key arrives as a float and is rounded back; -1 means no skew. Index 4, the inner
        // radius, is not read here.
        int skewKey = Math.round(s.get(5));
        float skewProgress = s.get(6);

        int cx = screenWidth / 2;
        int cy = screenHeight / 2 - 8;
        // A unit offset moves the icon 40 pixels, which is half the 84-pixel arena minus 2.
        int r = 40;
        // Arena bg
        int arenaSize = TameCircleAtlas.ARENA.w();
        tcBlit(g, TameCircleAtlas.ARENA, cx - arenaSize / 2, cy - arenaSize / 2, arenaSize, arenaSize);

        // Icon. y grows downward while iy grows upward, which is why it subtracts rather than adds.
        int px = cx + Math.round(Mth.clamp(ix, -1f, 1f) * r);
        int py = cy - Math.round(Mth.clamp(iy, -1f, 1f) * r);
        int iconSize = TameCircleAtlas.ICON.w();
        tcBlit(g, TameCircleAtlas.ICON, px - iconSize / 2, py - iconSize / 2, iconSize, iconSize);

        // Soul bar sits to the left of the ring, tame bar to the right.
        int barHeight = r * 2;
        int barTop = cy - r;
        // 22 pixels leaves room for the 16-pixel frame plus a 6-pixel gap, mirroring the 6-pixel
        // gap on the right.
        tcMeter(g, cx - r - 22, barTop, barHeight, soul, TameCircleAtlas.FILL_SOUL);
        tcMeter(g, cx + r + 6, barTop, barHeight, tame, TameCircleAtlas.FILL_TAME);

        // Skew
        if (skewKey >= 0) {
            String letter = RideKeys.moveKeyName(skewKey);
            if (letter != null) {
                var font = Minecraft.getInstance().font;
                long t = Minecraft.getInstance().level != null ? Minecraft.getInstance().level.getGameTime(): 0;
                // Blink, switching colour every 4 ticks.
                boolean hi = (t / 4) % 2 == 0;
                int rgb = hi ? 0xFFFFE066 : 0xFFFFFFFF;
                var pose = g.pose();
                pose.pushPose();
                pose.translate(cx, cy, 0);
                pose.scale(SKEW_LETTER_SCALE, SKEW_LETTER_SCALE, 1f);
                g.drawCenteredString(font, letter, 0, -font.lineHeight / 2, rgb);
                pose.popPose();
            }
            // Recovery pips beneath the ring.
            int pips = Math.max(1, SKEW_PIPS);
            // Example: progress 0.5 over 5 pips is 2.5, which rounds up to 3 filled.
            int filled = Math.round(skewProgress * pips);
            int pipW = 6;
            int pipGap = 3;
            // Five 6-pixel pips with 3-pixel gaps span 42 pixels.
            int totalW = pips * pipW + (pips - 1) * pipGap;
            int startX = cx - totalW / 2;
            int pipY = cy + r + 6;
            for (int i = 0; i < pips; i++) {
                int x = startX + i * (pipW + pipGap);
                g.fill(x, pipY, x + pipW, pipY + 4, i < filled ? 0xFFFFE066 : 0x80FFFFFF);
            }
        }
    }

    /** Draw a sub-region of the atlas sheet into the given rectangle. */
    private static void tcBlit(GuiGraphics g, QteAtlas.Region r, int x, int y, int w, int h) {
        g.blit(TameCircleAtlas.SHEET, x, y, w, h,
                r.u(), r.v(), r.w(), r.h(),
                TameCircleAtlas.SHEET_W, TameCircleAtlas.SHEET_H);
    }

    /** A fixed frame with a fill that grows up from the base (empty = 0, full = 1). */
    private static void tcMeter(GuiGraphics g, int x, int y, int h, float
            fraction, QteAtlas.Region fill) {
        // The frame starts 2 pixels above the bar so it wraps the fill.
        tcBlit(g, TameCircleAtlas.BAR_FRAME, x, y - 2,
                TameCircleAtlas.BAR_FRAME.w(), TameCircleAtlas.BAR_FRAME.h());
        // Capped by the fill region's own height; with an 80-pixel fill, half a bar is 40 pixels.
        int filledHeight = Math.round(Math.min(h, fill.h()) * Mth.clamp(fraction, 0f, 1f));
        if (filledHeight <= 0) return;
        // Anchored by the fill's own bottom edge and drawn upward from the base.
        int srcTop = fill.v() + fill.h() - filledHeight;
        // The 2-pixel inset centres the 12-pixel fill in the 16-pixel frame.
        g.blit(TameCircleAtlas.SHEET, x + 2, y + (h - filledHeight),
                fill.w(), filledHeight, fill.u(), srcTop, fill.w(), filledHeight,
                TameCircleAtlas.SHEET_W, TameCircleAtlas.SHEET_H);
    }
}
