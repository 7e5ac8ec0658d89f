package net.lannefen.liberanimalium.render;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

/**
 * Opening and closing of the CSV watch logs, kept in one place.
 *
 * <p>One file per entity: the entity id is part of the file name, so several entities
 * of the same kind never write into the same file.
 */
public final class WatchFiles {

    private WatchFiles() {
    }

    /**
     * @param writer the open log
     * @param path where the log was opened
     */
    public record Opened(BufferedWriter writer, Path path) {
    }

    /**
     * Opens {@code logs/<folder>/<name>-<entityId>-<timestamp>.csv}, reporting a failure
     * by log rather than by exception.
     *
     * @param name the file name base; characters outside safe file-name characters are replaced
     * @param header written as the first line
     * @param tag prefix for the warning, so a failure still says who raised it
     * @return the writer and its path, or {@code null} when the file could not be opened
     */
    @Nullable
    public static Opened open(String folder, String name, int entityId, String header, Logger log, String tag) {
        try {
            // The folder is resolved under the game directory's logs folder and created if it does
            // not exist.
            Path dir = Minecraft.getInstance().gameDirectory.toPath().resolve("logs").resolve(folder);
            Files.createDirectories(dir);
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            // Every character outside A-Z, a-z, 0-9, _ and - becomes "_", so "my wolf.v2" becomes
            // "my_wolf_v2". The stamp has one-second resolution, so a second open with the same
            // name and entity in the same second reuses the file and truncates it.
            Path file = dir.resolve(name.replaceAll("[^A-Za-z0-9_-]", "_") + "-" + entityId + "-" + stamp + ".csv");
            // The caller owns the returned writer and closes it through close().
            BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8);
            // The header always ends with "\n", whatever the platform's line separator.
            writer.write(header + "\n");
            return new Opened(writer, file);
        } catch (IOException e) {
            log.warn(tag + " could not open the watch file", e);
            return null;
        }
    }

    /** Closes a writer, ignoring a failure to close. */
    public static void close(@Nullable BufferedWriter writer) {
        // Null is accepted, so a failed open's missing writer can be passed straight in.
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException ignored) {
            // nothing left to report a failed close to
        }
    }
}
