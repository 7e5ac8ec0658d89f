// Stand-in for the host API type net.minecraft.client.gui.components.Renderable (skeleton; no registry serves it).
package net.minecraft.client.gui.components;

public class Renderable {
}
