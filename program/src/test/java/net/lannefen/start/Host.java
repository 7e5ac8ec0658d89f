package net.lannefen.start;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.standin.GameSession;
import net.neoforged.fml.loading.standin.Launcher;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/** The start as the tests use it: one booted host per test run, fed console lines. */
public final class Host {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static Launcher launcher;
    private static String bootLog;

    private Host() {}

    public static synchronized Launcher launcher() {
        if (launcher == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
            Path gameDir = Path.of("target", "test-run");
            // A new game folder for each run: files a test writes there (rider poses, configs) start absent.
            delete(gameDir);
            FMLPaths.setGameDir(gameDir);
            FMLEnvironment.dist = Dist.CLIENT;
            launcher = new Launcher(new PrintStream(OUT, true, StandardCharsets.UTF_8));
            launcher.boot();
            bootLog = take();
        }
        return launcher;
    }

    /** What the boot printed. */
    public static String boot() {
        launcher();
        return bootLog;
    }

    /** Runs console lines and returns what they printed. */
    public static synchronized String run(String... lines) {
        Launcher host = launcher();
        take();
        for (String line : lines) host.execute(line);
        return take();
    }

    /** Summons as the console's summon verb does ("<entity id> x y z") and returns the new entity's id. */
    public static int summon(String what) {
        String out = run("summon " + what);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("summoned \\S+ id (\\d+)").matcher(out);
        if (!m.find()) throw new AssertionError("summon " + what + ": " + out);
        return Integer.parseInt(m.group(1));
    }

    /**
     * Puts the shared world back as an operator would between tests: screen closed, on foot, not sneaking,
     * alive and healed with empty hands and no effects, op 0, at 0.5 64 0.5 facing south in plains at morning in clear weather,
     * every other entity gone and the boarding cooldown of a last dismount waited out.
     */
    public static synchronized void fresh() {
        GameSession s = launcher().requireSession();
        for (int i = 0; i < 3 && s.client != null && s.client.screen != null; i++) run("close");
        if (s.player.isDeadOrDying()) run("respawn");
        run("dismount", "sneak off", "op 0", "biome minecraft:plains");
        s.player.getInventory().clearContent();
        s.player.getInventory().selected = 0;
        s.player.removeAllEffects();
        s.player.setHealth(s.player.getMaxHealth());
        s.player.boardingCooldown = 0;
        s.player.setYRot(0);
        s.player.setXRot(0);
        s.player.setYHeadRot(0);
        for (ServerLevel level : s.server.getAllLevels()) {
            level.setDayTime(1000);
            level.setWeatherParameters(0, 0, false, false);
            for (Entity e : level.getAllEntities()) if (!(e instanceof Player)) e.discard();
        }
        run("tp 0.5 64 0.5", "tick 1");
    }

    /** Runs {@link #fresh()} before each test once the host is up (registered for every test class). */
    public static final class Fresh implements BeforeEachCallback {
        @Override
        public void beforeEach(ExtensionContext context) {
            if (launcher != null) fresh();
        }
    }

    /** Deletes a folder and all it holds; an absent one is left as it is. */
    public static void delete(Path tree) {
        try (var files = java.nio.file.Files.walk(tree)) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (java.io.IOException absent) {
            // nothing to clear
        }
    }

    private static String take() {
        String text = OUT.toString(StandardCharsets.UTF_8);
        OUT.reset();
        return text;
    }
}
