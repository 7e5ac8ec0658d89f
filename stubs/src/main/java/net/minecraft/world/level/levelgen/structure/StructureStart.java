// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureStart: only what this project calls.
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null);

    private final Structure structure;
    private final BoundingBox box;

    public StructureStart(Structure structure) {
        this(structure, new BoundingBox(0, 0, 0, 0, 0, 0));
    }

    public StructureStart(Structure structure, BoundingBox box) {
        this.structure = structure;
        this.box = box;
    }

    public Structure getStructure() { return structure; }

    /**
     * Valid here means a structure is set, while in Minecraft a start is valid when it holds any
     * piece.
     */
    public boolean isValid() { return structure != null; }

    public BoundingBox getBoundingBox() { return box; }
}
