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
 * The engine's own game events: the {@link #CALL} vibration, sent through {@link GameEvents}, and the tag of
 * game events that fauna listen to.
 */
public final class FaunaGameEvents {

    /**
     * All definitions here share the "faunaengine" namespace, the same one the listen tag below
     * uses.
     */
    public static final Registrar<GameEvent> GAME_EVENTS =
            Services.registries().create(Registries.GAME_EVENT, "faunaengine");

    /** A mob's call, reaching out to the call radius from {@link SenseTuning}. */
    public static final RegEntry<GameEvent> CALL =
            GAME_EVENTS.register("call", () -> GameEvents.create("call", SenseTuning.callRadius()));

    /** The game events that fauna listen to. */
    public static final TagKey<GameEvent> FAUNA_CAN_LISTEN = TagKey.create(Registries.GAME_EVENT,
            ResourceLocation.fromNamespaceAndPath("faunaengine", "fauna_can_listen"));

    /** Sends the call from this body; does nothing on the client. */
    public static void call(FaunaBase body) {
        if (body.level().isClientSide) {
            return;
        }
        // The call goes out from the body's own position as the CALL event, whose radius comes
        // from SenseTuning.
        GameEvents.send(body, CALL);
    }

    /** Loads the definitions. */
    public static void register() {
    }

    /**
     * Holds only static definitions and is never instantiated.
     */
    private FaunaGameEvents() {
    }
}
