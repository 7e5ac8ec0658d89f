// Stand-in for the host API type net.minecraft.world.item.context.UseOnContext (skeleton; no registry serves it).
package net.minecraft.world.item.context;

public class UseOnContext {
}
