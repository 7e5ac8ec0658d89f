package net.lannefen.bookofdragons.entity.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.start.Host;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.loading.standin.GameSession;
import org.junit.jupiter.api.Test;

/** Courting, feeding, tack and shearing a dragon, as a player does it through the start. */
class TendingTest {

    private static String summon(String species, int x, int z) {
        // An empty hotbar, so each given stack lands in the main hand.
        Host.launcher().requireSession().player.getInventory().clearContent();
        Host.run("dismount");
        return String.valueOf(Host.summon("bookofdragons:" + species + " " + x + " 64 " + z));
    }

    private static Entity server(String id) {
        return Host.launcher().requireSession().overworld.getEntity(Integer.parseInt(id));
    }

    /** What the player's book knows of one species. */
    private static String facts(String species) {
        Matcher m = Pattern.compile(species + ":\\[([^]]*)]").matcher(Host.run("nbt player"));
        return m.find() ? m.group(1) : "";
    }

    /** Stands the player a few blocks in front of the dragon, looking at it. */
    private static void faceIt(String id) {
        Entity e = server(id);
        var ahead = e.getLookAngle();
        Host.run("tp " + (e.getX() + ahead.x * 5) + " 64 " + (e.getZ() + ahead.z * 5), "look " + id + " 10");
    }

    @Test
    void aWildDragonIsReadRefusesWhatItDislikesAndTakesDroppedFavourites() {
        String id = summon("hideous_zippleback", 300, 300);
        // Looking at it long enough reads what it asks of the player into the book.
        for (int i = 0; i < 40 && !facts("hideous_zippleback").contains("ask:"); i++) faceIt(id);
        assertTrue(facts("hideous_zippleback").contains("ask:"), facts("hideous_zippleback"));

        String refused = Host.run("give minecraft:pufferfish 2", "use " + id, "tick 2", "frame");
        assertTrue(refused.contains("server CONSUME"), refused);
        assertTrue(refused.contains("Hideous Zippleback refuses"), refused);
        assertTrue(facts("hideous_zippleback").contains("dislike:minecraft:pufferfish"));
        assertTrue(Host.run("nbt player").contains("id:\"minecraft:pufferfish\",count:2"));

        // Mutton, its favourite, dropped where it can see it is eaten as the player's gift.
        for (int i = 0; i < 20 && !facts("hideous_zippleback").contains("food:minecraft:mutton"); i++) {
            faceIt(id);
            Host.run("give minecraft:mutton 1", "key key.drop", "tick 40");
        }
        assertTrue(facts("hideous_zippleback").contains("food:minecraft:mutton"), facts("hideous_zippleback"));
    }

    @Test
    void aTamedDragonTakesTackFoodAndGivesScalesOncePerCooldown() {
        String id = summon("nightfury", 340, 300);
        Host.run("tp 340.5 64 297", "op 2");
        // A chest is only for the owner of a tame dragon.
        Host.run("give minecraft:chest", "use " + id);
        assertFalse(Host.run("nbt " + id).contains("minecraft:chest"));

        Host.run("give bookofdragons:debug_tame_stick", "use " + id, "tick 2");
        assertTrue(((FaunaBase) server(id)).isTame());
        String chest = Host.run("give minecraft:chest", "use " + id, "nbt " + id);
        assertTrue(chest.contains("{Slot:0b,id:\"minecraft:saddle\",count:1},{Slot:1b,id:\"minecraft:chest\",count:1}"), chest);

        assertTrue(Host.run("give minecraft:cod 2", "use " + id).contains("server SUCCESS"));
        assertTrue(Host.run("give minecraft:pufferfish", "use " + id).contains("server CONSUME"));

        int before = scales();
        assertTrue(Host.run("give minecraft:shears", "use " + id, "tick 2").contains("server SUCCESS"));
        int after = scales();
        assertTrue(after - before >= 1 && after - before <= 2, before + " -> " + after);
        Matcher cd = Pattern.compile("ShearingCooldown:(\\d+)").matcher(Host.run("nbt " + id));
        assertTrue(cd.find());
        int cooldown = Integer.parseInt(cd.group(1));
        assertTrue(cooldown > 5990 && cooldown <= 12000, "cooldown " + cooldown);
        // Shears again inside the cooldown give nothing.
        Host.run("use " + id, "tick 2");
        assertEquals(after, scales());
    }

    /** Night Fury scales lying in the world. */
    private static int scales() {
        GameSession s = Host.launcher().requireSession();
        int n = 0;
        for (Entity e : s.overworld.getAllEntities()) {
            if (e instanceof net.minecraft.world.entity.item.ItemEntity item
                    && item.getItem().getItem().toString().contains("nightfury_scales")) n += item.getItem().getCount();
        }
        return n;
    }
}
