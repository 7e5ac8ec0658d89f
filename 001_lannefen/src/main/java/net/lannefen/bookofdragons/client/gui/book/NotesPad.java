/*
 * Keeps a book's notes as a list of page strings and edits one focused page at a time through a
 * TextFieldHelper whose getter, setter and filter all act on the focused index. When typing or
 * Enter is rejected at the end of a full page, focus moves to the next page, which is added if
 * needed. Backspace on an empty last page removes that page. Edits only mark the notes dirty, and
 * save passes the cleaned pages to the store callback. The filter can only measure height after
 * render has drawn the focused page, because render records the font and page size it uses.
 */
package net.lannefen.bookofdragons.client.gui.book;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.lannefen.bookofdragons.datagen.data.DragonDiscoveryData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.font.TextFieldHelper;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class NotesPad {

    private final List<String> pages = new ArrayList<>();
    private final Runnable onPagesChanged;
    private final Consumer<List<String>> store;
    private final TextFieldHelper helper;
    /**
     * Index of the page being edited, or -1 when no page is focused; characters and keys are
     * ignored while it is -1.
     */
    private int focus = -1;
    /**
     * Set by any page change and cleared by save, so unchanged notes are not stored again.
     */
    private boolean dirty;

    /**
     * Measuring state for fits, copied from the last render of the focused page; until that render
     * font is null and only the character limit applies.
     */
    private Font font;
    private int width = 150;
    private int height = 160;

    public NotesPad(List<String> saved, Runnable onPagesChanged, Consumer<List<String>> store) {
        this.onPagesChanged = onPagesChanged;
        this.store = store;
        pages.addAll(saved);
        // Keeps at least one page, so page 0 can always be focused.
        if (pages.isEmpty()) {
            pages.add("");
        }
        Minecraft mc = Minecraft.getInstance();
        this.helper = new TextFieldHelper(
                this::text,
                this::setText,
                TextFieldHelper.createClipboardGetter(mc),
                TextFieldHelper.createClipboardSetter(mc),
                this::fits);
    }

    public int pageCount() {
        return pages.size();
    }

    public int focusedPage() {
        return focus;
    }

    public void focus(int page) {
        if (page >= 0 && page < pages.size()) {
            focus = page;
            helper.setCursorToEnd();
        }
    }

    public void unfocus() {
        focus = -1;
    }

    private String text() {
        return focus >= 0 && focus < pages.size() ? pages.get(focus) : "";
    }

    private void setText(String text) {
        if (focus < 0) {
            return;
        }
        pages.set(focus, text);
        dirty = true;
    }

    /** {@code true} ako tekst staje na stranicu. */
    private boolean fits(String text) {
        if (text.length() > DragonDiscoveryData.MAX_NOTE_CHARS) {
            return false;
        }
        // The wrapped line count times the line pitch must fit the page height; with a pitch of 9
        // and height 160, 17 lines (153) fit and 18 lines (162) do not.
        return font == null || lines(font, text, width).size() * BookText.line(font) <= height;
    }

        public boolean charTyped(char c) {
        if (focus < 0) {
            return false;
        }
        // Control characters, DEL and the section sign are consumed without being inserted, so
        // formatting codes never enter the notes.
        if (c < 32 || c == 127 || c == '§') {
            return true;
        }
        String before = text();
        helper.charTyped(c);
        // Pun red: prelazak na sledecu stranicu i ponovni unos znaka
        if (text().equals(before) && helper.getCursorPos() == before.length() && overflow()) {
            helper.charTyped(c);
        }
        return true;
    }

    /** {@code true} ako je taster obradjen. */
        public boolean keyPressed(int key) {
        // Escape returns false, leaving it to the caller.
        if (focus < 0 || key == GLFW.GLFW_KEY_ESCAPE) {
            return false;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
             String before = text();
            helper.insertText("\n");
            // Unchanged text with the cursor at the old end means the newline did not fit; the
            // page advances, but the newline is not retyped on the new page.
            if (text().equals(before) && helper.getCursorPos() == before.length()) {
                overflow();
            }
            return true;
        }
        // Only the last page is removed and never page 0, so page indices stay contiguous.
        if (key == GLFW.GLFW_KEY_BACKSPACE && text().isEmpty() && focus > 0 && focus == pages.size() - 1) {
            pages.remove(focus);
            focus--;
            helper.setCursorToEnd();
            dirty = true;
            onPagesChanged.run();
            return true;
        }
        helper.keyPressed(key);
        return true;
    }

        private boolean overflow() {
        int next = focus + 1;
        // Refuses past the page cap and refuses to move onto a following page that already has
        // text, so overflow never mixes into existing content.
        if (next >= DragonDiscoveryData.MAX_NOTE_PAGES) {
            return false;
        }
        if (next == pages.size()) {
            pages.add("");
        } else if (!pages.get(next).isEmpty()) {
            return false;
        }
        focus = next;
        helper.setCursorToEnd();
        dirty = true;
        onPagesChanged.run();
        return true;
    }

    public void save() {
        if (!dirty) {
            return;
        }
        dirty = false;
        store.accept(DragonDiscoveryData.cleanNotes(pages));
    }

    /** Raspon prelomljenih redova stranice, isti kao tekst na knjizi. */
    private static List<int[]> lines(Font font, String text, int width) {
        List<int[]> out = new ArrayList<>();
        font.getSplitter().splitLines(text, width, BookText.style(), true, (style, start, end) -> out.add(new int[] {start, end}));
        return out;
    }

    /** Crta jednu stranicu beleski ({@code scale}, {@code w}×{@code h} stranice), sa kursorom i tekstom. */
    public void render(GuiGraphics graphics, Font font, int page, int x, int y, int w, int h, float scale, int color) {
        if (page < 0 || page >= pages.size()) {
            return;
        }
        // Page size in unscaled font units; for example, w=120 at scale 0.8 gives 150, the default
        // width.
        int pw = Math.max(16, Math.round(w / scale));
        int ph = Math.max(9, Math.round(h / scale));
        // Only the focused page's metrics feed fits.
        if (page == focus) {
            this.font = font;
            this.width = pw;
            this.height = ph;
        }
        String text = pages.get(page);
        List<int[]> lines = lines(font, text, pw);
        int pitch = BookText.line(font);

        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1f);
        if (text.isEmpty() && page != focus) {
            graphics.drawString(font, BookText.of(Component.translatable("book.bookofdragons.notes.hint")), 0, 0, 0x808080, false);
        }
        int cursor = page == focus ? helper.getCursorPos() : -1;
        int caretX = 0;
        int caretY = 0;
        for (int i = 0; i < lines.size(); i++) {
            int start = lines.get(i)[0];
            int end = lines.get(i)[1];
            String line = text.substring(start, end);
            String shown = line.endsWith("\n") ? line.substring(0, line.length() - 1) : line;
            int ly = i * pitch;
            // Rows that would cross the page bottom are not drawn.
            if (ly + pitch > ph) {
                break;
            }
            graphics.drawString(font, BookText.of(Component.literal(shown)), 0, ly, color, false);
            // When the cursor also matches a later row, that row's position wins because the loop
            // keeps overwriting the caret.
            if (cursor >= start && cursor <= start + shown.length()) {
                caretX = font.width(BookText.of(Component.literal(text.substring(start, cursor))));
                caretY = ly;
            } else if (line.endsWith("\n") && cursor == end) {
                caretX = 0;
                caretY = ly + pitch;
            }
        }
        // The caret shows during every other 500 ms interval and is filled with full alpha added
        // to the text colour.
        if (cursor >= 0 && System.currentTimeMillis() / 500 % 2 == 0) {
            graphics.fill(caretX, caretY - 1, caretX + 1, caretY + pitch - 1, 0xFF000000 | color);
        }
        graphics.pose().popPose();
    }
}
