/*
 * Enumerates one move to each of the 26 surrounding lattice points spaced step blocks apart. The
 * edge test, cost and low flag are left to functions the caller supplies, and every accepted move
 * keeps the given mode.
 */
package net.lannefen.liberanimalium.body.nav.pathfinding;

import java.util.ArrayList;
import java.util.List;

import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.move.NavNode;
import net.lannefen.liberanimalium.fauna.move.NavSolver;

/**
 * Neighbour enumeration on a cubic lattice with a given step.
 */
final class Lattice {
    private Lattice() {}

    // Visits the 26 lattice neighbours, z varying fastest, then y, then x.
    static List<NavSolver.Neighbor> neighbors(NavNode node, int step, MoveMode mode,
                                              Edge edge, Cost cost, Low low) {
        List<NavSolver.Neighbor> out = new ArrayList<>(26);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    // Offsets scale by step: with step 4, a node at (0,64,0) first tries
                    // (-4,60,-4).
                    int nx = node.x() + dx * step;
                    int ny = node.y() + dy * step;
                    int nz = node.z() + dz * step;
                    // The edge test sees both ends; rejected moves are omitted, so the list holds
                    // up to 26.
                    if (!edge.clear(node.x(), node.y(), node.z(), nx, ny, nz)) continue;
                    // Cost and low flag are read at the destination cell.
                    out.add(new NavSolver.Neighbor(new NavNode(nx, ny, nz, mode), cost.at(nx, ny, nz), low.at(nx, ny, nz)));
                }
            }
        }
        return out;
    }

    @FunctionalInterface
    interface Edge {
        boolean clear(int fx, int fy, int fz, int tx, int ty, int tz);
    }

    @FunctionalInterface
    interface Cost {
        float at(int x, int y, int z);
    }

    @FunctionalInterface
    interface Low {
        boolean at(int x, int y, int z);
    }
}
