// Stand-in for the host API type net.neoforged.neoforge.client.event.ViewportEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.client.event;

public class ViewportEvent {
    public static class ComputeCameraAngles {
    }
    public static class ComputeFov {
    }
}
