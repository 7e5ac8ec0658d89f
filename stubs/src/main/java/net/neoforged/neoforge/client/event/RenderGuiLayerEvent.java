// Stand-in for the host API type net.neoforged.neoforge.client.event.RenderGuiLayerEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.client.event;

public class RenderGuiLayerEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
