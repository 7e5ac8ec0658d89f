package net.lannefen.liberanimalium.anim.sample;

import it.unimi.dsi.fastutil.doubles.Double2DoubleFunction;

import java.util.List;

import mod.azure.azurelib.common.animation.controller.keyframe.AzAnimationPoint;
import mod.azure.azurelib.common.animation.controller.keyframe.AzKeyframe;
import mod.azure.azurelib.common.animation.easing.AzEasingType;
import mod.azure.azurelib.common.animation.easing.AzEasingTypes;
import mod.azure.azurelib.core.math.IValue;
import mod.azure.azurelib.core.utils.Interpolations;

/**
 * Samples one channel of a {@link ClipIndex} at a given tick, locating the keyframe through the
 * prebuilt cumulative times and interpolating with the keyframe's easing.
 */
public final class ClipSampler {

	private ClipSampler() {
	}

	/**
	 * The sampled scalar at {@code tick} for {@code channel}.
	 *
	 * @param rotation whether this channel rotates and so needs the degree-to-radian conversion
	 * @param negate   whether the converted rotation endpoints are negated
	 * @param override a global easing override, or {@code null} to honour the keyframes'
	 */
	public static double value(ClipIndex.Channel channel, double tick, boolean rotation, boolean negate, Easings.Curve override) {
		// A channel with no keyframes samples as the rest value 0.
		if (channel.n == 0) {
			return empty(rotation, negate, override);
		}
		int i = channel.locate(tick);
		double startTick = channel.startTick(i, tick);
		double length = channel.length[i];
		// Expression endpoints are evaluated on every call.
		double start = channel.constStart[i] ? channel.valueStart[i] : channel.exprStart[i].get();
		double end = channel.constEnd[i] ? channel.valueEnd[i] : channel.exprEnd[i].get();

		if (rotation) {
			// Only expression endpoints are converted here; constant endpoints are used as stored.
			if (!channel.constStart[i]) {
				start = Math.toRadians(start);
				if (negate) {
					start = -start;
				}
			}
			if (!channel.constEnd[i]) {
				end = Math.toRadians(end);
				if (negate) {
					end = -end;
				}
			}
		}

		// A null curve means the keyframe has easing arguments. On that path the override
		// contributes only its type.
		Easings.Curve curve = channel.curve[i];
		if (curve == null) {
			return withArguments(channel, i, startTick, length, start, end, override);
		}
		if (override != null) {
			curve = override;
		}
		if (curve.special()) {
			return curve.type().apply(new AzAnimationPoint(channel.frames[i], startTick, length, start, end));
		}
		if (startTick >= length) {
			// Past the end of the keyframe the end value holds.
			return (float) end;
		}
		// The hold branch above has already returned when startTick >= length. So for a
		// non-negative startTick the ratio here lies in [0, 1).
		return Interpolations.lerp(start, end, curve.fn().get(startTick / length));
	}

	/**
	 * The path for keyframes whose easing takes arguments: the transformer is built per call from
	 * the first argument, since arguments may be expressions.
	 */
	private static double withArguments(ClipIndex.Channel channel, int i, double startTick, double length, double start, double end, Easings.Curve override) {
		AzKeyframe<IValue> frame = channel.frames[i];
		AzEasingType type = override != null ? override.type() : frame.easingType();
		if (Easings.special(type)) {
			return type.apply(new AzAnimationPoint(frame, startTick, length, start, end));
		}
		if (startTick >= length) {
			return (float) end;
		}
		List<IValue> args = frame.easingArgs();
		// Only the first easing argument is used, and it is evaluated on every call.
		Double2DoubleFunction fn = args.isEmpty() ? Easings.curveFor(type).fn() : type.buildTransformer(args.get(0).get());
		return Interpolations.lerp(start, end, fn.get(startTick / length));
	}

	private static double empty(boolean rotation, boolean negate, Easings.Curve override) {
		double end = 0.0D;
		if (rotation) {
			// Converting 0 gives 0, and negating it gives -0.0.
			end = Math.toRadians(end);
			if (negate) {
				end = -end;
			}
		}
		// With no override, an empty channel is eased as linear.
		AzEasingType type = override != null ? override.type() : AzEasingTypes.LINEAR;
		if (Easings.special(type)) {
			// A special easing gets a zero-length keyframe, so its result is not necessarily the hold value.
			return type.apply(new AzAnimationPoint(new AzKeyframe(0.0D, () -> 0.0D, () -> 0.0D), 0.0D, 0.0D, 0.0D, end));
		}
		return (float) end;
	}
}
