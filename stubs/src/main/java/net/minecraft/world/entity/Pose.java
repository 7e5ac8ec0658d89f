// Stand-in for the host API type net.minecraft.world.entity.Pose (skeleton; no registry serves it).
package net.minecraft.world.entity;

public class Pose {
}
