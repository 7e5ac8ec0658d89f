package net.lannefen.liberanimalium.body.nav.noise;

import java.util.Map;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.SoundKind;
import net.minecraft.core.Holder;
import net.minecraft.world.level.gameevent.GameEvent;

/**
 * Which world events a body hears, and as what {@code SoundKind}: the vanilla
 * events in the table, plus {@link FaunaGameEvents#CALL} as a vocal sound.
 * Anything else is silence.
 */
public final class NoiseKind {

	private NoiseKind() {
	}

	/**
	 * Map.ofEntries rejects duplicate keys, so listing an event twice fails when the class loads.
	 * The map is also immutable.
	 */
	private static final Map<Holder<GameEvent>, SoundKind> EVENTS = Map.ofEntries(
			Map.entry(GameEvent.ENTITY_DAMAGE, SoundKind.COMBAT),
			Map.entry(GameEvent.ENTITY_DIE, SoundKind.COMBAT),
			Map.entry(GameEvent.PROJECTILE_SHOOT, SoundKind.COMBAT),
			Map.entry(GameEvent.PROJECTILE_LAND, SoundKind.COMBAT),
			Map.entry(GameEvent.EXPLODE, SoundKind.COMBAT),
			Map.entry(GameEvent.BLOCK_PLACE, SoundKind.CONSTRUCTION),
			Map.entry(GameEvent.BLOCK_CHANGE, SoundKind.CONSTRUCTION),
			Map.entry(GameEvent.BLOCK_DESTROY, SoundKind.CONSTRUCTION),
			Map.entry(GameEvent.BLOCK_ACTIVATE, SoundKind.CONSTRUCTION),
			Map.entry(GameEvent.CONTAINER_OPEN, SoundKind.CONSTRUCTION),
			Map.entry(GameEvent.STEP, SoundKind.LOCOMOTION),
			Map.entry(GameEvent.SWIM, SoundKind.LOCOMOTION),
			Map.entry(GameEvent.ELYTRA_GLIDE, SoundKind.LOCOMOTION),
			Map.entry(GameEvent.ENTITY_MOUNT, SoundKind.LOCOMOTION),
			Map.entry(GameEvent.EAT, SoundKind.FORAGING),
			Map.entry(GameEvent.DRINK, SoundKind.FORAGING),
			Map.entry(GameEvent.ENTITY_INTERACT, SoundKind.FORAGING),
			Map.entry(GameEvent.ITEM_INTERACT_FINISH, SoundKind.FORAGING));

	/** The sound kind a {@code gameEvent} represents, or {@code null} for none. */
	public static @Nullable SoundKind classify(Holder<GameEvent> gameEvent) {
		// CALL is matched by its id rather than through the table, and takes precedence over any
		// table entry.
		if (gameEvent.is(FaunaGameEvents.CALL.id())) return SoundKind.VOCAL;
		// Unmapped events return null, which callers treat as silence.
		return EVENTS.get(gameEvent);
	}

	/** {@code true} if this event is one a body can hear. */
	public static boolean isRelevant(Holder<GameEvent> gameEvent) {
		// Agrees with classify: this is true exactly when classify returns non-null, because the
		// table holds no null values.
		return gameEvent.is(FaunaGameEvents.CALL.id()) || EVENTS.containsKey(gameEvent);
	}
}
