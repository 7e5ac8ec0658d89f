package net.lannefen.liberanimalium.anim.sample;

/**
 * Keeps the last two captured flattened pose arrays of one entity and blends between them, so
 * frames between evaluations can be interpolated. A capture is owed once per tick count.
 */
public final class PoseCadence {

	/** The channels one bone carries in a flattened pose array — its rotation, position and scale XYZ. */
	public static final int CHANNELS = 9;

	private float[] previous = new float[0];
	private float[] current = new float[0];
	/**
	 * Since no bone count equals -1, the first due call and the first capture always see a change.
	 */
	private int bones = -1;
	/**
	 * No real tick equals this value, so the first due call reports an evaluation as owed.
	 */
	private int lastEvaluatedTick = Integer.MIN_VALUE;
	private boolean primed;

	/** The bone count the retained arrays are sized for, or {@code -1} before the first capture. */
	public int bones() {
		return bones;
	}

	/** Whether a second capture has landed, making {@link #blend} meaningful rather than a hold pose. */
	public boolean primed() {
		return primed;
	}

	/**
	 * Whether an evaluation is owed: when forced, when the bone count changed, or when the tick
	 * count differs from the last capture.
	 */
	public boolean due(int tickCount, int boneCount, boolean forced) {
		return forced || boneCount != bones || tickCount != lastEvaluatedTick;
	}

	/**
	 * Records the evaluation for {@code tickCount}. A changed bone count reallocates the arrays and
	 * drops the history; otherwise the retained pair is rotated and the new pose becomes current.
	 */
	public void capture(float[] pose, int boneCount, int tickCount) {
		if (boneCount != bones) {
			bones = boneCount;
			previous = new float[boneCount * CHANNELS];
			current = new float[boneCount * CHANNELS];
			primed = false;
		}
		else {
			// Swapping reuses both arrays, so a capture allocates nothing. The old previous array
			// is overwritten by the copy below.
			float[] swap = previous;
			previous = current;
			current = swap;
			primed = true;
		}
		// If pose is shorter than the arrays, the slots beyond it keep the values from two
		// captures back.
		System.arraycopy(pose, 0, current, 0, Math.min(pose.length, current.length));
		if (!primed) {
			// No history to blend from yet: the first fix is its own previous, so the entity
			// holds still until real motion arrives rather than lerping up from zero.
			System.arraycopy(current, 0, previous, 0, current.length);
		}
		lastEvaluatedTick = tickCount;
	}

	/** The latest captured pose with no interpolation. */
	public void authoritative(float[] out) {
		System.arraycopy(current, 0, out, 0, Math.min(out.length, current.length));
	}

	/** Blends the two retained poses into {@code out} by {@code alpha}, clamped to {@code [0, 1]}. */
	public void blend(float alpha, float[] out) {
		// A NaN alpha fails both comparisons and passes through unclamped.
		float a = alpha < 0.0F ? 0.0F : alpha > 1.0F ? 1.0F : alpha;
		int n = Math.min(out.length, current.length);
		for (int i = 0; i < n; i++) {
			float p = previous[i];
			// Example: a previous value of 2, a current value of 6 and an alpha of 0.25 give 3.
			out[i] = p + (current[i] - p) * a;
		}
	}

	/** Forgets the retained history. */
	public void reset() {
		// The arrays are kept. Setting bones to -1 makes the next capture reallocate them and
		// start unprimed.
		bones = -1;
		primed = false;
		lastEvaluatedTick = Integer.MIN_VALUE;
	}

}
