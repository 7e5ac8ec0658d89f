// Stand-in for the host API type net.neoforged.neoforge.event.level.ChunkEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.event.level;

public class ChunkEvent {
    public static class Load {
    }
    public static class Unload {
    }
}
