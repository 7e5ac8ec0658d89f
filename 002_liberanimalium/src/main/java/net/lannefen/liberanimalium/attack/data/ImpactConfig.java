package net.lannefen.liberanimalium.attack.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lannefen.liberanimalium.attack.data.impact.ExplosionImpact;
import net.lannefen.liberanimalium.attack.data.impact.ExtinguishImpact;
import net.lannefen.liberanimalium.attack.data.impact.NoneImpact;
import net.lannefen.liberanimalium.attack.data.impact.SlideImpact;

/**
 * The reaction applied on a collision. An attack holds a <em>list</em> of these, each
 * dispatched on its {@code type}.
 *
 * <p>Built-in types are {@code explosion}, {@code extinguish}, {@code slide} and {@code none};
 * further types are added with {@link #register}.
 */
public interface ImpactConfig {

    /** The {@code type} discriminator carried in data. */
    String type();

    /** Codec for the {@code impact} list, dispatched on {@code type}. */
    Codec<ImpactConfig> CODEC = Codec.STRING.dispatch(
            "type",
            ImpactConfig::type,
            key -> {
                // Looked up at decode time, so a type registered any time before data is decoded
                // is accepted. Unknown types throw.
                Codec<? extends ImpactConfig> c = ImpactConfig.REGISTRY.get(key);
                if (c == null) throw new IllegalArgumentException("Unknown impact type: " + key);
                // Same unwrapping as EmitterConfig: map codecs put their fields beside "type",
                // others go under "value".
                return c instanceof MapCodec.MapCodecCodec<? extends ImpactConfig> m
                        ? m.codec() : c.fieldOf("value");
            });

    /**
     * A single shared, mutable map. Registration has to happen before data using the new type is
     * decoded.
     */
    Map<String, Codec<? extends ImpactConfig>> REGISTRY = init();

    private static Map<String, Codec<? extends ImpactConfig>> init() {
        // Insertion-ordered, mutable so register() can add further types.
        Map<String, Codec<? extends ImpactConfig>> m = new LinkedHashMap<>();
        // Each key must equal the matching variant's type() string, or encoding writes a type that
        // decodes to something else.
        m.put("explosion", ExplosionImpact.CODEC);
        m.put("extinguish", ExtinguishImpact.CODEC);
        m.put("slide", SlideImpact.CODEC);
        m.put("none", NoneImpact.CODEC);
        return m;
    }

    /** Register an impact type and its codec. */
    static void register(String type, Codec<? extends ImpactConfig> codec) {
        // Re-registering an existing key replaces its codec, built-ins included.
        REGISTRY.put(type, codec);
    }
}
