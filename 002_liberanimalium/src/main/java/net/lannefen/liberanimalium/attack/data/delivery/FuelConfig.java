package net.lannefen.liberanimalium.attack.data.delivery;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Stream-delivery fuel pool.
 *
 * @param max           fuel capacity.
 * @param drainPerTick  fuel units drained per tick while streaming.
 * @param regenPerSec   fuel units regenerated per second when not streaming.
 * @param rechargeTicks lock duration when the pool empties.
 */
public record FuelConfig(
        int max,
        float drainPerTick,
        float regenPerSec,
        int rechargeTicks
) {
    /** Default fuel pool: 100 units, 1 unit drained per tick, 20 units/s regen, 100-tick lock. */
    public static final FuelConfig DEFAULT = new FuelConfig(100, 1.0f, 20.0f, 100);

    /**
     * These defaults equal DEFAULT, so a missing fuel block and an empty one decode alike. At the
     * defaults, a full pool drains in 100 ticks and regenerates from empty in 5 seconds.
     */
    public static final Codec<FuelConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("max", 100).forGetter(FuelConfig::max),
            Codec.FLOAT.optionalFieldOf("drain_per_tick", 1.0f).forGetter(FuelConfig::drainPerTick),
            Codec.FLOAT.optionalFieldOf("regen_per_sec", 20.0f).forGetter(FuelConfig::regenPerSec),
            Codec.INT.optionalFieldOf("recharge_ticks", 100).forGetter(FuelConfig::rechargeTicks)
    ).apply(instance, FuelConfig::new));
}
