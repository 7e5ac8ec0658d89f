// Stand-in for the host API type net.minecraft.world.entity.decoration.LeashFenceKnotEntity (skeleton; no registry serves it).
package net.minecraft.world.entity.decoration;

public class LeashFenceKnotEntity {
}
