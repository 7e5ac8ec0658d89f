// Stand-in for the host API type net.neoforged.neoforge.client.event.InputEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.client.event;

public class InputEvent {
    public static class InteractionKeyMappingTriggered {
    }
    public static class Key {
    }
    public static class MouseButton {
        public static class Pre {
        }
    }
}
