package net.lannefen.liberanimalium.attack.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * An attack's <strong>light</strong> — the glow it emits, declared as data. An attack can light
 * a line of points spaced {@code spacing} apart, at most {@code max_points}. Phases:
 * <ul>
 *   <li>{@code source} — the glow at the source;</li>
 *   <li>{@code projectile} — the trail laid down by the projectile;</li>
 *   <li>{@code impact}* — a momentary flash at the landing spot.</li>
 * </ul>
 * {@code every_ticks} is how often it re-lights and {@code ttl_ticks} how long a point lasts.
 */
public record LightConfig(
        int level,
        boolean source,
        boolean projectile,
        int everyTicks,
        int ttlTicks,
        float spacing,
        int maxPoints,
        /** Flash at impact: its level (0 = no impact flash, the default), and how long it lingers. */
        int impactLevel,
        int impactTtlTicks) {
    /** Source and projectile trail lit; no impact flash. */
    public LightConfig(int level, boolean source, boolean projectile, int everyTicks, int ttlTicks,
                       float spacing, int maxPoints) {
        // Impact level 0 and 20 ticks are the codec defaults, so no impact flash.
        this(level, source, projectile, everyTicks, ttlTicks, spacing, maxPoints, 0, 20);
    }

    /**
     * intRange rejects out-of-range values instead of clamping them, failing the decode. Spacing
     * is unchecked. Impact level alone allows 0, meaning no flash. The constructor applies none of
     * these limits.
     */
    public static final Codec<LightConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(1, 15).optionalFieldOf("level", 15).forGetter(LightConfig::level),
            Codec.BOOL.optionalFieldOf("source", true).forGetter(LightConfig::source),
            Codec.BOOL.optionalFieldOf("projectile", true).forGetter(LightConfig::projectile),
            Codec.intRange(1, 20).optionalFieldOf("every_ticks", 2).forGetter(LightConfig::everyTicks),
            Codec.intRange(1, 40).optionalFieldOf("ttl_ticks", 4).forGetter(LightConfig::ttlTicks),
            Codec.FLOAT.optionalFieldOf("spacing", 2.0f).forGetter(LightConfig::spacing),
            Codec.intRange(1, 64).optionalFieldOf("max_points", 8).forGetter(LightConfig::maxPoints),
            Codec.intRange(0, 15).optionalFieldOf("impact_level", 0).forGetter(LightConfig::impactLevel),
            Codec.intRange(1, 100).optionalFieldOf("impact_ttl_ticks", 20).forGetter(LightConfig::impactTtlTicks))
            .apply(i, LightConfig::new));

    /**
     * The impact flash derived from this light: the impact level (at least 1), living
     * {@code impactTtlTicks}, with source and projectile lighting off.
     */
    public LightConfig impactFlash() {
        // Level is raised to at least 1, so a light with impact level 0 still yields level 1.
        // Source and projectile are off, spacing is 0, and maxPoints + 1 can reach 65, past the
        // codec cap.
        return new LightConfig(
                Math.max(1, impactLevel), false, false,
                everyTicks, impactTtlTicks, 0.0f, maxPoints + 1, impactLevel, impactTtlTicks);
    }

    /** Light level scaled by {@code along}: 0 at or below zero, otherwise clamped to 1..level. */
    public int levelAt(float along) {
        // Level 15 at along 0.5 gives round(7.5) = 8. At 0.01 it rounds to 0 and is raised to 1.
        // At 2 it is capped at 15.
        if (along <= 0.0f) return 0;
        return Math.max(1, Math.min(level, Math.round(level * along)));
    }
}
