package net.lannefen.liberanimalium.body.nav.pathfinding;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.level.pathfinder.Target;
import net.minecraft.world.phys.Vec3;

/**
 * A {@link NodeEvaluator} that plans along the water surface: every node is
 * snapped to the top water block of its column (water with no water above it).
 *
 * <ul>
 *   <li>water scores {@link PathType#WATER},</li>
 *   <li>cells without a collision shape score {@link PathType#OPEN},</li>
 *   <li>everything else scores {@link PathType#BLOCKED}.</li>
 * </ul>
 *
 * <p>Neighbours are the four horizontal columns, each resolved to its surface
 * node within {@code SURFACE_SEARCH_RANGE} blocks of the current node and kept
 * only if the body has headroom there.
 */
public class SwimNodeEvaluator extends NodeEvaluator {
	/**
	 * This bounds both how far a column's surface is searched from the current Y and the largest
	 * vertical change between neighbouring nodes.
	 */
	private static final int SURFACE_SEARCH_RANGE = 2;

	private static final int[][] HORIZONTAL = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

	/** Reused scan cursor. */
	private final BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();

	/**
	 * Set only by prepare. Every probe below needs prepare to have been called first.
	 */
	private PathNavigationRegion level;

	/** The position the search should start from; null = the mob's current position. */
	@Nullable
	private Vec3 startAt;

	@Override
	public void prepare(final PathNavigationRegion level, final Mob mob) {
		super.prepare(level, mob);
		this.level = level;
		this.entityWidth = Mth.ceil(mob.getBbWidth());
		this.entityHeight = Mth.ceil(mob.getBbHeight());
		// Depth is taken from the width, so the footprint is square. For example, a width of 0.6
		// rounds up to 1.
		this.entityDepth = Mth.ceil(mob.getBbWidth());
	}

	/**
	 * Search relative to the given position instead of the mob's own.
	 * {@code null} restores the default.
	 */
	public void startAt(@Nullable final Vec3 at) {
		this.startAt = at;
	}

	private Vec3 from() {
		return startAt != null ? startAt : this.mob.position();
	}

	@Override
	public Node getStart() {
		final var at = from();
		final var x = Mth.floor(at.x);
		final var z = Mth.floor(at.z);
		var y = findSurfaceY(x, Mth.floor(at.y), z);
		// With no surface within range, the raw floored Y is used, so a start node always exists.
		if (y == Integer.MIN_VALUE)
			y = Mth.floor(at.y);
		return this.getNode(x, y, z);
	}

	@Override
	public Target getTarget(final double x, final double y, final double z) {
		final var ix = Mth.floor(x);
		final var iz = Mth.floor(z);
		var iy = findSurfaceY(ix, Mth.floor(y), iz);
		// As with the start, a target off the water still gets a node at its floored Y.
		if (iy == Integer.MIN_VALUE)
			iy = Mth.floor(y);
		return new Target(this.getNode(ix, iy, iz));
	}

	@Override
	public int getNeighbors(final Node[] neighbors, final Node node) {
		var count = 0;
		for (final var d : HORIZONTAL) {
			// This never writes past the caller's array, and it yields at most four nodes.
			if (count >= neighbors.length)
				break;
			final var nx = node.x + d[0];
			final var nz = node.z + d[1];
			final var ny = findSurfaceY(nx, node.y, nz);
			if (ny != Integer.MIN_VALUE && Math.abs(ny - node.y) <= SURFACE_SEARCH_RANGE
					&& hasClearance(nx, ny, nz))
				neighbors[count++] = this.getNode(nx, ny, nz);
		}
		return count;
	}

	/**
	 * The water surface Y for a column near {@code aroundY}: a water block with
	 * no water directly above it. Candidates are tried nearest first, above
	 * before below. {@code Integer.MIN_VALUE} if none is in range.
	 */
	private int findSurfaceY(final int x, final int aroundY, final int z) {
		for (var dy = 0; dy <= SURFACE_SEARCH_RANGE; dy++) {
			// Probe order is 0, +1, -1, +2, -2, so the nearest surface wins and ties go upward.
			final var yCandidates = dy == 0 ? new int[] {0} : new int[] {1, -1};
			for (final var off : yCandidates) {
				final var y = aroundY + off * dy;
				this.scan.set(x, y, z);
				final var cell = this.level.getFluidState(this.scan);
				if (cell.is(FluidTags.WATER)) {
					// The scan cursor is reused here. The cell counts as surface only when the
					// block above holds no water.
					this.scan.set(x, y + 1, z);
					if (!this.level.getFluidState(this.scan).is(FluidTags.WATER))
						return y;
				}
			}
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * The body's footprint has no colliding blocks in the cells above the
	 * surface node, up to its height.
	 */
	private boolean hasClearance(final int x, final int y, final int z) {
		// The footprint checked is (2·radius+1) cells square, centred on the column.
		final var radius = BodyFit.radiusCells(this.mob.getBbWidth());
		for (var dx = -radius; dx <= radius; dx++)
			for (var dz = -radius; dz <= radius; dz++) {
				// The loop starts at 1 because the surface water cell itself is not tested. For
				// example, a height of 1.8 rounds to 2, so only y+1 is checked.
				for (var i = 1; i < this.entityHeight; i++) {
					this.scan.set(x + dx, y + i, z + dz);
					if (!this.level.getBlockState(this.scan).getCollisionShape(this.level, this.scan).isEmpty())
						return false;
				}
			}
		return true;
	}

	@Override
	public PathType getPathTypeOfMob(final PathfindingContext context, final int x, final int y, final int z,
			final Mob mob) {
		// The mob is ignored, so every mob gets the same cell classification.
		return this.getPathType(context, x, y, z);
	}

	@Override
	public PathType getPathType(final PathfindingContext context, final int x, final int y, final int z) {
		final BlockGetter level = context.level();
		this.scan.set(x, y, z);
		// Fluid is tested before collision, so a waterlogged solid block scores WATER.
		if (level.getFluidState(this.scan).is(FluidTags.WATER))
			return PathType.WATER;
		if (level.getBlockState(this.scan).getCollisionShape(level, this.scan).isEmpty())
			return PathType.OPEN;
		return PathType.BLOCKED;
	}

	/**
	 * Exposes the evaluator's node for a cell to callers outside the subclass.
	 */
	public Node nodeAt(final int x, final int y, final int z) {
		return this.getNode(x, y, z);
	}
}
