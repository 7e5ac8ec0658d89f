// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure: only what this project calls.
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
