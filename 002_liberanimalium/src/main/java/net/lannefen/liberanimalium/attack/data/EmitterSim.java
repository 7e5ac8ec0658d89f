/*
 * Holds the motion and lifetime settings each emitter's particles use, read from data by a record
 * codec whose fallbacks for missing keys equal DEFAULT's values, so an empty object decodes equal
 * to DEFAULT.
 */
package net.lannefen.liberanimalium.attack.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.lannefen.liberanimalium.attack.movement.MovementModifier;

public record EmitterSim(
        float speed,
        int lifetimeTicks,
        int growInTicks,
        float initialTemperature,
        float coolingRate,
        boolean coolingShrink,
        float flicker,
        List<MovementModifier> movement,
        boolean collide) {
    /** Non-colliding variant. */
    public EmitterSim(float speed, int lifetimeTicks, int growInTicks,
                      float initialTemperature, float coolingRate, boolean coolingShrink,
                      float flicker, List<MovementModifier> movement) {
        // Fixes collide to false, the same value the codec uses when the key is absent.
        this(speed, lifetimeTicks, growInTicks, initialTemperature, coolingRate, coolingShrink, flicker, movement, false);
    }

    /**
     * ProjectileEmitter uses this when its sim key is omitted; keep it in step with the codec
     * fallbacks below.
     */
    public static final EmitterSim DEFAULT = new EmitterSim(
            1.0f, 60, 0, 1.0f, 0.05f, false, 0.0f, java.util.List.of());

    /**
     * Fields are grouped in the canonical constructor's order because apply passes them
     * positionally, so adding or reordering a component needs the same change here.
     */
    public static final Codec<EmitterSim> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.FLOAT.optionalFieldOf("speed", 1.0f).forGetter(EmitterSim::speed),
            Codec.INT.optionalFieldOf("lifetime_ticks", 60).forGetter(EmitterSim::lifetimeTicks),
            Codec.INT.optionalFieldOf("grow_in_ticks", 0).forGetter(EmitterSim::growInTicks),
            Codec.FLOAT.optionalFieldOf("initial_temperature", 1.0f).forGetter(EmitterSim::initialTemperature),
            Codec.FLOAT.optionalFieldOf("cooling_rate", 0.05f).forGetter(EmitterSim::coolingRate),
            Codec.BOOL.optionalFieldOf("cooling_shrink", false).forGetter(EmitterSim::coolingShrink),
            Codec.FLOAT.optionalFieldOf("flicker", 0.0f).forGetter(EmitterSim::flicker),
            MovementModifier.CODEC.listOf().optionalFieldOf("movement", java.util.List.of()).forGetter(EmitterSim::movement),
            Codec.BOOL.optionalFieldOf("collide", false).forGetter(EmitterSim::collide))
            .apply(i, EmitterSim::new));
}
