/*
 * Lowers the vertical velocity by a constant on every call, ignoring source and tick. The amount
 * decodes from amount, which defaults to 0.04.
 */
package net.lannefen.liberanimalium.attack.movement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Per-tick downward pull. */
public record GravityMod(float amount) implements MovementModifier {
    public static final Codec<GravityMod> CODEC = RecordCodecBuilder.create(i -> i
        .group(Codec.FLOAT.optionalFieldOf("amount", 0.04f).forGetter(GravityMod::amount))
        .apply(i, GravityMod::new));

    @Override
    public String type() { return "gravity"; }

    @Override
    public Vec3 apply(Vec3 velocity, @Nullable Entity source, int tick) {
        // The amount is subtracted rather than added, so a positive amount pulls down: a resting
        // (0, 0, 0) becomes (0, -0.04, 0).
        return velocity.add(0, -amount, 0);
    }
}
