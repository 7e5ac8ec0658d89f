// Stand-in for the host API type net.minecraft.client.gui.navigation.FocusNavigationEvent (skeleton; no registry serves it).
package net.minecraft.client.gui.navigation;

public class FocusNavigationEvent {
}
