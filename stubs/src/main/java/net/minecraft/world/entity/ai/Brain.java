// Stand-in for the host API type net.minecraft.world.entity.ai.Brain (skeleton; no registry serves it).
package net.minecraft.world.entity.ai;

public class Brain {
}
