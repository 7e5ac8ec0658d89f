// Stand-in for the host API type net.minecraft.world.Difficulty (skeleton; no registry serves it).
package net.minecraft.world;

public class Difficulty {
}
