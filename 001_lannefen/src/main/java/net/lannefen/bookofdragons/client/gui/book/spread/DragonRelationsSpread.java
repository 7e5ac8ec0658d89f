package net.lannefen.bookofdragons.client.gui.book.spread;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lannefen.bookofdragons.client.gui.book.BookLayoutEditor;
import net.lannefen.bookofdragons.client.gui.book.BookRenderHelper;
import net.lannefen.bookofdragons.client.gui.book.BookText;
import net.lannefen.bookofdragons.client.gui.book.ClientDragonPages;
import net.lannefen.bookofdragons.client.gui.book.NotesPad;
import net.lannefen.bookofdragons.entity.data.DragonNames;
import net.lannefen.bookofdragons.network.message.DragonPageMessage;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A dragon's relational pages. The first spread lists the dragons lately seen
 *  and the other dragons on the left page, with the first notes page on the
 *  right; every spread after it carries two more notes pages. The layout is one
 *  shared {@link BookLayoutEditor} stored as {@code dragon_more}. */
public class DragonRelationsSpread extends NotesSpread {

    private static final int INK = 0x3F3F3F;
    /** The dim ink of distant or neutral standings. */
    private static final int FADED = 0x8A7A62;
    /** Hostile relations and dislike. */
    private static final int HOSTILE = 0x99201E;
    /** Fear and discomfort. */
    private static final int WARY = 0xA0662A;
    /** Friendly relations and closeness. */
    private static final int FRIENDLY = 0x2E7A3A;
    /** The hover wash, as in the album list. */
    private static final int HOVER = 0x20FFFFFF;

    /**
     * One editor for both kinds of spread. The first uses the LP_MET, LP_KIN and RP_NOTES0 boxes,
     * and later ones use LP_NOTES and RP_NOTES.
     */
    private static final BookLayoutEditor EDITOR = new BookLayoutEditor();
    static {
        // The encounters list: the dragons seen lately.
        EDITOR.addText("LP_MET", "Lately seen", 0x8844CC, false, 26, 38, 154, 90, 1.0f);
        // The other dragons' section: title, underline, list.
        EDITOR.addText("LP_KIN_TITLE", "Other dragons title", 0xAA5500, false, 22, 134, 160, 10, 1.0f);
        EDITOR.add("LP_KIN_LINE", "Other dragons underline", 0xFF6600, false, 25, 146, 159, 11, 1.0f);
        EDITOR.addText("LP_KIN", "Other dragons", 0x22AA44, false, 26, 160, 154, 62, 1.0f);
        EDITOR.addText("RP_NOTES0_TEXT", "Notes (first)", 0x666666, true, 2, 30, 156, 170, 1.0f);
        // Overflow pages for the notes.
        EDITOR.addText("LP_NOTES_TEXT", "Notes (left)", 0x666666, false, 24, 30, 156, 170, 1.0f);
        EDITOR.addText("RP_NOTES_TEXT", "Notes (right)", 0x666666, true, 2, 30, 156, 170, 1.0f);
        stored("dragon_more", EDITOR);
    }

    private final UUID dragon;
    /** The entry under the cursor, re-derived each frame. */
    private DragonPageMessage.Acquaintance hovered;

    public DragonRelationsSpread(UUID dragon, NotesPad pad, int firstNotesPage) {
        super(EDITOR, pad, firstNotesPage);
        this.dragon = dragon;
    }

    @Override
    public void render(GuiGraphics g, Font font, int sx, int sy,
                       int mouseX, int mouseY, float partialTick) {
        // Cleared before the lists run; a list sets it only when the cursor is on one of its
        // lines.
        hovered = null;
        if (firstSpread()) {
            // Asked on every frame of the first spread. Until get returns a page, both lists show
            // the "away" line.
            ClientDragonPages.ask(dragon);
            DragonPageMessage.Page page = ClientDragonPages.get(dragon);
            drawTitle(g, font, false,
                    Component.translatable("book.bookofdragons.dragon.met"), true, sx, sy);
            // With no page, the list is empty and live is false, so the "away" line shows.
            list(g, font, "LP_MET", page == null ? List.of() : page.met(),
                    "book.bookofdragons.dragon.none_met", page != null && page.live(),
                    sx, sy, mouseX, mouseY);
            section(g, font, "LP_KIN", "book.bookofdragons.dragon.kin", sx, sy);
            list(g, font, "LP_KIN", page == null ? List.of() : page.kin(),
                    "book.bookofdragons.dragon.no_kin", page != null && page.live(),
                    sx, sy, mouseX, mouseY);
            // The first spread holds notes page 0. Later spreads show firstNotesPage and the one
            // after it.
            renderNotes(g, font, "RP_NOTES0", 0, sx, sy);
        } else {
            renderNotes(g, font, "LP_NOTES", firstNotesPage, sx, sy);
            renderNotes(g, font, "RP_NOTES", firstNotesPage + 1, sx, sy);
        }

        renderEditorOverlay(g, font, sx, sy, mouseX, mouseY);

        if (hovered != null) {
            drawPanel(g, font, card(hovered), mouseX, mouseY,
                    170, INK);
        }
    }

    /** A section title and its underline ahead of a list. */
    private void section(GuiGraphics g, Font font, String slot, String title,
                         int sx, int sy) {
        drawCentered(g, font, slot + "_TITLE", Component.translatable(title), BookRenderHelper.COLOR_TITLE, sx, sy);
        String line = slot + "_LINE";
        // With no box under the _LINE slot, the underline falls back to zero width and height.
        BookRenderHelper.renderUnderline(g, sx(line, sx), sy(line, sy),
                ew(line, 0), eh(line, 0));
    }

    private void list(GuiGraphics g, Font font, String slot,
                      List<DragonPageMessage.Acquaintance> all, String empty,
                      boolean live, int sx, int sy, int mouseX, int mouseY) {
        int x = sx(slot, sx);
        int y = sy(slot, sy);
        int w = ew(slot, 154);
        int h = eh(slot, 90);
        // Two pixels of spacing between lines.
        int pitch = BookText.line(font) + 2;
        // Not being live wins even over a non-empty list: stale entries are never listed.
        if (!live || all.isEmpty()) {
            // The empty line when live, otherwise the "away" line.
            drawText(g, font, slot,
                    List.of(Component.translatable(live
                            ? empty : "book.bookofdragons.dragon.away")),
                    FADED, sx, sy);
            return;
        }
        for (int i = 0; i < all.size(); i++) {
            // With an 11-pixel pitch and a 90-high box, 8 lines fit (88 pixels); a 9th would need
            // 99.
            if ((i + 1) * pitch > h) return;   // room for the line only, never half a line
            DragonPageMessage.Acquaintance a = all.get(i);
            int ry = y + i * pitch;
            if (!BookLayoutEditor.ENABLED
                    && BookRenderHelper.isMouseOver(mouseX, mouseY, x, ry, w, pitch)) {
                // The hover wash, as on the album's rows.
                g.fill(x - 2, ry - 1, x + w + 2, ry + pitch - 1, HOVER);
                hovered = a;
            }
            // The standing on the right first, the name on what is left of it.
            Component word = standing(a);
            Component wordLine = BookText.of(word);
            // The standing is measured first. The name gets the width minus that and a 6-pixel
            // gap.
            int ww = font.width(wordLine);
            String shown = DragonNames.shown(a.name()).getString();
            Component name = BookText.literal(shown);
            // Trimmed as in the album: one character at a time, never below one.
            while (font.width(name) > w - ww - 6 && shown.length() > 1) {
                shown = shown.substring(0, shown.length() - 1);
                name = BookText.literal(shown);
            }
            g.drawString(font, name, x, ry, INK, false);
            // Right-aligned against the list's right edge.
            g.drawString(font, wordLine, x + w - ww, ry, INK, false);
        }
    }

    /** The word beside a dragon's name. A direct relation reads as such, coloured
     *  by what it means; with none, the opinion word stands. */
    private static Component standing(DragonPageMessage.Acquaintance a) {
        String relation = a.relation();
        // An empty relation falls through to the opinion word. An unlisted relation keeps its own
        // key but takes the faded ink.
        if (!relation.isEmpty()) {
            int color = switch (relation) {
                case "attacks", "rival", "eats" -> HOSTILE;
                case "afraid", "uncomfortable" -> WARY;
                case "pack", "plays_with" -> FRIENDLY;
                default -> FADED;
            };
            return Component.translatable("book.bookofdragons.relation." + relation)
                    .withStyle(s -> s.withColor(color));
        }
        return opinion(a);
    }

    /** The opinion word from like, fear and familiarity: unmet, close, wary,
     *  dislikes, friendly or neutral. */
    private static Component opinion(DragonPageMessage.Acquaintance a) {
        // Known: seen at some point, or with a direct relation.
        boolean met = a.secondsAgo() >= 0 || !a.relation().isEmpty();
        String key; int color;
        // The first matching branch wins, so a like of 0.6 with fear 0.4 reads "close", not
        // "wary". "Unmet" needs no sighting, no relation and all three values under 0.05.
        if (!met && a.familiarity() < 0.05f && Math.abs(a.like()) < 0.05f
                && a.fear() < 0.05f) {
            key = "unmet"; color = FADED;
        } else if (a.like() >= 0.5f) {
            key = "close"; color = FRIENDLY;
        } else if (a.fear() >= 0.3f) {
            key = "wary"; color = WARY;
        } else if (a.like() <= -0.3f) {
            key = "dislikes"; color = HOSTILE;
        } else if (a.like() >= 0.15f) {
            key = "friendly"; color = FRIENDLY;
        } else {
            key = "neutral"; color = FADED;
        }
        return Component.translatable("book.bookofdragons.opinion." + key)
                .withStyle(s -> s.withColor(color));
    }

    /** An acquaintance's card: the name, like, fear and familiarity in percent,
     *  and how recent the sighting was. */
    private static List<Component> card(DragonPageMessage.Acquaintance a) {
        List<Component> out = new ArrayList<>();
        out.add(DragonNames.shown(a.name()));
        out.add(Component.translatable("book.bookofdragons.dragon.like",
                Math.round(a.like() * 100f)));
        out.add(Component.translatable("book.bookofdragons.dragon.fear",
                Math.round(a.fear() * 100f)));
        out.add(Component.translatable("book.bookofdragons.dragon.familiar",
                Math.round(a.familiarity() * 100f)));
        // A negative secondsAgo means never seen, so there is no sighting line.
        if (a.secondsAgo() >= 0) out.add(seen(a.secondsAgo()));
        return out;
    }

    private static Component seen(int secondsAgo) {
        // Under 5 reads as now, and under 120 in seconds. From there on it is whole minutes,
        // rounded down: 150 seconds reads as 2.
        if (secondsAgo < 5) {
            return Component.translatable("book.bookofdragons.dragon.seen_now");
        }
        if (secondsAgo < 120) {
            return Component.translatable("book.bookofdragons.dragon.seen_seconds", secondsAgo);
        }
        return Component.translatable("book.bookofdragons.dragon.seen_minutes", secondsAgo / 60);
    }

    @Override
    public void left() {
        hovered = null;
        // The notes base class is also told the spread was left.
        super.left();
    }
}
