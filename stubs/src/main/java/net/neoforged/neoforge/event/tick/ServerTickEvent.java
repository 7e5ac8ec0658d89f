// Stand-in for the host API type net.neoforged.neoforge.event.tick.ServerTickEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.event.tick;

public class ServerTickEvent {
    public static class Post {
    }
}
