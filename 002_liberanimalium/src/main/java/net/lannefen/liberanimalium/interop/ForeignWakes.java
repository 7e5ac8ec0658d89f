package net.lannefen.liberanimalium.interop;

import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import net.minecraft.world.entity.EntityType;

/** Adds this mod's entity types to the Wakes mod's mob blacklist, reached reflectively. */
public final class ForeignWakes {

	private ForeignWakes() {
	}

	/** The entity types to keep on the blacklist. */
	private static final Set<EntityType<?>> OURS = new ReferenceOpenHashSet<>();

	/** Set once Wakes or its blacklist turns out to be unusable; no further attempts are made. */
	private static boolean absent;
	private static Method leftAlone;
	/** The blacklist that last received our types. */
	private static Object filled;

	public static void own(EntityType<?> type) {
		if (OURS.add(type)) {
			// Clearing filled makes the next look add the new type even to a set that already got
			// the others.
			filled = null;
			look();
		}
	}

	/** Adds our entity types to the current blacklist, unless that same set already has them. */
	public static void look() {
		// Nothing is looked up before the first type is owned.
		if (absent || OURS.isEmpty()) return;
		try {
			if (leftAlone == null) {
				leftAlone = Class.forName("com.leclowndu93150.wakes.config.WakesConfig").getMethod("getMobBlacklist");
			}
			Object set = leftAlone.invoke(null);
			// Identity check: the same set is skipped, while a replacement set, e.g. after a
			// config reload, is filled again.
			if (set == filled) return;
			if (!(set instanceof Set)) {
				// A getter that returns something other than a Set disables all further attempts.
				absent = true;
				return;
			}
			((Set) set).addAll(OURS);
			filled = set;
		} catch (InvocationTargetException ignored) {
			// The getter itself failed; the next call tries again.
		} catch (ReflectiveOperationException | LinkageError | UnsupportedOperationException gone) {
			// Wakes is missing, its API differs, or the blacklist cannot be changed.
			absent = true;
		}
	}
}
