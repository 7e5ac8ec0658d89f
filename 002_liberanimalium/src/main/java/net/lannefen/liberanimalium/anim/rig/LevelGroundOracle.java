package net.lannefen.liberanimalium.anim.rig;

import net.lannefen.liberanimalium.interop.SubLevels;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * {@link GroundOracle} over the entity's level: ground is block collision shapes. Hits are mapped to world
 * coordinates through {@link SubLevels#toWorld}, and when sub-levels are present their blocks are checked
 * by short casts.
 */
public final class LevelGroundOracle implements GroundOracle {

	public static final LevelGroundOracle INSTANCE = new LevelGroundOracle();

	private LevelGroundOracle() {}

	@Override
	public Vec3 along(Entity ctx, Vec3 a, Vec3 b) {
		BlockHitResult hit = ctx.level().clip(new ClipContext(a, b,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, ctx));
		// A cast that starts inside a block counts as no surface, so a column started in ground
		// gives NaN. The inside checks handle that case.
		return hit.getType() == HitResult.Type.MISS || hit.isInside() ? null : SubLevels.toWorld(ctx.level(), hit.getLocation());
	}

	/** Bounds of the collision shape of the block at {@code pos}, null when it has none. */
	private static AABB solid(Entity ctx, BlockPos pos) {
		VoxelShape shape = ctx.level().getBlockState(pos).getCollisionShape(ctx.level(), pos);
		// Only the shape's bounding box is kept, so a partial block counts as solid anywhere
		// within its bounds.
		return shape.isEmpty() ? null : shape.bounds().move(pos);
	}

	/** Whether the point is inside the collision bounds of its block, or inside a sub-level block. */
	@Override
	public boolean inside(Entity ctx, double x, double y, double z) {
		AABB box = solid(ctx, BlockPos.containing(x, y, z));
		// AABB.contains excludes the max faces, so a point exactly on a block's top is not inside
		// that block.
		if (box != null && box.contains(x, y, z)) return true;
		// Not inside a level block: check sub-level blocks with a short cast.
		return SubLevels.present() && insideSubLevel(ctx, x, y, z);
	}

	/** Whether a short downward cast from the point starts inside a block. */
	private static boolean insideSubLevel(Entity ctx, double x, double y, double z) {
		BlockHitResult hit = ctx.level().clip(new ClipContext(new Vec3(x, y, z), new Vec3(x, y - PROBE_UNDER, z),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, ctx));
		return hit.getType() != HitResult.Type.MISS && hit.isInside();
	}

	/**
	 * Whether anything solid lies within {@code drop} blocks below the entity's bounding box: a block
	 * collision there, or, with sub-levels present, a hit on a cast down from the box center.
	 */
	public boolean held(Entity ctx, double drop) {
		AABB box = ctx.getBoundingBox().move(0, -drop, 0);
		for (VoxelShape shape : ctx.level().getBlockCollisions(ctx, box)) {
			if (!shape.isEmpty()) return true;
		}
		if (!SubLevels.present()) return false;
		AABB foot = ctx.getBoundingBox();
		Vec3 c = foot.getCenter();
		// Only the center is cast, so sub-level ground under the edge of the box alone is missed.
		return along(ctx, c, new Vec3(c.x, foot.minY - drop, c.z)) != null;
	}

	@Override
	public double surfaceAbove(Entity ctx, double x, double z, double y, double ceiling) {
		double top = Double.NaN;
		// Each pass starts at the previous top. Because box contains at + 0.001, top is always
		// above at, so the loop advances. The 0.001 nudge lifts the sample into the next block,
		// since contains excludes maxY.
		for (double at = y; at <= y + ceiling; at = top) {
			AABB box = solid(ctx, BlockPos.containing(x, at + 0.001, z));
			if (box == null || !box.contains(x, at + 0.001, z)) {
				// Out of the stacked blocks: the last top found, or a sub-level check when none was.
				return Double.isNaN(top) ? subLevelSurfaceAbove(ctx, x, z, y, ceiling) : top;
			}
			top = box.maxY;
		}
		// Reached only while still inside blocks past the cap. For example, y = 64.99 with ceiling
		// 2 over full blocks steps through tops 65, 66 and 67, then stops at 67 > 66.99.
		return Double.NaN;
	}

	/** Surface above a point inside sub-level blocks: the first hit casting down from {@code y + ceiling}
	 *  to {@code y}. */
	private double subLevelSurfaceAbove(Entity ctx, double x, double z, double y, double ceiling) {
		// The sub-level search runs only when the point is actually inside a sub-level block.
		if (!SubLevels.present() || !insideSubLevel(ctx, x, y + 0.001, z)) return Double.NaN;
		// The cast goes downward, so the first hit is the highest surface within the cap, even
		// when there are gaps below it.
		Vec3 hit = along(ctx, new Vec3(x, y + ceiling, z), new Vec3(x, y, z));
		return hit == null ? Double.NaN : hit.y;
	}
}
