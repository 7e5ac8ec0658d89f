// Stand-in for Minecraft's net.minecraft.world.phys.shapes.BooleanOp: only what this project calls.
package net.minecraft.world.phys.shapes;

/**
 * Only seven of the sixteen operations that Minecraft's BooleanOp defines exist here.
 */
@FunctionalInterface
public interface BooleanOp {
    BooleanOp FALSE = (a, b) -> false;
    BooleanOp AND = (a, b) -> a && b;
    BooleanOp OR = (a, b) -> a || b;
    BooleanOp ONLY_FIRST = (a, b) -> a && !b;
    BooleanOp ONLY_SECOND = (a, b) -> b && !a;
    BooleanOp NOT_SAME = (a, b) -> a != b;
    BooleanOp TRUE = (a, b) -> true;

    boolean apply(boolean first, boolean second);
}
