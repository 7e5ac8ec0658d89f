// Stand-in for the host API type net.neoforged.neoforge.event.level.LevelEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.event.level;

public class LevelEvent {
    public static class Unload {
    }
}
