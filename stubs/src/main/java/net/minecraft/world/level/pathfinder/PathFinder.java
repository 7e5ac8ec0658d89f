// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathFinder: only what this project calls.
// A* over the evaluator's neighbours, bounded by a node budget; the path ends at the target or at the
// visited node nearest to it.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

public class PathFinder {
    private final Node[] neighbors = new Node[32];
    private final int maxVisitedNodes;
    private final NodeEvaluator nodeEvaluator;

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    public NodeEvaluator getNodeEvaluator() { return nodeEvaluator; }

    public Path findPath(PathNavigationRegion region, Mob mob, Set<BlockPos> targets, float maxRange, int reachRange, float maxVisitedMultiplier) {
        nodeEvaluator.prepare(region, mob);
        try {
            Node start = nodeEvaluator.getStart();
            if (start == null) return null;
            Map<Target, BlockPos> goals = new HashMap<>();
            for (BlockPos pos : targets) goals.put(nodeEvaluator.getTarget(pos.getX(), pos.getY(), pos.getZ()), pos);
            return search(start, goals, maxRange, reachRange, maxVisitedMultiplier);
        } finally {
            nodeEvaluator.done();
        }
    }

    private Path search(Node start, Map<Target, BlockPos> goals, float maxRange, int reachRange, float maxVisitedMultiplier) {
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(n -> n.f));
        start.g = 0.0F;
        start.h = bestHeuristic(start, goals.keySet());
        start.f = start.h;
        open.add(start);
        int budget = (int) (maxVisitedNodes * maxVisitedMultiplier);
        int visited = 0;
        Target reachedGoal = null;
        while (!open.isEmpty() && visited < budget) {
            Node current = open.poll();
            current.heapIdx = -1;
            current.closed = true;
            visited++;
            for (Target goal : goals.keySet()) {
                if (current.distanceManhattan(goal) <= reachRange) {
                    goal.setReached();
                    reachedGoal = goal;
                    goal.updateBest(0.0F, current);
                }
            }
            if (reachedGoal != null) break;
            if (current.distanceTo(start) >= maxRange) continue;
            int count = nodeEvaluator.getNeighbors(neighbors, current);
            for (int i = 0; i < count; i++) {
                Node next = neighbors[i];
                float step = current.distanceTo(next);
                next.walkedDistance = current.walkedDistance + step;
                float g = current.g + step + next.costMalus;
                if (next.walkedDistance < maxRange && (!next.inOpenSet() || g < next.g)) {
                    next.cameFrom = current;
                    next.g = g;
                    next.h = bestHeuristic(next, goals.keySet()) * 1.5F;
                    next.f = next.g + next.h;
                    if (next.inOpenSet()) open.remove(next);
                    next.heapIdx = 0;
                    open.add(next);
                }
            }
        }
        // When one node reaches several targets, this stub keeps the last target iterated. When no
        // target is reached, it picks the target whose best node is nearest by straight-line
        // distance. Minecraft builds a path for each target and takes the shortest reached one, or
        // else the one ending nearest by Manhattan distance, then the shortest.
        Target chosen = reachedGoal;
        if (chosen == null) {
            float best = Float.MAX_VALUE;
            for (Target t : goals.keySet()) {
                if (t.getBestNode() != null && t.getBestNode().distanceTo(t) < best) {
                    best = t.getBestNode().distanceTo(t);
                    chosen = t;
                }
            }
        }
        if (chosen == null || chosen.getBestNode() == null) return null;
        List<Node> nodes = new ArrayList<>();
        for (Node n = chosen.getBestNode(); n != null; n = n.cameFrom) nodes.add(n);
        Collections.reverse(nodes);
        return new Path(nodes, goals.get(chosen), chosen.isReached());
    }

    private float bestHeuristic(Node node, Set<Target> goals) {
        float best = Float.MAX_VALUE;
        for (Target t : goals) {
            float d = node.distanceTo(t);
            t.updateBest(d, node);
            best = Math.min(best, d);
        }
        return best;
    }
}
