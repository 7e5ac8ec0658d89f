// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: only what this project calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** A shape held as a list of boxes. */
public class VoxelShape {
    private final List<AABB> boxes;

    protected VoxelShape(List<AABB> boxes) { this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes)); }

    public boolean isEmpty() { return boxes.isEmpty(); }

    public List<AABB> toAabbs() { return boxes; }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB out = boxes.get(0);
        for (int i = 1; i < boxes.size(); i++) out = out.minmax(boxes.get(i));
        return out;
    }

    public double min(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.POSITIVE_INFINITY;
        double v = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) v = Math.min(v, b.min(axis));
        return v;
    }

    public double max(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.NEGATIVE_INFINITY;
        double v = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) v = Math.max(v, b.max(axis));
        return v;
    }

    public VoxelShape move(double dx, double dy, double dz) {
        if (boxes.isEmpty()) return this;
        List<AABB> out = new ArrayList<>(boxes.size());
        for (AABB b : boxes) out.add(b.move(dx, dy, dz));
        return new VoxelShape(out);
    }

    /**
     * Returns this shape unchanged; Minecraft rebuilds the shape with its boxes merged.
     */
    public VoxelShape optimize() { return this; }

    @Override
    public String toString() { return "VoxelShape" + boxes; }
}
