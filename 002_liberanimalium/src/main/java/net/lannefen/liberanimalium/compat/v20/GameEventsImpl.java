/*
 * Creates sculk game events from an id and a notification radius, and emits a registered event
 * from an entity, unwrapping the RegEntry only at the moment of sending.
 */
package net.lannefen.liberanimalium.compat.v20;

import net.lannefen.liberanimalium.platform.registry.RegEntry;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.gameevent.GameEvent;

/**
 * Sculk game events: creation and emission from an entity.
 */
public final class GameEventsImpl {
    private GameEventsImpl() {}

    public static GameEvent create(String id, int notificationRadius) {
        return new GameEvent(id, notificationRadius);
    }

    public static void send(Entity source, RegEntry<GameEvent> event) {
        source.m_146850_(event.get());
    }
}
