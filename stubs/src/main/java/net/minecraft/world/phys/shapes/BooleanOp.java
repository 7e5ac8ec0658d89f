// Stand-in for the host API type net.minecraft.world.phys.shapes.BooleanOp (skeleton; no registry serves it).
package net.minecraft.world.phys.shapes;

public class BooleanOp {
}
