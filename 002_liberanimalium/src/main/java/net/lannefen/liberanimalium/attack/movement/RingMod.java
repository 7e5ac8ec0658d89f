/*
 * Adds a sideways offset that rotates around the heading as tick grows. Radius sets the offset's
 * size and speed sets its radians per tick.
 */
package net.lannefen.liberanimalium.attack.movement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Per-tick circular offset around the heading. */
public record RingMod(float radius, float speed) implements MovementModifier {
    public static final Codec<RingMod> CODEC = RecordCodecBuilder.create(i -> i
        .group(Codec.FLOAT.optionalFieldOf("radius", 1f).forGetter(RingMod::radius),
               Codec.FLOAT.optionalFieldOf("speed", 1f).forGetter(RingMod::speed))
        .apply(i, RingMod::new));

    @Override
    public String type() { return "ring"; }

    @Override
    public Vec3 apply(Vec3 velocity, @Nullable Entity source, int tick) {
        Vec3 fwd = velocity.normalize();
        // A near-vertical heading is almost parallel to (0, 1, 0), so their cross product would
        // vanish; (1, 0, 0) is used instead.
        Vec3 up = Math.abs(fwd.y) > 0.99 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 right = fwd.cross(up).normalize();
        Vec3 perpUp = right.cross(fwd).normalize();

        double angle = tick * speed;
        // With heading (1, 0, 0), tick 0 and the defaults, right is (0, 0, 1), so 0.05 goes onto
        // z.
        Vec3 ring = right.scale(Math.cos(angle)).add(perpUp.scale(Math.sin(angle)))
            .scale(radius * 0.05);
        return velocity.add(ring);
    }
}
