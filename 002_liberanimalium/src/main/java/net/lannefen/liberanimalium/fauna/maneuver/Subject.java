package net.lannefen.liberanimalium.fauna.maneuver;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** Estimated state of the subject a maneuver is aimed at. */
public record Subject(UUID id, Vec3 estimate, Vec3 velocity, Vec3 facing, float apparentSize) {
    /** The estimate with its height replaced by {@code y}. */
    public Vec3 flatEstimate(double y) { return new Vec3(estimate.x, y, estimate.z); }

    /** The eye height in blocks, derived as the square root of the apparent size. */
    public double eyeHeight() { return Math.sqrt(Math.max(apparentSize, 0f)); }
    /** Girth {@code sqrt(apparentSize)}; the caller owns how much of it counts as range. */
    public double girth() { return Math.sqrt(Math.max(apparentSize, 0f)); }

    /**
     * Attention ON {@code point}: cos(facing, direction to the point) in {@code [0, 1]}: 1 eye-contact, 0 at or behind
     * the side line (negatives clamp); 1 when the point is at the estimate.
     */
    public double attentionOn(Vec3 point) {
        Vec3 toward = point.subtract(estimate);
        // A point at the estimate has no direction to normalize, so it counts as full attention.
        if (toward.lengthSqr() < 1e-6) return 1.0;
        // The result is a true cosine only for a unit-length facing, and only negatives are
        // clamped. Example: a point 45 degrees off a unit facing gives about 0.707.
        return Math.max(0.0, facing.dot(toward.normalize()));
    }
}
