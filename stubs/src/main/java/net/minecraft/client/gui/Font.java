// Stand-in for the host API type net.minecraft.client.gui.Font (skeleton; no registry serves it).
package net.minecraft.client.gui;

public class Font {
}
