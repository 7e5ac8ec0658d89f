package net.lannefen.liberanimalium.body.anim.binding;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import mod.azure.azurelib.common.animation.easing.AzEasingTypeRegistry;
import mod.azure.azurelib.common.animation.easing.AzEasingTypes;

import net.lannefen.liberanimalium.anim.rig.RigReport;
import net.lannefen.liberanimalium.anim.v2.LayerSpec;
import net.lannefen.liberanimalium.anim.validate.BindingReport;
import net.lannefen.liberanimalium.anim.validate.BindingValidator;
import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.render.FaunaProceduralAnimator;
import net.lannefen.liberanimalium.sound.FaunaSoundRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;

/** Loads the per-species binding files + default.json fallback. Parsed tables are cached
 *  until {@link #invalidate()} drops them. */
public final class AnimationBindingLoader {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new Gson();
    private static final String BINDING_PATH = "animation_bindings/";
    private static final Map<String, AnimationBindingTable> CACHE = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, AnimationBindingTable> DEFAULTS = new ConcurrentHashMap<>();

    private AnimationBindingLoader() {
    }

    /** Drops every cached table so the next {@link #get} re-reads from the resources. */
    public static void invalidate() {
        CACHE.clear();
        LAST_REPORTS.clear();
        // Rig report caches and shared defaults are dropped together with the tables.
        RigReport.invalidate();
        DEFAULTS.clear();
    }

    /** Validation report of the most recent parse per species - empty until that species'
     *  table is first loaded. */
    private static final Map<String, BindingReport> LAST_REPORTS = new ConcurrentHashMap<>();

    /** Unmodifiable copy of the last parse's validation report, per species. */
    public static Map<String, BindingReport> reports() {
        // The snapshot will not reflect later parses or invalidate().
        return Map.copyOf(LAST_REPORTS);
    }

    /**
     * The cross-reference pass-name resolver. Off the client every name passes; on the client
     * names are checked against the procedural animator's pass names.
     */
    private static java.util.function.Predicate<String> passCheck() {
        // Without a client, the procedural animator's pass names are not checked, so every pass
        // name is accepted.
        if (!Services.platform().isClient()) {
            return name -> true;
        }
        return FaunaProceduralAnimator.passNames()::contains;
    }

    /** Validates a fully-parsed binding against the species' assets and the signal, voice,
     *  pass and easing resolvers, stores the report and logs every problem. */
    private static void report(String species, JsonObject json) {
        BindingReport report = BindingValidator.validate(species, json, clipCheck(species),
                AnimSignals::isRegistered, voiceCheck(species), passCheck(), AnimSignals::isScalarKey, easingCheck());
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

    /**
     * Easing-name resolver. Every name fails while the built-in easing types are not
     * initialised; otherwise names are looked up in the easing registry.
     */
    private static java.util.function.Predicate<String> easingCheck() {
        return name -> {
            // This is checked on every call rather than when the predicate is built. Until the
            // built-in easing types exist, every easing name is reported.
            if (AzEasingTypes.LINEAR == null) {
                return false;
            }
            return AzEasingTypeRegistry.getOrNull(LayerSpec.easingKey(name)) != null;
        };
    }

    /**
     * Voice-event resolver. While the sound registry is empty, voices are not cross-checked
     * and reporting stays silent rather than flagging every voiced clip.
     */
    private static java.util.function.Predicate<String> voiceCheck(String species) {
        // Registry emptiness is sampled once, when the predicate is built, not for each name.
        if (FaunaSoundRegistry.species().isEmpty()) {
            return name -> true;
        }
        return name -> FaunaSoundRegistry.of(species).voice(name) != null;
    }

    /** Clip-name resolver backed by the species' animation file. Species without clips
     *  skip clip resolution rather than flagging every name. */
    private static java.util.function.Predicate<String> clipCheck(String species) {
        var clips = clipsOf(species);
        // A missing or unparseable animation file, or one without "animations", also disables clip
        // checks.
        return clips.isEmpty() ? name -> true : clips::contains;
    }

    private static java.util.Set<String> clipsOf(String species) {
        ResourceLocation loc = SpeciesAssets.locate("animations/" + species + ".animation.json");
        var res = fetchResource(loc);
        if (res.isEmpty()) {
            return java.util.Set.of();
        }
        JsonObject json = parseJson(res.get(), loc);
        if (json != null && json.has("animations")) {
            return java.util.Set.copyOf(json.getAsJsonObject("animations").keySet());
        }
        return java.util.Set.of();
    }

    /** Parsed binding table for {@code species}, cached. Falls back to the contents of the
     *  shared default table when the species has no readable binding file. */
    public static AnimationBindingTable get(String species) {
        // The table is loaded at most once per species until invalidate(). Because load runs
        // inside computeIfAbsent, it must not touch CACHE itself.
        return CACHE.computeIfAbsent(species, AnimationBindingLoader::load);
    }

    private static AnimationBindingTable load(String species) {
        ResourceLocation loc = SpeciesAssets.locate(BINDING_PATH + species + ".json");
        var res = fetchResource(loc);
        // An absent file and a file that fails to parse both lead to the default fallback.
        JsonObject json = res.isEmpty() ? null : parseJson(res.get(), loc);
        if (json == null) {
            // Reuse the shared default's parsed contents under this species' name.
            AnimationBindingTable base = getDefault(species);
            // A missing or unparseable species file borrows the shared default's parsed parts
            // under the species' own name. No report is stored for that species, since the default
            // was validated once under "default".
            return new AnimationBindingTable(species, base.steps, base.events, base.v2, base.boneGroups, base.rig);
        }
        return parseTable(species, resolve(species, loc, json, () -> model(species)));
    }

    /**
     * Expands the binding through {@link BindingSource}, loading templates from the
     * binding's namespace and using the supplied model; every problem is logged.
     */
    private static JsonObject resolve(String species, ResourceLocation loc, JsonObject json,
                                      java.util.function.Supplier<BindingSource.Model> model) {
        List<String> problems = new ArrayList<>();
        JsonObject out = BindingSource.resolve(json, name -> {
            // Templates come from the binding file's own namespace, not from the species' host
            // namespace.
            ResourceLocation at = SpeciesAssets.locateFor(loc.getNamespace(),
                    BINDING_PATH + "templates/" + name + ".json");
            // A missing or unparseable template is handed to the resolver as null.
            return fetchResource(at).map(r -> parseJson(r, at)).orElse(null);
        }, model, problems);
        for (String problem : problems) {
            LOGGER.warn("[AnimationBinding] {}: {}", species, problem);
        }
        return out;
    }

    /** @return parsed geo model for a species, or null when the geo file is missing. */
    @Nullable
    private static BindingSource.Model model(String species) {
        ResourceLocation loc = SpeciesAssets.locate("geo/" + species + ".geo.json");
        return fetchResource(loc).map(r -> BindingSource.Model.of(parseJson(r, loc))).orElse(null);
    }

    /** Shared default table from the namespace hosting the species. */
    private static AnimationBindingTable getDefault(String species) {
        ResourceLocation loc = SpeciesAssets.locateFor(SpeciesAssets.hostOfSpecies(species),
                BINDING_PATH + "default.json");
        // Keyed by location, so every species hosted in the same namespace shares one parsed
        // default.
        return DEFAULTS.computeIfAbsent(loc, AnimationBindingLoader::parseDefault);
    }

    private static AnimationBindingTable parseDefault(ResourceLocation loc) {
        var res = fetchResource(loc);
        if (res.isEmpty()) {
            // Without a default file the fallback has empty steps, and no report is recorded for
            // "default".
            return new AnimationBindingTable("default", net.lannefen.liberanimalium.anim.rig.StepsSpec.EMPTY);
        }
        // The shared default has no geo model of its own, so the model supplier yields null.
        return parseTable("default", resolve("default", loc, parseJson(res.get(), loc),
                () -> null));
    }

    private static AnimationBindingTable parseTable(String species, JsonObject json) {
        if (json == null) {
            // The resolver gave no JSON, so the table is empty and validation is skipped.
            return new AnimationBindingTable(species, net.lannefen.liberanimalium.anim.rig.StepsSpec.EMPTY);
        }
        net.lannefen.liberanimalium.anim.rig.StepsSpec steps = json.has("steps")
                ? net.lannefen.liberanimalium.anim.rig.StepsSpec.parse(json.getAsJsonObject("steps"),
                        AnimSignals::isScalarKey)
                : net.lannefen.liberanimalium.anim.rig.StepsSpec.EMPTY;
        net.lannefen.liberanimalium.anim.event.EventTable events = json.has("events")
                ? net.lannefen.liberanimalium.anim.event.EventTable.parse(json.getAsJsonObject("events"))
                : net.lannefen.liberanimalium.anim.event.EventTable.EMPTY;
        // Validation runs on the JSON after template expansion, so the reported problems refer to
        // the expanded rows.
        report(species, json);
        net.lannefen.liberanimalium.anim.v2.BindingsV2 v2 = net.lannefen.liberanimalium.anim.v2.BindingsV2.parse(json, AnimSignals::isScalarKey);
        java.util.Map<String, net.lannefen.liberanimalium.anim.mask.BoneMask> groups = json.has("bone_groups")
                ? net.lannefen.liberanimalium.anim.mask.BoneMask.parseGroups(json.getAsJsonObject("bone_groups"))
                : java.util.Map.of();
        net.lannefen.liberanimalium.anim.rig.RigSpec rig = json.has("rig")
                ? net.lannefen.liberanimalium.anim.rig.RigSpec.parse(json.getAsJsonObject("rig"))
                : net.lannefen.liberanimalium.anim.rig.RigSpec.EMPTY;
        return new AnimationBindingTable(species, steps, events, v2, groups, rig);
    }

    private static Optional<Resource> fetchResource(ResourceLocation loc) {
        // Any failure while looking up the resource is treated the same as a missing resource.
        try {
            return Minecraft.getInstance().getResourceManager().getResource(loc);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    private static JsonObject parseJson(Resource resource, ResourceLocation loc) {
        try (InputStreamReader reader = new InputStreamReader(resource.open())) {
            // Gson returns null for an empty document, so an empty file also counts as unreadable.
            return GSON.fromJson(reader, JsonObject.class);
        } catch (Exception e) {
            // Only the message is logged. A null return makes callers fall back rather than fail.
            LOGGER.error("[AnimationBinding] Failed to parse {}: {}", loc, e.getMessage());
            return null;
        }
    }
}
