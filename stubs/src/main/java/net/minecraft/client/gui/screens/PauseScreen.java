// Stand-in for the host API type net.minecraft.client.gui.screens.PauseScreen (skeleton; no registry serves it).
package net.minecraft.client.gui.screens;

public class PauseScreen {
}
