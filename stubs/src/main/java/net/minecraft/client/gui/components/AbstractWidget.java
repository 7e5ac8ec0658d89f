// Stand-in for the host API type net.minecraft.client.gui.components.AbstractWidget (skeleton; no registry serves it).
package net.minecraft.client.gui.components;

public class AbstractWidget {
}
