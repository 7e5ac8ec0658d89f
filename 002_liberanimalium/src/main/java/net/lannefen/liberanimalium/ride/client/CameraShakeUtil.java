package net.lannefen.liberanimalium.ride.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.RandomSource;

/**
 * Produces a decaying camera jitter.
 * Callers trigger it with {@link #startShake(float)} and query the per-frame offsets from
 * {@link #getShakePitch()} and {@link #getShakeYaw()}; the jitter fades out linearly over two seconds.
 * While the game is paused the shake is frozen so it resumes from the same point when unpaused.
 */
public class CameraShakeUtil {
    /**
     * Current maximum shake amplitude, set by {@link #startShake(float)}.
     */
    private static float shakeIntensity = 0f;
    /**
     * Timestamp (in play-time milliseconds) at which the current shake began.
     */
    private static long shakeStartTime = 0;
    /**
     * Whether a shake is currently active.
     */
    private static boolean isShaking = false;
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * pausedAt of 0 means no pause is in progress. pausedFor sums every finished pause in
     * milliseconds.
     */
    private static long pausedAt = 0;
    private static long pausedFor = 0;

    /**
     * Total duration of a shake in milliseconds before it finishes on its own.
     */
    private static final long SHAKE_DURATION_MS = 2000;

    /**
     * Starts (or restarts) a shake with the given amplitude, decaying over two seconds.
     *
     * @param intensity the base amplitude
     */
    public static void startShake(float intensity) {
        shakeIntensity = intensity;
        // Play time is used so that time spent paused does not use up the two seconds.
        shakeStartTime = playMillis();
        isShaking = true;
    }

    /**
     * Returns whether a shake is currently active, deactivating it automatically once it expires.
     *
     * @return true while jitter should still be applied
     */
    public static boolean isShaking() {
        if (!isShaking) return false;

        long elapsed = playMillis() - shakeStartTime;
        if (elapsed >= SHAKE_DURATION_MS) {
            isShaking = false;
            shakeIntensity = 0f;
            return false;
        }
        return true;
    }

    /**
     * Returns the current random pitch jitter offset.
     *
     * @return the pitch delta, or 0 when not shaking or while paused
     */
    public static float getShakePitch() {
        if (!isShaking() || Minecraft.getInstance().isPaused()) return 0f;

        long elapsed = playMillis() - shakeStartTime;
        // At 500 ms, progress is 0.25 and fadeOut is 0.75, so jitter lies in [-0.75, 0.75) times
        // the intensity.
        float progress = (float) elapsed / SHAKE_DURATION_MS;
        float fadeOut = 1f - progress;

        return (RANDOM.nextFloat() - 0.5f) * 2.0f * shakeIntensity * fadeOut;
    }

    /**
     * Returns the current random yaw jitter offset, decaying alongside the pitch.
     *
     * @return the yaw delta, or 0 when not shaking or while paused
     */
    public static float getShakeYaw() {
        if (!isShaking() || Minecraft.getInstance().isPaused()) return 0f;

        long elapsed = playMillis() - shakeStartTime;
        float progress = (float) elapsed / SHAKE_DURATION_MS;
        float fadeOut = 1f - progress;

        return (RANDOM.nextFloat() - 0.5f) * 2.0f * shakeIntensity * fadeOut;
    }

    /**
     * Returns the wall-clock time minus the time spent paused, so the shake freezes while paused.
     *
     * @return play-time in milliseconds
     */
    private static long playMillis() {
        long now = System.currentTimeMillis();
        boolean paused = Minecraft.getInstance().isPaused();
        // A pause is noticed only when this runs during it. A pause with no call inside it counts
        // as elapsed time.
        if (paused && pausedAt == 0) {
            pausedAt = now;
        } else if (!paused && pausedAt != 0) {
            pausedFor += now - pausedAt;
            pausedAt = 0;
        }
        // While paused, the clock stands at pausedAt minus earlier pauses, so elapsed time stops
        // growing.
        long frozen = pausedAt != 0 ? pausedAt : now;
        return (frozen - pausedFor);
    }

    /**
     * Clears all shake state, immediately halting any active jitter.
     */
    public static void reset() {
        // The pause bookkeeping is kept, so play time stays continuous across resets.
        shakeIntensity = 0f;
        shakeStartTime = 0;
        isShaking = false;
    }
}
