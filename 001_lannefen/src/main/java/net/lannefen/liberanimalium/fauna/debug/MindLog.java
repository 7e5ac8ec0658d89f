package net.lannefen.liberanimalium.fauna.debug;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.platform.Logs;

import org.slf4j.Logger;

/**
 * The mind's narrative log, in three streams: DRIVE (the holder changing and the bids behind it), STATE (a
 * pairing's standing changing under one mind, logged only on change) and EVENT (named mind actions). Gated on
 * the same switch as {@link TameLog}.
 */
public final class MindLog {
	private static final Logger LOG = Logs.get("MINDLOG");

	/** Last STATE line per (animal, other): change-triggered, so nothing re-narrates a held standing. */
	private static final Map<UUID, Map<UUID, String>> LAST = new HashMap<>();

	/**
	 * The class only has static members and is never instantiated.
	 */
	private MindLog() {}

	/** Shares the tame log's switch. */
	public static boolean on() {
		return TameLog.on();
	}

	/** DRIVE: a holder transition with the bids that produced it. */
	public static void holder(String species, UUID animal, String from, String to, String bids, @Nullable UUID subject, long gameTime) {
		// Every stream is silent unless the tame log's switch is on.
		if (!on()) {
			return;
		}
		LOG.info("{} {} t={} DRIVE {} -> {} subject={} bids {}", species, animal, gameTime, from, to, subject, bids);
	}

	/** STATE: one change in a pairing's standing under this mind, with its numbers. */
	public static void standing(String species, UUID animal, UUID other, String state, String numbers, long gameTime) {
		if (!on()) {
			return;
		}
		// A map per animal is created lazily on its first STATE line while logging is on.
		Map<UUID, String> last = LAST.computeIfAbsent(animal, id -> new HashMap<>());
		// put returns the previous state and stores the new one either way. The first state for a
		// pair always logs, because there is no previous. While logging is off, nothing is stored.
		if (state.equals(last.put(other, state))) {
			return;
		}
		LOG.info("{} {} {} t={} STATE {} | {}", species, animal, other, gameTime, state, numbers);
	}

	/** EVENT: a named mind action. */
	public static void event(String species, UUID animal, @Nullable UUID other, String what, long gameTime) {
		if (!on()) {
			return;
		}
		// other may be null; it then prints as "null".
		LOG.info("{} {} {} t={} {}", species, animal, other, gameTime, what);
	}
}
