package net.lannefen.start;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.standin.Launcher;

/** The start as the tests use it: one booted host per test run, fed console lines. */
public final class Host {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static Launcher launcher;
    private static String bootLog;

    private Host() {}

    public static synchronized Launcher launcher() {
        if (launcher == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
            FMLPaths.setGameDir(Path.of("target", "test-run"));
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

    private static String take() {
        String text = OUT.toString(StandardCharsets.UTF_8);
        OUT.reset();
        return text;
    }
}
