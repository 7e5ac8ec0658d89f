/*
 * Draws a break-free quick-time event as a centred row of arrow cells 40 pixels below screen
 * centre. It reads everything from numbered render-state slots: slot 0 is the cell count, slot 1
 * the presses made so far, slot 2 a value that marks a mispress when below 10, and slot 3 onward
 * each cell's arrow index. Border and letter colours are borrowed from BuckingQteSkin's palettes,
 * so the two skins share one look.
 */
package net.lannefen.bookofdragons.client.gui.qte;

import net.lannefen.liberanimalium.qte.QteRenderState;
import net.lannefen.liberanimalium.qte.client.QteSkin;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Break-free skin: a row of arrow cells, one per required press. Pressed
 * cells are lit, the current cell pulses, and the row shakes after a
 * mispress.
 */
public final class BreakFreeQteSkin implements QteSkin {

    private static final String[] ARROWS = { "←", "→", "↑", "↓" };
    private static final float SCALE = 2.0f;
    private static final int PAD = 3;
    private static final int GAP = 2;
    private static final float SHAKE = 1.5f;
    private static final long SHAKE_STEP_MS = 40;

    @Override
    public void render(GuiGraphics g, QteRenderState s, int screenWidth, int screenHeight) {
        // The count is truncated from float, and a negative count becomes zero, so the loop draws
        // nothing.
        int beats = Math.max(0, (int) s.get(0));
        int success = (int) s.get(1);
        boolean fumbled = s.get(2) < 10f;

        Font font = Minecraft.getInstance().font;
        // Cell width is the scaled width of the up arrow plus padding on both sides; a 5-pixel
        // glyph gives 5*2+3*2 = 16.
        int cell = Math.round(font.width("↑") * SCALE) + PAD * 2;
        int cellH = Math.round(font.lineHeight * SCALE) + PAD * 2;
        // With 3 cells of width 16, the row is 48 + 2*2 = 52 pixels wide; the max keeps zero cells
        // from subtracting one gap.
        int rowW = beats * cell + Math.max(0, beats - 1) * GAP;
        int x0 = (screenWidth - rowW) / 2;
        int y = screenHeight / 2 + 40;
        if (fumbled) {
            // Hashing the time in 40 ms buckets picks a new offset each step, steady in between;
            // the low 16 bits drive x and the high 16 bits y, each mapped to roughly -1..1 and
            // scaled by SHAKE.
            int h = Mth.murmurHash3Mixer((int) (System.currentTimeMillis() / SHAKE_STEP_MS));
            x0 += Math.round(SHAKE * ((h & 0xFFFF) / 32767.5f - 1f));
            y += Math.round(SHAKE * ((h >>> 16) / 32767.5f - 1f));
        }
        var level = Minecraft.getInstance().level;
        // Without a level, wall-clock milliseconds divided by 50 stand in for 20-per-second game
        // ticks.
        long tick = level != null ? level.getGameTime() : System.currentTimeMillis() / 50;
        // Flips every 4 ticks, so the current letter alternates colour about 2.5 times a second.
        boolean pulse = (tick / 4) % 2 == 0;

        for (int i = 0; i < beats; i++) {
            int x = x0 + i * (cell + GAP);
            int border;
            int letter;
            // A mispress overrides each cell's progress, so every cell shows the tame colours.
            if (fumbled) {
                border = BuckingQteSkin.TAME[1];
                letter = BuckingQteSkin.TAME[0];
            } else if (i < success) {
                border = BuckingQteSkin.SOUL[0];
                letter = BuckingQteSkin.SOUL[0];
            } else if (i == success) {
                border = BuckingQteSkin.SOUL[1];
                letter = pulse ? BuckingQteSkin.PIP_ON : 0xFFFFFFFF;
            } else {
                border = BuckingQteSkin.SOUL[2];
                letter = BuckingQteSkin.PIP_OFF;
            }
            g.fill(x, y, x + cell, y + cellH, border);
            g.fill(x + 1, y + 1, x + cell - 1, y + cellH - 1, BuckingQteSkin.EMPTY);
            // Out-of-range indices clamp to the first or last arrow instead of overrunning ARROWS.
            int beat = Mth.clamp((int) s.get(3 + i),
                    0, ARROWS.length - 1);
            String arrow = ARROWS[beat];
            g.pose().pushPose();
            // Translating to the cell's centre before scaling lets the unscaled offset of minus
            // half the text width centre the arrow.
            g.pose().translate(x + cell / 2.0f, y + PAD + SCALE, 0);
            g.pose().scale(SCALE, SCALE, 1f);
            g.drawString(font, arrow, -font.width(arrow) / 2, 0, letter, true);
            g.pose().popPose();
        }
    }
}
