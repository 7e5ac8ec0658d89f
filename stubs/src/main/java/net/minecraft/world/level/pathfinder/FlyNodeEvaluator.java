// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.FlyNodeEvaluator: only what this project calls.
// Flight: every one of the 26 surrounding cells the body fits in (non-negative malus) is a neighbour.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

public class FlyNodeEvaluator extends WalkNodeEvaluator {
    @Override
    public void prepare(PathNavigationRegion level, Mob mob) {
        super.prepare(level, mob);
    }

    @Override
    public Node getStart() {
        return getStartNode(new BlockPos(mob.blockPosition().getX(), Mth.floor(mob.getY() + 0.5), mob.blockPosition().getZ()));
    }

    @Override
    public Target getTarget(double x, double y, double z) { return getTargetNodeAt(x, y, z); }

    @Override
    public int getNeighbors(Node[] out, Node node) {
        int count = 0;
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    Node n = findAcceptedNode(node.x + dx, node.y + dy, node.z + dz);
                    if (n == null || n.closed || n.costMalus < 0.0F) continue;
                    if ((dx != 0 ? 1 : 0) + (dy != 0 ? 1 : 0) + (dz != 0 ? 1 : 0) > 1) {
                        Node sx = dx == 0 ? n : findAcceptedNode(node.x + dx, node.y, node.z);
                        Node sy = dy == 0 ? n : findAcceptedNode(node.x, node.y + dy, node.z);
                        Node sz = dz == 0 ? n : findAcceptedNode(node.x, node.y, node.z + dz);
                        if (sx == null || sy == null || sz == null) continue;
                    }
                    if (count < out.length) out[count++] = n;
                }
        return count;
    }

    protected Node findAcceptedNode(int x, int y, int z) {
        PathType type = getCachedPathType(x, y, z);
        float malus = mob.getPathfindingMalus(type);
        if (malus < 0.0F) return null;
        Node node = getNode(x, y, z);
        node.type = type;
        node.costMalus = Math.max(node.costMalus, malus);
        if (type == PathType.WALKABLE) node.costMalus += 1.0F;
        return node;
    }

    /** Open air stays open for a flyer: only the cell's own blocks count. */
    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        PathType type = context.getPathTypeFromState(x, y, z);
        if (type == PathType.OPEN && y >= context.level().getMinBuildHeight() + 1) {
            PathType below = context.getPathTypeFromState(x, y - 1, z);
            if (below == PathType.DAMAGE_FIRE || below == PathType.LAVA) return PathType.DAMAGE_FIRE;
            // Open air over ground stays OPEN here and neighbouring danger is not checked, while
            // Minecraft marks such a cell WALKABLE, which findAcceptedNode then charges one more,
            // and also handles fences and cocoa below.
            if (below == PathType.DAMAGE_OTHER) return PathType.DAMAGE_OTHER;
        }
        return type;
    }
}
