package net.lannefen.liberanimalium.body.nav.noise;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.compat.GameEvents;
import net.lannefen.liberanimalium.fauna.sense.SenseTuning;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.registry.RegEntry;
import net.lannefen.liberanimalium.platform.registry.Registrar;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.gameevent.GameEvent;

/**
 * The mod's own {@link GameEvent game events} and the tag of events a body can
 * hear through {@link FaunaNoiseListener}.
 */
public final class FaunaGameEvents {

    /**
     * Holds only static registrations and is never instantiated.
     */
    private FaunaGameEvents() {
    }

    /**
     * Built in the static initialiser, so the registrar exists as soon as this class loads;
     * calling the empty register() is what forces that load.
     */
    public static final Registrar<GameEvent> GAME_EVENTS =
            Services.registries().create(Registries.GAME_EVENT, "liberanimalium");

    /**
     * A deliberate vocalisation, fired by {@link #call(FaunaBase)}; its radius
     * comes from {@link SenseTuning#callRadius()}.
     */
    public static final RegEntry<GameEvent> CALL =
            GAME_EVENTS.register("call", () -> GameEvents.create("call", SenseTuning.callRadius()));

    /** The world events a body can hear. */
    public static final TagKey<GameEvent> FAUNA_CAN_LISTEN =
            TagKey.create(Registries.GAME_EVENT,
                    ResourceLocation.fromNamespaceAndPath("liberanimalium", "fauna_can_listen"));

    /** Send the {@link #CALL call} event from {@code body}; a no-op on the client. */
    public static void call(FaunaBase body) {
        // Game event listeners are reached through the server level, so the client copy of the
        // body skips the send.
        if (body.level().isClientSide()) return;
        GameEvents.send(body, CALL);
    }

    /** Hook the common entrypoint calls so the registrar is created. */
    public static void register() {
    }
}
