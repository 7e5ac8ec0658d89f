// Stand-in for the host API type net.minecraft.client.gui.screens.inventory.AbstractContainerScreen (skeleton; no registry serves it).
package net.minecraft.client.gui.screens.inventory;

public class AbstractContainerScreen {
}
