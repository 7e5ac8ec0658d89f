// Stand-in for the host API type net.neoforged.neoforge.client.event.ScreenEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.client.event;

public class ScreenEvent {
    public static class Opening {
    }
}
