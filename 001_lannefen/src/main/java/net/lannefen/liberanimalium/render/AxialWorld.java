package net.lannefen.liberanimalium.render;

import java.util.List;

import net.lannefen.liberanimalium.anim.core.axial.AxialChain;
import net.lannefen.liberanimalium.anim.core.math.Vec3;
import net.lannefen.liberanimalium.anim.rig.BlockChanges;
import net.lannefen.liberanimalium.anim.rig.BlockSampler;
import net.lannefen.liberanimalium.anim.rig.GatherCache;
import net.lannefen.liberanimalium.anim.rig.Penetration;
import net.lannefen.liberanimalium.anim.rig.VoxelView;
import net.lannefen.liberanimalium.body.locomotion.WaterEngine;
import net.lannefen.liberanimalium.body.stats.FaunaStatSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

/**
 * Terrain sampling for the axial chains, plus the water queries that beads of a body read.
 */
final class AxialWorld {

    private static final PerfClock.Section CLOCK_GATHER =
            PerfClock.client("rig.axial.gather");

    private AxialWorld() {}

    /* ─── GatherCache source over a fauna's BlockSampler ───────────────── */

    /**
     * Adapts a fauna's {@link BlockSampler} to the {@link GatherCache}
     * contract: box gathers through the sampler, the global
     * block-change counter as the mark, and the sampler's volatile /
     * contextual flags passed through.
     */
    static GatherCache.Source source(BlockSampler sampler) {
        return new GatherCache.Source() {
            @Override
            public List<AABB> gather(AABB query) {
                return AxialWorld.gather(sampler, query);
            }
            @Override
            public long mark() {
                return BlockChanges.mark();
            }
            @Override
            public boolean changedSince(AABB query, long mark) {
                // Each face is nudged outward by 1e-7 and the range is widened by one block on
                // every side, so changes in neighbouring blocks also count. For minX 3.0 and maxX
                // 5.0 the checked block columns are 1 through 6.
                return BlockChanges.changedSince(mark,
                        Mth.floor(query.minX - 1.0e-7) - 1,
                        Mth.floor(query.minY - 1.0e-7) - 1,
                        Mth.floor(query.minZ - 1.0e-7) - 1,
                        Mth.floor(query.maxX + 1.0e-7) + 1,
                        Mth.floor(query.maxY + 1.0e-7) + 1,
                        Mth.floor(query.maxZ + 1.0e-7) + 1);
            }
            @Override
            public boolean lastGatherVolatile() {
                return sampler.lastGatherVolatile();
            }
            @Override
            public boolean lastGatherContextual() {
                return sampler.lastGatherContextual();
            }
        };
    }

    /* ─── the kernel's interaction with the world ──────────────────────── */

    /**
     * The chain's {@link AxialChain.World}: terrain push-out (offset
     * vector), signed penetration depth, inflated reach gathers,
     * segment crossing, and the clearance test.
     *
     * Each test uses the voxel view when the gather cache provides
     * one and falls back to the box list otherwise. A particle not
     * owned by the body is also kept out of {@code body} sideways.
     */
    static AxialChain.World of(AxialBranch branch, AABB body,
            boolean[] bodyOwned, double[] branchRadius) {
        GatherCache gathers = branch.gathers;
        GatherCache.Source world = branch.source;
        return new AxialChain.World() {
            @Override
            public Vec3 apply(Vec3 position, double radius) {
                // Passes no body and particle -1, so this push-out reads the source directly,
                // bypasses the gather cache and applies no body exclusion.
                return AxialGeometry.core(pushOut(world,
                        AxialGeometry.mc(position),
                        radius, null, gathers, -1));
            }

            @Override
            public double depth(Vec3 position, double radius, int particle) {
                net.minecraft.world.phys.Vec3 c = AxialGeometry.mc(position);
                // The gather region is built with twice the radius, so it is wider than the sphere
                // being measured.
                AABB query = Penetration.sphereQuery(c, 2.0 * radius);
                VoxelView view = gathers.voxels(particle, query, world);
                double deepest = view != null
                        ? Penetration.signedDepth(c, radius, radius, view)
                        : Penetration.signedDepth(c, radius, radius,
                                boxes(world, gathers, particle, query));
                // Body-owned particles may sit inside the body. For the others the result is the
                // deeper of the terrain penetration and the sideways overlap with the body.
                if (body != null && !bodyOwned[particle]) {
                    deepest = Math.max(deepest,
                            Penetration.sideways(c, radius, body).length());
                }
                return deepest;
            }

            @Override
            public void reach(Vec3 position, double length, int particle) {
                // The reach covers the step length, the particle's radius and a 0.25 margin, then
                // 0.5 more on every side. For length 1 and radius 0.3 that is sphereQuery(...,
                // 1.55).inflate(0.5).
                gathers.reach(particle,
                        Penetration.sphereQuery(
                                        AxialGeometry.mc(position),
                                        length + branchRadius[particle] + 0.25)
                                .inflate(0.5),
                        world);
            }

            @Override
            public boolean crosses(Vec3 from, Vec3 to, int particle) {
                net.minecraft.world.phys.Vec3 a = AxialGeometry.mc(from);
                net.minecraft.world.phys.Vec3 b = AxialGeometry.mc(to);
                // The box spanned by the two endpoints, so one gather covers the whole segment.
                AABB hull = new AABB(a, b);
                VoxelView view = gathers.voxels(particle, hull, world);
                return view != null
                        ? Penetration.segmentCrosses(a, b, view)
                        : Penetration.segmentCrosses(a, b,
                                boxes(world, gathers, particle, hull));
            }

            @Override
            public boolean clear(Vec3 position, double radius, int particle) {
                net.minecraft.world.phys.Vec3 c = AxialGeometry.mc(position);
                AABB query = Penetration.sphereQuery(c, 2.0 * radius);
                VoxelView view = gathers.voxels(particle, query, world);
                // Terrain must be clear first. Non-owned particles must also have zero sideways
                // overlap with the body.
                if (view != null ? !Penetration.clear(c, radius, view)
                        : !Penetration.clear(c, radius, boxes(world, gathers, particle, query))) {
                    return false;
                }
                return body == null || bodyOwned[particle]
                        || Penetration.sideways(c, radius, body).length() <= 0;
            }
        };
    }

    /**
     * The body's water top-speed through {@link WaterEngine} when a
     * stat sheet exists, 1.0 otherwise; never below 0.001.
     */
    static double waterTopSpeed(FaunaBase fauna) {
        FaunaStatSheet stats = fauna.getStatSheet();
        // The 0.001 floor keeps the result positive for callers that may divide by it.
        return stats == null ? 1.0 : Math.max(0.001, WaterEngine.topSpeed(fauna, stats));
    }

    /**
     * The fraction of a bead centered at {@code bead} with the given
     * {@code render} radius sitting inside water, from the block's
     * and the block below's fluid states, 0..1.
     */
    static double submerged(Level level, net.minecraft.world.phys.Vec3 bead, double render) {
        BlockPos pos = BlockPos.containing(bead);
        FluidState fluid = level.getFluidState(pos);
        double waterTop;
        if (fluid.is(FluidTags.WATER)) {
            // With water above as well, the surface is taken as the top of the block above.
            // Otherwise it is this block's fluid height.
            waterTop = level.getFluidState(pos.above()).is(FluidTags.WATER)
                    ? pos.getY() + 2.0 : pos.getY() + fluid.getHeight(level, pos);
        } else {
            BlockPos below = pos.below();
            FluidState under = level.getFluidState(below);
            // A bead just above a water block still counts as partly submerged up to that block's
            // surface.
            if (!under.is(FluidTags.WATER)) return 0.0;
            waterTop = below.getY() + under.getHeight(level, below);
        }
        // The radius floor avoids dividing by zero when the render radius is zero or negative.
        double radius = Math.max(0.001, render);
        // This is the share of the bead's height below the surface, clamped to 0..1. For waterTop
        // 65.0, bead.y 64.8 and radius 0.4, the result is (65.0 - 64.4) / 0.8 = 0.75.
        return Math.max(0.0, Math.min(1.0,
                (waterTop - (bead.y - radius)) / (2.0 * radius)));
    }

    /* ─── queries ───────────────────────────────────────────────────────── */

    /**
     * Penetration push-out of one sphere (terrain, plus a sideways
     * push out of {@code body} when given). {@code particle >= 0}
     * reads the gather cache; {@code particle < 0} gathers from the
     * source directly.
     */
    static net.minecraft.world.phys.Vec3 pushOut(GatherCache.Source world,
            net.minecraft.world.phys.Vec3 position, double radius, AABB body,
            GatherCache gathers, int particle) {
        Penetration.Push push = Penetration.sphere(null, position, radius, 0,
                query -> boxes(world, gathers, particle, query));
        net.minecraft.world.phys.Vec3 offset = push.push();
        if (body != null) {
            // Body exclusion pushes sideways only, from the already
            // terrain-corrected position.
            offset = offset.add(
                    Penetration.sideways(position.add(offset), radius, body));
        }
        return offset;
    }

    static List<AABB> boxes(GatherCache.Source world, GatherCache gathers,
            int particle, AABB query) {
        // Negative particles skip the cache and gather the query's view through the source.
        return particle < 0
                ? world.gather(GatherCache.view(query))
                : gathers.boxes(particle, query, world);
    }

    /** A block gather through the fauna's {@link BlockSampler}, timed. */
    static List<AABB> gather(BlockSampler world, AABB query) {
        long t0 = CLOCK_GATHER.start();
        List<AABB> boxes = new java.util.ArrayList<>();
        for (var b : world.gather(new net.lannefen.liberanimalium.anim.core.math.Box(
                query.minX, query.minY, query.minZ, query.maxX, query.maxY, query.maxZ)))
            boxes.add(new AABB(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ));
        CLOCK_GATHER.end(t0);
        return boxes;
    }
}
