/*
 * Boots the host and drives it through text commands, then checks the printed output with regular
 * expressions. The first test checks that the boot log carries no ERROR, that each listed registry
 * gained entries from the mods, and that older summon ids come out under their current ids. The
 * second test edits the mods' data files on disk, adds a genetics pack, reloads and summons fresh
 * dragons to see the changes applied, and captures standard error to read the loader's reports. A
 * finally block puts every file back and reloads.
 */
package net.lannefen.bookofdragons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lannefen.start.Host;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** Both mods boot, load their data from the mods' resources and serve it to new dragons. */
class BootDataTest {

    @Test
    void bootsCleanWithEveryRegistryFilledAndOldIdsFolded() {
        String boot = Host.boot();
        assertFalse(boot.contains("ERROR"), boot);
        for (String registry : new String[] {"entity_type", "item", "block", "block_entity_type", "menu",
                "sound_event", "particle_type", "mob_effect", "villager_profession", "point_of_interest_type",
                "worldgen/structure_processor", "trigger_type", "creative_mode_tab"}) {
            // The count after "from" must start with 1 to 9, so a registry that got nothing from
            // the mods fails here.
            assertTrue(Pattern.compile("registry minecraft:" + registry + ": \\d+ entries \\([1-9]\\d* from mods\\)")
                    .matcher(boot).find(), registry);
        }
        assertTrue(Pattern.compile("registry neoforge:attachment_types: \\d+ entries \\([1-9]").matcher(boot).find());
        assertTrue(Pattern.compile("payload types: [1-9]").matcher(boot).find(), boot);

        // The summons use an older entity id spelling and namespace; the assertions below expect
        // the current ids in the output.
        String out = Host.run("summon bookofdragons:hiddeous_zippleback -60 64 60",
                "summon liberanimalium:attack_projectile -60 80 66");
        assertTrue(out.contains("summoned bookofdragons:hideous_zippleback"), out);
        assertTrue(out.contains("summoned faunaengine:attack_projectile"), out);
    }

    @Test
    void reloadedDataReachesANewDragonAndAMalformedFileIsSkipped() throws Exception {
        Host.boot();
        Path data = Path.of(BookOfDragons.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve("data/bookofdragons/fauna");
        Path species = data.resolve("species/nightfury.json");
        // A genetics pack dropped in the game folder's BODGeneticsPacks/ is offered as a required pack.
        Path pack = FMLPaths.GAMEDIR.get().resolve("BODGeneticsPacks/locked");
        Path genetics = pack.resolve("data/bookofdragons/fauna/genetics/nightfury.json");
        Path physics = data.resolve("physics.json");
        Path broken = data.resolve("species/broken.json");
        String speciesText = Files.readString(species);
        String physicsText = Files.readString(physics);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try {
            // every attribute locus locked: the genotype, and so the stats, no longer roll
            Files.createDirectories(genetics.getParent());
            Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"locked\"}}");
            Files.writeString(genetics, "{\"locked_loci\":{\"CON\":\"CON7\",\"ATH\":\"ATH7\",\"AGI\":\"AGI7\","
                    + "\"PRW\":\"PRW7\",\"POT\":\"POT7\",\"VIG\":\"VIG7\"}}");
            String medium = newDragon("summon bookofdragons:nightfury -70 64 60");
            // Only the first four genotype bytes are captured; the assertions expect the first to
            // equal the second and the third to equal the fourth.
            Matcher genotype = Pattern.compile("Genotype:\\[B;(\\d+)b,(\\d+)b,(\\d+)b,(\\d+)b").matcher(medium);
            assertTrue(genotype.find(), medium);
            assertEquals(genotype.group(1), genotype.group(2), medium);
            assertEquals(genotype.group(3), genotype.group(4), medium);

            // Moving the species from MEDIUM to HEAVY weight is expected to change the new
            // dragon's base max health.
            Files.writeString(species, speciesText.replace("\"MEDIUM\"", "\"HEAVY\""));
            Files.writeString(broken, "{ \"body\": ");
            // Removes only the first turn_rate entry; the loader is expected to reject that sheet
            // and report that it keeps the old one.
            Files.writeString(physics, physicsText.replaceFirst("\"turn_rate\":\\s*[^,]+,", ""));
            // Standard error is redirected only around this reload so the report lines can be
            // searched; it is restored here and again in the finally block in case an assertion
            // throws first.
            System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
            String heavy = newDragon("summon bookofdragons:nightfury -76 64 60");
            System.setErr(err);
            assertFalse(heavy.contains("ERROR"), heavy);
            assertNotEquals(maxHealth(medium), maxHealth(heavy), heavy);
            String reported = log.toString(StandardCharsets.UTF_8);
            assertTrue(reported.contains("broken"), reported);
            assertTrue(reported.contains("keeps the sheet it had"), reported);
        } finally {
            System.setErr(err);
            Files.writeString(species, speciesText);
            Host.delete(pack);
            Files.writeString(physics, physicsText);
            Files.deleteIfExists(broken);
            // Reloads after the restore so the next test sees the original data.
            Host.run("reload");
        }
    }

    private static String maxHealth(String nbt) {
        Matcher m = Pattern.compile("max_health\",base:([\\d.]+)").matcher(nbt);
        assertTrue(m.find(), nbt);
        return m.group(1);
    }

    /** Reloads the data, summons a dragon and returns what that printed with its saved data. */
    private static String newDragon(String summon) {
        // Reloading before the summon makes the new dragon read the files just written.
        String out = Host.run("reload", summon);
        Matcher id = Pattern.compile("summoned \\S+ id (\\d+)").matcher(out);
        assertTrue(id.find(), out);
        return out + Host.run("nbt " + id.group(1));
    }
}
