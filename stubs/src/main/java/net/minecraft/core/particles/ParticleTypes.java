// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes: only what this project calls.
package net.minecraft.core.particles;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.joml.Vector3f;

public final class ParticleTypes {
    public static final SimpleParticleType ANGRY_VILLAGER = register("angry_villager", false);
    public static final SimpleParticleType BUBBLE = register("bubble", false);
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = register("campfire_cosy_smoke", true);
    public static final SimpleParticleType CRIT = register("crit", false);
    public static final SimpleParticleType ELECTRIC_SPARK = register("electric_spark", false);
    public static final SimpleParticleType END_ROD = register("end_rod", false);
    public static final SimpleParticleType EXPLOSION = register("explosion", true);
    public static final SimpleParticleType EXPLOSION_EMITTER = register("explosion_emitter", true);
    public static final SimpleParticleType FLAME = register("flame", false);
    public static final SimpleParticleType HAPPY_VILLAGER = register("happy_villager", false);
    public static final SimpleParticleType HEART = register("heart", false);
    public static final SimpleParticleType LAVA = register("lava", false);
    public static final SimpleParticleType POOF = register("poof", false);
    public static final SimpleParticleType SMOKE = register("smoke", false);
    public static final SimpleParticleType SPLASH = register("splash", false);
    public static final ParticleType<DustParticleOptions> DUST = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "dust", new ParticleType<DustParticleOptions>(false) {
        // Only the first three list entries are read, and a scale outside 0.01 to 4 is clamped by
        // the constructor; Minecraft's codec instead needs exactly three floats and rejects an
        // out-of-range scale.
        private final MapCodec<DustParticleOptions> codec = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.FLOAT.listOf().fieldOf("color").forGetter(o -> java.util.List.of(o.getColor().x(), o.getColor().y(), o.getColor().z())),
                Codec.FLOAT.fieldOf("scale").forGetter(DustParticleOptions::getScale)
        ).apply(i, (c, s) -> new DustParticleOptions(new Vector3f(c.get(0), c.get(1), c.get(2)), s)));

        @Override
        public MapCodec<DustParticleOptions> codec() { return codec; }

        @Override
        public StreamCodec<? super RegistryFriendlyByteBuf, DustParticleOptions> streamCodec() {
            return StreamCodec.<RegistryFriendlyByteBuf, DustParticleOptions>of((b, o) -> {
                b.writeFloat(o.getColor().x());
                b.writeFloat(o.getColor().y());
                b.writeFloat(o.getColor().z());
                b.writeFloat(o.getScale());
            }, b -> new DustParticleOptions(new Vector3f(b.readFloat(), b.readFloat(), b.readFloat()), b.readFloat()));
        }
    });

    private ParticleTypes() {}

    private static SimpleParticleType register(String name, boolean overrideLimiter) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, name, new SimpleParticleType(overrideLimiter));
    }
}
