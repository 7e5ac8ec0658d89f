package net.lannefen.liberanimalium.chassis;

import java.util.function.Consumer;

import net.lannefen.liberanimalium.platform.event.Event;

/**
 * The per-living-tick event: listeners that must run every tick a fauna body
 * lives subscribe here. Listeners doing one-sided work should check
 * {@code body.level().isClientSide()}.
 */
public final class FaunaTick {
    private FaunaTick() {}

    public static final Event<Consumer<FaunaBase>> LIVING = new Event<>(Consumer.class);

    static void fire(FaunaBase body) {
        // Listeners run in the order LIVING.all() returns them. An exception from one stops the
        // rest for that tick.
        for (Consumer<FaunaBase> listener : LIVING.all()) listener.accept(body);
    }
}
