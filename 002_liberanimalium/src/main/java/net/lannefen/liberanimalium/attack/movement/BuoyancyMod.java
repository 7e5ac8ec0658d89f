/*
 * Adds a fixed upward step to a velocity on every call, whatever the source or tick. The step
 * comes from the codec's amount field, which defaults to 0.02.
 */
package net.lannefen.liberanimalium.attack.movement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Per-tick upward velocity. */
public record BuoyancyMod(float amount) implements MovementModifier {
    public static final Codec<BuoyancyMod> CODEC = RecordCodecBuilder.create(i -> i
        .group(Codec.FLOAT.optionalFieldOf("amount", 0.02f).forGetter(BuoyancyMod::amount))
        .apply(i, BuoyancyMod::new));

    @Override
    public String type() { return "buoyancy"; }

    @Override
    public Vec3 apply(Vec3 velocity, @Nullable Entity source, int tick) {
        // Default example: (0, -0.1, 0) becomes (0, -0.08, 0).
        return velocity.add(0, amount, 0);
    }
}
