/*
 * Static publish-subscribe hub for fauna interactions; listeners subscribe, and post builds one
 * Event record and hands it to each listener in subscription order.
 */
package net.lannefen.liberanimalium.progression;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public final class FaunaInteractionEvents {

    private FaunaInteractionEvents() {
    }

    public enum Type {
        MOUNTED,
        WITNESSED_ABILITY,
        STRUGGLE_WON,
        ASK_ANSWERED
    }

    public record Event(Type type, @Nullable Player player, FaunaBase body, @Nullable Object context) {
    }

    /**
     * Copy-on-write lets listeners subscribe or be cleared during a post; the running loop keeps
     * iterating its old snapshot.
     */
    private static final List<Consumer<Event>> LISTENERS = new CopyOnWriteArrayList<>();

    public static void subscribe(Consumer<Event> listener) {
        LISTENERS.add(listener);
    }

    public static void clearListeners() {
        LISTENERS.clear();
    }

    public static void post(Type type, @Nullable Player player, FaunaBase body, @Nullable Object context) {
        // Null bodies and client-side bodies are dropped, and no record is built when nobody
        // listens.
        if (body == null || body.isClientSide() || LISTENERS.isEmpty()) {
            return;
        }
        Event event = new Event(type, player, body, context);
        for (Consumer<Event> listener : LISTENERS) {
            listener.accept(event);
        }
    }
}
