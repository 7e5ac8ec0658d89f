package net.lannefen.liberanimalium.spawn;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The spawn settings one data pack applies to the fauna living in that pack's namespace, out of
 * {@code spawn_settings.json} in that namespace. Every host gets its own settings.
 *
 * <p>Any whole bundle may be left out; the missed keys keep the {@link SpawnTuning} defaults (or
 * the sub-object's defaults below), and an unknown key or a wrongly typed value only logs a
 * warning and keeps the default.</p>
 */
public record SpawnSettings(
        boolean enabled,
        /** How many ticks pass between two looks at the spawn state (never below 1). */
        int periodTicks,
        /** The base cap on creatures without a roost, for a single player. */
        int roostlessCap,
        int perExtraPlayer,
        /** The cap on creatures counted within {@code densityRadius}. */
        int densityCap,
        double densityRadius,
        /** The share of each cap above that one species living in this host's namespace may fill. */
        double speciesShare,
        Abundance abundance,
        Despawn despawn,
        Guard guard
) {
    /** How abundance is spread over regions and days, with floors under it. */
    public record Abundance(int regionBlocks, double days, double floor, double tideFloor) {
        /**
         * By default the abundance floor is 0 and the tide floor is 0.4, so abundance may fall to
         * nothing while the tide does not go below 0.4.
         */
        public static final Abundance DEFAULT =
                new Abundance(SpawnTuning.ABUNDANCE_REGION, SpawnTuning.ABUNDANCE_DAYS,
                        SpawnTuning.ABUNDANCE_FLOOR, SpawnTuning.TIDE_FLOOR);

        /** The default region and days with both floors at 1. */
        public static final Abundance STEADY = new Abundance(SpawnTuning.ABUNDANCE_REGION,
                SpawnTuning.ABUNDANCE_DAYS, 1.0, 1.0);

        /**
         * These names must match the keys read in abundance(); a key left off this set draws an
         * unknown-key warning even though it is read.
         */
        private static final Set<String> KEYS = Set.of("region_blocks", "days", "floor", "tide_floor");
    }

    /** When a creature far from every player and long unwatched may despawn. */
    public record Despawn(double safeRadius, int unwatchedTicks, double chancePerTick) {
        /**
         * At the default 0.0005 per tick, an eligible creature waits 1 / 0.0005 = 2000 ticks on
         * average before it despawns.
         */
        public static final Despawn DEFAULT = new Despawn(SpawnTuning.DESPAWN_SAFE_RADIUS,
                SpawnTuning.DESPAWN_UNWATCHED_TICKS, SpawnTuning.DESPAWN_CHANCE);

        /**
         * These names must match the keys read in despawn().
         */
        private static final Set<String> KEYS = Set.of("safe_radius", "unwatched_ticks", "chance_per_tick");
    }

    /**
     * How much room the wildlife keeps between itself and the players: a player's sight plus a
     * margin, and the protected ground around a home.
     */
    public record Guard(double sightMargin, double homeRadius) {
        /**
         * These names must match the keys read in guard().
         */
        public static final Guard DEFAULT = new Guard(SpawnTuning.SIGHT_MARGIN, SpawnTuning.HOME_RADIUS);

        private static final Set<String> KEYS = Set.of("sight_margin", "home_radius");

        /**
         * The distance to keep from a player whose sight reaches {@code sightRadius}: that sight plus
         * the margin, never below 24 blocks.
         */
        public double playerDistance(double sightRadius) {
            // With the default margin of 8, a sight of 10 gives 18, which is raised to 24; a sight
            // of 128 gives 136.
            return Math.max(24.0, sightRadius + sightMargin);
        }

        /** Whether a point lies horizontally within {@code homeRadius} of the given home. */
        public boolean guards(double x, double z, double homeX, double homeZ) {
            double dx = x - homeX;
            double dz = z - homeZ;
            // Squared lengths are compared, so no square root is taken. The test is strict: a
            // point exactly on the radius is not guarded, and a radius of 0 guards nothing.
            return dx * dx + dz * dz < homeRadius * homeRadius;
        }
    }

    /**
     * The loader logs under the same name, so both classes' warnings show up together.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("SpawnSettings");

    /**
     * These settings serve every host the loader has not installed, and each of their values is
     * the fallback for a missed or rejected key.
     */
    public static final SpawnSettings DEFAULT = new SpawnSettings(true, SpawnTuning.PERIOD_TICKS,
            SpawnTuning.ROOSTLESS_CAP, SpawnTuning.PER_EXTRA_PLAYER, SpawnTuning.DENSITY_CAP,
            SpawnTuning.DENSITY_RADIUS, SpawnTuning.SPECIES_SHARE, Abundance.DEFAULT, Despawn.DEFAULT,
            Guard.DEFAULT);

    /**
     * These names must match the keys read in parse(). A key starting with "__" is never warned
     * about and never read.
     */
    private static final Set<String> KEYS = Set.of("enabled", "period_ticks", "roostless_cap",
            "per_extra_player", "density_cap", "density_radius", "species_share", "abundance",
            "despawn", "guard");

    /** Each host's settings, replaced whole by the loader on every reload. */
    private static volatile Map<String, SpawnSettings> byHost = Map.of();

    /** The settings of one host's bundle, the defaults for a host the loader never saw. */
    public static SpawnSettings of(String host) {
        // A host whose file was missing or unreadable on the last reload gets DEFAULT.
        return byHost.getOrDefault(host, DEFAULT);
    }

    /** Installs the hosts the loader read; a host left out falls back to the defaults. */
    public static void installAll(Map<String, SpawnSettings> settings) {
        // The map is copied into an immutable one and published by a single volatile write, so
        // of() sees either the whole old map or the whole new one. Map.copyOf throws on a null
        // host or null settings.
        byHost = Map.copyOf(new LinkedHashMap<>(settings));
    }

    /** Effective in-world cap: the flat cap plus {@link #perExtraPlayer} per player beyond the first. */
    public int roostlessCap(int players) {
        // For example, 3 players with the defaults give 30 + 4 * 2 = 38. Zero or one player gives
        // the flat cap of 30.
        return roostlessCap + perExtraPlayer * Math.max(0, players - 1);
    }

    /** The share of {@link #roostlessCap(int)} one species living in this host may fill. */
    public int speciesRoostlessCap(int players) {
        // With the defaults and one player, this is ceil(30 * 0.35) = ceil(10.5) = 11.
        return scaled(roostlessCap(players), speciesShare);
    }

    /** The share of {@link #densityCap} one species living in this host may fill. */
    public int speciesDensityCap() {
        // With the defaults, this is ceil(10 * 0.35) = ceil(3.5) = 4.
        return scaled(densityCap, speciesShare);
    }

    /** Rounds the scaled cap up, with a small tolerance so floating-point error does not add one. */
    public static int scaled(int cap, double share) {
        // A product that should be whole but lands a hair above it, such as 7.0000000001, stays 7
        // instead of becoming 8. Because parse() never accepts a share of 0, any positive cap
        // yields at least 1.
        return (int) Math.ceil(cap * share - 1.0e-9);
    }

    /** Parses one bundle, keeping the defaults for any missed key and warning for any wrong one. */
    public static SpawnSettings parse(JsonObject json, String host) {
        // Unknown keys are only reported; they never stop the known keys from being read.
        warnUnknown(json, KEYS, host, "");
        // The period must be at least 1 tick and the caps may be 0. The density radius must be a
        // whole number of at least 1. The species share must lie above 0 and at most 1.
        return new SpawnSettings(
                bool(json, "enabled", DEFAULT.enabled, host),
                atLeast(json, "period_ticks", DEFAULT.periodTicks, 1, host),
                atLeast(json, "roostless_cap", DEFAULT.roostlessCap, 0, host),
                atLeast(json, "per_extra_player", DEFAULT.perExtraPlayer, 0, host),
                atLeast(json, "density_cap", DEFAULT.densityCap, 0, host),
                atLeast(json, "density_radius", (int) DEFAULT.densityRadius, 1, host),
                fraction(json, "species_share", DEFAULT.speciesShare, false, host),
                abundance(json, host),
                despawn(json, host),
                guard(json, host)
        );
    }

    private static Guard guard(JsonObject json, String host) {
        JsonObject o = section(json, "guard", host);
        // A missing or non-object section leaves all of its fields at that section's defaults.
        if (o == null) return Guard.DEFAULT;
        warnUnknown(o, Guard.KEYS, host, "guard.");
        Guard d = Guard.DEFAULT;
        // Both fields are read as whole numbers even though they are doubles, so each default is
        // passed as its int value.
        return new Guard(
                atLeast(o, "sight_margin", (int) d.sightMargin, 0, host),
                atLeast(o, "home_radius", (int) d.homeRadius, 0, host)
        );
    }

    private static Abundance abundance(JsonObject json, String host) {
        JsonObject o = section(json, "abundance", host);
        if (o == null) return Abundance.DEFAULT;
        warnUnknown(o, Abundance.KEYS, host, "abundance.");
        Abundance d = Abundance.DEFAULT;
        // The region must be at least 16 blocks, the period must be above 0 days, and either floor
        // may be 0.
        return new Abundance(
                atLeast(o, "region_blocks", d.regionBlocks, 16, host),
                positive(o, "days", d.days, host),
                fraction(o, "floor", d.floor, true, host),
                fraction(o, "tide_floor", d.tideFloor, true, host)
        );
    }

    private static Despawn despawn(JsonObject json, String host) {
        JsonObject o = section(json, "despawn", host);
        if (o == null) return Despawn.DEFAULT;
        warnUnknown(o, Despawn.KEYS, host, "despawn.");
        Despawn d = Despawn.DEFAULT;
        // A chance of 0 is accepted, which stops the random despawn.
        return new Despawn(
                atLeast(o, "safe_radius", (int) d.safeRadius, 0, host),
                atLeast(o, "unwatched_ticks", d.unwatchedTicks, 0, host),
                fraction(o, "chance_per_tick", d.chancePerTick, true, host)
        );
    }

    /** The sub-object the key names, or null when it is missing or not an object. */
    private static JsonObject section(JsonObject json, String key, String host) {
        JsonElement value = json.get(key);
        // An absent key is silent; only a present key of the wrong type draws a warning.
        if (value == null) return null;
        if (value.isJsonObject()) return value.getAsJsonObject();
        LOGGER.warn("[SpawnSettings] {}: '{}' must be an object; using the defaults", host, key);
        return null;
    }

    private static void warnUnknown(JsonObject json, Set<String> keys, String host, String prefix) {
        for (String key : json.keySet()) {
            if (key.startsWith("__")) continue;
            if (!keys.contains(key)) {
                LOGGER.warn("[SpawnSettings] {}: unknown key '{}{}' ignored (known: {})",
                        host, prefix, key, keys);
            }
        }
    }

    private static boolean bool(JsonObject json, String key, boolean fallback, String host) {
        JsonElement value = json.get(key);
        if (value == null) {
            return fallback;
        }
        // Only a JSON boolean counts. A string "true", a number 1, or an explicit null draws a
        // warning and keeps the fallback.
        if (value instanceof JsonPrimitive p && p.isBoolean()) {
            return p.getAsBoolean();
        }
        LOGGER.warn("[SpawnSettings] {}: '{}' must be true or false; using {}", host, key, fallback);
        return fallback;
    }

    private static int atLeast(JsonObject json, String key, int fallback, int min, String host) {
        JsonElement value = json.get(key);
        if (value == null) {
            return fallback;
        }
        // The number check comes first, so a quoted "5" is rejected. A value below min falls back
        // to the default rather than being raised to min.
        if (value instanceof JsonPrimitive p && p.isNumber()
                && p.getAsDouble() == p.getAsInt() && p.getAsInt() >= min) {
            return p.getAsInt();
        }
        LOGGER.warn("[SpawnSettings] {}: '{}' must be a whole number of at least {}; using {}",
                host, key, min, fallback);
        return fallback;
    }

    private static double positive(JsonObject json, String key, double fallback, String host) {
        JsonElement value = json.get(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof JsonPrimitive p && p.isNumber()
                && p.getAsDouble() > 0) {
            return p.getAsDouble();
        }
        LOGGER.warn("[SpawnSettings] {}: '{}' must be a number above 0; using {}",
                host, key, fallback);
        return fallback;
    }

    private static double fraction(JsonObject json, String key, double fallback, boolean zeroOk,
                                   String host) {
        JsonElement value = json.get(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof JsonPrimitive p && p.isNumber()) {
            double v = p.getAsDouble();
            // zeroOk decides whether 0 is allowed; 1 is always allowed.
            if ((zeroOk ? v >= 0 : v > 0) && v <= 1) {
                return v;
            }
        }
        LOGGER.warn("[SpawnSettings] {}: '{}' must be a number {} 0 and at most 1; using {}",
                host, key, zeroOk ? "of at least" : "above", fallback);
        return fallback;
    }
}
