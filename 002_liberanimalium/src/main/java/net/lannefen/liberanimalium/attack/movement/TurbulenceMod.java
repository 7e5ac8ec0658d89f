/*
 * Adds independent random jitter to each axis, ignoring tick and source. The randomness comes
 * either from a caller-supplied source or from one static source held by the class.
 */
package net.lannefen.liberanimalium.attack.movement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Per-tick random jitter on every axis; {@code noiseScale} is not used by {@link #apply}. */
public record TurbulenceMod(float amount, float noiseScale) implements MovementModifier {
    public static final Codec<TurbulenceMod> CODEC = RecordCodecBuilder.create(i -> i
        .group(Codec.FLOAT.optionalFieldOf("amount", 0.03f).forGetter(TurbulenceMod::amount),
               Codec.FLOAT.optionalFieldOf("noise_scale", 0.5f).forGetter(TurbulenceMod::noiseScale))
        .apply(i, TurbulenceMod::new));

    /**
     * Shared by every instance, and used whenever the three-argument apply is called.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    @Override
    public String type() { return "turbulence"; }

    @Override
    public Vec3 apply(Vec3 velocity, @Nullable Entity source, int tick) {
        return apply(velocity, source, tick, RANDOM);
    }

    @Override
    public Vec3 apply(Vec3 velocity, @Nullable Entity source, int tick, RandomSource random) {
        // nextDouble lies in [0, 1), so each offset spans [-amount/2, amount/2); the default 0.03
        // gives up to ±0.015 per axis.
        double dx = (random.nextDouble() - 0.5) * amount;
        double dy = (random.nextDouble() - 0.5) * amount;
        double dz = (random.nextDouble() - 0.5) * amount;
        return velocity.add(dx, dy, dz);
    }
}
