package net.lannefen.liberanimalium.attack.data.delivery;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Fires at once, then waits {@code cooldownTicks} before it can fire again.
 */
public record InstantDelivery(
        int cooldownTicks
) implements DeliveryConfig {

    /**
     * Only a cooldown is read. It defaults to 20 ticks and is not range-checked.
     */
    public static final Codec<InstantDelivery> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("cooldown_ticks", 20).forGetter(InstantDelivery::cooldownTicks)
    ).apply(instance, InstantDelivery::new));

    @Override
    public String type() {
        // This must match the "instant" key in the DeliveryConfig dispatch.
        return "instant";
    }
}
