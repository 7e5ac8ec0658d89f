package net.lannefen.bookofdragons.client;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;

/**
 * Holds only a static hook. The volatile field lets a hook set on one thread be seen on another
 * without locking.
 */
public final class DevTools {
    /** Development hook that receives a screen; null when unused. */
    public static volatile Consumer<Screen> crucible;
    private DevTools() {}
}
