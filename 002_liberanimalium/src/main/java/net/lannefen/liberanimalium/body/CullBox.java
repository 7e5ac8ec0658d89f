package net.lannefen.liberanimalium.body;

import java.util.List;

import net.minecraft.world.phys.AABB;

/**
 * The render box of a fauna: its own box unioned with its parts' boxes, grown by a margin that
 * scales with the body's width.
 */
public final class CullBox {
    private CullBox() { }

    /** Blocks of margin per block of body width. */
    public static final double MARGIN_PER_WIDTH = 3.0;

    /** The margin's floor, in blocks. */
    public static final double MARGIN_BLOCKS = 3.0;

    /** The union of the body box and the part boxes, grown by {@link #margin} on every side. */
    public static AABB of(AABB body, List<AABB> parts, double width) {
        // Starting from the body box means an empty parts list yields the body box grown by the
        // margin.
        double minX = body.minX, minY = body.minY, minZ = body.minZ;
        double maxX = body.maxX, maxY = body.maxY, maxZ = body.maxZ;
        for (AABB part : parts) {
            if (part.minX < minX) minX = part.minX;
            if (part.minY < minY) minY = part.minY;
            if (part.minZ < minZ) minZ = part.minZ;
            if (part.maxX > maxX) maxX = part.maxX;
            if (part.maxY > maxY) maxY = part.maxY;
            if (part.maxZ > maxZ) maxZ = part.maxZ;
        }
        double m = margin(width);
        return new AABB(minX - m, minY - m, minZ - m, maxX + m, maxY + m, maxZ + m);
    }

    public static double margin(double width) {
        // Example: a width of 2 gives 2 * 3 + 3 = 9 blocks on every side.
        return width * MARGIN_PER_WIDTH + MARGIN_BLOCKS;
    }
}
