package net.lannefen.bookofdragons.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.lannefen.bookofdragons.config.ModClientConfig;
import net.lannefen.bookofdragons.particle.ModParticles;
import net.lannefen.liberanimalium.attack.client.particle.AttackParticleOptions;
import net.lannefen.liberanimalium.attack.client.particle.FaunaParticles;
import net.lannefen.start.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

/** The client's renderers and particles on a frame, the rider pose command and the config screen. */
class RenderersTest {

    private static final List<String> SHOWN = List.of("nightfury", "deadlynadder", "monstrousnightmare", "gronckle",
            "hideous_zippleback", "skrill", "whispering_death", "terrible_terror", "hobgobbler", "speed_stinger",
            "sheep_plush", "hooligan_drifter", "spike_projectile");

    private static String summon(String type, String at) {
        Matcher m = Pattern.compile("summoned \\S+ id (\\d+)").matcher(Host.run("summon bookofdragons:" + type + " " + at));
        assertTrue(m.find(), type);
        return m.group(1);
    }

    @Test
    void frameRunsEveryRendererAndParticle() {
        Host.run("dismount", "tp 300 64 300");
        String[] ids = new String[SHOWN.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = summon(SHOWN.get(i), (294 + i) + " 64 306");
        Minecraft mc = Minecraft.getInstance();
        ParticleOptions[] particles = {ModParticles.BLASTWAVE.get(), ModParticles.FIREBALL.get(), ModParticles.FURY_TRAIL.get(),
                ModParticles.NADDERSPARK.get(), ModParticles.NIGHTMARE_JACKET_FLAME.get(), FaunaParticles.BREATH_PUFF.get(),
                FaunaParticles.WING_DUST.get(), FaunaParticles.WING_DEBRIS.get(), FaunaParticles.SLEEP_BUBBLE.get(),
                FaunaParticles.WATER_SPRAY.get(),
                new AttackParticleOptions(ResourceLocation.fromNamespaceAndPath("bookofdragons", "plasma_bolt"), 0)};
        Host.run("tick 1");
        // Each provider builds its particle at once (the GPU batched ones answer null); the ticks and the frame run them.
        for (ParticleOptions p : particles) mc.particleEngine.createParticle(p, 300, 66, 304, 0, 0.1, 0);
        String out = Host.run("tick 3", "frame");
        // The host lists an entity only when its renderer ran through without an error.
        for (int i = 0; i < ids.length; i++) {
            assertTrue(out.contains("[frame] entity #" + ids[i] + " bookofdragons:" + SHOWN.get(i) + " by "), SHOWN.get(i) + "\n" + out);
        }
        assertFalse(out.contains("Particle."), out);
    }

    @Test
    void riderPoseReportKickSaveAndReload() {
        String id = HudKeysTest.tamed("bookofdragons:nightfury", "310 64 -300");
        Host.run("ride " + id, "tick 1");
        // The shipped pose file is read; the bare command opens the editor, whose profile then goes live.
        assertTrue(Host.run("/riderpose report").contains("rider nightfury: clean"));
        // Seen in third person the rider is posed after the model's setupAnim (RiderModelMixin): the report shows its
        // springs and a kick is taken (the first frame hides a rider whose body has not drawn yet).
        String posed = Host.run("frame", "frame", "/riderpose report", "/riderpose kick torso 1.5");
        assertTrue(posed.contains("springs:  torso") && posed.contains("kicked spring.torso by 1.5/s"), posed);
        assertTrue(Host.run("/riderpose").contains("command result 1"));
        assertTrue(Host.run("screen").contains("RIDER POSE - nightfury"));
        // A drag on torso.rx, then SAVE writes the game folder's rider_poses/nightfury.json.
        Host.run("click 240 74", "click 50 240");
        assertTrue(Files.exists(Minecraft.getInstance().gameDirectory.toPath().resolve("rider_poses/nightfury.json")));
        Host.run("close");
        assertTrue(Host.run("/riderpose reload").contains("reloaded nightfury from"));
        String report = Host.run("/riderpose report", "/riderpose kick body 1.0");
        assertTrue(report.contains("rider nightfury: clean"), report);
        assertTrue(report.contains("[chat] not posed") || report.contains("no spring 'body'"), report);
        Host.run("dismount");
    }

    @Test
    void configScreenChangeIsSavedAndReadBack() {
        Host.boot();
        boolean before = ModClientConfig.INSTANCE.barrelRollEnabled.get();
        assertTrue(Host.run("configscreen bookofdragons").contains("DragonConfigScreen"));
        // The right column of the first row is the barrel-roll toggle.
        Host.run("click 260 70", "close");
        assertEquals(!before, ModClientConfig.INSTANCE.barrelRollEnabled.get());
        ModClientConfig.INSTANCE.barrelRollEnabled.set(before);
    }
}
