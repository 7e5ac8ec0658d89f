package net.lannefen.liberanimalium.attack.data.delivery;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * A burst of N rounds released in quick succession, then a cooldown.
 *
 * <p>{@code roundIntervalTicks} is the gap between rounds; {@code cooldownTicks} is the cooldown before the burst
 * can fire again.
 */
public record BurstDelivery(
        int rounds,
        int roundIntervalTicks,
        int cooldownTicks
) implements DeliveryConfig {

    /**
     * With the defaults, three rounds 4 ticks apart put the last round 8 ticks after the first,
     * then a 50-tick cooldown follows. No value is range-checked.
     */
    public static final Codec<BurstDelivery> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("rounds", 3).forGetter(BurstDelivery::rounds),
            Codec.INT.optionalFieldOf("round_interval_ticks", 4).forGetter(BurstDelivery::roundIntervalTicks),
            Codec.INT.optionalFieldOf("cooldown_ticks", 50).forGetter(BurstDelivery::cooldownTicks)
    ).apply(instance, BurstDelivery::new));

    @Override
    public String type() {
        // This must match the "burst" key in the DeliveryConfig dispatch, or an encoded config
        // will not decode back to this record.
        return "burst";
    }
}
