/*
 * Moves and scales pupil bones so they follow a gaze inside their socket and narrow or widen with
 * mood. Spec.parse reads pupil names and limits from JSON. solve measures each pupil against its
 * parent's boxes once per rig and Spec instance. Then, each frame, it builds a gaze from the
 * body's or head's look plus a hash-driven dart, brings it into the socket's frame and turns it
 * into a clamped offset and a scale. Results are layered onto the rig's current values through
 * per-pupil memory in the caller's written map, which must persist across frames so earlier
 * offsets are removed rather than stacked.
 */
package net.lannefen.liberanimalium.anim.core.eyes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.lannefen.liberanimalium.anim.core.math.LookFrame;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.BoneAxis;
import net.lannefen.liberanimalium.anim.core.rig.BoneFk;
import net.lannefen.liberanimalium.anim.core.rig.Rig;
import net.lannefen.liberanimalium.anim.core.rig.RigWrite;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;

public final class Eyes {
	private Eyes() {}

	public record Spec(
			List<String> pupils,
			float range,
			float travel,
			float[] narrow,
			float[] wide) {

		/**
		 * solve returns at once for a Spec with no pupils, so these numbers are never used; parse
		 * falls back to different narrow and wide values.
		 */
		public static final Spec EMPTY = new Spec(
				List.of(), 30F, 1F, new float[]{1F, 1F}, new float[]{1F, 1F});

		public boolean isEmpty() { return this.pupils.isEmpty(); }

		public static Spec parse(JsonObject json){
			if(json == null) return EMPTY;
			List<String> pupils = new ArrayList<>();
			if(json.has("pupils") && json.get("pupils").isJsonArray()){
				for(JsonElement e : json.getAsJsonArray("pupils")){
					pupils.add(e.getAsString());
				}
			}
			return new Spec(
					List.copyOf(pupils),
					number(json, "range", 30F),
					number(json, "travel", 1F),
					pair(json, "narrow", 0.30F, 1F),
					pair(json, "wide", 2F, 1.15F));
		}

		private static float number(JsonObject j, String key, float fallback){
			return j.has(key) ? j.get(key).getAsFloat() : fallback;
		}

		/**
		 * A missing or non-array key gives {width, length}; a one-element array keeps the fallback
		 * length, e.g. "wide": [1.5] gives {1.5, 1.15}.
		 */
		private static float[] pair(JsonObject j, String key, float width, float length){
			if(j.has(key) && j.get(key).isJsonArray()){
				JsonArray a = j.getAsJsonArray(key);
				return new float[]{a.get(0).getAsFloat(), a.size() > 1 ? a.get(1).getAsFloat() : length};
			}
			return new float[]{width, length};
		}
	}

	/**
	 * look and headLook return yaw and pitch in degrees, fed to direction; keyed returns a mask of
	 * POSITION_KEYED and SCALE_KEYED for channels an animation already drives; id seeds the dart
	 * hash.
	 */
	public interface Body {
		int id();
		float ticks(float partialTick);
		float mood(float partialTick);
		float[] look(float partialTick);
		boolean focused();
		float[] headLook(String sideMarker, float partialTick);
		int keyed(String bone);
	}

	public static final int POSITION_KEYED = 0b01;
	public static final int SCALE_KEYED = 0b10;

	/**
	 * Extra room past the opening edge in model units; positions are written times 16, so this is
	 * 0.06 there.
	 */
	public static final float EDGE_OVERFLOW = 0.00375F;

	/**
	 * Smallest |cant|, the cosine between a yoke plane's normal and the head's forward, for
	 * yokedSide to return a plane.
	 */
	public static final double YOKE_CANT_MIN = 0.25;

	/**
	 * Index c in write and in the memory arrays: 0–2 position, 3–5 scale.
	 */
	private static final BoneAxis[] CHANNELS = {
			BoneAxis.POS_X, BoneAxis.POS_Y, BoneAxis.POS_Z,
			BoneAxis.SCALE_X, BoneAxis.SCALE_Y, BoneAxis.SCALE_Z
	};

	public static void solve(
			Body body, Spec spec, Skeleton skeleton, RigWrite write,
			List<String> headBones, List<String> markers, float partialTick,
			Map<String, float[]> written,
			Function<Bone, List<float[]>> boxesOf){
		if(spec.isEmpty()) return;
		List<Eye> eyes = shape(skeleton, spec, boxesOf);
		if(eyes.isEmpty()) return;

		float mood = body.mood(partialTick);
		double[] bodyWorld = gaze(body, partialTick);

		// Lateral gaze component that moves the pupil fully to the rim: range 30 gives sin 30° =
		// 0.5.
		double reach = Math.sin(spec.range() * DEG_TO_RAD);

		for(Eye eye : eyes){
			Bone pupil = skeleton.getBoneOrNull(eye.pupil);
			if(pupil == null) continue;

			// A pupil under a head bone named marker plus headBones[0] follows that head's own
			// look; otherwise it follows the body gaze, whose dart is damped when focused.
			float[] own = ownHead(skeleton, headBones, markers, body, pupil, partialTick);
			double[] aim = own == null ? bodyWorld : headGaze(body, partialTick, own);
			// toModel composes the rotations of the pupil's ancestors; applying its transpose
			// brings the model-space gaze into the socket's frame, so g's axes match the Eye's
			// measured axes.
			double[] g = LookFrame.apply(
					LookFrame.transpose(toModel(skeleton, pupil)), aim);

			// Positive toward means the gaze leaves through the side the pupil faces; only the
			// lateral part then drives the offset.
			double toward = g[eye.out] * eye.outSign;
			double[] shifted = {g[0], g[1], g[2]};
			shifted[eye.out] = 0;
			// For a gaze behind the eye, yokedSide may give a plane; a shift on its negative side
			// is mirrored across it, so the pupil swings toward the head's front instead of its
			// back.
			double[] vergeNormal = toward < 0
					? yokedSide(headToEye(skeleton, headBones, markers, pupil), eye.out, eye.outSign, g)
					: null;
			if(vergeNormal != null){
				double d = shifted[0] * vergeNormal[0] + shifted[1] * vergeNormal[1] + shifted[2] * vergeNormal[2];
				if(d < 0) for(int a = 0; a < 3; a++) shifted[a] -= 2 * d * vergeNormal[a];
			}
			else if(toward < 0){
				double n = Math.sqrt(shifted[0] * shifted[0] + shifted[1] * shifted[1] + shifted[2] * shifted[2]);
				if(n > 1.0e-6) for(int a = 0; a < 3; a++) shifted[a] /= n;
			}
			int keyed = body.keyed(eye.pupil);

			float[] position = new float[3];
			float[] scale = {1, 1, 1};
			// Skipped when an animation keys scale. For example, mood -1 with narrow {0.3, 1}
			// gives width 0.3 and length 1.
			if((keyed & SCALE_KEYED) == 0){
				scale[eye.width] = toward(mood, spec.narrow()[0], spec.wide()[0]);
				scale[eye.length] = toward(mood, spec.narrow()[1], spec.wide()[1]);
			}
			for(int axis = 0; axis < 3; axis++){
				if(axis == eye.out) continue;
				// Symmetric half-opening, set by the nearer wall: lo -0.2 and hi 0.3 give 0.2.
				float span = Math.max(0, Math.min(-eye.lo[axis], eye.hi[axis]));
				// Caps a widening scale so the pupil fits the span, e.g. half 0.1 and span 0.15
				// limit 2 to 1.5; the cap is never below 1, so narrowing passes unchanged.
				if(eye.half[axis] > 0)
					scale[axis] = Math.min(scale[axis],
							Math.max(span, eye.half[axis]) / eye.half[axis]);
				float room = Math.max(0, span - eye.half[axis] * scale[axis]) + EDGE_OVERFLOW;
				// Gaze over reach maps to -1..1 and is then scaled by travel and clamped again, so
				// a travel above 1 saturates sooner: shifted 0.25, reach 0.5 and travel 1 give
				// half the room.
				float offset = (float)clamp(shifted[axis] / reach, -1, 1) * spec.travel();
				position[axis] = clamp(offset, -1, 1) * room;
			}
			// middle is the box centre relative to the pivot; adding middle·(1−scale) keeps a
			// scaled pupil centred instead of drifting toward the pivot.
			for(int axis = 0; axis < 3; axis++) position[axis] += eye.middle[axis] * (1 - scale[axis]);
			// A keyed position gets no offset at all, including the centring term.
			if((keyed & POSITION_KEYED) != 0) position = new float[3];

			// Fresh memory is NaN in slots 0–5, so the first write treats the rig's current value
			// as authored.
			float[] mem = written.computeIfAbsent(eye.pupil, p -> unset());
			// Offsets are in model units, so ×16 undoes the /16 applied to pivots in measure; X is
			// written with its sign flipped.
			write(write, eye.pupil, mem, 0, -position[0] * 16F, false);
			write(write, eye.pupil, mem, 1, position[1] * 16F, false);
			write(write, eye.pupil, mem, 2, position[2] * 16F, false);
			for(int a = 0; a < 3; a++) write(write, eye.pupil, mem, 3 + a, scale[a], true);
		}
	}

	/**
	 * Slots 0–5 hold the value read back after the last write per channel, slots 6–11 the delta
	 * applied then.
	 */
	private static float[] unset(){
		float[] mem = new float[12];
		Arrays.fill(mem, 0, 6, Float.NaN);
		return mem;
	}

	/**
	 * If the rig still holds exactly the last result, the previous delta is removed first
	 * (subtracted, or divided out for scale); otherwise the current value counts as newly
	 * authored. E.g. authored 2 with delta 0.5 writes 2.5; next frame 2.5 matches, so authored is
	 * 2 again.
	 */
	private static void write(RigWrite write, String pupil, float[] mem, int c, float value, boolean scale){
		BoneAxis axis = CHANNELS[c];
		float cur = write.read(pupil, axis);
		boolean ours = !Float.isNaN(mem[c]) && cur == mem[c];
		float authored = !ours ? cur : scale ? cur / mem[6 + c] : cur - mem[6 + c];
		float out = scale ? authored * value : authored + value;
		write.set(pupil, axis, out);
		// Storing the read-back value keeps the equality test exact even if the rig stores values
		// differently.
		mem[c] = write.read(pupil, axis);
		mem[6 + c] = value;
	}

	/**
	 * |mood| weights the blend from 1 toward narrow (negative) or wide (positive): mood -0.5 with
	 * narrow 0.3 gives 0.65.
	 */
	public static float toward(float mood, float narrow, float wide){
		return mood < 0 ? lerp(-mood, 1f, narrow) : lerp(mood, 1f, wide);
	}

	private static double[] gaze(Body body, float partialTick){
		float[] base = body.look(partialTick);
		float dartScale = body.focused() ? DART_FOCUSED : 1f;
		float[] dart = dart(body.id(), body.ticks(partialTick));
		return direction(base[0] + dart[0] * dartScale, base[1] + dart[1] * dartScale);
	}

	private static float[] ownHead(
			Skeleton skeleton, List<String> headBones, List<String> markers,
			Body body, Bone pupil, float partialTick){
		if(headBones.isEmpty()) return null;
		// Ancestors are checked from the root down and markers in list order, so the topmost
		// matching head wins.
		for(Bone ancestor : BoneFk.ancestorsTopDown(pupil, skeleton)){
			for(String marker : markers){
				if(ancestor.getName().equals(marker + headBones.get(0)))
					return body.headLook(marker, partialTick);
			}
		}
		return null;
	}

	/**
	 * Scans from the socket upward for the nearest matching head and composes the rotations of the
	 * bones below it down to the socket, or of all ancestors if none matches; the transpose maps
	 * head-frame vectors into the socket frame.
	 */
	private static double[] headToEye(
			Skeleton skeleton, List<String> headBones, List<String> markers, Bone pupil){
		List<Bone> chain = BoneFk.ancestorsTopDown(pupil, skeleton);
		int diverge = 0;
		for(int i = chain.size() - 2; i >= 0 && diverge == 0 && !headBones.isEmpty(); i--){
			for(String marker : markers)
				if(chain.get(i).getName().equals(marker + headBones.get(0))) diverge = i + 1;
		}
		double[] rotation = LookFrame.IDENTITY;
		for(int i = diverge; i < chain.size() - 1; i++){
			Bone b = chain.get(i);
			rotation = LookFrame.mul(rotation, LookFrame.of(b.getRotX(), b.getRotY(), b.getRotZ()));
		}
		return LookFrame.transpose(rotation);
	}

	/**
	 * Returns null when the gaze is not on the opposite side of the head's X axis from the eye's
	 * outward axis, when that axis is parallel to the head's up, or when the plane leans less than
	 * YOKE_CANT_MIN. Otherwise it returns the unit normal head-up × out, flipped to face forward.
	 */
	public static double[] yokedSide(double[] headToEye, int out, float outSign, double[] g){
		double[] vUp = LookFrame.apply(headToEye, new double[]{0, 1, 0});
		double[] vFwd = LookFrame.apply(headToEye, new double[]{0, 0, -1});
		double[] outDir = LookFrame.apply(headToEye, new double[]{1, 0, 0});
		double[] n = new double[3];
		n[out] = outSign;
		if(dot(n, outDir) * dot(g, outDir) >= 0) return null;

		double[] tangent = {
				vUp[1] * n[2] - vUp[2] * n[1],
				vUp[2] * n[0] - vUp[0] * n[2],
				vUp[0] * n[1] - vUp[1] * n[0]
		};
		double mag = Math.sqrt(dot(tangent, tangent));
		if(mag < 1.0e-6) return null;
		double cant = dot(tangent, vFwd) / mag;
		if(Math.abs(cant) < YOKE_CANT_MIN) return null;
		double scale = Math.signum(cant) / mag;
		return new double[]{tangent[0] * scale, tangent[1] * scale, tangent[2] * scale};
	}

	private static double dot(double[] a, double[] b){
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	private static double[] headGaze(Body body, float partialTick, float[] abs){
		float[] dart = dart(body.id(), body.ticks(partialTick));
		return direction(abs[0] + dart[0], abs[1] + dart[1]);
	}

	private static final float DEG_TO_RAD = 0.017453292F;

	/**
	 * Forward is -Z: (0, 0) gives (0, 0, -1), yaw 90 gives (1, 0, 0), and positive pitch tilts
	 * down.
	 */
	public static double[] direction(float headYaw, float headPitch){
		double yaw = headYaw * DEG_TO_RAD;
		double pitch = headPitch * DEG_TO_RAD;
		return new double[]{
				Math.sin(yaw) * Math.cos(pitch),
				-Math.sin(pitch),
				-Math.cos(yaw) * Math.cos(pitch)
		};
	}

	private static final float DART_CELL_TICKS = 8F;

	private static final float DART_CHANCE = 0.35F;

	private static final int DART_LOOKBACK = 16;

	private static final float DART_REST_SHARE = 0.40F;

	private static final float DART_YAW = 18F, DART_PITCH = 10F;

	private static final float DART_SNAP_TICKS = 2F;

	private static final float DART_FOCUSED = 0.25F;

	/**
	 * Deterministic per id: eases from the previous fixation's target to the current one over
	 * DART_SNAP_TICKS after the current one's cell begins; e.g. a fixation starting in cell 2
	 * (tick 16) gives snap 0.5 at tick 17.
	 */
	public static float[] dart(int id, float ticks){
		int cell = floor(ticks / DART_CELL_TICKS);
		int at = fixationAt(id, cell);
		int before = fixationAt(id, at - 1);
		float[] now = fixation(id, at);
		float[] was = fixation(id, before);
		float snap = clamp((ticks - at * DART_CELL_TICKS) / DART_SNAP_TICKS, 0F, 1F);
		return new float[]{lerp(snap, was[0], now[0]), lerp(snap, was[1], now[1])};
	}

	/**
	 * Walks back to the newest cell that rolls below DART_CHANCE; after 16 misses it settles on
	 * the cell 16 back.
	 */
	private static int fixationAt(int id, int cell){
		for(int back = 0; back < DART_LOOKBACK; back++){
			if(unit(id, cell - back, 0) < DART_CHANCE) return cell - back;
		}
		return cell - DART_LOOKBACK;
	}

	/**
	 * 40% of fixations rest straight ahead; the others pick yaw within ±18 and pitch within ±10
	 * degrees.
	 */
	private static float[] fixation(int id, int cell){
		if(unit(id, cell, 1) < DART_REST_SHARE) return new float[]{0F, 0F};
		return new float[]{
				(unit(id, cell, 2) * 2F - 1F) * DART_YAW,
				(unit(id, cell, 3) * 2F - 1F) * DART_PITCH
		};
	}

	/**
	 * Mixes id, cell and salt into a 64-bit hash and keeps its top 24 bits as a float in [0, 1);
	 * the salt keeps one cell's start, rest, yaw and pitch rolls independent.
	 */
	private static float unit(int id, int cell, int salt){
		long h = (long)id * 0x9E3779B97F4A7C15L
				+ (long)cell * 0xC2B2AE3D27D4EB4FL
				+ (long)salt * 0x165667B19E3779B9L;
		h = (h ^ (h >>> 33)) * 0xFF51AFD7ED558CCDL;
		h = (h ^ (h >>> 33)) * 0xC4CEB9FE1A85EC55L;
		h = h ^ (h >>> 33);
		return (h >>> 40) / (float)(1 << 24);
	}

	/**
	 * Rotations only, from the root down, skipping the last chain entry, the pupil.
	 */
	private static double[] toModel(Skeleton skeleton, Bone pupil){
		List<Bone> chain = BoneFk.ancestorsTopDown(pupil, skeleton);
		double[] rotation = LookFrame.IDENTITY;
		for(int i = 0; i < chain.size() - 1; i++){
			Bone b = chain.get(i);
			rotation = LookFrame.mul(rotation, LookFrame.of(b.getRotX(), b.getRotY(), b.getRotZ()));
		}
		return rotation;
	}

	/**
	 * out and outSign give the axis and direction in which the pupil protrudes; width and length
	 * are scaled by the first and second Spec values; lo and hi bound the opening relative to the
	 * pupil centre; middle is the centre minus the pivot.
	 */
	record Eye(
			String pupil,
			int out,
			float outSign,
			int width,
			int length,
			float[] half,
			float[] lo,
			float[] hi,
			float[] middle){}

	private record Shape(Spec spec, List<Eye> eyes){}

	/**
	 * Weak keys drop a rig's entry once the rig is unreachable; spec is compared by identity, so a
	 * reparsed Spec is measured again.
	 */
	private static final Map<Rig, Shape> SHAPES = Collections.synchronizedMap(new WeakHashMap<>());

	private static List<Eye> shape(Skeleton skeleton, Spec spec,
								   Function<Bone, List<float[]>> boxesOf){
		Shape cached = SHAPES.get(skeleton.rig());
		if(cached != null && cached.spec == spec) return cached.eyes;
		List<Eye> eyes = new ArrayList<>();
		for(String name : spec.pupils()){
			Bone pupil = skeleton.getBoneOrNull(name);
			Eye eye = pupil == null ? null : measure(pupil, boxesOf);
			if(eye != null) eyes.add(eye);
		}
		SHAPES.put(skeleton.rig(), new Shape(spec, List.copyOf(eyes)));
		return eyes;
	}

	private static Eye measure(Bone pupil, Function<Bone, List<float[]>> boxesOf){
		Bone socket = pupil.getParent();
		List<float[]> walls = socket == null ? List.of() : boxesOf.apply(socket);
		List<float[]> boxes = boxesOf.apply(pupil);
		// union needs at least one box, so a pupil or socket without boxes yields no Eye.
		if(walls.isEmpty() || boxes.isEmpty()) return null;

		float[] dot = union(boxes), ball = union(walls);
		int out = 0;
		float outSign = 1;
		float gap = -Float.MAX_VALUE;
		// out is where the pupil sticks out most past the socket, or is least recessed: a pupil
		// max z of 1.1 against a socket max z of 1.0 gives 0.1 ahead.
		for(int axis = 0; axis < 3; axis++){
			float ahead = dot[3 + axis] - ball[3 + axis];
			float behind = ball[axis] - dot[axis];
			if(ahead > gap){ gap = ahead; out = axis; outSign = 1; }
			if(behind > gap){ gap = behind; out = axis; outSign = -1; }
		}

		float[] center = new float[3];
		float[] half = new float[3];
		for(int axis = 0; axis < 3; axis++){
			center[axis] = (dot[axis] + dot[3 + axis]) / 2;
			half[axis] = (dot[3 + axis] - dot[axis]) / 2;
		}

		// width is the axis with the smaller half extent; for near-equal halves, a non-Y axis is
		// preferred.
		int a = (out + 1) % 3, b = (out + 2) % 3;
		int width = Math.abs(half[a] - half[b]) < 1.0e-4f
				? (a == 1 ? b : a) : (half[a] < half[b] ? a : b);
		int length = width == a ? b : a;

		float[] lo = new float[3], hi = new float[3];
		opening(walls, ball, center, half, a, b, lo, hi);
		opening(walls, ball, center, half, b, a, lo, hi);

		float[] middle = {
				center[0] - pupil.getPivotX() / 16F,
				center[1] - pupil.getPivotY() / 16F,
				center[2] - pupil.getPivotZ() / 16F
		};
		return new Eye(pupil.getName(), out, outSign, width, length, half, lo, hi, middle);
	}

	/**
	 * Only walls spanning the pupil centre along across count. Walls containing the centre along
	 * axis set the bound by their outer extent; otherwise the nearest edge on each side does, or
	 * the whole socket if no wall faces. A side with no wall stops at the pupil's own half.
	 * Example: walls ending at 0.2 and starting at 0.8 around centre 0.5 give -0.3 and 0.3.
	 */
	public static void opening(List<float[]> walls, float[] ball, float[] center, float[] half,
							   int axis, int across,
							   float[] lo, float[] hi){
		float c = center[axis];
		float below = -Float.MAX_VALUE, above = Float.MAX_VALUE;
		boolean inLane = false;
		boolean anyFacing = false;
		float laneBelow = Float.MAX_VALUE, laneAbove = -Float.MAX_VALUE;
		for(float[] w : walls){
			if(center[across] < w[across] || center[across] > w[3 + across]) continue;
			anyFacing = true;
			if(c >= w[axis] && c <= w[3 + axis]){
				inLane = true;
				laneBelow = Math.min(laneBelow, w[axis]);
				laneAbove = Math.max(laneAbove, w[3 + axis]);
			} else if(w[3 + axis] < c) below = Math.max(below, w[3 + axis]);
			else above = Math.min(above, w[axis]);
		}
		if(inLane){
			below = laneBelow;
			above = laneAbove;
		} else if(!anyFacing){
			below = ball[axis];
			above = ball[3 + axis];
		}
		lo[axis] = (below == -Float.MAX_VALUE ? c - half[axis] : below) - c;
		hi[axis] = (above == Float.MAX_VALUE ? c + half[axis] : above) - c;
	}

	/**
	 * Boxes are {minX, minY, minZ, maxX, maxY, maxZ}; an empty list yields an inverted box.
	 */
	private static float[] union(List<float[]> boxes){
		float[] box = {
				Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
				-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE
		};
		for(float[] b : boxes){
			for(int i = 0; i < 3; i++){
				box[i] = Math.min(box[i], b[i]);
				box[3 + i] = Math.max(box[3 + i], b[3 + i]);
			}
		}
		return box;
	}

	private static float lerp(float t, float a, float b){
		return a + t * (b - a);
	}

	private static double clamp(double value, double lo, double hi){
		return value < lo ? lo : Math.min(value, hi);
	}

	private static float clamp(float value, float lo, float hi){
		return value < lo ? lo : Math.min(value, hi);
	}

	/**
	 * The cast truncates toward zero, so negatives step down: -0.5 casts to 0, then becomes -1.
	 */
	private static int floor(float value){
		int i = (int)value;
		return value < i ? i - 1 : i;
	}
}
