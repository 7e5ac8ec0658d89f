package net.lannefen.bookofdragons.client.gui.book.spread;

import java.util.List;

import net.lannefen.bookofdragons.client.gui.book.BookLayoutEditor;
import net.lannefen.bookofdragons.client.gui.book.BookLayoutStore;
import net.lannefen.bookofdragons.client.gui.book.BookRenderHelper;
import net.lannefen.bookofdragons.client.gui.book.BookText;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Base for spreads whose slots can be moved in the layout editor. While BookLayoutEditor.ENABLED
 * is set, the editor gets input first and the spread's own handlers only see what it leaves.
 */
public abstract class EditableBookSpread implements IBookSpread {

    /** Small page title slots, shared by every spread. */
    public static final BookLayoutEditor TITLES = new BookLayoutEditor();

    static {
        TITLES.addText("LP_TITLE", "Page title, left (every spread)", 0xAA5500, false, 22, 16, 160, 10, 1.0F);
        TITLES.add("LP_LINE",   "Title underline, left (every spread)",  0xFF6600, false,                 25, 24, 159, 11, 1.0F);
        TITLES.addText("RP_TITLE", "Page title, right (every spread)", 0xAA5500, true, 0, 16, 160, 10, 1.0F);
        TITLES.add("RP_LINE",   "Title underline, right (every spread)",  0xFF6600, true,                   -1, 24, 159, 11, 1.0F);
        // Registered under "titles", so every spread reads and edits the same title positions.
        BookLayoutStore.attach("titles", TITLES);
    }

    /** Offset from the spread origin to the right page. */
    protected int getRpOffset() {
        // Right-page slots are stored relative to the right page. Every right-page placement and
        // editor call adds this offset, so overriding it moves all right-page content together.
        return 203;
    }

    protected final BookLayoutEditor layoutEditor;

    /** Whether a title was drawn on the left / right page; gates the title slots in the editor. */
    private boolean leftTitle;
    private boolean rightTitle;

    protected EditableBookSpread(BookLayoutEditor layoutEditor) {
        this.layoutEditor = layoutEditor;
    }

    /** Registers the editor with the layout store under the given name and returns it. */
    protected static BookLayoutEditor stored(String chapter, BookLayoutEditor editor) {
        BookLayoutStore.attach(chapter, editor);
        return editor;
    }

    public BookLayoutEditor getLayoutEditor() {
        return layoutEditor;
    }

    @Override
    public final boolean mouseClicked(double mouseX, double mouseY, int button, int left, int top) {
        // Order matters: this spread's editor claims the press first, then the shared titles.
        // handleMouseClicked runs only if neither claims it, and TITLES is not asked when the
        // spread's editor already took the click.
        if (BookLayoutEditor.ENABLED && (layoutEditor.mouseClicked(mouseX, mouseY, button, left, top, getRpOffset(), this::usesSlot)
                || TITLES.mouseClicked(mouseX, mouseY, button, left, top, getRpOffset(), this::hasTitle))) return true;
        return handleMouseClicked(mouseX, mouseY, button, left, top);
    }

    /** Whether the editor shows and handles the given slot on this spread; every slot by default. */
    protected boolean usesSlot(String slot) {
        return true;
    }

    /** Draws the editor boxes for the title slots and for this spread's own slots. */
    protected void renderEditorOverlay(GuiGraphics graphics, Font font, int left, int top, int mouseX, int mouseY) {
        if (!BookLayoutEditor.ENABLED) return;
        TITLES.renderOverlay(graphics, font, left, top, getRpOffset(), mouseX, mouseY, this::hasTitle);
        layoutEditor.renderOverlay(graphics, font, left, top, getRpOffset(), mouseX, mouseY, this::usesSlot);
    }

    private boolean hasTitle(String slot) {
        // Any slot not prefixed "RP_" counts as the left page.
        return slot.startsWith("RP_") ? rightTitle : leftTitle;
    }

    /** The slot's Y, or the fallback when the slot is missing. */
    protected int ey(String name, int fallback) {
        // The fallback applies only when the slot is missing. sy has no such fallback.
        return layoutEditor.get(name) != null ? layoutEditor.getY(name) : fallback;
    }

    /** The slot's height, or the fallback when the slot is missing. */
    protected int eh(String name, int fallback) {
        return layoutEditor.get(name) != null ? layoutEditor.getH(name) : fallback;
    }

    /** Draws a small page title centered in the shared title slot, optionally with its underline. */
    protected void drawTitle(GuiGraphics graphics, Font font, boolean rightPage, Component title,
                             boolean line, int left, int top) {
        if (rightPage) rightTitle = true; else leftTitle = true;
        String base = rightPage ? "RP_" : "LP_";
        int off = rightPage ? getRpOffset() : 0;
        int x = left + off;
        String titleSlot = base + "TITLE";
        // The scale has a floor, so a stored 0.5 is drawn at 0.9.
        float scale = Math.max(BookLayoutEditor.MIN_TEXT_SCALE, TITLES.getScale(titleSlot));
        Component text = BookText.title(title);
        graphics.pose().pushPose();
        // The origin moves to the slot's horizontal center, and the text starts at minus half its
        // width. A width of 160 puts the center 80 px in.
        graphics.pose().translate(x + TITLES.getX(titleSlot) + TITLES.getW(titleSlot) / 2, top + TITLES.getY(titleSlot), 0);
        graphics.pose().scale(scale, scale, 1);
        graphics.drawString(font, text, -font.width(text) / 2, 0, BookRenderHelper.COLOR_TITLE, false);
        graphics.pose().popPose();
        if (line) {
            String lineSlot = base + "LINE";
            BookRenderHelper.renderUnderline(graphics,
                    x + TITLES.getX(lineSlot), top + TITLES.getY(lineSlot),
                    TITLES.getW(lineSlot), TITLES.getH(lineSlot));
        }
    }

    /** Where the small page titles sit, shared by every spread. */
    protected static int titleY(boolean rightPage) {
        return TITLES.getY(rightPage ? "RP_TITLE" : "LP_TITLE");
    }

    protected int ex(String name, int fallback) {
        return layoutEditor.get(name) != null ? layoutEditor.getX(name) : fallback;
    }

    protected int ew(String name, int fallback) {
        return layoutEditor.get(name) != null ? layoutEditor.getW(name) : fallback;
    }

    protected float es(String name) {
        return layoutEditor.getScale(name);
    }

    /** The scale a text slot is drawn at, never below 0.9. */
    protected float ts(String name) {
        return Math.max(BookLayoutEditor.MIN_TEXT_SCALE, es(name));
    }

    protected int sx(String name, int left) {
        BookLayoutEditor.Slot slot = layoutEditor.get(name);
        int off = slot != null && slot.rightPage ? getRpOffset() : 0;
        // A missing slot yields the bare left edge, with no right-page offset.
        return left + off + (slot != null ? layoutEditor.getX(name) : 0);
    }

    protected int sy(String name, int top) {
        return top + layoutEditor.getY(name);
    }

    protected int drawText(GuiGraphics graphics, Font font, String name, List<Component> lines, int color,
                           int left, int top) {
        // A missing slot clips at 100 px of height.
        return drawText(graphics, font, name, lines, color, left, top, ts(name), eh(name, 100));
    }

    /** Draws wrapped lines into the slot, returning the height actually used (scaled px). */
    private int drawText(GuiGraphics graphics, Font font, String name, List<Component> lines, int color,
                           int left, int top, float scale, int h) {
        int x = sx(name, left);
        int y = sy(name, top);
        int w = ew(name, 100);
        int lineHeight = BookText.line(font);

        // Wrapping works in unscaled units: a 150-wide slot at scale 1.5 wraps at 100. The minimum
        // of 8 keeps a near-zero width from wrapping into single characters.
        int maxWidth = Math.max(8, Math.round(w / scale));
        int maxHeight = Math.round(h / scale);

        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1);

        int cursorY = 0;
        for (Component line : lines) {
            for (FormattedCharSequence wrapped : font.split(BookText.of(line), maxWidth)) {
                // The break leaves only the inner loop. Each later line fails the same check on
                // its first piece, so nothing more is drawn.
                if (cursorY + lineHeight > maxHeight) {
                    break;
                }
                graphics.drawString(font, wrapped, 0, cursorY, color, false);
                cursorY += lineHeight;
            }
        }

        graphics.pose().popPose();
        // The used height is scaled back to screen pixels: 3 lines of 9 at scale 1.5 give 41.
        return Math.round(cursorY * scale);
    }

    /** Joins sentences into one paragraph until the slot is full and shows only whole
     *  sentences; the first sentence is always shown. */
    protected void drawJournal(GuiGraphics graphics, Font font, String name, List<Component> sentences,
                               int color, int left, int top) {
        drawJournal(graphics, font, name, sentences, color, left, top, eh(name, 100));
    }

    /** Same, filling {@code fillHeight} instead of the slot's height. */
    protected void drawJournal(GuiGraphics graphics, Font font, String name, List<Component> sentences,
                               int color, int left, int top, int fillHeight) {
        float scale = ts(name);
        int width = Math.max(8, Math.round(ew(name, 100) / scale));
        // This is a line count, not pixels: 100 px at scale 1.0 with 9 px lines allows 11 lines,
        // and never fewer than 1.
        int height = Math.max(1, Math.round(fillHeight / scale) / BookText.line(font));
        Component fitted = Component.empty();
        MutableComponent candidate = BookText.of(Component.empty());
        for (int i = 0; i < sentences.size(); i++) {
            if (i > 0) candidate.append(" ");
            candidate.append(sentences.get(i));
            // The i > 0 guard keeps the first sentence even if it overflows; drawText then clips
            // it by height. A sentence that doesn't fit ends the paragraph, and later, shorter
            // ones are not tried.
            if (i > 0 && font.split(candidate, width).size() > height) break;
            // This is a copy, because candidate keeps being appended to.
            fitted = candidate.copy();
        }
        // fillHeight is also the clip height, so the text is cut at the same limit used to choose
        // sentences.
        drawText(graphics, font, name, List.of(fitted), color, left, top, scale, fillHeight);
    }

    /** Draws one line with its center at the slot's center X (title-style). */
    protected void drawCentered(GuiGraphics graphics, Font font, String name, Component text,
                                int color, int left, int top) {
        float scale = ts(name);
        // A missing slot falls back to width 0, so the text centers on the slot's X.
        int centerX = sx(name, left) + ew(name, 0) / 2;
        int y = sy(name, top);
        Component shown = BookText.title(text);
        graphics.pose().pushPose();
        graphics.pose().translate(centerX, y, 0);
        graphics.pose().scale(scale, scale, 1);
        graphics.drawString(font, shown, -font.width(shown) / 2, 0, color, false);
        graphics.pose().popPose();
    }

    /** Draws the panel frame behind a piece. */
    protected void drawBacking(GuiGraphics graphics, int x, int y, int w, int h) {
        BookRenderHelper.renderPanel(graphics, x, y, w, h);
    }

    /** Draws a text panel through BookRenderHelper.drawPanel and returns its result. */
    protected int[] drawPanel(GuiGraphics graphics, Font font, List<Component> lines,
                              int mouseX, int mouseY, int maxWidth, int color) {
        return BookRenderHelper.drawPanel(graphics, font, lines, mouseX, mouseY, maxWidth, color);
    }

    /** Draws items laid out in a row-wrapped grid at the slot's origin. es = item scale. */
    protected void drawItems(GuiGraphics graphics, String name, List<ItemStack> stacks, int left, int top) {
        float scale = es(name);
        int x = sx(name, left);
        int y = sy(name, top);
        // Items are spaced 17 px in scaled space: a 150-wide slot at scale 1 fits round(150 / 17)
        // = 9 per row, and never fewer than 1.
        int perRow = Math.max(1, Math.round(ew(name, 16) / (17.0F * scale)));
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1);
        for (int i = 0; i < stacks.size(); i++) {
            graphics.renderItem(stacks.get(i), (i % perRow) * 17, (i / perRow) * 17);
        }
        graphics.pose().popPose();
    }

    /** Spread-specific interaction (focus a text block, toggle a button...) — the editor
     *  gets first refusal, so this only sees presses it didn't claim. Returns whether handled. */
    protected boolean handleMouseClicked(double mouseX, double mouseY, int button, int left, int top) {
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY, int left, int top) {
        // Drags are used only by the editor. The shared titles get the drag only when this
        // spread's editor doesn't take it.
        return BookLayoutEditor.ENABLED && (layoutEditor.mouseDragged(mouseX, mouseY, left, top, getRpOffset())
                || TITLES.mouseDragged(mouseX, mouseY, left, top, getRpOffset()));
    }

    @Override
    public void mouseReleased(double mouseX, double mouseY, int button, int left, int top) {
        // Both editors are released on every release, so neither keeps a drag that started on the
        // other.
        if (!BookLayoutEditor.ENABLED) return;
        layoutEditor.mouseReleased();
        TITLES.mouseReleased();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scroll, int left, int top) {
        return BookLayoutEditor.ENABLED && (layoutEditor.mouseScrolled(mouseX, mouseY, scroll, left, top, getRpOffset(), this::usesSlot)
                || TITLES.mouseScrolled(mouseX, mouseY, scroll, left, top, getRpOffset(), this::hasTitle));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers, int left, int top) {
        // Keys go only to this spread's editor; the shared title slots take no keys.
        return BookLayoutEditor.ENABLED && layoutEditor.keyPressed(keyCode);
    }
}
