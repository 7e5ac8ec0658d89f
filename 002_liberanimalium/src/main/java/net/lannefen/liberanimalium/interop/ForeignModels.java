package net.lannefen.liberanimalium.interop;

import java.util.function.Function;

import net.lannefen.liberanimalium.ride.render.RiderAnimator;
import net.lannefen.liberanimalium.ride.touch.TouchEase;
import net.minecraft.world.entity.LivingEntity;

/** Registers with EMF a pause condition for living entities this mod is posing, reflectively, so nothing links against EMF. */
public final class ForeignModels {

	private ForeignModels() {
	}

	private static boolean looked;

	public static void look() {
		if (looked) return;
		// Set before the attempt, so a failed registration is never retried.
		looked = true;
		try {
			Class<?> api = Class.forName("traben.entity_model_features.EMFAnimationApi");
			// Non-living subjects are never paused; living ones are paused while posed or while
			// their touch weight is above zero.
			Function<Object, Boolean> posedHere = subject -> subject instanceof LivingEntity entity
					&& (RiderAnimator.poses(entity) || TouchEase.weight(entity.getUUID()) > 0);
			api.getMethod("registerPauseCondition", Function.class).invoke(null, posedHere);
		} catch (ReflectiveOperationException | LinkageError ignored) {
			// EMF is absent or its API differs: nothing is registered.
		}
	}
}
