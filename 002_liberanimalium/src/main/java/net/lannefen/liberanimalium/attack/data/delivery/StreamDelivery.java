package net.lannefen.liberanimalium.attack.data.delivery;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Continuous-stream delivery drawing on a {@link FuelConfig} fuel pool.
 *
 * <p>{@code windupTicks} is the lead-in before the stream starts, {@code maxDurationTicks} caps the stream length
 * and {@code fireRate} sets how many projectiles are spawned.
 */
public record StreamDelivery(
        int windupTicks,
        int maxDurationTicks,
        int fireRate,
        int cooldownTicks,
        FuelConfig fuel
) implements DeliveryConfig {

    /**
     * At the defaults, a full pool empties after 100 ticks at 1 unit per tick. That is before the
     * 200-tick duration cap.
     */
    public static final Codec<StreamDelivery> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("windup_ticks", 10).forGetter(StreamDelivery::windupTicks),
            Codec.INT.optionalFieldOf("max_duration_ticks", 200).forGetter(StreamDelivery::maxDurationTicks),
            Codec.INT.optionalFieldOf("fire_rate", 2).forGetter(StreamDelivery::fireRate),
            Codec.INT.optionalFieldOf("cooldown_ticks", 40).forGetter(StreamDelivery::cooldownTicks),
            FuelConfig.CODEC.optionalFieldOf("fuel", FuelConfig.DEFAULT).forGetter(StreamDelivery::fuel)
    ).apply(instance, StreamDelivery::new));

    @Override
    public String type() {
        // This must match the "stream" key in the DeliveryConfig dispatch.
        return "stream";
    }
}
