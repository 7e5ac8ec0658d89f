package net.lannefen.liberanimalium.anim.sample;

import it.unimi.dsi.fastutil.doubles.Double2DoubleFunction;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mod.azure.azurelib.common.animation.controller.keyframe.AzAnimationPoint;
import mod.azure.azurelib.common.animation.easing.AzEasingType;

/**
 * Per-{@link AzEasingType} curves and special-easing detection, cached per type.
 */
public final class Easings {

	private Easings() {
	}

	/**
	 * An easing type with its argument-free transformer and whether it is special, i.e. must be
	 * applied through {@code apply(AzAnimationPoint)} rather than interpolated.
	 */
	public record Curve(AzEasingType type, Double2DoubleFunction fn, boolean special) {
	}

	/** Shared curves for easing types used without arguments — see {@link #curveFor}. */
	private static final Map<AzEasingType, Curve> NO_ARG = new ConcurrentHashMap<>();

	/** Cached results of {@link #detectSpecial} per type. */
	private static final Map<AzEasingType, Boolean> SPECIAL = new ConcurrentHashMap<>();

	/**
	 * The shared curve for {@code type}, built once. Only valid where the easing takes no arguments.
	 */
	public static Curve curveFor(AzEasingType type) {
		// Passing a null argument to buildTransformer is what limits this cache to easings that
		// take no arguments. The special flag is resolved through its own cache at build time.
		return NO_ARG.computeIfAbsent(type, t ->
				new Curve(t, t.buildTransformer(null), special(t)));
	}

	/** Whether {@code type} is special, cached per type. */
	public static boolean special(AzEasingType type) {
		return SPECIAL.computeIfAbsent(type, Easings::detectSpecial);
	}

	/**
	 * A type is special when either {@code apply} overload is declared outside {@link AzEasingType}
	 * itself; a missing method counts as special.
	 */
	private static boolean detectSpecial(AzEasingType type) {
		// Overriding either apply overload is enough to make the type count as special.
		return declaredOutsideInterface(type, "apply", AzAnimationPoint.class, Double.class, double.class)
				|| declaredOutsideInterface(type, "apply", AzAnimationPoint.class);
	}

	private static boolean declaredOutsideInterface(AzEasingType type, String name, Class<?>... argTypes) {
		try {
			// getMethod also finds inherited public methods. The declaring class is the interface
			// only while its default apply has not been overridden.
			Method method = type.getClass().getMethod(name, argTypes);
			return method.getDeclaringClass() != AzEasingType.class;
		}
		catch (NoSuchMethodException ignored) {
			// A missing overload is treated as special, so the sample is routed through apply.
			return true;
		}
	}

}
