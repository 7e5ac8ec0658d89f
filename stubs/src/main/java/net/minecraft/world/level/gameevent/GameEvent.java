// Stand-in for the host API type net.minecraft.world.level.gameevent.GameEvent (skeleton; no registry serves it).
package net.minecraft.world.level.gameevent;

public class GameEvent {
    public static class Context {
    }
}
