package net.lannefen.liberanimalium.compat;

import net.lannefen.liberanimalium.compat.v21.GameEventsImpl;
import net.lannefen.liberanimalium.platform.registry.RegEntry;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.gameevent.GameEvent;

/**
 * Game events registrados por la biblioteca.
 */
public final class GameEvents {

    private GameEvents() {}

    /** Crea un game event con el nombre y radio dados. */
    public static GameEvent create(String id, int range) {
        // range is the notification radius in blocks.
        return GameEventsImpl.create(id, range);
    }

    /** Emite el {@code GameEvent} dado desde la entidad. */
    public static void send(Entity entity, RegEntry<GameEvent> gameEvent) {
        // send takes a RegEntry, so an event made by create must be registered before it can be
        // sent.
        GameEventsImpl.send(entity, gameEvent);
    }
}
