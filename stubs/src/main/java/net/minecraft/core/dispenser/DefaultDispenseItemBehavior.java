// Stand-in for the host API type net.minecraft.core.dispenser.DefaultDispenseItemBehavior (skeleton; no registry serves it).
package net.minecraft.core.dispenser;

public class DefaultDispenseItemBehavior {
}
