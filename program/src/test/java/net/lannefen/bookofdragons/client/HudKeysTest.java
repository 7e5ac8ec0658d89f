package net.lannefen.bookofdragons.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.lannefen.start.Host;
import org.junit.jupiter.api.Test;

/** The rider's keys, the stance cycle and the book strip, on the client. */
class HudKeysTest {

    static String tamed(String species, String at) {
        Matcher m = Pattern.compile("summoned \\S+ id (\\d+)").matcher(Host.run("summon " + species + " " + at));
        assertTrue(m.find());
        String id = m.group(1);
        Host.run("op 2", "give bookofdragons:debug_tame_stick", "use " + id, "tick 2");
        return id;
    }

    @Test
    void keysOffAndOnTheDragon() {
        String id = tamed("bookofdragons:nightfury", "-8 64 8");
        // Off the dragon G opens nothing; Z toggles the camera lock and says so on the strip.
        assertTrue(Host.run("key key.bookofdragons.open_inventory", "screen").contains("[screen] (none)"));
        assertTrue(Host.run("key key.bookofdragons.target_lock", "frame").contains("Target lock on"));
        assertTrue(Host.run("key key.bookofdragons.target_lock", "frame").contains("Target lock off"));
        Host.run("ride " + id, "tick 2");
        // Riding, the rider HUD draws its reticle and stamina bar.
        String hud = Host.run("frame");
        assertTrue(hud.contains("<blit bookofdragons:textures/gui/white.png>") && hud.contains("<blit bookofdragons:textures/gui/staminabar.png>"), hud);
        assertTrue(Host.run("key key.bookofdragons.open_inventory", "tick 1").contains("DragonInventoryScreen"));
        Host.run("close");
        // F4 (the flight HUD slot of the library's key map) shows the flight debug panel.
        assertTrue(Host.run("key key.bookofdragons.debug_toggle", "frame").contains("FLIGHT DEBUG"));
        Host.run("key key.bookofdragons.debug_toggle", "key key.bookofdragons.dismount", "tick 2");
        assertTrue(Host.run("key key.bookofdragons.open_inventory", "screen").contains("[screen] (none)"));
    }

    @Test
    void shiftUseCyclesTheStance() {
        String id = tamed("bookofdragons:gronckle", "8 64 -8");
        String before = stance(id);
        Host.run("use " + id + " sneak", "tick 2");
        String first = stance(id);
        Host.run("use " + id + " sneak", "tick 2", "use " + id + " sneak", "tick 2");
        assertTrue(!first.equals(before) && !stance(id).equals(first), before + " " + first + " " + stance(id));
    }

    static String stance(String id) {
        Matcher m = Pattern.compile("CommandStance:(\\d+)b").matcher(Host.run("nbt " + id));
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    void serverStripLineIsDrawn() {
        String id = tamed("bookofdragons:gronckle", "-8 64 -8");
        String out = Host.run("give bookofdragons:dragon_whistle", "use " + id, "tick 1", "frame");
        assertTrue(out.contains("Whistle bound to Gronckle. [#3f3f3f] {Gronckle #99201e}"), out);
    }
}
