package net.lannefen.liberanimalium.spawn;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lannefen.liberanimalium.platform.Logs;

import org.slf4j.Logger;

/**
 * One species's spawn settings, read from its {@code spawn_settings.json}. The caps
 * are in individuals. Each species's caps are <em>its share</em>
 * {@linkplain #speciesShare} of the whole world's caps, and the cap it actually fills
 * is further scaled by the abundance it is given ({@linkplain #speciesRoostlessShare},
 * {@linkplain #speciesDensityShare}).
 *
 * <p>The roostless cap grows by {@code perExtraPlayer} for each player beyond the
 * first; the density cap stays fixed.
 *
 * @param abundance how the model's abundance becomes the per-layer ceilings —
 *                  read from its own {@code abundance} object
 *                  ({@link Abundance#DEFAULT} when the object is omitted)
 */
public record SpawnSettings(
        boolean enabled,
        int periodTicks,
        int roostlessCap,
        double roostlessRadius,
        int perExtraPlayer,
        int densityCap,
        double densityRadius,
        /**
         * The share of the world's caps this species is entitled to, in {@code (0, 1]}.
         */
        double speciesShare,
        /** The per-region abundance tuning (see {@link Abundance}). */
        Abundance abundance,
        /** The despawn tuning (see {@link Despawn}). */
        Despawn despawn,
        /** The player guard tuning (see {@link Guard}). */
        Guard guard) {

    /**
     * Per-region abundance tuning: the region size in blocks, the ramp length in
     * {@code days}, and the {@code floor} and {@code tideFloor}, each in {@code [0, 1]}.
     */
    public record Abundance(int regionBlocks, double days, double floor, double tideFloor) {
        /**
         * Same numbers as the SpawnTuning abundance defaults, written as literals; change both
         * together.
         */
        public static final Abundance DEFAULT = new Abundance(512, 3.0, 0.0, 0.4);

        /** The default region and ramp with both floors at 1. */
        public static final Abundance STEADY = new Abundance(512, 3.0, 1.0, 1.0);

        private static final Set<String> KEYS = Set.of("region_blocks", "days", "floor", "tide_floor");
    }

    /**
     * Despawn tuning: the radius around players inside which nothing despawns, the
     * unwatched ticks before despawning may begin, and {@code chancePerTick}, a
     * per-tick probability.
     */
    public record Despawn(double safeRadius, int unwatchedTicks, double chancePerTick) {
        /**
         * Written as literals matching SpawnTuning's despawn defaults; change both together.
         */
        public static final Despawn DEFAULT = new Despawn(64.0, 6000, 0.0005);

        private static final Set<String> KEYS = Set.of("safe_radius", "unwatched_ticks", "chance_per_tick");
    }

    /**
     * Player guard tuning. {@code sightMargin} is added to a player's sight radius to
     * give the near-distance cap ({@link #playerDistance}), which never sinks below
     * {@link SpawnTuning#MIN_PLAYER_DISTANCE}.
     *
     * <p>{@code homeRadius} is how close a position must be to a home to be guarded
     * ({@link #guards}). {@code livedTicks} is the age in ticks from which that counts.
     */
    public record Guard(double sightMargin, double homeRadius, int livedTicks) {
        /**
         * Literals matching SpawnTuning's guard defaults; 36000 ticks is 30 minutes at 20 ticks a
         * second.
         */
        public static final Guard DEFAULT = new Guard(8.0, 64.0, 36000);

        private static final Set<String> KEYS = Set.of("sight_margin", "home_radius", "lived_ticks");

        /** Uses the default {@code livedTicks}. */
        public Guard(double sightMargin, double homeRadius) {
            this(sightMargin, homeRadius, DEFAULT.livedTicks());
        }

        /**
         * The near-distance cap in blocks: the sight radius plus the margin, never below
         * {@link SpawnTuning#MIN_PLAYER_DISTANCE}.
         */
        public double playerDistance(double sightRadius) {
            // Example: sight 10 plus margin 8 gives 18, raised to 24; sight 32 gives 40.
            return Math.max(SpawnTuning.MIN_PLAYER_DISTANCE, sightRadius + sightMargin);
        }

        /** Whether (x, z) lies horizontally within {@code homeRadius} of the home. */
        public boolean guards(double x, double z, double homeX, double homeZ) {
            // Height is ignored. Squared distances avoid a square root; the test is strict, so a
            // radius of 0 guards nothing.
            double dx = x - homeX;
            double dz = z - homeZ;
            return dx * dx + dz * dz < homeRadius * homeRadius;
        }
    }

    private static final Logger LOGGER = Logs.get("SpawnSettings");

    /** What every species gets with no file. */
    public static final SpawnSettings DEFAULT = new SpawnSettings(
            true,
            SpawnTuning.PERIOD_TICKS,
            SpawnTuning.ROOSTLESS_CAP,
            SpawnTuning.ROOSTLESS_RADIUS,
            SpawnTuning.PER_EXTRA_PLAYER,
            SpawnTuning.DENSITY_CAP,
            SpawnTuning.DENSITY_RADIUS,
            SpawnTuning.SPECIES_SHARE,
            Abundance.DEFAULT,
            Despawn.DEFAULT,
            Guard.DEFAULT);

    /**
     * Keep in step with parse, or a supported key is reported as unknown.
     */
    private static final Set<String> KEYS = Set.of(
            "enabled", "period_ticks", "roostless_cap", "roostless_radius",
            "per_extra_player", "density_cap", "density_radius", "species_share",
            "abundance", "despawn", "guard");

    /**
     * Replaced whole by installAll, never changed in place; volatile so readers on other threads
     * see the new map.
     */
    private static volatile Map<String, SpawnSettings> byHost = Map.of();

    /**
     * Keyed by species namespace; a species without a readable file gets DEFAULT.
     */
    public static SpawnSettings of(String species) {
        return byHost.getOrDefault(species, DEFAULT);
    }

    public static void installAll(Map<String, SpawnSettings> settings) {
        // Map.copyOf makes an unmodifiable snapshot, so later edits to the caller's map have no
        // effect; a null key or value throws.
        byHost = Map.copyOf(new LinkedHashMap<>(settings));
    }

    /** The roostless ceiling with {@code players} on the server. */
    public int roostlessCap(int players) {
        // Zero or one player gives the base cap. Defaults with 3 players: 30 + 4 × 2 = 38; the
        // species share is then 38 × 0.35 = 13.3, rounded up to 14.
        return roostlessCap + perExtraPlayer * Math.max(0, players - 1);
    }

    /** This species's share of the roostless ceiling. */
    public int speciesRoostlessCap(int players) {
        return scaled(roostlessCap(players), speciesShare);
    }

    /** This species's share of the density ceiling. */
    public int speciesDensityCap() {
        return scaled(densityCap, speciesShare);
    }

    /**
     * This species's share of the roostless ceiling scaled by {@code desire}.
     * {@code roll} settles the fractional part (see {@link #proportional}).
     */
    public int speciesRoostlessShare(int players, double desire, double roll) {
        // Example: 30 × 0.35 × 0.5 = 5.25, so 5 individuals, or 6 when roll < 0.25.
        return proportional(roostlessCap(players) * speciesShare * desire, roll);
    }

    /** The density counterpart of {@link #speciesRoostlessShare}. */
    public int speciesDensityShare(double desire, double roll) {
        return proportional(densityCap * speciesShare * desire, roll);
    }

    /**
     * A real-valued entitlement rounded stochastically: the whole part always, plus one
     * more when {@code roll}, a draw in {@code [0, 1)}, falls below the fractional part.
     */
    public static int proportional(double entitlement, double roll) {
        // Zero or negative gives nothing, whatever the roll.
        if (entitlement <= 0.0) return 0;
        // The 1e-9 lifts a value left by floating error just below a whole number up to it; the
        // fraction is then slightly negative, so no roll adds one.
        int whole = (int) Math.floor(entitlement + 1e-9);
        return whole + (roll < entitlement - whole ? 1 : 0);
    }

    /** A share of a cap, rounded up. */
    public static int scaled(int cap, double share) {
        // The 1e-9 stops floating error just above a whole number from adding one. Example: 10 ×
        // 0.35 = 3.5 gives 4; a cap of 0 gives 0.
        return (int) Math.ceil(cap * share - 1e-9);
    }

    public static SpawnSettings parse(JsonObject json, String speciesId) {
        // Each known key falls back to its default on its own, so one bad value never discards the
        // rest of the file.
        warnUnknown(json, KEYS, speciesId, "");
        return new SpawnSettings(
                bool(json, "enabled", DEFAULT.enabled(), speciesId),
                atLeast(json, "period_ticks", DEFAULT.periodTicks(), 1, speciesId),
                atLeast(json, "roostless_cap", DEFAULT.roostlessCap(), 0, speciesId),
                atLeast(json, "roostless_radius", (int) DEFAULT.roostlessRadius(), 16, speciesId),
                atLeast(json, "per_extra_player", DEFAULT.perExtraPlayer(), 0, speciesId),
                atLeast(json, "density_cap", DEFAULT.densityCap(), 0, speciesId),
                atLeast(json, "density_radius", (int) DEFAULT.densityRadius(), 1, speciesId),
                // Must lie in (0, 1]
                fraction(json, "species_share", DEFAULT.speciesShare(), false, speciesId),
                abundance(json, speciesId),
                despawn(json, speciesId),
                guard(json, speciesId));
    }

    private static Guard guard(JsonObject json, String species) {
        // A missing or non-object section gives the whole default; inside it each bad field falls
        // back alone. The same holds for abundance and despawn.
        JsonObject g = section(json, "guard", species);
        if (g == null) return Guard.DEFAULT;
        warnUnknown(g, Guard.KEYS, species, "guard.");
        var d = Guard.DEFAULT;
        return new Guard(
                // Whole blocks, like every other range in the file
                atLeast(g, "sight_margin", (int) d.sightMargin(), 0, species),
                atLeast(g, "home_radius", (int) d.homeRadius(), 0, species),
                atLeast(g, "lived_ticks", d.livedTicks(), 0, species));
    }

    private static Abundance abundance(JsonObject json, String species) {
        JsonObject a = section(json, "abundance", species);
        if (a == null) return Abundance.DEFAULT;
        warnUnknown(a, Abundance.KEYS, species, "abundance.");
        var d = Abundance.DEFAULT;
        return new Abundance(
                atLeast(a, "region_blocks", d.regionBlocks(), 16, species),
                positive(a, "days", d.days(), species),
                fraction(a, "floor", d.floor(), true, species),
                fraction(a, "tide_floor", d.tideFloor(), true, species));
    }

    private static Despawn despawn(JsonObject json, String species) {
        JsonObject d = section(json, "despawn", species);
        if (d == null) return Despawn.DEFAULT;
        warnUnknown(d, Despawn.KEYS, species, "despawn.");
        var dDefault = Despawn.DEFAULT;
        return new Despawn(
                atLeast(d, "safe_radius", (int) dDefault.safeRadius(), 0, species),
                atLeast(d, "unwatched_ticks", dDefault.unwatchedTicks(), 0, species),
                // A probability: 0 allowed, above 1 rejected
                fraction(d, "chance_per_tick", dDefault.chancePerTick(), true, species));
    }

    /** An optional nested object; null when absent or not an object, so the defaults apply. */
    private static JsonObject section(JsonObject json, String key, String species) {
        // Gson gives JsonNull for an explicit null, so "key": null warns like any other
        // non-object.
        JsonElement value = json.get(key);
        if (value == null) return null;
        if (value.isJsonObject()) return value.getAsJsonObject();
        LOGGER.warn("[SpawnSettings] {}: '{}' must be an object; using the defaults", species, key);
        return null;
    }

    /**
     * nest prefixes each reported key, e.g. "guard.", so nested typos show their full path.
     */
    private static void warnUnknown(JsonObject json, Set<String> known, String speciesId, String nest) {
        for (String key : json.keySet()) {
            if (key.startsWith("__")) continue; // documentation-only keys
            if (!known.contains(key)) {
                LOGGER.warn("[SpawnSettings] {}: unknown key '{}{}' ignored (known: {})",
                        speciesId, nest, key, known);
            }
        }
    }

    private static boolean bool(JsonObject json, String key, boolean fallback, String speciesId) {
        JsonElement value = json.get(key);
        if (value == null) return fallback;
        if (value instanceof JsonPrimitive p && p.isBoolean()) return p.getAsBoolean();
        LOGGER.warn("[SpawnSettings] {}: '{}' must be true or false; using {}", speciesId, key, fallback);
        return fallback;
    }

    private static int atLeast(JsonObject json, String key, int fallback, int min, String speciesId) {
        JsonElement value = json.get(key);
        if (value == null) return fallback;
        // isNumber is tested first, so a string, even a numeric one, falls back with a warning
        // rather than being parsed.
        if (value instanceof JsonPrimitive p && p.isNumber()
                && p.getAsDouble() == p.getAsInt() && p.getAsInt() >= min) return p.getAsInt();
        LOGGER.warn("[SpawnSettings] {}: '{}' must be a whole number of at least {}; using {}",
                speciesId, key, min, fallback);
        return fallback;
    }

    private static double positive(JsonObject json, String key, double fallback, String speciesId) {
        JsonElement value = json.get(key);
        if (value == null) return fallback;
        if (value instanceof JsonPrimitive p && p.isNumber() && p.getAsDouble() > 0) return p.getAsDouble();
        LOGGER.warn("[SpawnSettings] {}: '{}' must be a number above 0; using {}", speciesId, key, fallback);
        return fallback;
    }

    private static double fraction(JsonObject json, String key, double fallback, boolean allowZero, String speciesId) {
        JsonElement value = json.get(key);
        if (value == null) return fallback;
        if (value instanceof JsonPrimitive p && p.isNumber()) {
            double f = p.getAsDouble();
            // allowZero picks [0, 1] over (0, 1]; anything else, including a non-number, reaches
            // the warning.
            if (allowZero ? f >= 0 && f <= 1 : f > 0 && f <= 1) return f;
        }
        LOGGER.warn("[SpawnSettings] {}: '{}' must be a number {} 0 and at most 1; using {}",
                speciesId, key, allowZero ? "of at least" : "above", fallback);
        return fallback;
    }
}
