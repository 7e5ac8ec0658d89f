// Stand-in for the host API type net.neoforged.neoforge.client.event.EntityRenderersEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.client.event;

public class EntityRenderersEvent {
    public static class RegisterRenderers {
    }
}
