package net.lannefen.liberanimalium.util;

import net.lannefen.liberanimalium.compat.Entities;
import net.lannefen.liberanimalium.compat.Pathfinding;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.Vec3;

public class TerrainUtils {

    // Eight neighbor nudges, tried in order.
    private static final int[][] NUDGE_DIRS = {
            { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 },
            { 1, 1 }, { 1, -1 }, { -1, 1 }, { -1, -1 }
    };

    /**
     * Scans down from one block above the higher of the entity and the target
     * for the first air-over-solid transition and returns the target moved onto
     * it. Starting inside solid ground scans upward to the first non-solid block
     * instead. Returns {@code target} unchanged when no ground is found.
     */
    public static Vec3 snapToGround(Level level, Vec3 target, Entity e) {
        // Starting one block above the higher of the entity and the target finds ground whether
        // the target lies above or below the mob.
        double startY = Math.max(e.getY() + 1.0, target.y + 1.0);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(target.x, startY, target.z);

        // Each step tests a block and the one under it. The scan ends at the minimum build height,
        // and then the unchanged target is returned.
        while (pos.getY() > level.getMinBuildHeight()) {
            boolean currentSolid = isSolid(level, pos);
            pos.move(0, -1, 0);
            boolean belowSolid = isSolid(level, pos);

            // Identify the floor transition: Air to Solid
            if (!currentSolid && belowSolid) {
                // The result is the y of the air block resting on the floor. x and z are kept
                // unrounded.
                return new Vec3(target.x, pos.getY() + 1, target.z);
            }

            // Handle the case where we start inside a solid block
            if (currentSolid && belowSolid) {
                // Scan upward until we find the first air block above the solid
                while (pos.getY() < level.getMaxBuildHeight()) {
                    pos.move(0, 1, 0);
                    if (!isSolid(level, pos)) {
                        return new Vec3(target.x, pos.getY(), target.z);
                    }
                }
                // Reaching the maximum build height without finding air falls back to the
                // unchanged target.
                break;
            }
        }
        return target;
    }

    /** A block with a collision shape or any fluid counts as solid. */
    private static boolean isSolid(Level level, BlockPos pos) {
        // Fluids count here, so the snap stops on a water surface rather than its bed.
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                || !level.getFluidState(pos).isEmpty();
    }

    /** Snap to ground, then look for a nearby spot whose footprint is fully standable. */
    public static Vec3 snapAndClear(Level level, Vec3 target, Entity e, double cornerMargin) {
        Vec3 snapped = snapToGround(level, target, e);
        return clearFootprint(snapped, e, cornerMargin);
    }

    /**
     * Nearest spot around {@code center} whose footprint is standable, first
     * with {@code cornerMargin} extra clearance, then with the bare half width;
     * {@code center} itself when neither fits.
     */
    public static Vec3 clearFootprint(Vec3 center, Entity e, double cornerMargin) {
        double halfW = e.getBbWidth() * 0.5;
        // maxNudge is the bare half width in both passes. An entity under one block wide (halfW <
        // 0.5) is never nudged, because the step loop in searchClear never runs.
        Vec3 spacious = searchClear(center, halfW + cornerMargin, halfW, e);
        if (spacious != null) return spacious;
        Vec3 fit = searchClear(center, halfW, halfW, e);
        return fit != null ? fit : center;
    }

    /**
     * Nearest footprint (from center out in half-block steps, {@link #NUDGE_DIRS}
     * order) whose every column is standable; {@code w} is the probed half-extent,
     * {@code maxNudge} the largest offset tried. {@code null} when none is found.
     */
    private static Vec3 searchClear(Vec3 center, double w, double maxNudge, Entity e) {
        if (footprintClear(center, w, e)) return center;
        for (double step = 0.5; step <= maxNudge; step += 0.5) {
            for (int[] d : NUDGE_DIRS) {
                // Diagonal candidates move step along both axes, which is step * 1.41 away.
                Vec3 cand = center.add(d[0] * step, 0.0, d[1] * step);
                if (footprintClear(cand, w, e)) return cand;
            }
        }
        return null;
    }

    // Every column satisfies `columnStandable`.
    private static boolean footprintClear(Vec3 center, double w, Entity e) {
        int nodeY = Mth.floor(center.y);
        // Covers every column the box overlaps. For example, center x 10.5 with w 0.8 spans 9.7 to
        // 11.3, which is columns 9 to 11.
        int minX = Mth.floor(center.x - w);
        int maxX = Mth.floor(center.x + w);
        int minZ = Mth.floor(center.z - w);
        int maxZ = Mth.floor(center.z + w);
        // Heights are rounded up and at least 1. A height of 1.8 checks 2 blocks.
        int bodyH = Math.max(1, Mth.ceil(e.getBbHeight()));
        // Even with zero step height, floors one block above or below nodeY are still accepted.
        int maxStep = Math.max(1, (int) Math.ceil(Entities.stepHeight(e)));
        for (int x = minX; x <= maxX; x++)
            for (int z = minZ; z <= maxZ; z++)
                if (!columnStandable(x, z, nodeY, bodyH, maxStep, e)) return false;
        return true;
    }

    // A column is standable when, within the mob's step height above or below
    // nodeY, some solid floor has bodyH passable blocks on top of it.
    private static boolean columnStandable(int x, int z, int nodeY, int bodyH, int maxStep, Entity e) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        Level level = e.level();
        for (int y0 = nodeY + maxStep; y0 >= nodeY - maxStep; y0--) {
            p.set(x, y0 - 1, z);
            // The floor test counts only collision shapes. Unlike isSolid, fluid alone is not a
            // floor.
            boolean floor = !level.getBlockState(p).getCollisionShape(level, p).isEmpty();
            if (floor) {
                boolean clear = true;
                for (int h = 0; h < bodyH; h++) {
                    p.set(x, y0 + h, z);
                    if (!Pathfinding.pathfindable(level.getBlockState(p), level, p, PathComputationType.LAND)) {
                        clear = false;
                        break;
                    }
                }
                if (clear) return true;
            }
        }
        return false;
    }
}
