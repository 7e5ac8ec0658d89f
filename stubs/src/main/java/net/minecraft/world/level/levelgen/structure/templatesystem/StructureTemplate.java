// Stand-in for the host API type net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate (skeleton; no registry serves it).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplate {
    public static class StructureBlockInfo {
    }
}
