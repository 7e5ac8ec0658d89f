package net.lannefen.bookofdragons.client.gui.hud;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.bookofdragons.client.gui.book.BookRenderHelper;
import net.lannefen.bookofdragons.client.gui.book.BookText;
import net.lannefen.bookofdragons.config.ModClientConfig;
import net.lannefen.liberanimalium.platform.event.ClientEvents;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * The HUD line-strip: up to two messages in a panel at the top of the screen, slid in, held, then
 * slid away. {@link #say} shows a message; {@link #sayReading} replaces a standing reading line
 * with the new one instead of stacking it.
 */
public final class BookStrip {

    private BookStrip() {
    }

    /**
     * Times are in milliseconds; sizes are in GUI pixels.
     */
    private static final int HOLD_MS = 7000, SLIDE_MS = 350, TOP = 6, PAD = 7, MAX_WIDTH = 236,
            MAX_LINES = 2, GAP = 3, SHADOW = 3, MARGIN = 4;
    private static final float MAX_HEIGHT_SHARE = 0.4F;

    private static final Deque<Component> LINES = new ArrayDeque<>();
    /**
     * Long.MIN_VALUE means nothing has been shown yet.
     */
    private static long shownAt = Long.MIN_VALUE;
    @Nullable
    private static Component reading;

    public static void clientInit() {
        ClientEvents.HUD_AFTER_HOTBAR.register(BookStrip::draw);
    }

    /** Show a line below the current one, dropping the oldest when full; a repeat of the last line is skipped. */
    public static void say(Component line) {
        show(line, false);
    }

    /** Like {@link #say}, but replaces a standing reading line instead of stacking on top of it. */
    public static void sayReading(Component line) {
        show(line, true);
    }

    private static void show(Component line, boolean isReading) {
        long now = Util.getMillis();
        // Once the slide-out has begun, a new message starts over: the strip is cleared and slides
        // in again.
        boolean showing = shownAt != Long.MIN_VALUE && now - shownAt < HOLD_MS + SLIDE_MS;
        if (!showing) {
            LINES.clear();
            reading = null;
            shownAt = now;
        } else if (now - shownAt > SLIDE_MS) {
            shownAt = now - SLIDE_MS;
        }

        // The old reading line goes first, so the duplicate check is made against what remains.
        if (isReading && reading != null) {
            LINES.remove(reading);
            reading = null;
        }
        // Lines are compared by plain text, so style does not matter.
        if (!LINES.isEmpty() && LINES.peekLast().getString().equals(line.getString()))
            return;
        // The oldest line is dropped only when the strip is full. If that line was the reading
        // line, the reference to it is cleared too.
        if (LINES.size() >= MAX_LINES && LINES.removeFirst() == reading)
            reading = null;

        LINES.addLast(line);
        if (isReading)
            reading = line;
    }

    private static void draw(GuiGraphics graphics, float partialTick) {
        if (LINES.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        long age = Util.getMillis() - shownAt;
        // Lines are cleared here once the slide-out ends, or by a new message after expiry.
        if (age > HOLD_MS + 2 * SLIDE_MS) {
            LINES.clear();
            reading = null;
            return;
        }
        // This check comes after expiry, so lines still time out while the GUI is hidden.
        if (mc.options.hideGui) return;

        Font font = mc.font;
        int screenW = mc.getWindow().getGuiScaledWidth(), screenH = mc.getWindow().getGuiScaledHeight();
        int pitch = BookText.line(font);
        // Wrap between 40 and 236 px, leaving 22 px plus the shadow inside the screen width.
        int wrapAt = Math.max(40, Math.min(MAX_WIDTH, screenW - 22 - SHADOW));
        // The text may take 40% of the screen height minus padding, but never less than one row.
        int maxTextH = Math.max(pitch, Math.round(screenH * MAX_HEIGHT_SHARE) - PAD * 2);

        // Split every line, drop the oldest whole lines first when too tall, then trim rows off the end of the first remaining line.
        List<List<FormattedCharSequence>> blocks = new ArrayList<>();
        for (Component line : LINES)
            blocks.add(font.split(BookText.of(line), wrapAt));
        // Whole lines are dropped oldest first, but at least one always stays.
        while (blocks.size() > 1 && height(blocks, pitch) > maxTextH)
            blocks.remove(0);
        List<FormattedCharSequence> newest = blocks.get(0);
        // At least one row of the first line is always kept.
        while (newest.size() > 1 && height(blocks, pitch) > maxTextH)
            newest = newest.subList(0, newest.size() - 1);
        blocks.set(0, newest);

        int textW = 0;
        for (List<FormattedCharSequence> block : blocks)
            for (FormattedCharSequence row : block)
                textW = Math.max(textW, font.width(row));
        int textH = height(blocks, pitch);
        int w = textW + PAD * 2, h = textH + PAD * 2 - 2;

        // Slide down in, hold, slide back up out.
        float shown = age < SLIDE_MS ? age / (float) SLIDE_MS
                : age > HOLD_MS + SLIDE_MS ? 1F - (age - HOLD_MS - SLIDE_MS) / (float) SLIDE_MS : 1F;
        shown = Mth.clamp(shown, 0F, 1F);
        // Ease-out: shown 0.5 gives 0.75.
        float eased = 1F - (1F - shown) * (1F - shown);

        int x = Math.max(MARGIN, (screenW - w) / 2);
        // At eased 0 the panel sits at -(h + SHADOW + 2), fully above the screen along with its
        // shadow.
        int y = Math.round(TOP - (1F - eased) * (h + TOP + SHADOW + 2));

        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, 200);
        // The panel and its shadow, tinted black at 35%.
        BookRenderHelper.renderStrip(graphics, x, y, w, h, SHADOW);

        int ty = y + PAD;
        for (int b = 0; b < blocks.size(); b++) {
            // The gap goes between messages, not between wrapped rows.
            if (b > 0) ty += GAP;
            for (FormattedCharSequence row : blocks.get(b)) {
                graphics.drawString(font, row, x + (w - font.width(row)) / 2, ty, 0x3F3F3F, false);
                ty += pitch;
            }
        }
        graphics.pose().popPose();
    }

    /**
     * Where a strip showing just {@code line} goes on this screen, from the client config, and its
     * size: {x, y, w, h}. The size is worked out as the live strip works out its own.
     */
    public static int[] sampleBox(Font font, Component line, int screenW, int screenH) {
        List<FormattedCharSequence> rows = sampleRows(font, line, screenW);
        int textW = 0;
        for (FormattedCharSequence row : rows)
            textW = Math.max(textW, font.width(row));
        int w = textW + PAD * 2, h = rows.size() * BookText.line(font) + PAD * 2 - 2;
        int[] at = ModClientConfig.INSTANCE.stripHud.place(screenW, screenH, w, h);
        return new int[] {at[0], at[1], w, h};
    }

    /** Draws a strip showing just {@code line}, fully slid in, with its top-left corner at (x, y). */
    public static void drawSample(GuiGraphics graphics, Font font, Component line, int x, int y, int screenW, int screenH) {
        int[] box = sampleBox(font, line, screenW, screenH);
        int w = box[2], h = box[3];
        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, 200);
        BookRenderHelper.renderStrip(graphics, x, y, w, h, SHADOW);
        int ty = y + PAD;
        for (FormattedCharSequence row : sampleRows(font, line, screenW)) {
            graphics.drawString(font, row, x + (w - font.width(row)) / 2, ty, 0x3F3F3F, false);
            ty += BookText.line(font);
        }
        graphics.pose().popPose();
    }

    /** The line wrapped as the live strip wraps it on a screen this wide. */
    private static List<FormattedCharSequence> sampleRows(Font font, Component line, int screenW) {
        int wrapAt = Math.max(40, Math.min(MAX_WIDTH, screenW - 22 - SHADOW));
        return font.split(BookText.of(line), wrapAt);
    }

    private static int height(List<List<FormattedCharSequence>> blocks, int pitch) {
        int rows = 0;
        for (List<FormattedCharSequence> block : blocks)
            rows += block.size();
        // For example, blocks of 2 rows and 1 row with pitch 9 give 27 + 3 = 30.
        return rows * pitch + Math.max(0, blocks.size() - 1) * GAP;
    }
}
