// Stand-in for the host API type net.minecraft.core.dispenser.DispenseItemBehavior (skeleton; no registry serves it).
package net.minecraft.core.dispenser;

public class DispenseItemBehavior {
}
