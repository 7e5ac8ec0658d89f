// Stand-in for the host API type net.minecraft.client.gui.screens.MenuScreens (skeleton; no registry serves it).
package net.minecraft.client.gui.screens;

public class MenuScreens {
}
