/*
 * Draws one two-page spread of a dragon notes pad: a shared layout editor holds a left and a right
 * text region, which render fills with consecutive pad pages.
 */
package net.lannefen.bookofdragons.client.gui.book.spread;

import net.lannefen.bookofdragons.client.gui.book.BookLayoutEditor;
import net.lannefen.bookofdragons.client.gui.book.NotesPad;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * One spread of a dragon page's notes pad, showing two of its pages.
 */
public class DragonNotesSpread extends NotesSpread {

    /**
     * Static, so every dragon notes spread shares this one layout.
     */
    private static final BookLayoutEditor EDITOR = new BookLayoutEditor();

    static {
        EDITOR.addText("LP_NOTES_TEXT", "Notes (left)", 0x666666, false, 24, 30, 156, 170, 1f);
        EDITOR.addText("RP_NOTES_TEXT", "Notes (right)", 0x666666, true, 2, 30, 156, 170, 1f);
        stored("dragon_notes", EDITOR);
    }

    public DragonNotesSpread(NotesPad pad, int firstNotesPage) {
        super(EDITOR, pad, firstNotesPage);
    }

    @Override
    protected boolean firstSpread() {
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, Font font, int leftX, int topY, int mouseX, int mouseY, float partialTick) {
        renderNotes(graphics, font, "LP_NOTES", firstNotesPage, leftX, topY);
        // The right region shows the page after the left one, so a spread starting at page 4 shows
        // pages 4 and 5.
        renderNotes(graphics, font, "RP_NOTES", firstNotesPage + 1, leftX, topY);
        // Drawn last so the overlay sits above the notes.
        renderEditorOverlay(graphics, font, leftX, topY, mouseX, mouseY);
    }

}
