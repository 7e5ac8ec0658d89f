// Stand-in for the host API type net.minecraft.client.gui.components.Button (skeleton; no registry serves it).
package net.minecraft.client.gui.components;

public class Button {
}
