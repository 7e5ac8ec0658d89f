package net.lannefen.liberanimalium.body.grip;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionfc;

/// Reach tests for a gripping body: the grippers' hips in world space, their
/// distances to targets, and the choice of the best reachable target.
public final class GripReach {
    private GripReach() {}

    /// The world hips positions, one per gripper, from the spec's body-space
    /// points.
    ///
    /// @param spec       the grippers
    /// @param position   the entity position
    /// @param halfHeight the height of the rotation centre above the position
    /// @param attitude   the body orientation
    /// @param scale      the scale applied to the spec's points
    /// @return the world hips positions, in the spec's order
    public static Vec3[] hips(GripSpec spec, Vec3 position, double halfHeight, Quaternionfc attitude, double scale) {
        Vec3[] hips = new Vec3[spec.grippers().size()];
        for (int i = 0; i < hips.length; i++) {
            // The scale applies to the body-space offset before it is rotated and placed.
            hips[i] = GripGeometry.worldPoint(position, halfHeight, attitude,
                    spec.grippers().get(i).at().scale(scale));
        }
        return hips;
    }

    /// The Euclidean distance from a point to a box, zero inside it.
    ///
    /// @param box the box
    /// @param hip the point
    /// @return the distance to the box
    public static double distance(AABB box, Vec3 hip) {
        // Each axis measures how far the point lies outside the box's extent, or zero inside.
        double dx = Math.max(Math.max(box.minX - hip.x, 0.0), hip.x - box.maxX);
        double dy = Math.max(Math.max(box.minY - hip.y, 0.0), hip.y - box.maxY);
        double dz = Math.max(Math.max(box.minZ - hip.z, 0.0), hip.z - box.maxZ);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /// The reach to a box; see [#reach(GripSpec, ToDoubleFunction, Vec3[], Vec3[], double)].
    public static double reach(GripSpec spec, AABB box, Vec3[] from, Vec3[] to, double scale) {
        return reach(spec, hip -> distance(box, hip), from, to, scale);
    }

    /// The reach of the hips moving from `from` to `to`. The path is sampled
    /// up to 8 times, more finely for longer travel relative to the shortest
    /// reach. A sample counts only when every hip is within its gripper's
    /// reach. The result is the smallest summed distance over counting
    /// samples, or [Double#MAX_VALUE] when none counts.
    ///
    /// @param spec     the grippers
    /// @param distance the distance from a hip to the target
    /// @param from     the starting hips positions
    /// @param to       the final hips positions
    /// @param scale    the scale applied to the spec's reaches
    public static double reach(GripSpec spec, ToDoubleFunction<Vec3> distance, Vec3[] from, Vec3[] to, double scale) {
        double shortest = spec.shortestReach() * scale;
        double travel = 0.0;
        // from, to and the spec's grippers are matched by index. from and the grippers must have
        // at least to.length entries.
        for (int i = 0; i < to.length; i++) {
            travel = Math.max(travel, from[i].distanceTo(to[i]));
        }
        // Example: shortest 1 and travel 1.2 give 1 + ceil(2.4) = 4 samples, at t = 0, 1/3, 2/3
        // and 1. A non-positive shortest reach tests only the final pose.
        int samples = shortest <= 0.0 ? 1 : Math.min(GripTuning.SWEEP_SAMPLES_MAX, 1 + (int) Math.ceil(travel / (shortest * 0.5)));
        double best = Double.MAX_VALUE;
        for (int s = 0; s < samples; s++) {
            double t = samples == 1 ? 1.0 : (double) s / (samples - 1);
            double sum = 0.0;
            boolean all = true;
            for (int i = 0; i < to.length; i++) {
                Vec3 hip = from[i].lerp(to[i], t);
                double d = distance.applyAsDouble(hip);
                // One hip out of reach rules the whole sample out. The remaining hips are skipped.
                if (d > spec.grippers().get(i).reach() * scale) {
                    all = false;
                    break;
                }
                sum += d;
            }
            if (all) {
                best = Math.min(best, sum);
            }
        }
        return best;
    }

    /// The box covering the hips' paths from `from` to `to`, grown by the
    /// longest reach.
    public static AABB sweep(GripSpec spec, Vec3[] from, Vec3[] to, double scale) {
        // The box starts at to[0], so to must not be empty.
        AABB box = new AABB(to[0], to[0]);
        for (int i = 0; i < to.length; i++) {
            box = box.minmax(new AABB(from[i], to[i]));
        }
        return box.inflate(spec.longestReach() * scale);
    }

    /// Chooses the candidate with the smallest reach that also passes the
    /// filter.
    ///
    /// @param spec       the grippers
    /// @param candidates the candidate entities
    /// @param from       the starting hips positions
    /// @param to         the final hips positions
    /// @param scale      the scale applied to the spec's reaches
    /// @param fits       the filter a candidate must pass
    /// @return the chosen entity, or null when none is reachable and fits
    @Nullable
    public static Entity choose(GripSpec spec, List<Entity> candidates, Vec3[] from, Vec3[] to, double scale,
                                Predicate<Entity> fits) {
        Entity best = null;
        double bestReach = Double.MAX_VALUE;
        for (Entity candidate : candidates) {
            double reach = reach(spec, candidate.getBoundingBox(), from, to, scale);
            // Reach is checked before the filter, so the filter runs only on improvements. An
            // unreachable candidate's MAX_VALUE never wins, and on ties the earlier candidate is
            // kept.
            if (reach < bestReach && fits.test(candidate)) {
                best = candidate;
                bestReach = reach;
            }
        }
        return best;
    }
}
