// Stand-in for the host API type net.minecraft.world.phys.shapes.CollisionContext (skeleton; no registry serves it).
package net.minecraft.world.phys.shapes;

public class CollisionContext {
}
