// Stand-in for the host API type net.neoforged.neoforge.event.tick.LevelTickEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.event.tick;

public class LevelTickEvent {
    public static class Post {
    }
}
