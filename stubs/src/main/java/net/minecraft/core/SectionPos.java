// Stand-in for Minecraft's net.minecraft.core.SectionPos: only what this project calls.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    public SectionPos(int x, int y, int z) { super(x, y, z); }

    public static SectionPos of(BlockPos pos) {
        return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }

    public static int blockToSectionCoord(int c) { return c >> 4; }

    public static int blockToSectionCoord(double c) { return ((int) Math.floor(c)) >> 4; }

    public static int sectionToBlockCoord(int c) { return c << 4; }

    public static int sectionToBlockCoord(int c, int offset) { return (c << 4) + offset; }

    public static int sectionRelative(int c) { return c & 15; }

    public int x() { return getX(); }

    public int y() { return getY(); }

    public int z() { return getZ(); }
}
