// Stand-in for the host API type net.minecraft.world.MenuProvider (skeleton; no registry serves it).
package net.minecraft.world;

public class MenuProvider {
}
