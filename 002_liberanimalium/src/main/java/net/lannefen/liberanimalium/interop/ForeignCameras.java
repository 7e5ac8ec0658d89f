package net.lannefen.liberanimalium.interop;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;

/** Turns off Shoulder Surfing and the Perspective API's camera while riding, and turns them back on afterwards if they were on at
 *  mount. Both are reached reflectively. */
public final class ForeignCameras {

	private ForeignCameras() {
	}

	private static boolean looked;

	/** Shoulder Surfing: its API instance, {@code isShoulderSurfing}, {@code changePerspective}, and the two perspective values used. */
	private static Object shoulder;
	private static MethodHandle shoulderActive;
	private static MethodHandle shoulderChange;
	private static Object shoulderPlain;
	private static Object shoulderOwn;

	/** Perspective API: {@code isEnabled} and {@code setEnabled}. */
	private static MethodHandle perspectiveEnabled;
	private static MethodHandle perspectiveEnable;

	/** Whether we are handling a ride, and which cameras were on when it began. */
	private static boolean riding;
	private static boolean shoulderAtMount;
	private static boolean perspectiveAtMount;

	/** Records which cameras are on at mount, unless a ride is already being handled. */
	public static void noteMount() {
		if (!looked) look();
		// A second mount during a ride keeps what the first one recorded.
		if (riding) return;
		shoulderAtMount = shoulderOn();
		perspectiveAtMount = perspectiveOn();
	}

	/** While riding, keeps both cameras off; when the ride ends, turns back on what was on at mount. */
	public static void riding(boolean now) {
		if (!looked) look();
		// Nothing to do when neither camera was found or both have since failed.
		if (shoulderChange == null && perspectiveEnable == null) return;
		if (now) {
			if (!riding) {
				riding = true;
				// OR-ed so that a camera switched on between noteMount and the first riding tick
				// is also restored afterwards.
				shoulderAtMount |= shoulderOn();
				perspectiveAtMount |= perspectiveOn();
			}
			// Checked on every call, so a camera switched on mid-ride is turned off again.
			if (shoulderOn()) shoulderSet(shoulderPlain);
			if (perspectiveOn()) perspectiveSet(false);
		} else if (riding) {
			riding = false;
			if (perspectiveAtMount) perspectiveSet(true);
			// Shoulder surfing comes back only while the camera is still plain third-person back.
			if (shoulderAtMount && Minecraft.getInstance().options.getCameraType() == CameraType.THIRD_PERSON_BACK) shoulderSet(shoulderOwn);
			// Cleared so the next ride does not inherit this ride's state through the OR above.
			shoulderAtMount = false;
			perspectiveAtMount = false;
		}
	}

	private static boolean shoulderOn() {
		if (shoulderActive == null) return false;
		try {
			return (boolean) shoulderActive.invoke(shoulder);
		} catch (Throwable broken) {
			// One failure disables both shoulder handles, so later calls skip that camera.
			shoulderActive = null;
			shoulderChange = null;
			return false;
		}
	}

	private static void shoulderSet(Object perspective) {
		if (shoulderChange == null) return;
		try {
			shoulderChange.invoke(shoulder, perspective);
		} catch (Throwable broken) {
			shoulderActive = null;
			shoulderChange = null;
		}
	}

	private static boolean perspectiveOn() {
		if (perspectiveEnabled == null) return false;
		try {
			return (boolean) perspectiveEnabled.invoke();
		} catch (Throwable broken) {
			perspectiveEnabled = null;
			perspectiveEnable = null;
			return false;
		}
	}

	private static void perspectiveSet(boolean enabled) {
		if (perspectiveEnable == null) return;
		try {
			perspectiveEnable.invoke(enabled);
		} catch (Throwable broken) {
			perspectiveEnabled = null;
			perspectiveEnable = null;
		}
	}

	/**
	 * Rechecked under the lock; looked is set only after both lookups ran, successful or not.
	 */
	private static synchronized void look() {
		if (looked) return;
		lookShoulder();
		lookPerspective();
		looked = true;
	}

	private static void lookShoulder() {
		try {
			Class<?> entry = Class.forName("com.github.exopandora.shouldersurfing.api.client.ShoulderSurfing");
			Method access = entry.getMethod("getInstance");
			Object instance = access.invoke(null);
			// A null instance leaves the handles null, and the camera is treated as absent.
			if (instance == null) return;
			Class<?> api = access.getReturnType();
			Method active = api.getMethod("isShoulderSurfing");
			Method change = null;
			// The perspective enum is not known at compile time, so changePerspective is found by its shape.
			for (Method method : api.getMethods()) {
				// The first matching method wins.
				if (method.getName().equals("changePerspective") && method.getParameterCount() == 1 && method.getParameterTypes()[0].isEnum()) {
					change = method;
					break;
				}
			}
			if (change == null) return;
			// Enum.valueOf throws IllegalArgumentException when a constant is missing, caught
			// below as a RuntimeException.
			Class<? extends Enum> kind = (Class<? extends Enum>) change.getParameterTypes()[0];
			shoulderPlain = Enum.valueOf(kind, "THIRD_PERSON_BACK");
			shoulderOwn = Enum.valueOf(kind, "SHOULDER_SURFING");
			MethodHandles.Lookup lookup = MethodHandles.publicLookup();
			shoulderActive = lookup.unreflect(active);
			shoulderChange = lookup.unreflect(change);
			// Any failure before this point leaves both handles null in the catch, and the camera
			// is treated as absent.
			shoulder = instance;
		} catch (ReflectiveOperationException | LinkageError | RuntimeException absent) {
			shoulderActive = null;
			shoulderChange = null;
		}
	}

	private static void lookPerspective() {
		try {
			Class<?> api = Class.forName("io.github.leawind.perspectiveapi.api.PerspectiveAPI");
			MethodHandles.Lookup lookup = MethodHandles.publicLookup();
			perspectiveEnabled = lookup.findStatic(api, "isEnabled", MethodType.methodType(boolean.class));
			perspectiveEnable = lookup.findStatic(api, "setEnabled", MethodType.methodType(void.class, boolean.class));
		} catch (ReflectiveOperationException | LinkageError absent) {
			perspectiveEnabled = null;
			perspectiveEnable = null;
		}
	}
}
