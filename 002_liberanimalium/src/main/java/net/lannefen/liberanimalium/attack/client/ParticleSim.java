package net.lannefen.liberanimalium.attack.client;

import net.lannefen.liberanimalium.attack.data.EmitterSim;
import net.lannefen.liberanimalium.attack.movement.MovementModifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Tiny pure-math helpers for particle motion, cooling and size. No entity
 * state, no rendering.
 */
public class ParticleSim {
    /**
     * Apply movement modifiers in emitter-list order to a velocity vector,
     * threading the velocity through each modifier in turn.
     */
    public static Vec3 step(Vec3 velocity, EmitterSim sim, int age, @Nullable Entity entity) {
        Vec3 v = velocity;
        // Order matters: each modifier receives the previous modifier's output, not the original
        // velocity.
        for (MovementModifier mod : sim.movement()) {
            v = mod.apply(v, entity, age);
        }
        return v;
    }

    /**
     * This overload follows the same ordering but passes a random source, so modifiers can make
     * random draws.
     */
    public static Vec3 step(Vec3 velocity, EmitterSim sim, int age, @Nullable Entity entity, RandomSource random) {
        Vec3 v = velocity;
        for (MovementModifier mod : sim.movement()) {
            v = mod.apply(v, entity, age, random);
        }
        return v;
    }

    /** Cool the temperature value by the emitter's cooling rate, clamped to ≥ 0. */
    public static float cool(float temperature, EmitterSim sim) {
        // Example: temperature 0.05 with a cooling rate of 0.1 gives 0, not -0.05.
        return Math.max(0.0f, temperature - sim.coolingRate());
    }

    /** Scale {@code baseSize} by temperature when {@code coolingShrink} is on. */
    public static float shrinkSize(float baseSize, EmitterSim sim, float temperature) {
        // At temperature 0 with shrinking on, the size is 0, and write() then skips the quad.
        return sim.coolingShrink() ? baseSize * temperature : baseSize;
    }

    /**
     * Grow the render scale from 0.1 to 1.0 across the particle's first
     * {@code growInTicks} ticks (linear lerp). Returns the full 1.0 scale
     * once the grow-in is complete.
     *
     * @param age         ticks since spawn
     * @param growInTicks how many ticks to spend growing; 0 = no growth
     * @return scale factor in [0.1, 1.0]
     */
    public static float growScale(int age, int growInTicks) {
        // Example: age 5 with growInTicks 10 gives t = 0.5 and a scale of 0.55. Ages past
        // growInTicks clamp to 1.0.
        if (growInTicks <= 0) return 1.0f;
        float t = Mth.clamp((float) age / growInTicks, 0f, 1f);
        return Mth.lerp(t, 0.1f, 1.0f);
    }
}
