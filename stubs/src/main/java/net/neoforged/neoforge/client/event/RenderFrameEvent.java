// Stand-in for the host API type net.neoforged.neoforge.client.event.RenderFrameEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.client.event;

public class RenderFrameEvent {
}
