// Stand-in for the host API type net.minecraft.world.level.levelgen.structure.Structure (skeleton; no registry serves it).
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
