package net.lannefen.liberanimalium.body.anim.data;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * Per-body bone-access cache.
 *
 * <p>Keeps per-body state instead of global state by tracking:
 * - Smoothed rotation vectors (for EMA filtering)
 * - Wing peak detection state
 * - Sound rate-limiting state
 * - Shared gait phase and smoothed speed factors
 */
public class BoneAccessCache {
    // Rotation smoothing cache (EMA state)
    private final Map<String, Vec3> smoothedRotations = new HashMap<>();
    
    // Wing peak detection state
    private final Map<String, WingPeakState> wingPeakStates = new HashMap<>();
    
    // Sound rate-limiting
    private int lastFlapSoundTick = Integer.MIN_VALUE;

    // Shared gait oscillator state: one stride phase per entity, so every reader sees the
    // same beat.
    private double gaitPhase = 0.0;     // current stride phase
    private double gaitPhasePrev = 0.0; // phase at the previous tick's end
    private int lastGaitTick = -1;      // game tick the phase was last advanced to

    // Per-controller smoothed speed factor.
    private final Map<String, Float> smoothedSpeedFactors = new HashMap<>();
    
    /**
     * Get smoothed rotation for a key, or return ZERO if not present.
     */
    public Vec3 getSmoothedRotation(String key) {
        // Missing keys read as ZERO, so smoothing starts from rest; the default is not stored.
        return smoothedRotations.getOrDefault(key, Vec3.ZERO);
    }
    
    /**
     * Set smoothed rotation.
     */
    public void setSmoothedRotation(String key, Vec3 rotation) {
        smoothedRotations.put(key, rotation);
    }
    
    /**
     * Get or create wing peak state.
     */
    public WingPeakState getWingPeakState(String wingKey) {
        // Later calls return the same instance, so callers update the state in place.
        return wingPeakStates.computeIfAbsent(wingKey, k -> new WingPeakState());
    }
    
    /**
     * Check if wing flap sound can be played (rate limiting).
     * @param tick Current game tick
     * @param minDelayTicks Minimum ticks between sounds
     * @return true if sound can be played
     */
    public boolean admitFlapSound(int tick, int minDelayTicks) {
        // The first call is always admitted. The sentinel must be checked before subtracting: with
        // tick 100, 100 - Integer.MIN_VALUE overflows to a negative int and would wrongly fail the
        // delay test. A tick below the last one means the clock went back, so the sound is
        // admitted and the clock restarts.
        if (lastFlapSoundTick == Integer.MIN_VALUE || tick < lastFlapSoundTick ||
            tick - lastFlapSoundTick >= minDelayTicks) {
            lastFlapSoundTick = tick;
            return true;
        }
        return false;
    }
    
    /**
     * Clear all cached state (call on animation reset).
     */
    public void clear() {
        smoothedRotations.clear();
        wingPeakStates.clear();
        // Resetting to the sentinel admits the next flap sound immediately.
        lastFlapSoundTick = Integer.MIN_VALUE;
        gaitPhase = 0.0;
        gaitPhasePrev = 0.0;
        // -1 is the never-advanced marker reported by getLastGaitTick.
        lastGaitTick = -1;
        smoothedSpeedFactors.clear();
    }

    // ------------------------------------------------------------------
    // Shared gait oscillator accessors.
    // ------------------------------------------------------------------

    /** Current shared stride phase. */
    public double getGaitPhase() { return gaitPhase; }

    /** Stride phase at the previous tick's end. */
    public double getGaitPhasePrev() { return gaitPhasePrev; }

    /** Game tick the gait phase was last advanced to, or -1 if never. */
    public int getLastGaitTick() { return lastGaitTick; }

    public void setGaitPhase(double gaitPhase) { this.gaitPhase = gaitPhase; }
    public void setGaitPhasePrev(double gaitPhasePrev) { this.gaitPhasePrev = gaitPhasePrev; }
    public void setLastGaitTick(int lastGaitTick) { this.lastGaitTick = lastGaitTick; }

    /** Per-controller smoothed speed factor, or {@code fallback} if never written. */
    public float getSmoothedSpeedFactor(String controller, float fallback) {
        // The fallback is returned but not stored.
        return smoothedSpeedFactors.getOrDefault(controller, fallback);
    }

    public void setSmoothedSpeedFactor(String controller, float factor) {
        smoothedSpeedFactors.put(controller, factor);
    }
    
    /**
     * Wing peak detection state.
     */
    public static class WingPeakState {
        public boolean seeded = false;
        public boolean movingUp;
        public float peakRotation = 0f;
        public float strokeFrom = 0f;
        public long strokeTick = 0L;
        // Starts far in the past.
        public long washTick = -4611686018427387904L;
    }
}
