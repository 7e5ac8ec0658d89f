// Stand-in for the host API type net.minecraft.client.gui.ComponentPath (skeleton; no registry serves it).
package net.minecraft.client.gui;

public class ComponentPath {
}
