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
import org.junit.jupiter.api.Test;

/** The ten dragons spawn, live (body and mind tick) and keep their state through save and load. */
class DragonLifeTest {
    private static final String[][] SPECIES = {
            {"nightfury", "nightfury"}, {"deadlynadder", "deadly_nadder"}, {"monstrousnightmare", "monstrous_nightmare"},
            {"gronckle", "gronckle"}, {"hideous_zippleback", "hideous_zippleback"}, {"skrill", "skrill"},
            {"whispering_death", "whispering_death"}, {"terrible_terror", "terrible_terror"},
            {"hobgobbler", "hobgobbler"}, {"speed_stinger", "speed_stinger"}};

    @Test
    void everySpeciesLivesAndKeepsItsStateThroughSaveAndLoad() {
        String[] ids = new String[SPECIES.length];
        for (int i = 0; i < SPECIES.length; i++) {
            String out = Host.run("summon bookofdragons:" + SPECIES[i][0] + " " + (120 + 10 * i) + " 64 -120");
            Matcher id = Pattern.compile("summoned \\S+ id (\\d+)").matcher(out);
            assertTrue(id.find(), out);
            String first = Host.run("tick 1", "nbt " + id.group(1));
            String later = Host.run("tick 60", "nbt " + id.group(1));
            assertTrue(later.contains("Genetics:{Species:\"" + SPECIES[i][1] + "\",Genotype:[B;"), later);
            assertTrue(later.contains("Health:"), later);
            // its drives move as it lives
            assertNotEquals(field(first, "Boredom"), field(later, "Boredom"), later);
            ids[i] = id.group(1);
        }
        Map<String, String> saved = new HashMap<>();
        for (String id : ids) {
            String nbt = Host.run("nbt " + id);
            saved.put(field(nbt, "UUID"), nbt);
        }

        String loaded = Host.run("save", "load");
        Matcher entity = Pattern.compile("#(\\d+) bookofdragons:").matcher(loaded);
        Set<String> found = new HashSet<>();
        while (entity.find()) {
            String nbt = Host.run("nbt " + entity.group(1));
            String before = saved.get(field(nbt, "UUID"));
            if (before == null) continue;
            found.add(field(nbt, "UUID"));
            assertEquals(field(before, "Genetics"), field(nbt, "Genetics"), nbt);
            assertEquals(field(before, "Health"), field(nbt, "Health"), nbt);
            assertEquals(field(before, "Boredom"), field(nbt, "Boredom"), nbt);
        }
        assertEquals(saved.keySet(), found, loaded);
    }

    /** A field of the printed saved data, up to its first closing bracket or comma. */
    private static String field(String nbt, String name) {
        Matcher m = Pattern.compile("[{,]" + name + ":(\\{Species:\"[a-z_]+\",Genotype:\\[[^]]*]|\\[[^]]*]|[^,}]*)").matcher(nbt);
        assertTrue(m.find(), name + " in " + nbt);
        return m.group(1);
    }
}
