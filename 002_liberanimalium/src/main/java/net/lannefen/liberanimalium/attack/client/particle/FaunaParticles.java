package net.lannefen.liberanimalium.attack.client.particle;

import com.mojang.serialization.MapCodec;

import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.registry.RegEntry;
import net.lannefen.liberanimalium.platform.registry.Registrar;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Registers the Fauna particle types via the platform registry and owns their codecs where needed. */
public final class FaunaParticles {
    /**
     * All types below are registered under the faunaengine namespace when this class
     * initialises.
     */
    public static final Registrar<ParticleType<?>> PARTICLE_TYPES =
            Services.registries().create(Registries.PARTICLE_TYPE, "faunaengine");

    /**
     * The false flag leaves this type subject to the client's particle-limit setting.
     */
    public static final RegEntry<ParticleType<AttackParticleOptions>> ATTACK_PARTICLE_TYPE =
            PARTICLE_TYPES.register("attack_particle", () -> new ParticleType<>(false) {
                @Override
                public MapCodec<AttackParticleOptions> codec() {
                    return AttackParticleOptions.MAP_CODEC;
                }

                @Override
                public StreamCodec<? super RegistryFriendlyByteBuf, AttackParticleOptions> streamCodec() {
                    return AttackParticleOptions.STREAM_CODEC;
                }
            });

    // ── Simple particles (no options data) ──────────────────────────────────

    /** Breath puff effect. */
    public static final RegEntry<SimpleParticleType> BREATH_PUFF =
            PARTICLE_TYPES.register("breath_puff", () -> new SimpleParticleType(false));

    /** Wing-beat dust effect. */
    public static final RegEntry<SimpleParticleType> WING_DUST =
            PARTICLE_TYPES.register("wing_dust", () -> new SimpleParticleType(false));

    /** Wing-beat debris effect. */
    public static final RegEntry<SimpleParticleType> WING_DEBRIS =
            PARTICLE_TYPES.register("wing_debris", () -> new SimpleParticleType(false));

    /** Sleep bubble effect. */
    public static final RegEntry<SimpleParticleType> SLEEP_BUBBLE =
            PARTICLE_TYPES.register("sleep_bubble", () -> new SimpleParticleType(false));

    /** Water spray / splash effect. */
    public static final RegEntry<SimpleParticleType> WATER_SPRAY =
            PARTICLE_TYPES.register("water_spray", () -> new SimpleParticleType(false));

    /**
     * The body is empty. Calling this loads the class, which runs the static registrations above.
     */
    public static void register() {
    }
}
