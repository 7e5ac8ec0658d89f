package net.lannefen.liberanimalium.interop;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/** Hides Punchy's first-person arms through its renderer, found reflectively when Punchy is installed. */
public final class ForeignArms {

	private ForeignArms() {
	}

	/**
	 * Only look() is synchronized; the other members assume one calling thread.
	 */
	private static boolean looked;
	private static MethodHandle punchyHidden;
	private static boolean wanted;
	/** What we last asked of Punchy. */
	private static boolean aside;

	public static boolean present() {
		if (!looked) look();
		return punchyHidden != null;
	}

	/** Asks for the arms to be hidden on the next frame. */
	public static void want() {
		wanted = true;
	}

	/** Hides the arms when they are wanted hidden or expected hidden, and shows them again only after we hid them. */
	public static void frame(boolean expected) {
		if (!present()) return;
		boolean hide = wanted || expected;
		wanted = false;
		// With nothing wanted and nothing hidden by us, no call is made, so arms hidden by
		// something else are left alone.
		if (!hide && !aside) return;
		try {
			punchyHidden.invoke(hide);
			// Updated only after the call succeeded.
			aside = hide;
		} catch (Throwable broken) {
			// Dropping the handle makes present() false, so no further calls are made.
			punchyHidden = null;
		}
	}

	private static synchronized void look() {
		if (looked) return;
		try {
			// Loaded without initializing the class; only the handle lookup touches it.
			Class<?> renderer = Class.forName("punchy.client.render.PunchyArmRenderer", false, ForeignArms.class.getClassLoader());
			punchyHidden = MethodHandles.publicLookup().findStatic(renderer, "setFirstPersonHidden", MethodType.methodType(void.class, boolean.class));
		} catch (ReflectiveOperationException | LinkageError absent) {
			punchyHidden = null;
		}
		looked = true;
	}
}
