package net.lannefen.liberanimalium.anim.core.molang;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lannefen.liberanimalium.anim.api.SignalView;

/**
 * Bridge between the engine's {@link SignalView} and the Molang {@code query.} namespace: each
 * signal name is registered as a {@code query.<name>} variable that reads the currently bound view.
 *
 * <p>Two registration entry points, two shapes:
 *
 * <ul>
 *   <li>{@link #install(List)} registers one supplier per name: scalarValue (as a double) first,
 *       boolValue as 0/1 second, 0 if nothing has been bound yet. Use this when the names carry no
 *       enum choices.</li>
 *   <li>{@link #install(List, Map)} additionally registers one per-choice bool query per enum
 *       signal: {@code query.<signal>_<choice>} reads the bound view's current enum value and
 *       returns 1.0 when it matches, 0.0 otherwise or when unbound. It then runs
 *       {@link #install(List)} for the plain names.</li>
 * </ul>
 *
 * <p>{@link #bind(SignalView)} swaps the read source; registered queries read whatever view is
 * bound at evaluation time.
 */
public final class AnimQueries {
	/** The Molang query-method prefix ({@code query.<name>}) used to namespace every keyword. */
	public static final String PREFIX = "query.";

	private AnimQueries() {}

	/** The bound read source; null when unbound (a read returns 0 rather than throwing). */
	private static volatile SignalView current;
	/** Keyword names already installed (scalar/bool forwarders) — re-register on change. */
	private static volatile List<String> installed = List.of();
	/** The last-installed signal → enum-choices map (per-choice bool queries). */
	private static volatile Map<String, List<String>> installedChoices = Map.of();

	/**
	 * Register {@code query.<name>} per signal name AND the per-choice bool keywords for every
	 * enum signal in {@code enums} (a signal name → its declared choices). Each per-choice
	 * {@code query.<signal>_<choice>} is 1.0 while the bound value is {@code <choice>}, else 0.
	 */
	public static synchronized void install(List<String> signalNames, Map<String, List<String>> enums) {
		// Value equality against the last installed map, so an equal map built afresh skips
		// re-registration while any changed choice re-registers every enum key.
		if (!enums.equals(installedChoices)) {
			for (Map.Entry<String, List<String>> e : enums.entrySet()) {
				String signal = e.getKey();
				for (String choice : e.getValue()) {
					// Lower-cased with Locale.ROOT to match the lower-cased text Expression
					// parses; signal "Gait" with choice "Trot" gives "query.gait_trot".
					String key = PREFIX + (signal + "_" + choice).toLowerCase(Locale.ROOT);
					Molang.variable(key).set(() -> {
						// Read the volatile once so a bind(null) between the check and the call
						// cannot null the view mid-read.
						SignalView v = current;
						if (v == null) return 0.0;
						String value = v.enumValue(signal);
						return (value != null && value.equalsIgnoreCase(choice)) ? 1.0 : 0.0;
					});
				}
			}
			// Stored as a copy so later edits to the caller's map cannot make the equality check
			// above pass when it should not.
			installedChoices = Map.copyOf(enums);
		}
		// Runs even when the choices were unchanged; the plain names have their own skip check.
		install(signalNames);
	}

	/**
	 * Register one {@code query.<name>} per signal name on {@link Molang}'s variable table.
	 * Skipped when the names match the last install; a name the bound view has no value for
	 * reads 0.
	 */
	public static synchronized void install(List<String> signalNames) {
		// List equality is order-sensitive: the same names in another order register again.
		if (signalNames.equals(installed)) return;
		for (String name : signalNames) {
			String key = PREFIX + name.toLowerCase(Locale.ROOT);
			// The view is asked with the original-case name; only the key is lower-cased.
			Molang.variable(key).set(() -> {
				SignalView v = current;
				if (v == null) return 0.0;
				Float scalar = v.scalarValue(name);
				// A scalar wins over a bool when the view has both for one name.
				if (scalar != null) return scalar.doubleValue();
				Boolean flag = v.boolValue(name);
				return (flag != null && flag) ? 1.0 : 0.0;
			});
		}
		// Published only after every supplier is registered.
		installed = List.copyOf(signalNames);
	}

	/** Set the read source (null unbinds). */
	public static void bind(SignalView view) {
		current = view;
	}

	/** The bound view, or null when unbound. */
	public static SignalView bound() {
		return current;
	}

	/** Whether {@code queryName} (with or without the {@code query.} prefix) is a keyword installed by the last {@link #install(List)}. */
	public static boolean isInstalled(String queryName) {
		// Prefix stripping is case-sensitive, but the name match is not; per-choice keys are never
		// matched here.
		String bare = queryName.startsWith(PREFIX) ? queryName.substring(PREFIX.length()) : queryName;
		for (String name : installed) {
			if (name.equalsIgnoreCase(bare)) return true;
		}
		return false;
	}

	/** The installed keyword names (without the {@code query.} prefix). */
	public static List<String> installed() {
		return installed;
	}
}
