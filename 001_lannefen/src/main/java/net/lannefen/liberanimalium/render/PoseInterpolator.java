package net.lannefen.liberanimalium.render;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.anim.sample.PoseCadence;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.util.PerfClock;

/**
 * Entity-keyed pose interpolation between tick evaluations.
 * {@link #evaluate} runs before the pose authors write and returns whether
 * this frame is a fresh tick evaluation; otherwise it leaves the blended
 * pose on the bones. {@link #captured} runs after the authors have written
 * and records the committed pose as the cadence's latest sample.
 */
public final class PoseInterpolator {

	/**
	 * Static utility; never instantiated.
	 */
	private PoseInterpolator() {
	}

	/** The interpolation paths. */
	public enum Path {
		/** Blend between captured tick poses. Default. */
		TICK,

		/** No interpolation: every frame evaluates fresh. */
		FRAME
	}

	/**
	 * Volatile so a path set on one thread is seen by the render thread without locking.
	 */
	private static volatile Path path = Path.TICK;

	public static Path path() {
		return path;
	}

	/** {@code null} restores the default. */
	public static void path(Path value) {
		path = value == null ? Path.TICK : value;
	}

	public static final PerfClock.Section CLOCK = PerfClock.client("anim.pose");

	/**
	 * One state per entity id. Entries stay until forget or clear is called.
	 */
	private static final Map<Integer, State> STATES = new ConcurrentHashMap<>();

	/**
	 * Per-entity cadence and buffers, all sized for the skeleton in forModel.
	 */
	private static final class State {

		final PoseCadence cadence = new PoseCadence();
		Skeleton forModel;
		Bone[] bones = new Bone[0];
		float[] scratch = new float[0];

		// Per bone: the change marks to restore after a pose is written
		// back onto the bones.
		byte[] marks = new byte[0];

		void resolve(Skeleton model) {
			// Identity check: the same skeleton keeps its buffers and its captured samples.
			if (model == forModel) return;
			forModel = model;
			// This bone order indexes scratch, marks and the cadence samples, so read and write
			// must always use this array.
			bones = model.getBonesByName().values().toArray(new Bone[0]);
			// 9 fields per bone: rotation, position, scale
			scratch = new float[bones.length * 9];
			marks = new byte[bones.length];
			// Samples taken with the old bone layout do not fit the new one.
			cadence.reset();
		}
	}

	private static void readMarks(Bone[] bones, byte[] marks) {
		// The cast keeps only the low 8 bits of each mark.
		for (int i = 0; i < bones.length; i++) marks[i] = (byte) bones[i].changed();
	}

	private static void restoreMarks(Bone[] bones, byte[] marks) {
		for (int i = 0; i < bones.length; i++) bones[i].changed(marks[i]);
	}

	/**
	 * Before the pose authors write: returns true when this frame is due
	 * for a fresh evaluation (always true off the {@link Path#TICK} path or
	 * without a model), after putting the cadence's authoritative pose on
	 * the bones when primed; otherwise puts the interpolated pose and
	 * returns false.
	 */
	public static boolean evaluate(FaunaBase body, Skeleton model, float partialTick) {
		return evaluate(body.getId(), body.tickCount, forced(body), model, partialTick);
	}

	/** Bodies carrying passengers are forced; their captured pose is not blended back. */
	private static boolean forced(FaunaBase body) {
		return body.isVehicle();
	}

	/** Whether this body's rendered pose is blended between ticks. */
	public static boolean blended(FaunaBase body) {
		return path == Path.TICK && !forced(body);
	}

	/** Variant keyed by entity id, for callers without a fauna entity. */
	public static boolean evaluate(int entityId, int tickCount, boolean forced, Skeleton model,
								   float partialTick) {
		// Nothing is tracked here, so the caller evaluates every frame.
		if (path != Path.TICK || model == null) return true;

		long t0 = CLOCK.start();
		try {
			// The state is created here only; captured and refreshMarks skip entities that never
			// went through this method.
			State state = STATES.computeIfAbsent(entityId, id -> new State());
			state.resolve(model);
			if (state.cadence.due(tickCount, state.bones.length, forced)) {
				// Start the fresh evaluation from the cadence's authoritative
				// pose once one has been captured.
				if (state.cadence.primed()) {
					state.cadence.authoritative(state.scratch);
					write(state.bones, state.scratch);
					// Writing the pose disturbs the change marks, so the marks captured with the
					// pose are put back.
					restoreMarks(state.bones, state.marks);
				}
				return true;
			}
			// Fills scratch with the pose between the cadence's samples at partialTick.
			state.cadence.blend(partialTick, state.scratch);
			write(state.bones, state.scratch);
			restoreMarks(state.bones, state.marks);
			return false;
		} finally {
			CLOCK.end(t0);
		}
	}

	/**
	 * After the pose authors have written: capture the committed pose as
	 * this tick's cadence sample and, unless forced, put the blended pose
	 * back on the bones.
	 */
	public static void captured(FaunaBase body, Skeleton model, float partialTick) {
		captured(body.getId(), body.tickCount, forced(body), model, partialTick);
	}

	/** Re-reads the change marks of a tracked entity's bones. */
	public static void refreshMarks(int entityId, Skeleton model) {
		if (path != Path.TICK || model == null) return;
		State state = STATES.get(entityId);
		// A missing state or one built for another skeleton has nothing to refresh.
		if (state == null || state.forModel != model) return;
		readMarks(state.bones, state.marks);
	}

	public static void captured(int entityId, int tickCount, boolean forced, Skeleton model,
								float partialTick) {
		if (path != Path.TICK || model == null) return;

		State state = STATES.get(entityId);
		// Without an evaluate for this model first, there is no matching layout to capture into.
		if (state == null || state.forModel != model) return;

		long t0 = CLOCK.start();
		try {
			// Order matters: pose and marks are read before anything is written back, so both
			// describe what the authors committed.
			read(state.bones, state.scratch);
			// The change marks belong to the captured pose — snapshot them
			// with it.
			readMarks(state.bones, state.marks);
			state.cadence.capture(state.scratch, state.bones.length, tickCount);
			// Forced bodies keep the committed pose on the bones.
			if (forced) return;
			state.cadence.blend(partialTick, state.scratch);
			write(state.bones, state.scratch);
			restoreMarks(state.bones, state.marks);
		} finally {
			CLOCK.end(t0);
		}
	}

	/**
	 * Drops the entity's state; without this the map keeps one entry per id ever evaluated.
	 */
	public static void forget(int entityId) {
		STATES.remove(entityId);
	}

	public static void clear() {
		STATES.clear();
	}

	public static int tracked() {
		return STATES.size();
	}

	/**
	 * Layout per bone: rotation xyz, position xyz, scale xyz. It must match write, and out needs 9
	 * floats per bone.
	 */
	private static void read(Bone[] bones, float[] out) {
		int i = 0;
		for (Bone b : bones) {
			out[i++] = b.getRotX();
			out[i++] = b.getRotY();
			out[i++] = b.getRotZ();
			out[i++] = b.getPosX();
			out[i++] = b.getPosY();
			out[i++] = b.getPosZ();
			out[i++] = b.getScaleX();
			out[i++] = b.getScaleY();
			out[i++] = b.getScaleZ();
		}
	}

	private static void write(Bone[] bones, float[] in) {
		int i = 0;
		for (Bone b : bones) {
			b.setRotX(in[i++]);
			b.setRotY(in[i++]);
			b.setRotZ(in[i++]);
			b.setPosX(in[i++]);
			b.setPosY(in[i++]);
			b.setPosZ(in[i++]);
			b.setScaleX(in[i++]);
			b.setScaleY(in[i++]);
			b.setScaleZ(in[i++]);
		}
	}
}
