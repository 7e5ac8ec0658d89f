// Stand-in for FML's net.neoforged.fml.loading.FMLPaths: the game and config folders.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    MODSDIR("mods"),
    CONFIGDIR("config");

    // Chosen by the launcher (system property "standin.gamedir", default ./run).
    private static Path gameDir = Path.of(System.getProperty("standin.gamedir", "run")).toAbsolutePath().normalize();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /**
     * Creates the folder on each call; FML's own get only returns the path fixed at launch.
     */
    public Path get() {
        Path path = relative.isEmpty() ? gameDir : gameDir.resolve(relative);
        try {
            Files.createDirectories(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    public Path relative() {
        return Path.of(relative);
    }

    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }
}
