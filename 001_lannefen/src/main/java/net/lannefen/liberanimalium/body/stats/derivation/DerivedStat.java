/*
 * Names a fixed set of sixteen stats, each carrying a string key, and turns a key back into its
 * stat through a lookup table built once when the enum class initialises.
 */
package net.lannefen.liberanimalium.body.stats.derivation;

import java.util.HashMap;
import java.util.Map;

/**
 * Derived stats, each addressed by a unique JSON key. {@link #byKey} maps a key back
 * to its entry.
 */
public enum DerivedStat {
    HEALTH           ("health"),
    ARMOR            ("armor"),
    TOUGHNESS        ("toughness"),
    REGEN            ("regen"),
    METABOLISM       ("metabolism"),
    AIR_SPEED        ("air_speed"),
    GROUND_SPEED     ("ground_speed"),
    WATER_SPEED      ("water_speed"),
    ACCELERATION     ("acceleration"),
    AGILITY          ("agility"),
    GROUND_TURN      ("ground_turn"),
    MELEE_DAMAGE     ("melee_damage"),
    BREATH_POWER     ("breath_power"),
    BREATH_COST      ("breath_cost"),
    STAMINA          ("stamina"),
    STAMINA_REGEN    ("stamina_regen");

    private final String jsonKey;

    private static final Map<String, DerivedStat> BY_KEY = new HashMap<>();
    static {
        // Runs after every constant exists; a repeated key would overwrite the earlier entry, so
        // keys must stay distinct for byKey to round-trip.
        for (DerivedStat s : values()) BY_KEY.put(s.jsonKey, s);
    }

    DerivedStat(String jsonKey) {
        this.jsonKey = jsonKey;
    }

    public String jsonKey() {
        return jsonKey;
    }

    /**
     * Exact, case-sensitive match; an unknown or null key returns null rather than throwing.
     */
    public static DerivedStat byKey(String key) {
        return BY_KEY.get(key);
    }
}
