package net.lannefen.bookofdragons.client.gui.book;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.lannefen.bookofdragons.config.ModClientConfig;
import net.lannefen.start.Host;
import org.junit.jupiter.api.Test;

/** The Book of Dragons screen, used as a player uses it (427x240 GUI: the book's corner is at 21,-8). */
class BookScreenTest {

    static String summon(String line) {
        Matcher m = Pattern.compile("summoned \\S+ id (\\d+)").matcher(Host.run(line));
        assertTrue(m.find(), line);
        return m.group(1);
    }

    @Test
    void indexRowsTabsManualAndFontToggle() {
        String out = Host.run("give bookofdragons:book_of_dragons", "use");
        assertTrue(out.contains("My Dragons") && out.contains("Rider's Manual"), out);
        // First class row -> that class's first species' identity page.
        out = Host.run("click 260 45");
        assertTrue(out.contains("Monstrous Nightmare") && out.contains("CON: ???"), out);
        // Back to contents, then the rider's manual with the player's own key names.
        out = Host.run("click 210 4", "click 260 211");
        assertTrue(out.contains("Left Control") && out.contains("Space"), out);
        // A side tab.
        out = Host.run("click 390 55");
        assertTrue(out.contains("Gronckle") && out.contains("CON: ???"), out);
        boolean readable = ModClientConfig.isReadableBookFont();
        Host.run("click 210 4", "click 55 214");
        assertNotEquals(readable, ModClientConfig.isReadableBookFont());
        Host.run("close");
    }

    @Test
    void noteIsKeptAfterClosingTheBook() {
        Host.run("give bookofdragons:book_of_dragons", "use", "click 260 45", "click 370 210",
                "click 260 150", "type wings at dusk", "close", "tick 2");
        assertTrue(Host.run("nbt player").contains("wings at dusk"));
        String out = Host.run("use", "click 260 45", "click 370 210");
        assertTrue(out.contains("wings at dusk"), out);
        Host.run("close");
    }

    @Test
    void bookOnOwnDragonOpensItsPageAndRenames() {
        String id = summon("summon bookofdragons:gronckle 3 64 -6");
        Host.run("op 2", "give bookofdragons:debug_tame_stick", "use " + id, "tick 201");
        String out = Host.run("give bookofdragons:book_of_dragons", "use " + id, "tick 2", "screen");
        assertTrue(out.contains("Open") && out.contains("Release"), out);
        assertFalse(out.contains("book.bookofdragons."), out);
        // The name tag starts naming; Enter sends it. A good name, then an empty one.
        Host.run("click 194 10", "type Toothless", "press enter", "tick 2");
        assertTrue(Host.run("nbt " + id).contains("CustomName:\"Toothless\""));
        out = Host.run("click 210 4", "click 260 193");
        assertTrue(out.contains("Toothless"), out);
        Host.run("close", "use " + id, "tick 2", "click 194 10", "press enter", "tick 2");
        assertFalse(Host.run("nbt " + id).contains("CustomName"));
        Host.run("close");
    }
}
