package net.lannefen.liberanimalium.body.anim.binding;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.anim.core.clip.Easing;
import net.lannefen.liberanimalium.anim.event.EventTable;
import net.lannefen.liberanimalium.anim.rig.RigReport;
import net.lannefen.liberanimalium.anim.rig.StepsSpec;
import net.lannefen.liberanimalium.anim.v2.BindingsV2;
import net.lannefen.liberanimalium.anim.validate.BindingReport;
import net.lannefen.liberanimalium.anim.validate.BindingValidator;
import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.render.CompiledBodies;
import net.lannefen.liberanimalium.sound.FaunaSoundRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;

/**
 * Loads, caches, and validates animation binding tables per species.
 *
 * Resource path: animation_bindings/{species}.json, located through {@link SpeciesAssets}.
 *
 * Bindings are read through the client resource manager (Minecraft.getInstance().getResourceManager()).
 * If a species has no binding file, falls back to the default binding
 * (animation_bindings/default.json in the species's host pack).
 */
public final class AnimationBindingLoader {

    private static final Logger LOGGER = Logs.get();

    private static final Gson GSON = new Gson();

    /** Binding file directory: {@code animation_bindings/{key}.json} (species or {@code default}). */
    private static final String BINDING_PATH = "animation_bindings/";

    private static final Map<String, AnimationBindingTable> CACHE = new ConcurrentHashMap<>();

    /** Last {@link BindingReport} per binding key. */
    private static final Map<String, BindingReport> LAST_REPORTS = new ConcurrentHashMap<>();

    private AnimationBindingLoader() {}

    /** Clear the binding cache (e.g. on resource reload). */
    public static void invalidate() {
        // All four caches are cleared together. If DEFAULTS were kept, a reload would keep serving
        // the old default file's contents to any species that falls back.
        CACHE.clear();
        LAST_REPORTS.clear();
        RigReport.invalidate();
        DEFAULTS.clear();
    }

    /** Last validation {@link BindingReport} per binding key. */
    public static java.util.Map<String, BindingReport> reports() {
        // A copy, so callers see a fixed snapshot that later loads or invalidate do not change.
        return java.util.Map.copyOf(LAST_REPORTS);
    }

    /** The pass names bindings may reference here — the client's procedural-pass registry; off the client every name is accepted. */
    private static java.util.function.Predicate<String> passCheck() {
        if (!net.lannefen.liberanimalium.platform.Services.platform().isClient()) {
            // No pass registry to resolve against here; the reference is left to the client.
            return name -> true;
        }
        return net.lannefen.liberanimalium.render.FaunaProceduralAnimator.passNames()::contains;
    }

    /**
     * Run {@link BindingValidator} over a binding document and hold the report,
     * warning in the log on problems. {@code species} is whatever key names this file — a
     * species id or {@code default}.
     */
    private static void report(String species, JsonObject json) {
        // Validation runs once per load, against whatever registries exist at that moment. A
        // registry filled later is not rechecked until invalidate.
        BindingReport report = BindingValidator.validate(
                species, json, clipCheck(species), AnimSignals::isRegistered, voiceCheck(species),
                passCheck(), AnimSignals::isScalarKey, easingCheck());
        // Defaults from every host pack report under the same "default" key, so the last default
        // parsed replaces the earlier reports.
        LAST_REPORTS.put(species, report);
        if (report.isClean()) {
            return;
        }
        LOGGER.warn("[AnimationBinding] {}: {} unresolved reference(s) in {} row(s) checked",
                species, report.problems().size(), report.rowsChecked());
        for (String problem : report.problems()) {
            LOGGER.warn("[AnimationBinding]   {}: {}", species, problem);
        }
    }

    /** A transition curve is a name written into data: validated against {@link Easing}'s names. */
    private static java.util.function.Predicate<String> easingCheck() {
        // The name is normalised through LayerSpec.easingKey before lookup, so any spelling that
        // normalises to a known Easing name passes.
        return name -> Easing.named(net.lannefen.liberanimalium.anim.v2.LayerSpec.easingKey(name)) != null;
    }

    private static java.util.function.Predicate<String> voiceCheck(String species) {
        var registry = net.lannefen.liberanimalium.sound.FaunaSoundRegistry.species();
        // An empty species registry means no voices are loaded on this side, so voice names are
        // not checked.
        if (registry.isEmpty()) {
            return name -> true; // no voice registry here — check skipped
        }
        return name -> FaunaSoundRegistry.of(species).voice(name) != null;
    }

    /**
     * The clip names this species may reference: exactly what {@code CompiledBodies} compiled.
     * An empty set means "not loadable here", which accepts every name.
     */
    private static java.util.function.Predicate<String> clipCheck(String species) {
        java.util.Set<String> clips = clipsOf(species);
        // An empty set also results from a compiled body with no clips, so clip names go unchecked
        // in that case too.
        return clips.isEmpty() ? name -> true : clips::contains;
    }

    private static java.util.Set<String> clipsOf(String species) {
        net.lannefen.liberanimalium.render.ModelAssets.Compiled compiled = compiled(species);
        return compiled == null ? java.util.Set.of() : java.util.Set.copyOf(compiled.clips().clips().keySet());
    }

    /**
     * The model a binding row's target tokens resolve against, or {@code null} when the species
     * has no compiled body here.
     */
    @Nullable
    private static BindingSource.Model model(String species) {
        net.lannefen.liberanimalium.render.ModelAssets.Compiled compiled = compiled(species);
        return compiled == null ? null : BindingSource.Model.of(compiled.rig());
    }

    @Nullable
    private static net.lannefen.liberanimalium.render.ModelAssets.Compiled compiled(String species) {
        // Any failure to get the compiled body counts as "no body here", so validation and target
        // resolution degrade instead of failing the load.
        try {
            return CompiledBodies.rig(species);
        } catch (Exception ignored) {
            return null; // no compiled body available
        }
    }

    /**
     * Get the binding table for a species. Loads from resources on the first
     * call and caches the result. Falls back to the default binding's contents
     * if the species file doesn't exist or can't be parsed.
     */
    public static AnimationBindingTable get(String species) {
        // load runs inside computeIfAbsent, so it must never write to CACHE itself. The fallback
        // path writes only to DEFAULTS, a separate map. An exception thrown from load leaves no
        // entry, and the next get retries.
        return CACHE.computeIfAbsent(species, AnimationBindingLoader::load);
    }

    private static AnimationBindingTable load(String species) {
        ResourceLocation loc = SpeciesAssets.locate(BINDING_PATH + species + ".json");

        Optional<Resource> res = fetchResource(loc);
        // A missing file and an unparseable file both end in the default fallback; only the parse
        // failure is logged.
        JsonObject json = res.isEmpty() ? null : parseJson(res.get(), loc);
        if (json == null) {
            AnimationBindingTable base = getDefault(species);
            // The default's sections are copied under the species key, so the table names the
            // species. No report is stored under that key; the default's report sits under
            // "default".
            return new AnimationBindingTable(species, base.steps, base.events, base.v2, base.boneGroups, base.rig);
        }
        // Templates and model targets are resolved before the table is parsed.
        return parseTable(species, resolve(species, loc, json, () -> model(species)));
    }

    /**
     * Expand a binding document against templates (see {@link BindingSource}). A template name
     * resolves in the namespace of {@code loc}, the file's own location. Problems are logged.
     */
    private static JsonObject resolve(String species, ResourceLocation loc, JsonObject json,
                                      java.util.function.Supplier<BindingSource.Model> model) {
        java.util.List<String> problems = new java.util.ArrayList<>();
        JsonObject out = BindingSource.resolve(json, name -> {
            ResourceLocation at = SpeciesAssets.locateFor(
                    loc.getNamespace(), "animation_bindings/templates/" + name + ".json");
            // A missing or unparseable template comes back as null to BindingSource.
            return fetchResource(at).map(r -> parseJson(r, at)).orElse(null);
        }, model, problems);
        for (String problem : problems) {
            LOGGER.warn("[AnimationBinding] {}: {}", species, problem);
        }
        return out;
    }

    /**
     * Parse the {@code steps}/{@code events}/{@code v2}/{@code bone_groups}/{@code rig} sections of a
     * resolved binding document and record its validation report.
     */
    private static AnimationBindingTable parseTable(String species, JsonObject json) {
        // A null document gives an empty table rather than an error.
        if (json == null) return new AnimationBindingTable(species, StepsSpec.EMPTY);
        StepsSpec steps = json.has("steps")
                ? StepsSpec.parse(json.getAsJsonObject("steps"), AnimSignals::isScalarKey)
                : StepsSpec.EMPTY;
        EventTable events = json.has("events") ? EventTable.parse(json.getAsJsonObject("events")) : EventTable.EMPTY;
        // This runs after steps and events have parsed, so an exception there means no report is
        // recorded for this key.
        report(species, json);
        BindingsV2 v2 = BindingsV2.parse(json, AnimSignals::isScalarKey);
        java.util.Map<String, net.lannefen.liberanimalium.anim.mask.BoneMask> groups =
                json.has("bone_groups") ? net.lannefen.liberanimalium.anim.mask.BoneMask
                        .parseGroups(json.getAsJsonObject("bone_groups")) : java.util.Map.of();
        net.lannefen.liberanimalium.anim.rig.RigSpec rig = json.has("rig")
                ? net.lannefen.liberanimalium.anim.rig.RigSpec.parse(json.getAsJsonObject("rig"))
                : net.lannefen.liberanimalium.anim.rig.RigSpec.EMPTY;
        return new AnimationBindingTable(species, steps, events, v2, groups, rig);
    }

    /** Get or load the default binding. Cached per location. */
    private static AnimationBindingTable getDefault(String species) {
        // The fallback is looked up in the species's host pack.
        ResourceLocation loc = SpeciesAssets.locateFor(SpeciesAssets.hostOfSpecies(species),
                BINDING_PATH + "default.json");
        // Keyed by location, so every species in one host pack shares one parsed default. It is
        // not keyed by species.
        return DEFAULTS.computeIfAbsent(loc, AnimationBindingLoader::parseDefault);
    }

    /** Parse a default binding document at {@code loc}; empty table if absent. */
    private static AnimationBindingTable parseDefault(ResourceLocation loc) {
        Optional<Resource> res = fetchResource(loc);
        if (res.isEmpty()) return new AnimationBindingTable("default", StepsSpec.EMPTY);
        // Defaults resolve with no model, so target tokens in a default file have no rig to
        // resolve against.
        return parseTable("default", resolve("default", loc, parseJson(res.get(), loc), () -> null));
    }

    private static final Map<ResourceLocation, AnimationBindingTable> DEFAULTS = new ConcurrentHashMap<>();

    /** Defensive fetch: returns Optional.empty() if resources aren't available. */
    private static Optional<Resource> fetchResource(ResourceLocation loc) {
        try {
            // Any failure reaching the client resource manager, such as off the client or before
            // it exists, reads as an absent resource.
            return Minecraft.getInstance()
                    .getResourceManager()
                    .getResource(loc);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    private static JsonObject parseJson(Resource resource, ResourceLocation loc) {
        try (InputStreamReader reader = new InputStreamReader(resource.open())) {
            return GSON.fromJson(reader, JsonObject.class);
        } catch (Exception e) {
            // Returning null sends callers to their fallback; only the message is logged, not the
            // stack trace.
            LOGGER.error("[AnimationBinding] Failed to parse {}: {}", loc, e.getMessage());
            return null;
        }
    }
}
