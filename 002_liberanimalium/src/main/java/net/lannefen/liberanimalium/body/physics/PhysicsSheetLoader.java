package net.lannefen.liberanimalium.body.physics;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads each host's {@code fauna/physics.json}.
 *
 * <h2>It indexes by namespace</h2>
 * Every namespace from {@link SpeciesAssets#namespaces()} is looked up with a single
 * {@code getResource}, and the parsed sheet is keyed by the namespace it was found under.
 *
 * <h2>It reports absence</h2>
 * When no namespace ships the file, a warning is logged instead of silently installing nothing.
 */
public class PhysicsSheetLoader extends SimplePreparableReloadListener<Map<String, JsonObject>> {

  private static final Logger LOGGER = LoggerFactory.getLogger("PhysicsSheetLoader");
  public static final String PATH = "fauna/physics.json";

  /** The raw text of the last installed sheet per host. */
  public static volatile Map<String, String> RAW_JSON = Map.of();

  @Override
  protected Map<String, JsonObject> prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
    Map<String, JsonObject> byHost = new LinkedHashMap<>();
    for (String namespace : SpeciesAssets.namespaces()) {
      ResourceLocation file = ResourceLocation.fromNamespaceAndPath(namespace, PATH);
      // A namespace without the file is skipped. Only the one resource that getResource returns
      // per namespace is read.
      Resource resource = resourceManager.getResource(file).orElse(null);
      if (resource == null) continue;
      // A file that exists but cannot be read is an error, not a silent fallback.
      try (Reader reader = resource.openAsReader()) {
        // Malformed JSON, or a top level that is not an object, throws unchecked here and is not
        // caught. The per-host fallback only covers failures of PhysicsSheet.parse in apply.
        byHost.put(namespace, JsonParser.parseReader(reader).getAsJsonObject());
      } catch (IOException e) {
        throw new IllegalStateException("could not read " + file, e);
      }
    }
    if (byHost.isEmpty()) {
      LOGGER.warn("[Physics] no host ships {} - the physics sheet (looked in {}); no sheet installed",
          PATH, SpeciesAssets.namespaces());
    }
    return byHost;
  }

  @Override
  protected void apply(Map<String, JsonObject> byHost, ResourceManager resourceManager, ProfilerFiller profiler) {
    // With nothing found, the sheets already installed and RAW_JSON are left as they were.
    if (byHost.isEmpty()) return; // already said at prepare

    Map<String, PhysicsSheet> parsed = new LinkedHashMap<>();
    Map<String, String> raws = new LinkedHashMap<>();
    for (Map.Entry<String, JsonObject> entry : byHost.entrySet()) {
      String host = entry.getKey();
      try {
        parsed.put(host, PhysicsSheet.parse(entry.getValue()));
        // The stored raw text is the re-serialized JsonObject, not the file's bytes.
        raws.put(host, entry.getValue().toString());
      } catch (RuntimeException e) {
        // A host whose file fails to parse keeps the sheet it already had, so one broken file does not
        // take down the others; without a previous sheet the error propagates.
        PhysicsSheet previous = PhysicsSheet.installed(host);
        String previousRaw = RAW_JSON.get(host);
        // Both the installed sheet and its raw text are required, so parsed and raws always hold
        // the same hosts.
        if (previous == null || previousRaw == null) throw e;
        LOGGER.error("[Physics] {}'s {} did not load; it keeps the sheet it had: {}",
            host, PATH, e.getMessage());
        parsed.put(host, previous);
        raws.put(host, previousRaw);
      }
    }
    // The sheets are installed before RAW_JSON is replaced. The volatile write publishes the new
    // map whole to readers on other threads.
    PhysicsSheet.installAll(parsed);
    RAW_JSON = Collections.unmodifiableMap(raws);

    LOGGER.debug("[Physics] loaded the physics sheets of {}", parsed.keySet());
  }
}
