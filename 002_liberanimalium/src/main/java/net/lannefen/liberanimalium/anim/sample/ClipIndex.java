package net.lannefen.liberanimalium.anim.sample;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import mod.azure.azurelib.common.animation.controller.keyframe.AzBoneAnimation;
import mod.azure.azurelib.common.animation.controller.keyframe.AzKeyframe;
import mod.azure.azurelib.common.animation.controller.keyframe.AzKeyframeStack;
import mod.azure.azurelib.common.animation.primitive.AzBakedAnimation;
import mod.azure.azurelib.core.math.Constant;
import mod.azure.azurelib.core.math.IValue;

/**
 * A per-{@link AzBakedAnimation} index of its keyframes: cumulative end times, constant-vs-expression
 * endpoints and resolved easing curves for every bone channel, built once and cached.
 */
public final class ClipIndex {

	/** One (bone, channel) — a single scalar animation curve: rotation, position or scale along X/Y/Z. */
	public static final class Channel {
		/**
		 * Per keyframe i, cumulative[i] is the time at which keyframe i ends, measured from the
		 * start of the channel. For example, lengths 5, 10 and 5 give cumulative values 5, 15 and
		 * 20.
		 */
		final int n;
		final double[] cumulative;
		final double[] length;
		final boolean[] constStart;
		final boolean[] constEnd;
		final double[] valueStart;
		final double[] valueEnd;
		final IValue[] exprStart;
		final IValue[] exprEnd;
		final AzKeyframe<IValue>[] frames;
		/** Resolved by curve type only for easings with no arguments; {@code null} when compiled per parameters. */
		final Easings.Curve[] curve;
		/**
		 * This is true only when no keyframe length is negative, which keeps cumulative[]
		 * non-decreasing. The bisection in locate assumes that ordering.
		 */
		final boolean monotone;

		Channel(List<AzKeyframe<IValue>> keyframes) {
			this.n = keyframes.size();
			this.cumulative = new double[n];
			this.length = new double[n];
			this.constStart = new boolean[n];
			this.constEnd = new boolean[n];
			this.valueStart = new double[n];
			this.valueEnd = new double[n];
			this.exprStart = new IValue[n];
			this.exprEnd = new IValue[n];
			this.frames = new AzKeyframe[n];
			this.curve = new Easings.Curve[n];

			double total = 0.0D;
			boolean rising = true;
			for (int i = 0; i < n; i++) {
				AzKeyframe<IValue> kf = keyframes.get(i);
				frames[i] = kf;
				double len = kf.length();
				if (len < 0.0D) {
					rising = false;
				}
				total += len;
				length[i] = len;
				cumulative[i] = total;

				IValue startExpr = kf.startValue();
				IValue endExpr = kf.endValue();
				// A Constant endpoint is read once here and kept in valueStart/valueEnd, and its
				// exprStart/exprEnd entry stays null. Any other endpoint stays in the expr arrays,
				// and its value slot stays 0.
				constStart[i] = startExpr instanceof Constant;
				constEnd[i] = endExpr instanceof Constant;
				if (constStart[i]) {
					valueStart[i] = startExpr.get();
				}
				else {
					exprStart[i] = startExpr;
				}
				if (constEnd[i]) {
					valueEnd[i] = endExpr.get();
				}
				else {
					exprEnd[i] = endExpr;
				}
				// When a keyframe has easing arguments its curve is left null, and the sampler
				// builds the transformer on every call.
				curve[i] = kf.easingArgs().isEmpty() ? Easings.curveFor(kf.easingType()) : null;
			}
			this.monotone = rising;
		}

		public int size() {
			return n;
		}

		/**
		 * Locates the keyframe covering {@code tick} by bisecting {@code cumulative[]}: the first
		 * keyframe ending after {@code tick}, the last one past the end, or {@code -1} when empty.
		 */
		int locate(double tick) {
			if (n == 0) {
				return -1;
			}
			int lo = 0;
			int hi = n - 1;
			// Defaulting to the last index sends a tick at or past the final end to the last
			// keyframe.
			int result = n - 1;
			while (lo <= hi) {
				int mid = (lo + hi) >>> 1;
				// The strict comparison puts a tick that lands exactly on a boundary into the next
				// keyframe. With cumulative 5, 15, 20: tick 4 gives 0, tick 15 gives 2, and tick
				// 25 gives 2.
				if (cumulative[mid] > tick) {
					result = mid;
					hi = mid - 1;
				}
				else {
					lo = mid + 1;
				}
			}
			return result;
		}

		/** The time elapsed since {@code frame} began. */
		double startTick(int frame, double tick) {
			// Example: frame 1 with cumulative[0] = 5 and tick 7 gives 2.
			return frame == 0 ? tick : tick - cumulative[frame - 1];
		}
	}

	/**
	 * Channel slots within a track are rotation 0-2, position 3-5 and scale 6-8, each in X, Y, Z
	 * order. CHANNELS is the stride from one track to the next.
	 */
	public static final int ROT_X = 0;
	public static final int POS_X = 3;
	public static final int SCALE_X = 6;
	public static final int CHANNELS = 9;

	/**
	 * The map is keyed by reference, so a clip that is equal but a distinct object gets its own
	 * index.
	 */
	private static final Map<AzBakedAnimation, ClipIndex> CACHE = Collections.synchronizedMap(new IdentityHashMap<>());

	/** The index for {@code clip}, built on first use and reused until {@link #clear()}. */
	public static ClipIndex of(AzBakedAnimation clip) {
		ClipIndex index = CACHE.get(clip);
		// The get and the put are separate calls. Two threads can both build an index for the same
		// clip; the later put replaces the earlier one, and each caller still receives a fully
		// built index.
		if (index == null) {
			index = new ClipIndex(clip);
			CACHE.put(clip, index);
		}
		return index;
	}

	/** Drops every cached index. */
	public static void clear() {
		CACHE.clear();
	}

	/** The number of clips currently indexed. */
	public static int cached() {
		return CACHE.size();
	}

	private final String[] boneNames;
	private final Channel[] channels;
	private final boolean[] rotates;
	private final boolean[] moves;
	private final boolean[] scales;

	private ClipIndex(AzBakedAnimation clip) {
		AzBoneAnimation[] tracks = clip.boneAnimations();
		this.boneNames = new String[tracks.length];
		this.channels = new Channel[tracks.length * CHANNELS];
		this.rotates = new boolean[tracks.length];
		this.moves = new boolean[tracks.length];
		this.scales = new boolean[tracks.length];

		for (int t = 0; t < tracks.length; t++) {
			AzBoneAnimation track = tracks[t];
			boneNames[t] = track.boneName();
			AzKeyframeStack<AzKeyframe<IValue>> rot = track.rotationKeyframes();
			AzKeyframeStack<AzKeyframe<IValue>> pos = track.positionKeyframes();
			AzKeyframeStack<AzKeyframe<IValue>> scale = track.scaleKeyframes();
			// These flags look only at the X keyframes of each transform.
			rotates[t] = !rot.xKeyframes().isEmpty();
			moves[t] = !pos.xKeyframes().isEmpty();
			scales[t] = !scale.xKeyframes().isEmpty();

			int base = t * CHANNELS;
			channels[base + ROT_X] = new Channel(rot.xKeyframes());
			channels[base + ROT_X + 1] = new Channel(rot.yKeyframes());
			channels[base + ROT_X + 2] = new Channel(rot.zKeyframes());
			channels[base + POS_X] = new Channel(pos.xKeyframes());
			channels[base + POS_X + 1] = new Channel(pos.yKeyframes());
			channels[base + POS_X + 2] = new Channel(pos.zKeyframes());
			channels[base + SCALE_X] = new Channel(scale.xKeyframes());
			channels[base + SCALE_X + 1] = new Channel(scale.yKeyframes());
			channels[base + SCALE_X + 2] = new Channel(scale.zKeyframes());
		}
	}

	public int trackCount() {
		return boneNames.length;
	}

	public String boneName(int track) {
		return boneNames[track];
	}

	/** The channel for {@code track}; {@code slot} is {@link #ROT_X}, {@link #POS_X} or {@link #SCALE_X} plus the axis. */
	public Channel channel(int track, int slot) {
		return channels[track * CHANNELS + slot];
	}

	public boolean rotates(int track) {
		return rotates[track];
	}

	public boolean moves(int track) {
		return moves[track];
	}

	public boolean scales(int track) {
		return scales[track];
	}
}
