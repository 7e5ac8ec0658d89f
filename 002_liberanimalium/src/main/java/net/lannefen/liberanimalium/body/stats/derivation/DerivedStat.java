package net.lannefen.liberanimalium.body.stats.derivation;

import java.util.HashMap;
import java.util.Map;

/**
 * Every game value a fauna's attributes can drive, each with the json key
 * that names it in the derivation table.
 */
public enum DerivedStat {
    HEALTH("health"),
    ARMOR("armor"),
    REGEN("regen"),
    METABOLISM("metabolism"),
    AIR_SPEED("air_speed"),
    GROUND_SPEED("ground_speed"),
    WATER_SPEED("water_speed"),
    ACCELERATION("acceleration"),
    AGILITY("agility"),
    GROUND_TURN("ground_turn"),
    MELEE_DAMAGE("melee_damage"),
    KNOCKBACK_RESIST("knockback_resist"),
    BREATH_POWER("breath_power"),
    BREATH_COST("breath_cost"),
    STAMINA("stamina"),
    STAMINA_REGEN("stamina_regen");

    private final String jsonKey;

    DerivedStat(String jsonKey) {
        this.jsonKey = jsonKey;
    }

    public String jsonKey() {
        return jsonKey;
    }

    private static final Map<String, DerivedStat> BY_KEY = new HashMap<>();

    static {
        // Filled once when the enum class initializes. If two constants shared a json key, byKey
        // would reach only the later one.
        for (DerivedStat s : values()) BY_KEY.put(s.jsonKey, s);
    }

    /** The constant for a json key, or null when no stat has that key. */
    public static DerivedStat byKey(String key) {
        return BY_KEY.get(key);
    }
}
