/*
 * Adapts the branch's block source and per-particle gather cache into the AxialChain.World
 * collision queries that the chain solver calls. The particle queries ask the cache for a voxel
 * grid first and fall back to box lists. depth and clear also treat the host's body box as an
 * obstacle, except for particles flagged in bodyOwn. pushOut and boxes are static helpers that
 * AxialStep also calls directly.
 */
package net.lannefen.liberanimalium.anim.core.axial.stage;

import java.util.List;

import net.lannefen.liberanimalium.anim.core.axial.AxialChain;
import net.lannefen.liberanimalium.anim.core.math.Box;
import net.lannefen.liberanimalium.anim.core.math.Vec3;
import net.lannefen.liberanimalium.anim.core.world.GatherCache;
import net.lannefen.liberanimalium.anim.core.world.Penetration;
import net.lannefen.liberanimalium.anim.core.world.VoxelView;

final class AxialWorld {
    private AxialWorld() {}

    /**
     * bodyBox may be null, in which case no body checks are made; bodyOwn and radii are indexed by
     * particle.
     */
    static AxialChain.World of(AxialBranch b, Box bodyBox, boolean[] bodyOwn, double[] radii) {
        GatherCache gathers = b.gathers;
        GatherCache.Source blocks = b.blocks;
        return new AxialChain.World() {
            @Override
            public Vec3 apply(Vec3 centre, double r) {
                // Uses particle −1 and no body box, so pushes ignore the body and gather directly
                // from the source.
                return pushOut(blocks, centre, r, null, gathers, -1);
            }

            @Override
            public double depth(Vec3 at, double r, int particle) {
                Vec3 centre = at;
                // The query is sized at twice the radius, so nearby geometry is included for the
                // signed depth.
                Box query = Penetration.sphereQuery(centre, 2 * r);
                VoxelView grid = gathers.voxels(particle, query, blocks);
                double deep = grid != null ? Penetration.signedDepth(centre, r, r, grid)
                    : Penetration.signedDepth(centre, r, r, boxes(blocks, gathers, particle, query));
                // Body overlap only deepens the result, and never for particles that began inside
                // the body.
                if (bodyBox != null && !bodyOwn[particle]) {
                    deep = Math.max(deep, Penetration.sideways(centre, r, bodyBox).length());
                }
                return deep;
            }

            @Override
            public void reach(Vec3 at, double radius, int particle) {
                // Prefetches gathers around a particle with a margin of its own radius plus 0.25,
                // inflated by a further 0.5.
                gathers.reach(particle, Penetration.sphereQuery(at, radius + radii[particle] + 0.25).inflate(0.5), blocks);
            }

            @Override
            public boolean crosses(Vec3 from, Vec3 to, int particle) {
                Vec3 a = from;
                Vec3 c = to;
                // The query box spans the two segment ends.
                Box query = new Box(a, c);
                VoxelView grid = gathers.voxels(particle, query, blocks);
                return grid != null ? Penetration.segmentCrosses(a, c, grid)
                    : Penetration.segmentCrosses(a, c, boxes(blocks, gathers, particle, query));
            }

            @Override
            public boolean clear(Vec3 at, double r, int particle) {
                Vec3 centre = at;
                Box query = Penetration.sphereQuery(centre, 2 * r);
                VoxelView grid = gathers.voxels(particle, query, blocks);
                if (grid != null ? !Penetration.clear(centre, r, grid)
                    : !Penetration.clear(centre, r, boxes(blocks, gathers, particle, query))) {
                    return false;
                }
                // A particle outside any block is still not clear if it overlaps a body it does
                // not own.
                return bodyBox == null || bodyOwn[particle] || Penetration.sideways(centre, r, bodyBox).length() <= 0;
            }
        };
    }

    static Vec3 pushOut(GatherCache.Source world, Vec3 centre, double r, Box bodyBox, GatherCache gathers, int particle) {
        Penetration.Push push = Penetration.sphere(
            null, centre, r, 0, query -> boxes(world, gathers, particle, query)
        );
        Vec3 out = push.push();
        if (bodyBox != null) {
            // The body push is measured at the already pushed centre, so the two pushes stack.
            out = out.add(Penetration.sideways(centre.add(out), r, bodyBox));
        }
        return out;
    }

    // A negative particle gathers directly from the source, bypassing the per-particle cache.
    static List<Box> boxes(GatherCache.Source world, GatherCache gathers, int particle, Box query) {
        return particle < 0 ? world.gather(GatherCache.view(query)) : gathers.boxes(particle, query, world);
    }
}
