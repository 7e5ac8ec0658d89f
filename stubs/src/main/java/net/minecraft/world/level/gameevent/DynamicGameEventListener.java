// Stand-in for Minecraft's net.minecraft.world.level.gameevent.DynamicGameEventListener: only what this project calls.
package net.minecraft.world.level.gameevent;

import net.minecraft.server.level.ServerLevel;

/** Registers its listener with a server level (add) and withdraws it (remove). */
public class DynamicGameEventListener<T extends GameEventListener> {
    private final T listener;

    public DynamicGameEventListener(T listener) {
        this.listener = listener;
    }

    public T getListener() { return listener; }

    public void add(ServerLevel level) { level.registerGameEventListener(listener); }

    public void remove(ServerLevel level) { level.unregisterGameEventListener(listener); }

    public void move(ServerLevel level) { level.registerGameEventListener(listener); }
}
