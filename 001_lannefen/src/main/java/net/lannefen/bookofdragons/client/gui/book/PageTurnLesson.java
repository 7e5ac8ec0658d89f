/*
 * Remembers whether the player has learned the page-turn action, stored as a boolean under one key
 * in a small JSON file in the platform config directory. learned reads the file once and caches
 * the answer, and learn sets it and writes the file only the first time.
 */
package net.lannefen.bookofdragons.client.gui.book;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.platform.Services;

import org.slf4j.Logger;

public final class PageTurnLesson {

    private static final Logger LOGGER = Logs.get("PageTurnLesson");

    private static final String KEY = "page_turn";

    /**
     * null until first asked; after that the cached value is used, and the file is not read again.
     */
    private static Boolean learned;

    private PageTurnLesson() {
    }

    public static boolean learned() {
        if (learned == null) {
            learned = read();
        }
        return learned;
    }

    public static void learn() {
        // when the flag is already true nothing is written, so a failed write is not retried
        // during this run.
        if (learned()) {
            return;
        }
        // set before writing, so even if the write fails the rest of the session counts it as
        // learned.
        learned = true;
        JsonObject out = new JsonObject();
        out.addProperty(KEY, true);
        try {
            Files.createDirectories(file().getParent());
            // any earlier content is replaced by a single object holding just this key.
            Files.writeString(file(), out + "\n");
        } catch (IOException e) {
            LOGGER.warn("[PageTurnLesson] cannot write {}: {}", file(), e.getMessage());
        }
    }

    /**
     * a missing file, a root that is not an object, an absent key, unreadable or malformed JSON,
     * or a value that cannot be read as a boolean all give false.
     */
    private static boolean read() {
        Path file = file();
        if (!Files.isRegularFile(file)) {
            return false;
        }
        try {
            JsonElement root = JsonParser.parseString(Files.readString(file));
            return root.isJsonObject() && root.getAsJsonObject().has(KEY)
                    && root.getAsJsonObject().get(KEY).getAsBoolean();
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static Path file() {
        // resolves to book_lessons.json in a bookofdragons folder under the config directory.
        return Services.platform().configDir()
                .resolve("bookofdragons").resolve("book_lessons.json");
    }
}
