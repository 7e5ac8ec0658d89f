// Stand-in for the host API type net.neoforged.neoforge.client.event.RenderLevelStageEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.client.event;

public class RenderLevelStageEvent {
    public static class Stage {
    }
}
