package net.lannefen.liberanimalium.body;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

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

import net.lannefen.liberanimalium.body.anim.binding.BindingSource;
import net.lannefen.liberanimalium.body.grip.GripSpec;

import org.slf4j.Logger;

/**
 * Resolves a species' {@link BodyPlan}, grip and push-off ticks from its animation binding, once per
 * species, and caches them.
 */
public final class BodyPlans {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final Map<String, BodyPlan> PLANS = new ConcurrentHashMap<>();

    private BodyPlans() { }

    public static BodyPlan of(String speciesId) {
        // A failed load caches EMPTY, so a broken binding stays empty until invalidate.
        return PLANS.computeIfAbsent(speciesId, BodyPlans::load);
    }

    /** Forgets the cached plans, push-off ticks and grips. */
    public static void invalidate() {
        PLANS.clear();
        PUSH_OFF.clear();
        GRIPS.clear();
    }

    // ----- Grips -----

    private static final Map<String, GripSpec> GRIPS = new ConcurrentHashMap<>();

    /**
     * The species' {@link GripSpec} from {@code rig.grip}, or {@link GripSpec#NONE} when there is no
     * binding or it cannot be read. Problems of an authored grip are logged.
     */
    public static GripSpec grip(String speciesId) {
        return GRIPS.computeIfAbsent(speciesId, BodyPlans::loadGrip);
    }

    private static GripSpec loadGrip(String speciesId) {
        String base = "animation_bindings/" + speciesId + ".json";
        try {
            // A null host means the species' own host.
            JsonObject root = read(speciesId, null, speciesId);
            if (root == null) return GripSpec.NONE;
            JsonObject rig = root.has("rig") && root.get("rig").isJsonObject() ? root.getAsJsonObject("rig") : null;
            JsonObject authored = rig != null && rig.has("grip") && rig.get("grip").isJsonObject()
                    ? rig.getAsJsonObject("grip") : null;
            GripSpec spec = GripSpec.parse(authored);
            // Only an authored grip has its problems logged, so a species without one parses
            // silently.
            if (authored != null) {
                for (String problem : spec.problems()) LOGGER.warn("[BodyPlans] {} grip: {}", speciesId, problem);
            }
            return spec;
        } catch (Exception e) {
            LOGGER.error("[BodyPlans] {} - failed to read the grip of {}: {}", speciesId, base, e.toString());
            return GripSpec.NONE;
        }
    }

    // ----- Push-off ticks -----

    private static final Map<String, Integer> PUSH_OFF = new ConcurrentHashMap<>();

    /**
     * A body's {@code wall_hit.push_off_ticks}: the species' own binding first, then the host's
     * {@code default} binding. Finding neither is an error.
     */
    public static int pushOffTicks(String speciesId) {
        // If the lambda throws, ConcurrentHashMap records nothing, so every later call retries and
        // throws again.
        return PUSH_OFF.computeIfAbsent(speciesId, s -> {
            Integer own = readPushOff(s, null, s);
            if (own != null) return own;
            // The fallback is the default binding under the species' host.
            Integer inherited = readPushOff(s, SpeciesAssets.hostOfSpecies(s), "default");
            if (inherited == null) {
                throw new IllegalStateException("animation_bindings/default.json authors no wall_hit.push_off_ticks");
            }
            return inherited;
        });
    }

    /** The {@code wall_hit.push_off_ticks} of one binding file, or null when absent or invalid. */
    private static Integer readPushOff(String speciesId, @Nullable String host, String unit) {
        String base = "animation_bindings/" + unit + ".json";
        try {
            JsonObject root = read(speciesId, host, unit);
            if (root == null) return null;
            if (!root.has("wall_hit") || !root.get("wall_hit").isJsonObject()) return null;
            JsonObject wallHit = root.getAsJsonObject("wall_hit");
            if (!wallHit.has("push_off_ticks")) return null;
            try {
                int ticks = wallHit.get("push_off_ticks").getAsInt();
                // Negative values, and values getAsInt cannot read, are logged and treated as
                // absent, so the default binding is tried next.
                if (ticks < 0) throw new IllegalArgumentException("negative");
                return ticks;
            } catch (RuntimeException bad) {
                LOGGER.warn("[BodyPlans] {}: wall_hit.push_off_ticks must be a whole number of ticks, got {}",
                        speciesId, wallHit.get("push_off_ticks"));
                return null;
            }
        } catch (Exception e) {
            LOGGER.error("[BodyPlans] {} - failed to read {}: {}", speciesId, base, e.toString());
            return null;
        }
    }

    private static BodyPlan load(String speciesId) {
        String base = "animation_bindings/" + speciesId + ".json";
        try {
            JsonObject root = read(speciesId, null, speciesId);
            // A missing binding is a warning, not an error, and gives a plan with no parts or
            // chains.
            if (root == null) {
                LOGGER.warn("[BodyPlans] {} has no animation binding at {} - no parts, no chains", speciesId, base);
                return BodyPlan.EMPTY;
            }
            JsonObject rig = root.has("rig") && root.get("rig").isJsonObject() ? root.getAsJsonObject("rig") : null;
            BodyPlan plan = BodyPlan.parse(rig);
            for (String problem : plan.problems()) {
                LOGGER.warn("[BodyPlans] {}: {}", speciesId, problem);
            }
            return plan;
        } catch (Exception e) {
            LOGGER.error("[BodyPlans] {} - failed to read {}: {}", speciesId, base, e.toString());
            return BodyPlan.EMPTY;
        }
    }

    /** The species' binding with templates resolved, or null when it has none. */
    @Nullable
    public static JsonObject resolved(String speciesId) {
        // Not cached; each call reads and resolves the file again.
        return read(speciesId, null, speciesId);
    }

    /**
     * Reads {@code animation_bindings/<unit>.json} and resolves it through {@link BindingSource},
     * returning null when there is no such file. Resolution problems are logged.
     */
    @Nullable
    private static JsonObject read(String speciesId, @Nullable String target, String unit) {
        JsonObject root = open(target, "animation_bindings/" + unit + ".json");
        if (root == null) return null;
        // Templates and geometry come from the given host, or from the species' own host when none is given.
        String host = target != null ? target : SpeciesAssets.hostOfSpecies(speciesId);
        List<String> problems = new ArrayList<>();
        JsonObject out = BindingSource.resolve(root,
                name -> open(host, "animation_bindings/templates/" + name + ".json"),
                // The model is only offered when the unit is the species' own binding.
                () -> unit.equals(speciesId)
                        ? BindingSource.Model.of(open(host, "geo/" + speciesId + ".geo.json")) : null,
                problems);
        for (String problem : problems) LOGGER.warn("[BodyPlans] {}: {}", speciesId, problem);
        return out;
    }

    /** Opens a JSON asset for the given host, or null when it does not exist. */
    @Nullable
    private static JsonObject open(@Nullable String host, String path) {
        try (InputStream in = SpeciesAssets.openFor(host, BodyPlans.class, path)) {
            return in == null ? null : JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            // Wrapped unchecked so it can leave the template and model lambdas in read(). Callers
            // catch it as an Exception.
            throw new UncheckedIOException(e);
        }
    }
}
