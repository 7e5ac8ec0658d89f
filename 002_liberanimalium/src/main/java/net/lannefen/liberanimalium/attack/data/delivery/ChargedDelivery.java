/*
 * Holds the data-driven settings for a press-to-charge, release-to-fire attack: the longest
 * charge, the scale range from no charge to full charge, and the cooldown. DeliveryConfig's
 * dispatch codec decodes into this record when the type key is "charged".
 */
package net.lannefen.liberanimalium.attack.data.delivery;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Press-to-charge, release-to-fire delivery.
 *
 * <p>{@code chargeTimeTicks} is the maximum charge duration; {@code minScale}/{@code maxScale} are the scales at
 * min/max charge.
 */
public record ChargedDelivery(
        int chargeTimeTicks,
        float minScale,
        float maxScale,
        int cooldownTicks
) implements DeliveryConfig {

    /**
     * Every field is optional, so an empty object decodes to 40 charge ticks, scales 0.15 to 1.0
     * and a 60-tick cooldown.
     */
    public static final Codec<ChargedDelivery> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("charge_time_ticks", 40).forGetter(ChargedDelivery::chargeTimeTicks),
            Codec.FLOAT.optionalFieldOf("min_scale", 0.15f).forGetter(ChargedDelivery::minScale),
            Codec.FLOAT.optionalFieldOf("max_scale", 1.0f).forGetter(ChargedDelivery::maxScale),
            Codec.INT.optionalFieldOf("cooldown_ticks", 60).forGetter(ChargedDelivery::cooldownTicks)
    ).apply(instance, ChargedDelivery::new));

    @Override
    public String type() {
        // Must match the "charged" case in DeliveryConfig.CODEC, which writes this string as the
        // type field when encoding.
        return "charged";
    }
}
