// Stand-in for the host API type net.neoforged.neoforge.client.event.RegisterColorHandlersEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.client.event;

public class RegisterColorHandlersEvent {
    public static class Item {
    }
}
