package net.lannefen.liberanimalium.render;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.util.PerfClock;

import org.joml.Matrix4f;

/**
 * Carries the seat matrix from a mount's render to its rider's: the body renderer stores the seat
 * relative to the pose its pass entered with, and the rider's renderer reads it back, with its age
 * and the time the body was last drawn, to tell a culled body or a stale seat.
 *
 * <p>Keyed by the body's entity id; times are wall-clock milliseconds.</p>
 */
public final class RiderMatrixDataflow {

    private RiderMatrixDataflow() {}

    private record Seat(Matrix4f matrix, long timestamp) {}

    private static final Map<Integer, Seat> SEATS = new ConcurrentHashMap<>();
    private static final Map<Integer, Long> RENDERED = new ConcurrentHashMap<>();
    /** The frame each body last took the once-per-frame lock in. */
    private static final Map<Integer, Integer> LOCKED = new ConcurrentHashMap<>();

    /** Stores the body's seat matrix, stamped now. */
    public static void store(int entityId, Matrix4f seatFromBody) {
        SEATS.put(entityId, new Seat(seatFromBody, System.currentTimeMillis()));
    }

    /** The body's last stored seat matrix, or {@code null}. */
    @Nullable
    public static Matrix4f get(int entityId) {
        Seat seat = SEATS.get(entityId);
        return seat == null ? null : seat.matrix();
    }

    /** When the seat matrix was stored, or 0 when there is none. */
    public static long getTimestamp(int entityId) {
        Seat seat = SEATS.get(entityId);
        return seat == null ? 0L : seat.timestamp();
    }

    /** Notes that the body is being drawn now. */
    public static void notifyRendered(int entityId) {
        RENDERED.put(entityId, System.currentTimeMillis());
    }

    /** When the body was last drawn, or 0 when never. */
    public static long getLastRenderTime(int entityId) {
        return RENDERED.getOrDefault(entityId, 0L);
    }

    /** True the first time it is asked for a body in a frame, false after that until the next frame. */
    public static boolean tryLockForFrame(int entityId) {
        int frame = PerfClock.frameId();
        Integer previous = LOCKED.put(entityId, frame);
        return previous == null || previous != frame;
    }

    /** Forgets the body. */
    public static void remove(int entityId) {
        SEATS.remove(entityId);
        RENDERED.remove(entityId);
        LOCKED.remove(entityId);
    }
}
