// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Path: only what this project calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final float distToTarget;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.distToTarget = nodes.isEmpty() ? Float.MAX_VALUE : nodes.get(nodes.size() - 1).distanceManhattan(new Node(target.getX(), target.getY(), target.getZ()));
        this.reached = reached;
    }

    public void advance() { nextNodeIndex++; }

    public boolean notStarted() { return nextNodeIndex <= 0; }

    public boolean isDone() { return nextNodeIndex >= nodes.size(); }

    public Node getEndNode() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }

    public Node getNode(int index) { return nodes.get(index); }

    public void truncateNodes(int length) {
        while (nodes.size() > length) nodes.remove(nodes.size() - 1);
    }

    public void replaceNode(int index, Node node) { nodes.set(index, node); }

    public int getNodeCount() { return nodes.size(); }

    public int getNextNodeIndex() { return nextNodeIndex; }

    public void setNextNodeIndex(int index) { this.nextNodeIndex = index; }

    /** Where an entity should stand at a node: the cell's centre (x, z) at the node's height. */
    public Vec3 getEntityPosAtNode(Entity entity, int index) {
        Node node = nodes.get(index);
        double offset = (int) (entity.getBbWidth() + 1.0F) * 0.5;
        return new Vec3(node.x + offset, node.y, node.z + offset);
    }

    public BlockPos getNodePos(int index) { return nodes.get(index).asBlockPos(); }

    public Vec3 getNextEntityPos(Entity entity) { return getEntityPosAtNode(entity, nextNodeIndex); }

    public BlockPos getNextNodePos() { return nodes.get(nextNodeIndex).asBlockPos(); }

    public Node getNextNode() { return nodes.get(nextNodeIndex); }

    public Node getPreviousNode() { return nextNodeIndex > 0 ? nodes.get(nextNodeIndex - 1) : null; }

    public BlockPos getTarget() { return target; }

    public float getDistToTarget() { return distToTarget; }

    public boolean canReach() { return reached; }

    public List<Node> nodes() { return nodes; }

    public boolean sameAs(Path other) {
        if (other == null || other.nodes.size() != nodes.size()) return false;
        for (int i = 0; i < nodes.size(); i++) {
            Node a = nodes.get(i), b = other.nodes.get(i);
            if (a.x != b.x || a.y != b.y || a.z != b.z) return false;
        }
        return true;
    }

    @Override
    public String toString() { return "Path(length=" + nodes.size() + ")"; }
}
