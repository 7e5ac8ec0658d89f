// Stand-in for the host API type net.minecraft.client.gui.screens.inventory.MenuAccess (skeleton; no registry serves it).
package net.minecraft.client.gui.screens.inventory;

public class MenuAccess {
}
