package net.lannefen.liberanimalium.attack.movement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A CARRY marker: it leaves the velocity unchanged; its carry is read through {@link #carryOf}.
 */
public record WindMod(float carry) implements MovementModifier {

    /**
     * A marker with no "carry" field gets 1.0, while a movement with no wind marker at all reads
     * as 0 in carryOf.
     */
    public static final Codec<WindMod> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.FLOAT.optionalFieldOf("carry", 1.0F).forGetter(WindMod::carry)
    ).apply(i, WindMod::new));

    @Override public String type() { return "wind"; }

    /**
     * Returning vel unchanged means the marker never alters motion when modifiers are chained.
     */
    @Override public Vec3 apply(Vec3 vel, @Nullable Entity owner, int age) { return vel; }

    /** The carry of the movement's first wind marker, {@code 0} without one. */
    public static float carryOf(List<MovementModifier> movement) {
        // Only the first WindMod counts; later ones are ignored. An empty list gives 0.
        for (MovementModifier m : movement)
            if (m instanceof WindMod w) return w.carry();
        return 0F;
    }
}
