/*
 * Creates game events by range and emits them from an entity through the event's registered
 * holder.
 */
package net.lannefen.liberanimalium.compat.v21;

import net.lannefen.liberanimalium.platform.registry.RegEntry;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.gameevent.GameEvent;

public final class GameEventsImpl {

    private GameEventsImpl() {}

    /**
     * The range is the distance within which listeners can pick up the event.
     */
    public static GameEvent create(String id, int range) {
        return new GameEvent(range);
    }

    public static void send(Entity emitter, RegEntry<GameEvent> event) {
        emitter.gameEvent(event.holder());
    }
}
