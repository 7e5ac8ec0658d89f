package net.lannefen.liberanimalium.anim.rig;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Head-tracking parameters: per-slot weights carried along the head and neck chain, and the head's reach.
 *
 * <p>{@code distribution} holds one weight per slot; the last weight holds for any slot past the list.
 * Null or empty reads the built-in ladder.
 *
 * <p>{@code headReach} is clamped to [0,1]; a non-finite value reads as 1.
 */
public record HeadTrackSpec(List<Float> distribution, float headReach) {
	/**
	 * DEFAULT_WEIGHTS is declared further down and is still null while this runs. This list must
	 * therefore be non-empty so the constructor never reads it.
	 */
	public static final HeadTrackSpec DEFAULT = new HeadTrackSpec(List.of(0.25f, 0.30f, 0.35f, 0.40f, 0.45f, 0.50f));

	public HeadTrackSpec {
		// The result is an immutable copy. List.copyOf throws on null elements.
		distribution = distribution == null || distribution.isEmpty() ? DEFAULT_WEIGHTS : List.copyOf(distribution);
		// NaN and infinities become 1. Finite values are clamped, so 1.5 becomes 1 and -0.2
		// becomes 0.
		headReach = Float.isFinite(headReach) ? Math.max(0f, Math.min(1f, headReach)) : 1f;
	}

	/** Spec with a head reach of 1. */
	public HeadTrackSpec(List<Float> distribution) {
		this(distribution, 1f);
	}

	/** Built-in weight ladder. */
	private static final List<Float> DEFAULT_WEIGHTS = List.of(0.25f, 0.30f, 0.35f, 0.40f, 0.45f, 0.50f);

	/** Weight at a slot; the last weight holds past the table. 0 when the ladder is empty. */
	public float weight(int slot) {
		if (distribution.isEmpty()) return 0f;
		// Slots past the end reuse the last weight: slot 9 of the six-weight ladder gives 0.50. A
		// negative slot throws.
		return distribution.get(Math.min(slot, distribution.size() - 1));
	}

	/** Number of slots after the first. */
	public int neckSlots() {
		// For six weights this is 5.
		return Math.max(0, distribution.size() - 1);
	}

	/**
	 * Parse the {@code distribution} weight array and the {@code head_reach} value. Null input, or no
	 * weights with a reach of 1, gives {@link #DEFAULT}.
	 */
	public static HeadTrackSpec parse(JsonObject headtrack) {
		if (headtrack == null) return DEFAULT;
		// A primitive that is not numeric, such as a string, makes getAsFloat throw.
		float reach = headtrack.has("head_reach")
				&& headtrack.get("head_reach").isJsonPrimitive()
				? headtrack.get("head_reach").getAsFloat() : 1f;
		List<Float> dist = new ArrayList<>();
		if (headtrack.has("distribution")
				&& headtrack.get("distribution").isJsonArray()) {
			for (JsonElement el : headtrack.getAsJsonArray("distribution")) {
				// Nested arrays and objects are skipped silently.
				if (el.isJsonPrimitive()) dist.add(el.getAsFloat());
			}
		}
		// An out-of-range reach such as 1.5 misses this shortcut and is clamped to 1 in the
		// constructor.
		if (dist.isEmpty() && reach == 1f) return DEFAULT;
		return new HeadTrackSpec(dist, reach);
	}
}
