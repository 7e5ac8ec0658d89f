package net.lannefen.liberanimalium.attack.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.lannefen.liberanimalium.attack.data.render.PixelQuadRender;
import net.lannefen.liberanimalium.attack.data.render.RenderConfig;

/**
 * A data-defined sim emitter: bursts of config-driven particles laid out by {@link EmissionConfig},
 * moved by {@link EmitterSim} and painted by a {@link RenderConfig}. Repeating over many ticks is
 * expressed with {@code emission.rate_ticks}.
 */
public record ProjectileEmitter(EmissionConfig emission, EmitterSim sim, RenderConfig render) implements EmitterConfig {
    /** The render used when {@code render} is omitted: an additive pixel quad. */
    private static final RenderConfig DEFAULT_RENDER = new PixelQuadRender(
            "additive", List.of(0.3f, 0.0f), Optional.empty(), true, 0);

    /**
     * Must match the "projectile" case in EmitterConfig.CODEC, which maps this string back to this
     * codec.
     */
    @Override
    public String kind() {
        return "projectile";
    }

    /**
     * Every field is optional, so a bare projectile kind fires one point forward with the default
     * sim and the additive quad render.
     */
    public static final Codec<ProjectileEmitter> CODEC = RecordCodecBuilder.create(i -> i.group(
            EmissionConfig.CODEC.optionalFieldOf("emission", EmissionConfig.POINT_SINGLE).forGetter(ProjectileEmitter::emission),
            EmitterSim.CODEC.optionalFieldOf("sim", EmitterSim.DEFAULT).forGetter(ProjectileEmitter::sim),
            RenderConfig.CODEC.optionalFieldOf("render", DEFAULT_RENDER).forGetter(ProjectileEmitter::render))
            .apply(i, ProjectileEmitter::new));
}
