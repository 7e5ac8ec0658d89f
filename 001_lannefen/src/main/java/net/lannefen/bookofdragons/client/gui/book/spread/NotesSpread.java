package net.lannefen.bookofdragons.client.gui.book.spread;

import net.lannefen.bookofdragons.client.gui.book.BookLayoutEditor;
import net.lannefen.bookofdragons.client.gui.book.BookRenderHelper;
import net.lannefen.bookofdragons.client.gui.book.NotesPad;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Shared page language of every NOTES chapter: pages with a title and the notes pad
 * under it.
 *
 * The FIRST spread (firstNotesPage == 0) has the notes pad on the RIGHT page
 * (RP_NOTES0_TEXT); every later spread writes BOTH sides (LP_NOTES_TEXT + RP_NOTES_TEXT).
 * usesSlot gates the editor so each spread only sees the slots it shows.
 */
public abstract class NotesSpread extends EditableBookSpread {

    /**
     * Ink color for the notes pad text.
     */
    private static final int INK = 0x3F3F3F;

    protected final NotesPad pad;

    /**
     * 0 marks the first notes spread. Later spreads show this page on the left and the next one on
     * the right.
     */
    protected final int firstNotesPage;

    protected NotesSpread(BookLayoutEditor layoutEditor, NotesPad pad, int firstNotesPage) {
        super(layoutEditor);
        this.pad = pad;
        this.firstNotesPage = firstNotesPage;
    }

    /** The FIRST notes spread: the pad sits right. Later spreads write both sides.
     *  Shared by hit-testing and the editor overlay. */
    protected boolean firstSpread() {
        return firstNotesPage == 0;
    }

    /** The first spread uses every slot except the LP_NOTES_* / RP_NOTES_* ones;
     *  later spreads use only those. */
    @Override
    protected boolean usesSlot(String slot) {
        boolean twin = slot.startsWith("LP_NOTES_") || slot.startsWith("RP_NOTES_");
        // For example, LP_NOTES_TEXT on the first spread gives true != true, so it is hidden
        // there.
        return firstSpread() != twin;
    }

    /** One notes side — {@code slot} is the slot base name (its text slot is
     *  {@code slot + "_TEXT"}); {@code page} is the notes page that side shows. */
    protected void renderNotes(GuiGraphics graphics, Font font, String slot, int page,
                               int pageLeftX, int pageTopY) {
        // A page past the pad's end draws nothing, not even its title, so this side's title flag
        // is not set.
        if (page >= pad.pageCount()) {
            return;
        }
        // Pages are 0-based, but the title shows them from 1.
        drawTitle(graphics, font, slot.startsWith("RP_"),
                Component.translatable("book.bookofdragons.notes.title", page + 1),
                false, pageLeftX, pageTopY);
        String text = slot + "_TEXT";
        // A missing text slot falls back to 156 x 170.
        pad.render(graphics, font, page, sx(text, pageLeftX), sy(text, pageTopY),
                ew(text, 156), eh(text, 170), ts(text), INK);
    }

    @Override
    protected boolean handleMouseClicked(double mouseX, double mouseY, int button, int pageLeftX, int pageTopY) {
        if (button != 0) return false;
        String[] slots = firstSpread() ? new String[]{"RP_NOTES0_TEXT"}
                : new String[]{"LP_NOTES_TEXT", "RP_NOTES_TEXT"};
        int[] pages = firstSpread() ? new int[]{0}
                : new int[]{firstNotesPage, firstNotesPage + 1};
        for (int i = 0; i < slots.length; i++) {
            // Hit areas and pages pair by index and match what renderNotes draws, including the
            // page-count check.
            if (BookRenderHelper.isMouseOver(mouseX, mouseY,
                    sx(slots[i], pageLeftX), sy(slots[i], pageTopY),
                    ew(slots[i], 156), eh(slots[i], 170)) && pages[i] < pad.pageCount()) {
                pad.focus(pages[i]);
                return true;
            }
        }
        // A click anywhere else drops focus but still reports the click as unclaimed.
        pad.unfocus();
        return false;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Every typed character goes to the pad; the pad decides whether it is consumed.
        return pad.charTyped(codePoint);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers, int pageLeftX, int pageTopY) {
        // The pad sees keys before the layout editor does.
        if (pad.keyPressed(keyCode)) return true;
        return super.keyPressed(keyCode, scanCode, modifiers, pageLeftX, pageTopY);
    }

    @Override
    public void left() {
        // Focus is dropped before saving when the player turns away.
        pad.unfocus();
        pad.save();
    }
}
