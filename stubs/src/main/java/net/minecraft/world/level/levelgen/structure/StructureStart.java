// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureStart: only what this project calls.
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null);

    private final Structure structure;

    public StructureStart(Structure structure) {
        this.structure = structure;
    }

    public Structure getStructure() { return structure; }

    public boolean isValid() { return structure != null; }
}
