package net.lannefen.liberanimalium.anim.rig;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Ground queries for an entity's feet: surfaces along a segment, solidity at a point, surfaces above a
 * point and where the ground ends along a step.
 */
public interface GroundOracle {
	/** How far below the given height the probes test for solid ground. */
	public static final double PROBE_UNDER = 0.01;
	/** Horizontal resolution, in blocks, of the edge bisection. */
	public static final double EDGE_RESOLUTION = 0.0625;

	/** First block surface along the segment a→b, or null when nothing is hit. */
	Vec3 along(Entity ctx, Vec3 a, Vec3 b);

	/** Height of the first surface straight down from {@code yTop} within {@code yBottom} blocks, NaN if
	 *  there is none. */
	default double column(Entity ctx, double x, double z, double yTop, double yBottom) {
		// yBottom is a depth below yTop, not an absolute height: the segment runs from yTop down
		// to yTop - yBottom.
		Vec3 hit = along(ctx, new Vec3(x, yTop, z), new Vec3(x, yTop - yBottom, z));
		return hit == null ? Double.NaN : hit.y;
	}

	/** Whether the point lies inside solid ground. */
	boolean inside(Entity ctx, double x, double y, double z);

	/** Top of the solid ground containing {@code y}, searched up to {@code yCap} above it; NaN when none is
	 *  found. */
	double surfaceAbove(Entity ctx, double x, double z, double y, double yCap);

	/** Height of the first surface straight up from {@code yTop} within {@code up} blocks; NaN when there is
	 *  none or {@code up} is not positive. */
	default double overhead(Entity ctx, double x, double z, double yTop, double up) {
		// A zero or negative range returns NaN without casting at all.
		if (up <= 0) return Double.NaN;
		Vec3 hit = along(ctx, new Vec3(x, yTop, z), new Vec3(x, yTop + up, z));
		return hit == null ? Double.NaN : hit.y;
	}

	/** Support for a chain below {@code yTop}; by default {@link #column} with {@code up} as the search
	 *  depth. */
	default double chainSupport(Entity ctx, double x, double z, double yTop, double up) {
		return column(ctx, x, z, yTop, up);
	}

	/**
	 * Ground height at (x, z) near {@code yNow}. When the point {@link #PROBE_UNDER} below {@code yNow} is
	 * inside ground, the surface above it within {@code yCap} (NaN when {@code yCap} is not positive);
	 * otherwise the first surface below {@code yNow} within {@code yBottom}.
	 */
	default double probe(Entity ctx, double x, double z, double yNow, double yCap, double yBottom) {
		// A foot resting exactly on a surface at yNow tests as inside the block under it, so the
		// surface-above branch returns that block's top.
		double y = yNow - PROBE_UNDER;
		if (inside(ctx, x, y, z)) {
			// With no upward allowance there is nothing to search, so a point buried in ground
			// yields NaN.
			return yCap > 0 ? surfaceAbove(ctx, x, z, y, yCap) : Double.NaN;
		}
		return column(ctx, x, z, yNow, yBottom);
	}

	/** Whether the point {@link #PROBE_UNDER} below {@code yNow} is inside ground. */
	default boolean missedHigh(Entity ctx, double x, double z, double yNow) {
		return inside(ctx, x, yNow - PROBE_UNDER, z);
	}

	/**
	 * Fraction along a→b where the ground at surface height {@code yHere} ends, found by bisection to
	 * {@link #EDGE_RESOLUTION}. NaN unless a is on ground and b is not.
	 */
	default double edge(Entity ctx, double xa, double za, double xb, double zb, double yHere) {
		double y = yHere - PROBE_UNDER;
		// Bisection needs a bracket: a on ground and b off ground.
		if (!inside(ctx, xa, y, za) || inside(ctx, xb, y, zb)) return Double.NaN;
		double length = Math.hypot(xb - xa, zb - za);
		double lo = 0, hi = 1;
		// Resolution is a fraction of the segment: for length 2 it is 0.0625 / 2 = 0.03125,
		// reached after five halvings. Segments of 0.0625 or less, including zero length, skip the
		// loop and return 0.5.
		double resolution = length > EDGE_RESOLUTION ? EDGE_RESOLUTION / length : 1;
		while (hi - lo > resolution) {
			double m = (lo + hi) * 0.5;
			// This keeps lo on ground and hi off ground for every iteration.
			if (inside(ctx, xa + m * (xb - xa), y, za + m * (zb - za))) lo = m; else hi = m;
		}
		return (lo + hi) * 0.5;
	}
}
