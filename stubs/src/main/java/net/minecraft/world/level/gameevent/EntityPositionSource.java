// Stand-in for the host API type net.minecraft.world.level.gameevent.EntityPositionSource (skeleton; no registry serves it).
package net.minecraft.world.level.gameevent;

public class EntityPositionSource {
}
