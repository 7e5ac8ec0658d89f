// Stand-in for the host API type net.minecraft.world.entity.ai.control.LookControl (skeleton; no registry serves it).
package net.minecraft.world.entity.ai.control;

public class LookControl {
}
