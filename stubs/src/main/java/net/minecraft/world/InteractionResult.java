// Stand-in for the host API type net.minecraft.world.InteractionResult (skeleton; no registry serves it).
package net.minecraft.world;

public class InteractionResult {
}
