package net.lannefen.liberanimalium.body.grip;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.anim.core.limb.LimbDef;
import net.lannefen.liberanimalium.util.SpecReader;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * What a body can take hold of, parsed from its "grip" object.
 *
 * Grippers are either limbs or single bones. A limb is three bones (root, mid, foot) or four with a
 * fold after the root (root, fold, mid, foot); a limb curls around what it holds. A bone is a fixed
 * point that never curls. hold is where the load hangs, in the body's own frame. The band is the
 * share of the held thing's height to grip at, the limits are angles in degrees, and the media are
 * where the body may grip.
 */
public record GripSpec(List<Gripper> grippers,
					   Vec3 hold,
					   double bandLow,
					   double bandHigh,
					   double forward,
					   double back,
					   double side,
					   Set<Medium> media,
					   List<String> problems) {

	/**
	 * A thing that can hold: a limb or a bone, its place in the body's own frame and how far it
	 * reaches.
	 */
	public record Gripper(@Nullable List<String> limb, @Nullable String bone, Vec3 at, double reach) {

		/** True when this is a whole limb that curls, false for a single fixed bone. */
		public boolean closes() {
			return limb != null;
		}

		/** The endpoint bone that meets the held thing: "mouth", "r_hand". */
		public String name() {
			// For a limb this is the last bone, the foot.
			return limb != null ? limb.get(limb.size() - 1) : bone;
		}

		/** The limb as the rig knows it, with the foot at its tip. Null for a bone. */
		@Nullable
		public LimbDef def() {
			if (limb == null) return null;
			// With four bones the fold sits at index 1 and the mid at index 2. With three bones
			// there is no fold and the mid is at index 1.
			boolean folds = limb.size() == 4;
			return new LimbDef(
					name(),
					limb.get(0),
					limb.get(folds ? 2 : 1),
					limb.get(limb.size() - 1),
					folds ? limb.get(1) : null,
					1.0f,
					-1.5f,
					false,
					false,
					0.0f,
					List.of(),
					Map.of(),
					Map.of()
			);
		}
	}

	/** The media a body can take hold in. */
	public enum Medium {
		AIR,
		WATER,
		GROUND
	}

	/**
	 * Used when "media" is absent. Ground is left out unless it is listed.
	 */
	private static final Set<Medium> DEFAULT_MEDIA = Set.of(Medium.AIR, Medium.WATER);

	/** A body that grips nothing, and the defaults for every field a grip object leaves out. */
	public static final GripSpec NONE = new GripSpec(
			List.of(), Vec3.ZERO, 0.75, 0.95, 20.0, 35.0, 50.0, DEFAULT_MEDIA, List.of()
	);

	/** The middle of all the grippers; the hold when there are none. */
	public Vec3 middle() {
		if (grippers.isEmpty()) return hold;
		Vec3 sum = Vec3.ZERO;
		for (Gripper g : grippers) sum = sum.add(g.at());
		// This is the plain average of the positions. Grippers at (1, 0, 0) and (-1, 0, 0) give
		// (0, 0, 0).
		return sum.scale(1.0 / grippers.size());
	}

	public boolean grips() {
		return !grippers.isEmpty();
	}

	public double bandMid() {
		return (bandLow + bandHigh) * 0.5;
	}

	/** bandMid for this held thing, lowered to its chest when the chest sits below the band. */
	public double bandMid(@Nullable Entity held) {
		double mid = bandMid();
		if (held == null || held.getBbHeight() <= 0.0f) return mid;
		// The chest is estimated from the eye: 1.5 times the eye's distance below the top, under the eye.
		double height = held.getBbHeight();
		double eye = held.getEyeHeight();
		// A held thing of height 1.8 with its eye at 1.62 gives (1.62 − 0.27) / 1.8 = 0.75, which
		// is below the default mid of 0.85. If the estimate is zero or less, the mid is kept.
		double chest = (eye - 1.5 * (height - eye)) / height;
		return chest > 0.0 ? Math.min(mid, chest) : mid;
	}

	/** The shortest reach of any gripper, 0 without grippers. */
	public double shortestReach() {
		double least = Double.MAX_VALUE;
		for (Gripper g : grippers) least = Math.min(least, g.reach());
		// The MAX_VALUE start must not leak out when the list is empty.
		return grippers.isEmpty() ? 0.0 : least;
	}

	/** The longest reach of any gripper, 0 without grippers. */
	public double longestReach() {
		double longest = 0.0;
		for (Gripper g : grippers) longest = Math.max(longest, g.reach());
		return longest;
	}

	/** The widest distance between two grippers plus the shortest reach. */
	public double span() {
		double apart = 0.0;
		for (int i = 0; i < grippers.size(); i++) {
			for (int j = i + 1; j < grippers.size(); j++) {
				apart = Math.max(apart, grippers.get(i).at().distanceTo(grippers.get(j).at()));
			}
		}
		// Two grippers 2 apart with reaches 0.5 and 0.8 give 2.5. With a single gripper the span
		// is just its reach.
		return apart + shortestReach();
	}

	/** Reads the "grip" object. Absent or empty means a body that grips nothing. */
	public static GripSpec parse(@Nullable JsonObject grip) {
		if (grip == null) return NONE;
		List<String> problems = new ArrayList<>();

		List<Gripper> grippers = new ArrayList<>();
		if (grip.has("grippers") && grip.get("grippers").isJsonArray()) {
			for (JsonElement el : grip.getAsJsonArray("grippers")) {
				if (!el.isJsonObject()) {
					problems.add("grip.grippers holds something that is not an object");
					continue;
				}
				Gripper g = gripper(el.getAsJsonObject(), problems);
				if (g != null) grippers.add(g);
			}
		} else {
			problems.add("grip has no grippers: the body grips nothing");
		}

		Vec3 hold = vec(grip, "hold");
		if (hold == null) {
			problems.add("grip has no hold [x, y, z]: held bodies hang at the grippers");
			hold = Vec3.ZERO;
		}

		// A band that is not an array of exactly two keeps the defaults, and no problem is
		// recorded.
		double low = NONE.bandLow, high = NONE.bandHigh;
		if (grip.has("band") && grip.get("band").isJsonArray() && grip.getAsJsonArray("band").size() == 2) {
			JsonArray band = grip.getAsJsonArray("band");
			low = band.get(0).getAsDouble();
			high = band.get(1).getAsDouble();
		}
		// The negated comparisons also reject NaN. A swapped or out-of-range band resets both
		// ends.
		if (!(low >= 0.0) || !(high <= 1.0) || !(low <= high)) {
			problems.add("grip.band must be two shares of height, low first, within [0, 1]");
			low = NONE.bandLow;
			high = NONE.bandHigh;
		}

		JsonObject limits = grip.has("limits") && grip.get("limits").isJsonObject()
				? grip.getAsJsonObject("limits")
				: new JsonObject();

		Set<Medium> media = DEFAULT_MEDIA;
		if (grip.has("media") && grip.get("media").isJsonArray()) {
			// An empty array, or one holding only unknown names, gives an empty set, and the body
			// then grips in no medium.
			EnumSet<Medium> read = EnumSet.noneOf(Medium.class);
			for (JsonElement el : grip.getAsJsonArray("media")) {
				try {
					read.add(Medium.valueOf(el.getAsString().toUpperCase(Locale.ROOT)));
				} catch (RuntimeException e) {
					problems.add("grip.media: " + el + " is not air, water or ground");
				}
			}
			media = Set.copyOf(read);
		}

		return new GripSpec(
				List.copyOf(grippers), hold, low, high,
				Mth.clamp(SpecReader.num(limits, "forward", NONE.forward), 0.0, 170.0),
				Mth.clamp(SpecReader.num(limits, "back", NONE.back), 0.0, 170.0),
				Mth.clamp(SpecReader.num(limits, "side", NONE.side), 0.0, 170.0),
				media, List.copyOf(problems)
		);
	}

	@Nullable
	private static Gripper gripper(JsonObject obj, List<String> problems) {
		Vec3 at = vec(obj, "at");
		// A missing reach reads as 0, which the check below rejects.
		double reach = SpecReader.num(obj, "reach", 0.0);

		// Either a whole limb that curls, or one bone that is itself the gripping point.
		List<String> limb = null;
		String bone = null;
		// When an entry has both a limb and a bone, the limb is taken and the bone ignored.
		if (obj.has("limb") && obj.get("limb").isJsonArray()) {
			List<String> read = new ArrayList<>();
			for (JsonElement el : obj.getAsJsonArray("limb")) read.add(el.getAsString());
			if (read.size() != 3 && read.size() != 4) {
				problems.add("grip.grippers entry " + obj + ": a limb is three bones (root, mid, foot) or four (root, fold, mid, foot)");
				return null;
			}
			limb = List.copyOf(read);
		} else if (obj.has("bone") && obj.get("bone").isJsonPrimitive()) {
			bone = obj.get("bone").getAsString();
		}

		// The && binds before the ||. The negated reach test also rejects NaN.
		if (limb == null && bone == null || at == null || !(reach > 0.0)) {
			problems.add("grip.grippers entry " + obj + " needs a limb or a bone, an at [x, y, z] and a reach above 0");
			return null;
		}
		return new Gripper(limb, bone, at, reach);
	}

	@Nullable
	private static Vec3 vec(JsonObject obj, String key) {
		if (!obj.has(key) || !obj.get(key).isJsonArray()) return null;
		JsonArray arr = obj.getAsJsonArray(key);
		// An array of the wrong length is treated the same as a missing key.
		if (arr.size() != 3) return null;
		return new Vec3(arr.get(0).getAsDouble(), arr.get(1).getAsDouble(), arr.get(2).getAsDouble());
	}
}
