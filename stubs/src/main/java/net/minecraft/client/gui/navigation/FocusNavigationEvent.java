// Stand-in for Minecraft's net.minecraft.client.gui.navigation.FocusNavigationEvent: why focus is moving (tab, arrow, first focus).
package net.minecraft.client.gui.navigation;

public interface FocusNavigationEvent {
    record TabNavigation(boolean forward) implements FocusNavigationEvent {
    }

    record ArrowNavigation(int direction) implements FocusNavigationEvent {
    }

    class InitialFocus implements FocusNavigationEvent {
    }
}
