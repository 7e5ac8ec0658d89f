package net.lannefen.liberanimalium.render.vfx;

import net.minecraft.world.phys.Vec3;

/**
 * Ring buffer of wing-tip world positions.
 *
 * <p>Each point is a flat 4-float slot
 * {@code [x, y, z, alpha-multiplier]}.
 */
public class FaunaWingTrail {

    /** Flat point buffer, stride 4 ({@code [x, y, z, alpha-multiplier]})
     * — read directly by the trail renderer. */
    public final float[] buffer;
    /** Maximum number of recorded points before the oldest is overwritten. */
    public final int capacity;

    private int headIndex; // Index of the oldest point in the buffer
    private int pointCount; // Number of active points in the buffer

    /**
     * length must be at least 1. With 0, the modulo in add divides by zero.
     */
    public FaunaWingTrail(int length) {
        this.capacity = length;
        this.buffer = new float[length * 4];
        this.headIndex = 0;
        this.pointCount = 0;
    }

    /** Appends a sample after the newest point, overwriting the oldest
     * once the buffer is full. */
    public void add(Vec3 pos, float alpha) {
        int targetIndex;
        if (pointCount < capacity) {
            // Buffer is not full yet, just increment pointCount
            targetIndex = (headIndex + pointCount) % capacity;
            pointCount++;
        } else {
            // Buffer is full, so overwrite the oldest point (headIndex)
            targetIndex = headIndex;
            // Once full, the slot after the newest point is always the oldest one.
            headIndex = (headIndex + 1) % capacity;
        }

        int offset = targetIndex * 4;
        buffer[offset]     = (float) pos.x;
        buffer[offset + 1] = (float) pos.y;
        buffer[offset + 2] = (float) pos.z;
        buffer[offset + 3] = alpha;
    }

    /** Shortens the trail by one slot (drops the oldest sample by
     * advancing the head). */
    public void decay() {
        if (pointCount > 0) {
            // Only the head and count move. Stale floats stay in the buffer, so readers must use
            // the head and count.
            headIndex = (headIndex + 1) % capacity;
            pointCount--;
        }
    }

    /** Drops every recorded sample. */
    public void clear() {
        pointCount = 0;
        headIndex = 0;
    }

    /** Returns the number of active points in the buffer */
    public int getPointCount() {
        return pointCount;
    }

    /** Returns the index of the oldest point (head).
     * When rendering, we iterate from headIndex to headIndex + pointCount. */
    public int getHeadIndex() {
        // Read slot (head + i) % capacity for i below the point count. The range wraps past the
        // end of the buffer.
        return headIndex;
    }

    public int getCapacity() {
        return capacity;
    }
}
