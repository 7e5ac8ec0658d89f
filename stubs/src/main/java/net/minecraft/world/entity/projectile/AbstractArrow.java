// Stand-in for the host API type net.minecraft.world.entity.projectile.AbstractArrow (skeleton; no registry serves it).
package net.minecraft.world.entity.projectile;

public class AbstractArrow {
}
