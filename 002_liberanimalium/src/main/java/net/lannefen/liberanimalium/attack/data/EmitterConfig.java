package net.lannefen.liberanimalium.attack.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.lannefen.liberanimalium.attack.data.render.RenderConfig;

/**
 * A single emission source: <em>how</em> particles are delivered, <em>how</em> they move, and
 * <em>what</em> they paint. The one sealed, {@code kind}-dispatched type for the emission layer:
 * {@link ProjectileEmitter} or {@link VisualEmitter}.
 *
 * <p>Both share the {@link EmissionConfig} ("how") delivery layer and the {@link RenderConfig}
 * ("what") paint layer. The {@code kind} field is consumed by the dispatch and does NOT appear
 * on the variant records.
 */
public sealed interface EmitterConfig permits ProjectileEmitter, VisualEmitter {
    /**
     * Unknown kinds throw IllegalArgumentException from the lookup, so a typo in "kind" fails the
     * whole decode.
     */
    Codec<EmitterConfig> CODEC = Codec.STRING.dispatch(
            "kind",
            EmitterConfig::kind,
            key -> {
                Codec<? extends EmitterConfig> sub = switch (key) {
                    case "projectile" -> ProjectileEmitter.CODEC;
                    case "visual" -> VisualEmitter.CODEC;
                    default -> throw new IllegalArgumentException("Unknown emitter kind: " + key);
                };
                // Map-backed codecs are unwrapped so variant fields sit inline beside "kind". Any
                // other codec is nested under a "value" key.
                return sub instanceof MapCodec.MapCodecCodec<? extends EmitterConfig> map
                        ? map.codec() : sub.fieldOf("value");
            });

    /** Stable dispatch key, matches each variant's codec tag. */
    String kind();

    EmissionConfig emission();

    EmitterSim sim();

    RenderConfig render();
}
