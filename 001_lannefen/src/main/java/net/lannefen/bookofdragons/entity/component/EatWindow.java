package net.lannefen.bookofdragons.entity.component;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.lannefen.liberanimalium.anim.core.model.RigFile;

/**
 * The length of the eat animation, read from the rig, so the animator and the
 * eating timer agree.
 *
 * <p>A bite lasts {@code eat}'s length plus {@link #LEAD_TICKS}.
 */
public final class EatWindow {

	private EatWindow() {}

	/** The eat clip's name; the full clip ID is {@code animation.<id>.eat}. */
	private static final String CLIP = "eat";

	/** The animation pipeline's tick rate. */
	private static final float TICKS_PER_SECOND = 20f;

	/** Blend time, in ticks. */
	public static final int BLEND_TICKS = 6;

	/** Lead time added to every bite's lock, in ticks. */
	public static final int LEAD_TICKS = 8;

	/** The bite lock used when the rig or its eat clip can't be read. */
	public static final int FALLBACK_TICKS = 47;

	/**
	 * Keyed by species and touched only inside the synchronized ticks(), so the plain HashMap is
	 * not shared unguarded. Failed reads cache the fallback as well, so a species' rig is read at
	 * most once.
	 */
	private static final Map<String, Integer> CACHE = new HashMap<>();

	/**
	 * A species' bite lock, in ticks: its eat clip's length plus {@link #LEAD_TICKS}.
	 * Read once per species, then cached; a missing rig or clip gives the fallback
	 * rather than a crash.
	 */
	public static synchronized int ticks(String species) {
		return CACHE.computeIfAbsent(species, EatWindow::read);
	}

	/** Seconds → ticks, rounded, floored at one tick, plus the lead. */
	private static int ticksOf(double seconds) {
		// For example, a 1.5 s clip gives 30 ticks plus 8 lead, so 38. A clip under 0.025 s rounds
		// to 0, is floored to 1, and gives 9.
		return Math.max(1, Math.round((float) seconds * TICKS_PER_SECOND)) + LEAD_TICKS;
	}

	private static int read(String species) {
		try (InputStream in = net.lannefen.liberanimalium.body.SpeciesAssets
				.openFor("bookofdragons", EatWindow.class, net.lannefen.liberanimalium.body.CompiledFiles.rig(species))) {
			if (in == null) return FALLBACK_TICKS;
			String name = "animation." + species + "." + CLIP;
			for (var clip : RigFile.read(in.readAllBytes()).clips()) {
				if (clip.name().equals(name)) {
					// A zero or negative clip length counts the same as a missing clip.
					return clip.length() > 0 ? ticksOf(clip.length()) : FALLBACK_TICKS;
				}
			}
			return FALLBACK_TICKS;
		} catch (java.io.IOException | RuntimeException e) {
			return FALLBACK_TICKS;
		}
	}
}
