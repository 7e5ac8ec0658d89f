package net.lannefen.bookofdragons.client.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Tiny immediate-mode helpers for drawing 2D card-like shapes in
 * {@link net.minecraft.client.gui.GuiGraphics}. Keeps the {@link CommandWheelScreen}
 * render method focused on layout rather than primitives.
 */
public final class CardRenderer {

    /**
     * Static helpers only, so this class is never instantiated.
     */
    private CardRenderer() {}

    /**
     * Draws a flat filled card with a 1-pixel border.
     *
     * @param fillColor    ARGB for fill (alpha respected)
     * @param borderColor  ARGB for border (alpha respected)
     */
    public static void drawCard(GuiGraphics g, int x, int y, int w, int h, int fillColor, int borderColor) {
        // Fill with the corner pixels left out.
        g.fill(x + 1, y + 0, x + w - 1, y + h, fillColor);
        // The centre fill and the two side strips leave the four corner pixels empty. This gives a one-pixel
        // rounded look.
        g.fill(x + 0, y + 1, x + 1, y + h - 1, fillColor);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, fillColor);
        // 1-px border.
        g.fill(x + 1, y + 0, x + w - 1, y + 1, borderColor);
        // Each border edge also stops one pixel short of the corners, so the corners stay empty.
        g.fill(x + 1, y + h - 1, x + w - 1, y + h, borderColor);
        g.fill(x + 0, y + 1, x + 1, y + h - 1, borderColor);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, borderColor);
    }

    /**
     * Draws a drop shadow behind a card: a single semi-transparent black quad
     * offset by a few pixels in +X/+Y.
     */
    public static void drawDropShadow(GuiGraphics g, int x, int y, int w, int h) {
        // The shadow is offset 3 px right and down, in half-alpha black. Draw it before the card
        // so the card covers the overlap.
        g.fill(x + 3, y + 3, x + w + 3, y + h + 3, 0x80000000);
    }

    /**
     * Draws a soft outer glow with the given color, easing alpha outward.
     */
    public static void drawGlow(GuiGraphics g, int x, int y, int w, int h, int colorRgb) {
        // Draws four full rectangles, 3, 6, 9 and 12 px larger than the card, with alpha 56, 48,
        // 40 and 32. They stack, so the glow is densest near the card. Call this before drawing
        // the card.
        for (int i = 1; i <= 4; i++) {
            int a = 64 - i * 8;
            if (a < 0) a = 0;
            int c = (a << 24) | (colorRgb & 0x00FFFFFF);
            int e = i * 3;
            g.fill(x - e, y - e, x + w + e, y + h + e, c);
        }
    }

    /**
     * Draws a one-line centered text string.
     */
    public static void drawCenteredText(GuiGraphics g, Font font, String text, int x, int y, int w, int color, boolean shadow) {
        int textW = font.width(text);
        // Integer centering: w = 84 and textW = 30 start the text 27 px in. Text wider than w
        // starts left of x.
        g.drawString(font, text, x + (w - textW) / 2, y, color, shadow);
    }
}
