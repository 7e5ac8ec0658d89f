// Stand-in for the host API type net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType (skeleton; no registry serves it).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureProcessorType {
}
