// Stand-in for the host API type net.minecraft.client.gui.components.events.GuiEventListener (skeleton; no registry serves it).
package net.minecraft.client.gui.components.events;

public class GuiEventListener {
}
