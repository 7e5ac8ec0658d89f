package net.lannefen.liberanimalium.body.anim.data;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * Per-body animation state. Every field returns to its initial value in clear(), and the maps hold
 * one entry per string key.
 */
public class BoneAccessCache {
    private final Map<String, Vec3> smoothedRotations = new HashMap<>();
    private final Map<String, WingPeakState> wingPeakStates = new HashMap<>();
    /**
     * Integer.MIN_VALUE marks "no flap sounded yet".
     */
    private int lastFlapSoundTick = Integer.MIN_VALUE;
    private float smoothedProximityScale = 0.0f;

    /** Accumulated gait phase (unbounded), advanced by distance moved. */
    private double gaitPhase = 0.0;
    /** The phase as of the previous ticked advance. */
    private double gaitPhasePrev = 0.0;
    /**
     * -1 marks "never advanced", so GaitPhase.advance goes through on the first call even at tick
     * 0.
     */
    private int lastGaitTick = -1;
    private final Map<String, Float> smoothedSpeedFactors = new HashMap<>();

    public Vec3 getSmoothedRotation(String key) {
        return smoothedRotations.getOrDefault(key, Vec3.ZERO);
    }

    public void setSmoothedRotation(String key, Vec3 rotation) {
        smoothedRotations.put(key, rotation);
    }

    public WingPeakState getWingPeakState(String wingKey) {
        // Created on first request and returned live, so callers change the state in place and
        // always get a non-null value.
        return wingPeakStates.computeIfAbsent(wingKey, k -> new WingPeakState());
    }

    /** Flap-sound throttle for a body. Returns {@code true} (and records this tick) when a flap may sound, or {@code false}
     *  if another flap already fired within {@code gapTicks} ticks. */
    public boolean admitFlapSound(int tick, int gapTicks) {
        // The sentinel check must come first: tick - Integer.MIN_VALUE overflows to a negative
        // number for tick >= 0, which would refuse the first flap. A tick earlier than the
        // recorded one is admitted and becomes the new reference. With gapTicks 4 and last 10,
        // tick 13 is refused and tick 14 is admitted.
        boolean ok = lastFlapSoundTick == Integer.MIN_VALUE || tick < lastFlapSoundTick
                || tick - lastFlapSoundTick >= gapTicks;
        if (ok) lastFlapSoundTick = tick;
        return ok;
    }

    public void clear() {
        smoothedRotations.clear();
        wingPeakStates.clear();
        lastFlapSoundTick = Integer.MIN_VALUE;
        smoothedProximityScale = 0.0f;
        gaitPhase = 0.0;
        gaitPhasePrev = 0.0;
        lastGaitTick = -1;
        smoothedSpeedFactors.clear();
    }

    public double getGaitPhase() { return gaitPhase; }
    public double getGaitPhasePrev() { return gaitPhasePrev; }
    public int getLastGaitTick() { return lastGaitTick; }

    public void setGaitPhase(double phase) { this.gaitPhase = phase; }
    public void setGaitPhasePrev(double phase) { this.gaitPhasePrev = phase; }
    public void setLastGaitTick(int tick) { this.lastGaitTick = tick; }

    /**
     * The fallback is returned until a factor has been stored for this controller.
     */
    public float getSmoothedSpeedFactor(String controller, float fallback) {
        return smoothedSpeedFactors.getOrDefault(controller, fallback);
    }

    public void setSmoothedSpeedFactor(String controller, float factor) {
        smoothedSpeedFactors.put(controller, factor);
    }

    /** The last stored visual proximity scale. */
    public float getSmoothedProximityScale() {
        return smoothedProximityScale;
    }

    public void setSmoothedProximityScale(float scale) {
        this.smoothedProximityScale = scale;
    }

    /**
     * washTick starts at half of Long.MIN_VALUE, so subtracting it from a non-negative tick gives
     * a large gap instead of wrapping.
     */
    public static class WingPeakState {
        public boolean seeded;
        public boolean movingUp;
        public float peakRotation;

        /** The wing's rotation captured when a stroke launches. */
        public float strokeFrom;
        /** The game tick of the last-launched stroke. */
        public long strokeTick;

        /** Game tick a wash was last struck. Seeded far in the past. */
        public long washTick = Long.MIN_VALUE / 2;
    }
}
