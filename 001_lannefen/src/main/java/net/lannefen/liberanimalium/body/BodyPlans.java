package net.lannefen.liberanimalium.body;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.anim.core.model.RigFile;
import net.lannefen.liberanimalium.anim.core.model.convert.BedrockConverter;
import net.lannefen.liberanimalium.body.anim.binding.BindingSource;
import net.lannefen.liberanimalium.body.grip.GripSpec;
import net.lannefen.liberanimalium.platform.Logs;

import org.slf4j.Logger;

/**
 * Per-species body plans, grips and push-off ticks, read from {@code animation_bindings/<species>.json}
 * with its templates resolved, and cached until {@link #invalidate}. A plan that does not load answers
 * with {@link BodyPlan#EMPTY}.
 */
public final class BodyPlans {
    private static final Logger LOGGER = Logs.get();
    /**
     * load never answers null: a failed load caches EMPTY until invalidate().
     */
    private static final Map<String, BodyPlan> PLANS = new ConcurrentHashMap<>();

    private BodyPlans() {
    }

    public static BodyPlan of(String species) {
        // A missing or broken binding is logged once per invalidate, not on every call.
        return PLANS.computeIfAbsent(species, BodyPlans::load);
    }

    /** Drop every cache. */
    public static void invalidate() {
        // All three caches are cleared together, so plans, grips and push-off ticks are re-read
        // from the same files.
        PLANS.clear();
        PUSH_OFF.clear();
        GRIPS.clear();
    }

    private static final Map<String, GripSpec> GRIPS = new ConcurrentHashMap<>();

    /** The species' grip, read from the {@code grip} block of its rig - or {@link GripSpec#NONE}. */
    public static GripSpec grip(String species) {
        return GRIPS.computeIfAbsent(species, BodyPlans::loadGrip);
    }

    /**
     * path is used only in the error message.
     */
    private static GripSpec loadGrip(String species) {
        var path = "animation_bindings/" + species + ".json";
        try {
            JsonObject binding = read(species, null, species);
            if (binding == null) {
                return GripSpec.NONE;
            }
            JsonObject rig = binding.has("rig") && binding.get("rig").isJsonObject()
                    ? binding.getAsJsonObject("rig") : null;
            JsonObject grip = rig != null && rig.has("grip") && rig.get("grip").isJsonObject()
                    ? rig.getAsJsonObject("grip") : null;
            GripSpec spec = GripSpec.parse(grip);
            // Problems are logged only when a grip block exists; a binding with no grip answers
            // NONE silently.
            if (grip != null) {
                for (String problem : spec.problems()) {
                    LOGGER.warn("[BodyPlans] {} grip: {}", species, problem);
                }
            }
            return spec;
        } catch (Exception e) {
            LOGGER.error("[BodyPlans] {} - failed to read the grip of {}: {}", species, path, e.toString());
            return GripSpec.NONE;
        }
    }

    private static final Map<String, Integer> PUSH_OFF = new ConcurrentHashMap<>();

    /**
     * The species' {@code wall_hit.push_off_ticks}, read from its own binding, falling back to
     * {@code default.json} under the species' host. Throws if neither names one.
     */
    public static int pushOffTicks(String species) {
        // If this function throws, ConcurrentHashMap records no mapping, so each later call
        // retries and throws again.
        return PUSH_OFF.computeIfAbsent(species, sp -> {
            Integer own = readPushOff(sp, null, sp);
            if (own != null) {
                return own;
            }
            // "default" is not the species, so this binding is resolved without the species'
            // model.
            Integer inherited = readPushOff(sp, SpeciesAssets.hostOfSpecies(sp), "default");
            if (inherited == null) {
                throw new IllegalStateException(
                        "animation_bindings/default.json authors no wall_hit.push_off_ticks");
            }
            return inherited;
        });
    }

    /** The value a binding names, or null when it does not name a valid one. */
    private static Integer readPushOff(String species, @Nullable String binderHost, String where) {
        var path = "animation_bindings/" + where + ".json";
        try {
            JsonObject binding = read(species, binderHost, where);
            if (binding == null) {
                return null;
            }
            if (!binding.has("wall_hit") || !binding.get("wall_hit").isJsonObject()) {
                return null;
            }
            var wallHit = binding.getAsJsonObject("wall_hit");
            if (!wallHit.has("push_off_ticks")) {
                return null;
            }
            try {
                // A value that does not read as an int, or a negative one, is logged and treated
                // as absent. A bad own value falls through to default.json.
                int ticks = wallHit.get("push_off_ticks").getAsInt();
                if (ticks < 0) {
                    // Thrown only to reach the shared warning just below.
                    throw new IllegalArgumentException("negative");
                }
                return ticks;
            } catch (RuntimeException bad) {
                LOGGER.warn("[BodyPlans] {}: wall_hit.push_off_ticks must be a whole number of ticks, got {}",
                        species, wallHit.get("push_off_ticks"));
                return null;
            }
        } catch (Exception e) {
            LOGGER.error("[BodyPlans] {} - failed to read {}: {}", species, path, e.toString());
            return null;
        }
    }

    private static BodyPlan load(String species) {
        var path = "animation_bindings/" + species + ".json";
        try {
            JsonObject binding = read(species, null, species);
            if (binding == null) {
                LOGGER.warn("[BodyPlans] {} has no animation binding at {} - no parts, no chains", species, path);
                return BodyPlan.EMPTY;
            }
            JsonObject rig = binding.has("rig") && binding.get("rig").isJsonObject()
                    ? binding.getAsJsonObject("rig") : null;
            // A missing or non-object "rig" gives BodyPlan.EMPTY through parse(null).
            BodyPlan plan = BodyPlan.parse(rig);
            for (String problem : plan.problems()) {
                LOGGER.warn("[BodyPlans] {}: {}", species, problem);
            }
            return plan;
        } catch (Exception e) {
            LOGGER.error("[BodyPlans] {} - failed to read {}: {}", species, path, e.toString());
            return BodyPlan.EMPTY;
        }
    }

    /** The species' own binding with its templates resolved, or null if it has none. */
    @Nullable
    public static JsonObject resolved(String species) {
        return read(species, null, species);
    }

    /** The resolved binding {@code binderHost} ships under {@code where} - its own over a template. */
    @Nullable
    private static JsonObject read(String species, @Nullable String binderHost, String where) {
        // May throw UncheckedIOException or a JSON error; every caller catches these.
        JsonObject binding = open(binderHost, "animation_bindings/" + where + ".json");
        if (binding == null) {
            return null;
        }
        //Templates and the model are looked up under the species' host when no binder is given
        String host = binderHost != null ? binderHost : SpeciesAssets.hostOfSpecies(species);
        List<String> problems = new ArrayList<>();
        JsonObject resolved = BindingSource.resolve(
                binding,
                name -> open(host, "animation_bindings/templates/" + name + ".json"),
                //Only the species' own binding is resolved against its model
                () -> where.equals(species) ? model(host, species) : null,
                problems);
        for (String problem : problems) {
            LOGGER.warn("[BodyPlans] {}: {}", species, problem);
        }
        return resolved;
    }

    /**
     * The species' compiled rig as a binding model. Answers null when the rig is missing or fails to
     * open or compile.
     */
    @Nullable
    private static BindingSource.Model model(
            @Nullable String binderHost, String species) {
        // A shipped .frig wins; the Bedrock geo is converted only when none opens.
        try (InputStream in = SpeciesAssets.openFor(binderHost, BodyPlans.class,
                CompiledFiles.rig(species))) {
            if (in != null) {
                return BindingSource.Model.of(
                        RigFile.read(in.readAllBytes()).rig());
            }
            //No compiled rig shipped: convert the Bedrock geo and compile one
            BedrockConverter.Converted converted = BedrockFiles.convert(species,
                    path -> open(binderHost, path));
            RigFile.Compiled rig = converted == null ? null : BedrockFiles.rig(species, converted);
            return rig == null ? null : BindingSource.Model
                    .of(rig.rig());
        } catch (java.io.IOException | RuntimeException e) {
            LOGGER.warn("[BodyPlans] {}: the compiled rig does not open", species);
            return null;
        }
    }

    @Nullable
    private static JsonObject open(@Nullable String binderHost, String path) {
        try (InputStream in = SpeciesAssets.openFor(binderHost, BodyPlans.class, path)) {
            if (in == null) {
                return null;
            }
            // A top-level value that is not an object throws IllegalStateException, which is not
            // caught here.
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            // Unchecked, so open can serve as the Function and lambda bodies passed to
            // BindingSource and BedrockFiles.
            throw new UncheckedIOException(e);
        }
    }
}
