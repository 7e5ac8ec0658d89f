package net.lannefen.bookofdragons.client.gui.book;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.platform.Services;

import org.slf4j.Logger;

/**
 * Persistence of the in-game book layout editor (BookLayoutEditor).
 *
 * Editors are registered per page ({@link #attach}), which applies the saved slots right away, and
 * every slot change saves to disk ({@link #save()}).
 *
 * The layout (book_layout.json) is a single map editor → slot → [x, y, w, h, scale]. It is written to
 * the mod config directory and, when running from a source tree, also back into the resources. The
 * shipped layout is read first; the config file is merged over it.
 */
public final class BookLayoutStore {
    private static final Logger LOGGER = Logs.get("BookLayoutStore");
  private static final Gson GSON = new GsonBuilder().create();

  private static final String SHIPPED = "/assets/bookofdragons/book_layout.json";

  /** The saved slots per editor, and the registered editors: page key → editor. */
  private static final Map<String, Map<String, float[]>> SAVED = new TreeMap<>();
  /**
   * Attaching the same key again replaces the earlier editor.
   */
  private static final Map<String, BookLayoutEditor> EDITORS = new LinkedHashMap<>();

  private static boolean loaded;

  private BookLayoutStore() { }

  /** Register an editor for {@code key} and apply the saved layout right away. */
  public static void attach(String key, BookLayoutEditor editor) {
    load();
    EDITORS.put(key, editor);
    Map<String, float[]> slots = SAVED.get(key);
    if (slots == null) return;
    for (BookLayoutEditor.Slot slot : editor.slots()) {
      float[] v = slots.get(slot.name);
      // Entries with fewer than four numbers are skipped. Slots without an entry keep the values
      // the code gave them.
      if (v == null || v.length < 4) continue;
      slot.x = Math.round(v[0]); slot.y = Math.round(v[1]);
      slot.w = Math.round(v[2]); slot.h = Math.round(v[3]);
      // A saved scale is raised to the slot's minScale but is not checked against maxScale.
      if (v.length > 4) slot.scale = Math.max(slot.minScale, v[4]);
    }
  }

  /** Persist the registered editors. Called on every slot change. */
  public static void save() {
    for (Map.Entry<String, BookLayoutEditor> e : EDITORS.entrySet()) {
      // Entries of editors not attached, and of slots the editor lacks, stay in SAVED and are
      // written back unchanged.
      Map<String, float[]> slots = SAVED.computeIfAbsent(e.getKey(), k -> new TreeMap<>());
      for (BookLayoutEditor.Slot s : e.getValue().slots())
        slots.put(s.name, new float[]{s.x, s.y, s.w, s.h, Math.round(s.scale * 100f) / 100f});
    }
    String text = write();
    write(configFile(), text);
    Path dev = devFile();
    if (dev != null) write(dev, text);
  }

  // ---------------------------------------------------------------------------------------------

  private static void load() {
    if (loaded) return;
    // Set before reading, so unreadable files are not read again on the next attach.
    loaded = true;
    try (InputStream in = BookLayoutStore.class.getResourceAsStream(SHIPPED)) {
      if (in != null) read(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
    } catch (IOException | RuntimeException e) {
      LOGGER.warn("[BookLayoutStore] shipped layout unreadable: {}", e.getMessage());
    }
    // The saved layout beats the shipped one.
    Path config = configFile();
    if (Files.isRegularFile(config)) {
      try { read(JsonParser.parseString(Files.readString(config))); }
      catch (IOException | RuntimeException e) {
        LOGGER.warn("[BookLayoutStore] {} unreadable: {}", config, e.getMessage());
      }
    }
  }

  private static void read(JsonElement root) {
    if (!root.isJsonObject()) return;
    for (Map.Entry<String, JsonElement> editor : root.getAsJsonObject().entrySet()) {
      if (!editor.getValue().isJsonObject()) continue;
      Map<String, float[]> slots = SAVED.computeIfAbsent(editor.getKey(), k -> new TreeMap<>());
      for (Map.Entry<String, JsonElement> slot : editor.getValue().getAsJsonObject().entrySet()) {
        if (!slot.getValue().isJsonArray()) continue;
        JsonArray a = slot.getValue().getAsJsonArray();
        float[] v = new float[a.size()];
        // A non-numeric element throws and stops that file's read. Slots already merged before it
        // stay.
        for (int i = 0; i < a.size(); i++) v[i] = a.get(i).getAsFloat();
        slots.put(slot.getKey(), v);
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Writing — one slot per line.
  // ---------------------------------------------------------------------------------------------

  private static String write() {
    StringBuilder out = new StringBuilder("{\n");
    int e = 0;
    for (Map.Entry<String, Map<String, float[]>> editor : SAVED.entrySet()) {
      out.append("  ").append(GSON.toJson(editor.getKey())).append(": {\n");
      int s = 0;
      for (Map.Entry<String, float[]> slot : editor.getValue().entrySet()) {
        JsonArray a = new JsonArray();
        float[] v = slot.getValue();
        for (int i = 0; i < v.length; i++)     // pixels as integers, fractions only for the scale
          if (i < 4) a.add(Math.round(v[i])); else a.add(v[i]);
        out.append("    ").append(GSON.toJson(slot.getKey())).append(": ").append(GSON.toJson(a));
        // Commas go between entries only, so the output is valid JSON.
        out.append(++s < editor.getValue().size() ? ",\n" : "\n");
      }
      out.append("  }").append(++e < SAVED.size() ? ",\n" : "\n");
    }
    return out.append("}\n").toString();
  }

  private static void write(Path file, String text) {
    try {
      // Needed on the first save, when the config subdirectory may not exist yet.
      Files.createDirectories(file.getParent());
      Files.writeString(file, text);
    } catch (IOException e) {
      LOGGER.warn("[BookLayoutStore] cannot write {}: {}", file, e.getMessage());
    }
  }

  private static Path configFile() {
    return Services.platform().configDir().resolve("bookofdragons").resolve("book_layout.json");
  }

  /** The file inside the source tree, when running from one (null in production). */
  private static Path devFile() {
    if (Services.platform().isProduction()) return null;
    Path assets = Services.platform().gameDir().toAbsolutePath().normalize()
        .resolve("../../src/main/resources/assets/bookofdragons").normalize();
    return Files.isDirectory(assets) ? assets.resolve("book_layout.json") : null;
  }

  /** Whether the editor may run: only outside production. */
  public static boolean editable() {
    return !Services.platform().isProduction();
  }
}
