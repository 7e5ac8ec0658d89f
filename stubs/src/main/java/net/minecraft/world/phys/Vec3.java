// Stand-in for the host API type net.minecraft.world.phys.Vec3 (skeleton; no registry serves it).
package net.minecraft.world.phys;

public class Vec3 {
}
