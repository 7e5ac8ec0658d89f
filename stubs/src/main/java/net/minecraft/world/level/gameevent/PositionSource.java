// Stand-in for the host API type net.minecraft.world.level.gameevent.PositionSource (skeleton; no registry serves it).
package net.minecraft.world.level.gameevent;

public class PositionSource {
}
