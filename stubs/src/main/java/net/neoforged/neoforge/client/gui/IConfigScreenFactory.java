// Stand-in for the host API type net.neoforged.neoforge.client.gui.IConfigScreenFactory (skeleton; no registry serves it).
package net.neoforged.neoforge.client.gui;

public class IConfigScreenFactory {
}
