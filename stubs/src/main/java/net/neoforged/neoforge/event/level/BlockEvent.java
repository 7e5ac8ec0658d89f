// Stand-in for the host API type net.neoforged.neoforge.event.level.BlockEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.event.level;

public class BlockEvent {
    public static class BreakEvent {
    }
    public static class EntityPlaceEvent {
    }
}
