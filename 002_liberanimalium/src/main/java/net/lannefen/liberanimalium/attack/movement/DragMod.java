/*
 * Shrinks a velocity by a constant factor on every call, ignoring source and tick. The factor
 * decodes from factor, which defaults to 0.98.
 */
package net.lannefen.liberanimalium.attack.movement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Per-tick velocity multiplier. */
public record DragMod(float factor) implements MovementModifier {
    public static final Codec<DragMod> CODEC = RecordCodecBuilder.create(i -> i
        .group(Codec.FLOAT.optionalFieldOf("factor", 0.98f).forGetter(DragMod::factor))
        .apply(i, DragMod::new));

    @Override
    public String type() { return "drag"; }

    @Override
    public Vec3 apply(Vec3 velocity, @Nullable Entity source, int tick) {
        // Scales every axis alike, so direction is kept: (1, 0, 0) becomes (0.98, 0, 0).
        return velocity.scale(factor);
    }
}
