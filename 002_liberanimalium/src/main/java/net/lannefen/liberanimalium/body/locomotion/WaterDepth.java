package net.lannefen.liberanimalium.body.locomotion;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;

/**
 * Water-column measurements for bodies in water: the contiguous depth
 * above the feet, the water blocks below, the submerged share of the
 * body's height, and the surface height of a water column.
 */
public final class WaterDepth {
    /** Extra blocks scanned above the body's height when measuring
     *  depth. */
    public static final int SCAN_ABOVE = 2;

    private WaterDepth() {}

    /** Water depth from the body's feet up to the water surface, in
     *  blocks: 0 when the feet block is not water. Scans up to the body's
     *  height plus {@link #SCAN_ABOVE}; the top block's fluid height is
     *  counted. */
    public static double depth(Entity body) {
        Level level = body.level();
        double bottom = body.getY();
        BlockPos.MutableBlockPos at =
                new BlockPos.MutableBlockPos(body.getX(), bottom, body.getZ());
        // Dry feet give 0 even when there is water higher up the body.
        if (!level.getFluidState(at).is(FluidTags.WATER)) return 0.0;
        int top = at.getY();
        // Height 1.8 with feet at y 64 caps the scan at y 68, so deeper water reads as the capped
        // depth.
        int cap = at.getY() + (int) Math.ceil(body.getBbHeight()) + SCAN_ABOVE;
        while (top < cap) {
            at.setY(top + 1);
            if (!level.getFluidState(at).is(FluidTags.WATER)) break;
            top++;
        }
        at.setY(top);
        FluidState surface = level.getFluidState(at);
        // Feet at 64.3 with top water block 65 give 65 + its fluid height - 64.3.
        return Math.max(0.0, top + surface.getHeight(level, at) - bottom);
    }

    /** Number of contiguous water blocks directly below the feet, at most
     *  {@code reach}. */
    public static int below(Entity body, int reach) {
        Level level = body.level();
        BlockPos.MutableBlockPos at =
                new BlockPos.MutableBlockPos(body.getX(), body.getY(), body.getZ());
        int n = 0;
        while (n < reach) {
            // Starts one block under the feet; the feet block is not counted. A reach of 0 or less
            // gives 0.
            at.setY(at.getY() - 1);
            if (!level.getFluidState(at).is(FluidTags.WATER)) break;
            n++;
        }
        return n;
    }

    /** Submerged share of the body, 0..1: its water depth relative to its
     *  own height (floored at 0.1). */
    public static double share(Entity body) {
        // The 0.1 floor avoids dividing by a zero height.
        double height = Math.max(0.1, body.getBbHeight());
        return Math.min(1.0, depth(body) / height);
    }

    /** Water surface Y of the column at (x, y, z), including the top
     *  block's fluid height. From a water start it scans up at most
     *  {@code reach} blocks; from a dry start it scans down through air at
     *  most {@code reach} blocks. NaN when the column is deeper than the
     *  reach, or when no water is found. */
    public static double surface(Level level, double x, double y, double z, int reach) {
        // Coordinates are floored to the containing block.
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(x, y, z);
        int start = at.getY();
        if (level.getFluidState(at).is(FluidTags.WATER)) {
            int top = start;
            while (top < start + reach) {
                at.setY(top + 1);
                if (!level.getFluidState(at).is(FluidTags.WATER)) break;
                top++;
            }
            // Water continues past the scan reach: no surface within reach.
            at.setY(top);
            // Filling all of the reach is acceptable only if the block above is not water.
            if (top >= start + reach && level.getFluidState(at.above()).is(FluidTags.WATER))
                return Double.NaN;
            return top + level.getFluidState(at).getHeight(level, at);
        }
        // Start is not in water: look for water below, through air only.
        for (int down = 1; down <= reach; down++) {
            at.setY(start - down);
            FluidState fluid = level.getFluidState(at);
            if (fluid.is(FluidTags.WATER))
                return at.getY() + fluid.getHeight(level, at);
            // Any non-air, non-water block, lava included, ends the search with NaN, so water
            // under a floor is never found.
            if (!level.getBlockState(at).isAir()) return Double.NaN;
        }
        return Double.NaN;
    }
}
