// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes: only what this project calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }

    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        return create(x0, y0, z0, x1, y1, z1);
    }

    public static VoxelShape create(double x0, double y0, double z0, double x1, double y1, double z1) {
        if (x1 - x0 < 1.0E-7 || y1 - y0 < 1.0E-7 || z1 - z0 < 1.0E-7) return EMPTY;
        if (x0 == 0 && y0 == 0 && z0 == 0 && x1 == 1 && y1 == 1 && z1 == 1) return BLOCK;
        return new VoxelShape(List.of(new AABB(x0, y0, z0, x1, y1, z1)));
    }

    public static VoxelShape create(AABB box) { return create(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ); }

    /**
     * Concatenates the box lists without merging them, so toAabbs keeps overlapping and duplicate
     * boxes; Minecraft joins the shapes into one merged shape.
     */
    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> all = new ArrayList<>(first.toAabbs());
        for (VoxelShape s : others) all.addAll(s.toAabbs());
        return all.isEmpty() ? EMPTY : new VoxelShape(all);
    }

    /**
     * Whether op(first, second) covers any volume. Exact for AND / OR / TRUE / FALSE; for the
     * one-sided ops the answer is "the kept side is non-empty and not fully inside the other".
     */
    public static boolean joinIsNotEmpty(VoxelShape first, VoxelShape second, BooleanOp op) {
        boolean a = !first.isEmpty(), b = !second.isEmpty();
        if (op == BooleanOp.AND) {
            if (!a || !b) return false;
            for (AABB x : first.toAabbs())
                for (AABB y : second.toAabbs())
                    if (x.intersects(y)) return true;
            return false;
        }
        if (op == BooleanOp.OR) return a || b;
        if (op == BooleanOp.TRUE) return true;
        if (op == BooleanOp.FALSE) return false;
        if (op == BooleanOp.ONLY_FIRST) return a && !covers(second, first);
        if (op == BooleanOp.ONLY_SECOND) return b && !covers(first, second);
        if (op == BooleanOp.NOT_SAME) return (a && !covers(second, first)) || (b && !covers(first, second));
        return op.apply(a, b);
    }

    /**
     * Each inner box must fit inside a single outer box, so a box covered only by two outer boxes
     * together counts as uncovered, unlike Minecraft's exact volume test.
     */
    private static boolean covers(VoxelShape outer, VoxelShape inner) {
        for (AABB i : inner.toAabbs()) {
            boolean inside = false;
            for (AABB o : outer.toAabbs()) {
                if (o.minX <= i.minX && o.minY <= i.minY && o.minZ <= i.minZ && o.maxX >= i.maxX && o.maxY >= i.maxY && o.maxZ >= i.maxZ) {
                    inside = true;
                    break;
                }
            }
            if (!inside) return false;
        }
        return true;
    }
}
