// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForge: the game event bus (a real bus from net.neoforged:bus).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class NeoForge {
    /**
     * NeoForge's bus starts shut down; this one posts from the start.
     */
    public static final IEventBus EVENT_BUS = BusBuilder.builder()
            .classChecker(eventType -> {
                if (IModBusEvent.class.isAssignableFrom(eventType)) {
                    throw new IllegalArgumentException(eventType.getName() + " is a mod bus event and cannot be used on the game bus");
                }
            })
            .build();

    private NeoForge() {
    }
}
