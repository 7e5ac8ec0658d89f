/*
 * Spawns each dragon species by command, checks its printed NBT after ticking, and then saves and
 * reloads the world to compare Genetics, Health and Boredom, matched by UUID. Further tests cover
 * genetics for an unknown species, the stance cycle from sneak-use, and biome spawn rules. Printed
 * data is parsed by the regex helpers field, distance and newDragons.
 */
package net.lannefen.bookofdragons.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lannefen.start.Host;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;

/** The ten dragons spawn, live (body and mind tick) and keep their state through save and load. */
class DragonLifeTest {
    /**
     * Each row pairs the id used to summon a species with the species name written into Genetics,
     * and these can differ: deadlynadder is saved as deadly_nadder.
     */
    private static final String[][] SPECIES = {
            {"nightfury", "nightfury"}, {"deadlynadder", "deadly_nadder"}, {"monstrousnightmare", "monstrous_nightmare"},
            {"gronckle", "gronckle"}, {"hideous_zippleback", "hideous_zippleback"}, {"skrill", "skrill"},
            {"whispering_death", "whispering_death"}, {"terrible_terror", "terrible_terror"},
            {"hobgobbler", "hobgobbler"}, {"speed_stinger", "speed_stinger"}};

    @Test
    void everySpeciesLivesAndKeepsItsStateThroughSaveAndLoad() {
        String[] ids = new String[SPECIES.length];
        for (int i = 0; i < SPECIES.length; i++) {
            // 80 blocks apart, beyond each other's sight even aloft, so that none hunts another while the test runs.
            String out = Host.run("summon bookofdragons:" + SPECIES[i][0] + " " + (120 + 80 * i) + " 64 -120");
            Matcher id = Pattern.compile("summoned \\S+ id (\\d+)").matcher(out);
            assertTrue(id.find(), out);
            // The first read comes after 1 tick and the second after 60 more, so that Boredom has
            // time to change.
            String first = Host.run("tick 1", "nbt " + id.group(1));
            String later = Host.run("tick 60", "nbt " + id.group(1));
            assertTrue(later.contains("Genetics:{Species:\"" + SPECIES[i][1] + "\",Genotype:[B;"), later);
            assertTrue(later.contains("Health:"), later);
            // its drives move as it lives
            assertNotEquals(field(first, "Boredom"), field(later, "Boredom"), later);
            ids[i] = id.group(1);
        }
        // Saved NBT is keyed by UUID because entity ids are not kept across a reload.
        Map<String, String> saved = new HashMap<>();
        for (String id : ids) {
            String nbt = Host.run("nbt " + id);
            saved.put(field(nbt, "UUID"), nbt);
        }

        String loaded = Host.run("save", "load");
        // The reload listing includes other tests' dragons, whose UUIDs are not in the map and are
        // skipped.
        Matcher entity = Pattern.compile("#(\\d+) bookofdragons:").matcher(loaded);
        Set<String> found = new HashSet<>();
        while (entity.find()) {
            String nbt = Host.run("nbt " + entity.group(1));
            String before = saved.get(field(nbt, "UUID"));
            if (before == null) continue;
            found.add(field(nbt, "UUID"));
            assertEquals(field(before, "Genetics"), field(nbt, "Genetics"), nbt);
            // Health is rescaled against the reloaded max health, which may move its last float bit.
            assertEquals(Float.parseFloat(field(before, "Health").replace("f", "")),
                    Float.parseFloat(field(nbt, "Health").replace("f", "")), 1e-4f, nbt);
            assertEquals(field(before, "Boredom"), field(nbt, "Boredom"), nbt);
        }
        // Set equality requires every saved dragon to be found after the reload.
        assertEquals(saved.keySet(), found, loaded);
    }

    @Test
    void geneticsThatCannotBeReadAreSavedAgainUnchanged() {
        ServerLevel level = Host.launcher().requireSession().overworld;
        CompoundTag saved = new CompoundTag();
        level.getEntity(Host.summon("bookofdragons:gronckle 900 64 900")).save(saved);
        // saved under a species whose genetics config is not loaded
        saved.getCompound("Genetics").putString("Species", "no_such_species");
        CompoundTag again = new CompoundTag();
        EntityType.create(saved, level).orElseThrow().save(again);
        assertEquals(saved.getCompound("Genetics"), again.getCompound("Genetics"));
    }

    @Test
    void aTamedDragonTakesStayFollowAndFree() {
        String out = Host.run("summon bookofdragons:gronckle 300 64 304", "tp 300 64 301", "op 4",
                "give bookofdragons:debug_tame_stick");
        Matcher summoned = Pattern.compile("summoned \\S+ id (\\d+)").matcher(out);
        assertTrue(summoned.find(), out);
        String id = summoned.group(1);
        Host.run("use " + id, "give minecraft:red_dye");
        // STAY: it keeps its place while its handler walks off
        assertTrue(distance(Host.run("tp 330 64 330", "tick 200", "entities"), id, 300, 304) < 3);
        // one shift+use on it: FOLLOW, it comes after its handler
        out = Host.run("tp 300 64 301", "look " + id, "use " + id + " sneak", "tp 330 64 330", "tick 200", "nbt " + id, "entities");
        // One sneak-use moves CommandStance from 0 (STAY) to 1, and the next one moves it to 2.
        assertTrue(out.contains("CommandStance:1b"), out);
        assertTrue(distance(out, id, 330, 330) < 8, out);
        // once more: FREE, it no longer follows
        out = Host.run("look " + id, "use " + id + " sneak", "tp 270 64 330", "tick 200", "nbt " + id, "entities");
        assertTrue(out.contains("CommandStance:2b"), out);
        assertTrue(distance(out, id, 270, 330) > 30, out);
    }

    @Test
    void wildDragonsSpawnOnlyWhereTheirRulesAllow() {
        String before = Host.run("tp 2000 64 2000", "biome minecraft:desert", "entities");
        int last = 0;
        // last is the highest entity id listed before the wait, so only entities created
        // afterwards count as new.
        for (Matcher m = Pattern.compile("#(\\d+) ").matcher(before); m.find(); ) last = Math.max(last, Integer.parseInt(m.group(1)));
        try {
            assertEquals(Set.of(), newDragons(Host.run("tick 700", "entities"), last));
            // The desert gets 700 ticks and must spawn no dragon. The beach gets 1300 ticks and
            // must spawn terrible terrors only.
            assertEquals(Set.of("terrible_terror"), newDragons(Host.run("biome minecraft:beach", "tick 1300", "entities"), last));
        } finally {
            Host.run("biome minecraft:plains");
        }
    }

    private static Set<String> newDragons(String entities, int after) {
        Set<String> types = new HashSet<>();
        for (Matcher m = Pattern.compile("#(\\d+) bookofdragons:(\\w+)").matcher(entities); m.find(); ) {
            // spike_projectile shares the namespace but is not a dragon, so it is left out.
            if (Integer.parseInt(m.group(1)) > after && !m.group(2).equals("spike_projectile")) types.add(m.group(2));
        }
        return types;
    }

    /** How far the entity listed as #id stands from (x, z). */
    private static double distance(String entities, String id, double x, double z) {
        // Only x and z are taken from "#id type at (x, y, z)", so height, for example a dragon in
        // flight, does not affect the distance.
        Matcher m = Pattern.compile("#" + id + " \\S+ at \\((\\S+), \\S+, (\\S+)\\)").matcher(entities);
        assertTrue(m.find(), entities);
        return Math.hypot(Double.parseDouble(m.group(1)) - x, Double.parseDouble(m.group(2)) - z);
    }

    /** A field of the printed saved data, up to its first closing bracket or comma. */
    private static String field(String nbt, String name) {
        // The leading [{,] stops a longer key that ends in the name from matching. Genetics needs
        // its own branch because its byte array holds a ']' before the compound closes. For
        // "UUID:[I;1,2,3,4]" the result is "[I;1,2,3,4]".
        Matcher m = Pattern.compile("[{,]" + name + ":(\\{Species:\"[a-z_]+\",Genotype:\\[[^]]*]|\\[[^]]*]|[^,}]*)").matcher(nbt);
        assertTrue(m.find(), name + " in " + nbt);
        return m.group(1);
    }
}
