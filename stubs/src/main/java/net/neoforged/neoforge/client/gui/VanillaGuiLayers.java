// Stand-in for the host API type net.neoforged.neoforge.client.gui.VanillaGuiLayers (skeleton; no registry serves it).
package net.neoforged.neoforge.client.gui;

public class VanillaGuiLayers {
}
