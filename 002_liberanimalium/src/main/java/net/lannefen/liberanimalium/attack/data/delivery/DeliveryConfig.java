package net.lannefen.liberanimalium.attack.data.delivery;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

/**
 * Delivery strategy: HOW and WHEN an attack's projectile(s) are released.
 *
 * <p>Explicit-dispatch codec: adding a new delivery type is two lines plus the permits list.
 */
public sealed interface DeliveryConfig
        permits StreamDelivery, ChargedDelivery, InstantDelivery, BurstDelivery {

    String type();
    /**
     * Every delivery type carries a cooldown, so callers can read it without checking the subtype.
     */
    int cooldownTicks();

    Codec<DeliveryConfig> CODEC = Codec.STRING.dispatch(
            "type",
            DeliveryConfig::type,
            key -> {
                Codec<? extends DeliveryConfig> sub = switch (key) {
                    case "stream" -> StreamDelivery.CODEC;
                    case "charged" -> ChargedDelivery.CODEC;
                    case "instant" -> InstantDelivery.CODEC;
                    case "burst" -> BurstDelivery.CODEC;
                    // An unrecognised type throws here instead of returning a codec.
                    default -> throw new IllegalArgumentException("Unknown delivery type: " + key);
                };
                // Record codecs are MapCodecCodecs, so their fields sit inline beside "type". Any
                // other codec is nested under a "value" key.
                return sub instanceof MapCodec.MapCodecCodec<? extends DeliveryConfig> mapCodec
                        ? mapCodec.codec()
                        : sub.fieldOf("value");
            }
    );
}
