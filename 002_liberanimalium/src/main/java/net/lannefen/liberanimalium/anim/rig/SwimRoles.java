package net.lannefen.liberanimalium.anim.rig;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lannefen.liberanimalium.util.SpecReader;

/**
 * What each part of the body does while the animal moves, described once per
 * part rather than bone by bone. Each pattern is a <b>role</b>, named after the
 * parts a skeleton already has: head, neck, spine, tail, jaw, the leg sets, the
 * wings, and the loose parts hanging off them. A role is a set of harmonic
 * waves per axis whose strength and phase may vary along the bones it covers.
 * A bone with no role gets no wave.
 *
 * <p>Parsed from a creature spec and turned into ordinary swim tracks.
 */
public final class SwimRoles {

	private SwimRoles() {}

	/** The spine chains; the trunk role runs along them. */
	public static final List<String> CHAINS = List.of("neck", "head", "spine", "tail", "tail_fork");
	public static final String TRUNK = "trunk";

	/** One role: the harmonics per axis, how far down a chain it reaches, and how the sides differ. */
	public record Role(int reach, double side, boolean mirror, double scatter,
		double scale, Map<String, List<Term>> axes) {}

	/** One term of a decomposition: its number, and strength and phase rows. */
	public record Term(int k, double[] amplitude, double[] phase) {}

	/** Where each animatable bone sits: its role, its index within it, the span, and its side. */
	public record Place(String role, int index, int span, int side) {}

	/**
	 * What the model is made of: the bones and their parents, the bones that
	 * move, the named chains, the name prefixes, the limb roots, the role roots,
	 * the name parts that stay still and each bone's pivot.
	 */
	public record Shape(Map<String, String> parent, Set<String> moved,
		Map<String, List<String>> chains, List<String> prefixes,
		Map<String, String> limbs, Map<String, List<String>> roots,
		List<String> still, Map<String, double[]> pivot) {}

	private static final List<String> AXES = List.of("rx", "ry", "rz", "px", "py", "pz");
	/**
	 * The axes whose sign flips when a motion is mirrored across the x = 0 plane.
	 */
	private static final Set<String> MIRRORED = Set.of("ry", "rz", "px");
	private static final Map<String, String> PART_OF = Map.of(
		"head", "head_parts", "jaw", "head_parts", "neck", "neck_parts",
		"spine", "body_parts", "tail", "tail_parts", "tail_fork", "tail_parts");
	private static final double MIDDLE = 0.5;

	/** Reads the {@code roles} object of a spec. Unknown keys are ignored here; {@link #problems} names them. */
	public static Map<String, Role> parse(JsonObject roles) {
		Map<String, Role> out = new LinkedHashMap<>();
		if (roles == null) return out;
		for (var e : roles.entrySet()) {
			if (!e.getValue().isJsonObject()) continue;
			JsonObject r = e.getValue().getAsJsonObject();
			Map<String, List<Term>> axes = new LinkedHashMap<>();
			for (String axis : AXES) {
				if (!r.has(axis) || !r.get(axis).isJsonArray()) continue;
				List<Term> terms = new ArrayList<>();
				for (JsonElement t : r.getAsJsonArray(axis)) {
					Term term = term(t);
					if (term != null) terms.add(term);
				}
				if (!terms.isEmpty()) axes.put(axis, List.copyOf(terms));
			}
			// The defaults are unlimited reach, no side offset, mirroring on, no scatter and scale
			// 1. Invalid waves are dropped silently, and an axis left with none is omitted.
			out.put(e.getKey(), new Role(
				r.has("reach") ? r.get("reach").getAsInt() : Integer.MAX_VALUE,
				SpecReader.num(r, "side", 0.0), !r.has("mirror") || r.get("mirror").getAsBoolean(),
				SpecReader.num(r, "scatter", 0.0), SpecReader.num(r, "scale", 1.0), Map.copyOf(axes)));
		}
		return out;
	}

	/** What is wrong with a {@code roles} object, one line per problem. */
	public static List<String> problems(JsonObject roles, String where) {
		List<String> out = new ArrayList<>();
		if (roles == null) return out;
		for (var e : roles.entrySet()) {
			// parse skips a null role as well, since it is not an object.
			if (e.getValue().isJsonNull()) continue; // a null role is not a problem
			if (!e.getValue().isJsonObject()) {
				out.add(where + "." + e.getKey() + ": a role is an object");
				continue;
			}
			for (var k : e.getValue().getAsJsonObject().entrySet()) {
				String key = k.getKey();
				if (AXES.contains(key)) {
					if (!k.getValue().isJsonArray()) out.add(where + "." + e.getKey() + "." + key
						+ ": a list of [k, amplitude, phase]");
					else for (JsonElement t : k.getValue().getAsJsonArray()) if (term(t) == null)
						out.add(where + "." + e.getKey() + "." + key + ": each wave is [k, amplitude, phase],"
							+ " amplitude and phase a number or rows");
				} else if (!Set.of("reach", "side", "mirror", "scatter", "scale").contains(key))
					out.add(where + "." + e.getKey() + ": no key " + key);
			}
		}
		return out;
	}

	private static Term term(JsonElement t) {
		// A wave must have exactly three entries: k, amplitude and phase.
		if (!t.isJsonArray() || t.getAsJsonArray().size() != 3) return null;
		JsonArray a = t.getAsJsonArray();
		if (!a.get(0).isJsonPrimitive()) return null;
		double[] amplitude = rows(a.get(1)), phase = rows(a.get(2));
		if (amplitude == null || phase == null) return null;
		try {
			return new Term(a.get(0).getAsInt(), amplitude, phase);
		} catch (NumberFormatException x) {
			return null;
		}
	}

	/** The element as a number, or null when it does not read as one. */
	private static Double number(JsonElement e) {
		try {
			return e.getAsDouble();
		} catch (NumberFormatException x) {
			return null;
		}
	}

	/** A number, or numbers along the reach; several rows are stations interpolated between. */
	private static double[] rows(JsonElement e) {
		if (e.isJsonPrimitive()) {
			Double d = number(e);
			return d == null ? null : new double[] { d };
		}
		// An empty list makes the whole wave invalid.
		if (!e.isJsonArray() || e.getAsJsonArray().isEmpty()) return null;
		JsonArray a = e.getAsJsonArray();
		double[] out = new double[a.size()];
		for (int i = 0; i < out.length; i++) {
			Double d = a.get(i).isJsonPrimitive() ? number(a.get(i)) : null;
			if (d == null) return null;
			out[i] = d;
		}
		return out;
	}

	/**
	 * Assigns every moving bone its place. Role roots, wings and legs claim whole
	 * subtrees first, a bone going to the first group that claims it; then the
	 * spine chains, the jaw, and the loose parts hanging off them.
	 */
	public static Map<String, Place> places(Shape shape) {
		Map<String, Place> out = new LinkedHashMap<>();
		// children of each bone
		Map<String, List<String>> kids = new HashMap<>();
		for (var e : shape.parent().entrySet())
			if (e.getValue() != null) kids.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey());

		// Every group is a set of ROOTS, not of bones: each root's subtree is its
		// part, so a joint stays in the same part as the limb following it.
		List<Map.Entry<String, List<String>>> groups = new ArrayList<>(shape.roots().entrySet());
		// wings: the first bone of each wing chain, for every prefix
		List<String> wingRoots = new ArrayList<>();
		for (String prefix : shape.prefixes())
			for (String chain : List.of("left_wing", "right_wing")) {
				List<String> bones = shape.chains().getOrDefault(chain, List.of());
				if (!bones.isEmpty()) wingRoots.add(prefix + bones.get(0));
			}
		groups.add(Map.entry("wings", wingRoots));
		// a limb root inside a wing's subtree stays with the wing
		Set<String> wingBones = new HashSet<>();
		for (String root : wingRoots)
			if (shape.parent().containsKey(root))
				wingBones.addAll(subtree(kids, root).keySet());
		List<String> front = new ArrayList<>(), hind = new ArrayList<>();
		for (var limb : shape.limbs().entrySet()) {
			String root = limb.getValue();
			if (root == null || !shape.parent().containsKey(root)) continue;
			// A limb root inside a wing subtree is left out of the legs, so the wing keeps it.
			if (wingBones.contains(root)) continue;
			(limb.getKey().toLowerCase(Locale.ROOT).contains("front") ? front : hind).add(root);
		}
		groups.add(Map.entry("front_legs", front));
		groups.add(Map.entry("hind_legs", hind));

		// Groups are claimed in order: the spec's role roots, then wings, then front and hind
		// legs. putIfAbsent keeps the first claim. Every bone in a subtree takes the root's side,
		// its level as index and the subtree's deepest level as span.
		for (var group : groups) {
			for (String root : group.getValue()) {
				if (!shape.parent().containsKey(root)) continue;
				Map<String, Integer> sub = subtree(kids, root);
				int depth = sub.values().stream().mapToInt(Integer::intValue).max().orElse(0);
				int side = side(shape, root);
				for (var b : sub.entrySet())
					out.putIfAbsent(b.getKey(), new Place(group.getKey(), b.getValue(), depth, side));
			}
		}
		// the spine — only what the kept model still has
		for (String chain : CHAINS) {
			for (String prefix : shape.prefixes()) {
				List<String> names = new ArrayList<>();
				for (String n : shape.chains().getOrDefault(chain, List.of())) {
					String bone = prefix + n;
					// Bones already claimed above are skipped. A bone listed in two chains goes to
					// the first chain in CHAINS order. Indices restart for each prefix.
					if (shape.parent().containsKey(bone) && !out.containsKey(bone) && !names.contains(bone)) names.add(bone);
				}
				for (int i = 0; i < names.size(); i++) out.put(names.get(i), new Place(chain, i, names.size() - 1, 0));
			}
		}
		// a bone named jaw hanging off the head is the jaw
		for (var e : shape.parent().entrySet()) {
			String bone = e.getKey();
			String up = e.getValue();
			if (out.containsKey(bone) || up == null) continue;
			Place p = out.get(up);
			// Only a direct child of a head bone qualifies, and only if its name contains "jaw".
			if (p != null && p.role().equals("head") && bone.toLowerCase(Locale.ROOT).contains("jaw"))
				out.put(bone, new Place("jaw", 0, 0, side(shape, bone)));
		}
		// every other bone belongs to the part that owns it — the ear to the head,
		// the fin feather to the fin, the whisker to the head
		Map<String, Place> parts = new HashMap<>();
		Map<String, Integer> deepest = new HashMap<>();
		for (String bone : shape.parent().keySet()) {
			if (out.containsKey(bone)) continue;
			// walk up to the nearest placed ancestor, however far up it is
			String up = shape.parent().get(bone);
			int depth = 1;
			while (up != null && !out.containsKey(up)) {
				up = shape.parent().get(up);
				depth++;
			}
			if (up == null) continue;
			String role = PART_OF.get(out.get(up).role());
			// Roles without a part group (legs, wings, jaw, role roots) add no loose parts here.
			// Bones with no placed ancestor stay unplaced.
			if (role == null) continue;
			parts.put(bone, new Place(role, depth, 0, side(shape, bone)));
			deepest.merge(role, depth, Math::max);
		}
		for (var e : parts.entrySet()) { // index from 0, span from the deepest part
			Place p = e.getValue();
			// Indices shift down one so a direct child reads 0. The span is shared by every part
			// of the role. With an ear at depth 1 and its tip at depth 2, the indices are 0 and 1
			// and the span is 1.
			out.put(e.getKey(), new Place(p.role(), p.index() - 1,
				Math.max(deepest.get(p.role()) - 1, 0), p.side()));
		}
		// Filtering waits until every group is placed, so bones that do not move still count as
		// ancestors in the walks above.
		out.keySet().retainAll(shape.moved());
		// bones whose names contain a still word get no wave
		out.keySet().removeIf(bone -> {
			String n = bone.toLowerCase(Locale.ROOT);
			for (String w : shape.still())
				if (n.contains(w.toLowerCase(Locale.ROOT))) return true;
			return false;
		});
		return out;
	}

	/** Every bone under {@code root}, with how far down it sits (the root itself reads 0). */
	private static Map<String, Integer> subtree(Map<String, List<String>> kids, String root) {
		Map<String, Integer> out = new LinkedHashMap<>();
		ArrayDeque<Map.Entry<String, Integer>> todo = new ArrayDeque<>();
		todo.push(Map.entry(root, 0));
		while (!todo.isEmpty()) {
			var at = todo.pop();
			out.put(at.getKey(), at.getValue());
			for (String k : kids.getOrDefault(at.getKey(), List.of())) todo.push(Map.entry(k, at.getValue() + 1));
		}
		return out;
	}

	static int side(Shape shape, String bone) {
		double[] p = shape.pivot().get(bone);
		// A pivot at least MIDDLE away from x = 0 decides the side: negative x is left (1),
		// positive is right (-1). Nearer the middle, the name decides.
		if (p != null && Math.abs(p[0]) >= MIDDLE) return p[0] < 0 ? 1 : -1;
		return side(bone);
	}

	/** The side read from a bone's name: 1 for left, -1 for right, 0 for neither. */
	static int side(String bone) {
		String n = bone.toLowerCase(Locale.ROOT);
		if (n.startsWith("l_") || n.startsWith("lh_") || n.contains("left")) return 1;
		if (n.startsWith("r_") || n.startsWith("rh_") || n.contains("right")) return -1;
		return 0;
	}

	/** Deterministic per-bone offset in [0, 1), hashed from the name, so it is the same on every run. */
	static double scatter(String bone) {
		long h = 0;
		// The add binds before the mask, so each step keeps the low 32 bits of h*31 plus the char.
		// h never goes negative, so h % 1000 lies in 0..999 and the result in [0, 0.999].
		for (int i = 0; i < bone.length(); i++) h = h * 31 + bone.charAt(i) & 0xFFFFFFFFL;
		return (h % 1000) / 1000.0;
	}

	/**
	 * Phased bone tracks: every axis becomes a sum of harmonics with phase.
	 * Waves with next to no amplitude are dropped, and a bone with no waves left
	 * gets no track.
	 */
	public static Map<String, SwimSpec.Track> tracks(Map<String, Role> roles, Shape shape,
		Map<String, Place> places, double scale) {
		Map<String, List<List<double[]>>> waves = new LinkedHashMap<>();
		for (var e : places.entrySet()) {
			Place p = e.getValue();
			Role role = roles.get(p.role());
			// Bones past the reach get nothing from this role. The default reach,
			// Integer.MAX_VALUE, covers every bone.
			if (role == null || p.index() >= role.reach()) continue;
			// The span is clamped to the reach so u still reaches 1 at the last bone reached. With
			// reach 3 and span 5, indices 0, 1 and 2 read u = 0, 0.5 and 1.
			int span = Math.min(p.span(), role.reach() - 1);
			double u = span > 0 ? (double) p.index() / span : 0;
			double offset = p.side() < 0 ? role.side() : 0;
			double scat = role.scatter() * scatter(e.getKey());
			for (int a = 0; a < 6; a++) {
				String axis = AXES.get(a);
				for (Term t : role.axes().getOrDefault(axis, List.of())) {
					double amplitude = at(t.amplitude(), u) * role.scale() * scale;
					// Offset and scatter are multiplied by k, so on harmonic 2 an offset of 30
					// adds 60 degrees. The side offset applies only to right-side bones (side <
					// 0).
					double phase = at(t.phase(), u) + t.k() * (offset + scat);
					// Adding 180 degrees negates the wave. Mirroring across the x = 0 plane
					// negates rotation about y and z and movement along x, but leaves rx, py and
					// pz as they are.
					if (p.side() < 0 && role.mirror() && MIRRORED.contains(axis)) phase += 180;
					add(waves, e.getKey(), a, t.k(), amplitude, phase);
				}
			}
		}
		// the trunk: each spine bone gets the wave at its station minus the wave at its parent's
		Role trunk = roles.get(TRUNK);
		if (trunk != null) {
			Map<String, Along> along = along(shape, places);
			for (var e : along.entrySet()) {
				Along up = e.getValue().above() == null ? null : along.get(e.getValue().above());
				for (int a = 0; a < 6; a++) for (Term t : trunk.axes().getOrDefault(AXES.get(a), List.of())) {
					double size = trunk.scale() * scale;
					double[] own = phasor(t, e.getValue().s(), size);
					// A spine bone with no spine ancestor subtracts nothing, so it carries the
					// full wave at its station.
					double[] parent = up == null ? new double[2] : phasor(t, up.s(), size);
					double re = own[0] - parent[0], im = own[1] - parent[1];
					add(waves, e.getKey(), a, t.k(), Math.hypot(re, im),
						Math.toDegrees(Math.atan2(im, re)));
				}
			}
		}
		Map<String, SwimSpec.Track> out = new LinkedHashMap<>();
		for (var e : waves.entrySet()) {
			SwimSpec.Wave[] axes = new SwimSpec.Wave[6];
			for (int a = 0; a < 6; a++) {
				List<double[]> list = e.getValue().get(a);
				// An axis without waves stays null. A track keeps a rotation or position array
				// only if one of its three axes has a wave.
				if (list.isEmpty()) continue;
				int[] k = new int[list.size()];
				double[] amp = new double[list.size()];
				double[] ph = new double[list.size()];
				for (int i = 0; i < k.length; i++) {
					// k was stored as a double alongside amplitude and phase, and is cast back
					// here.
					k[i] = (int) list.get(i)[0];
					amp[i] = list.get(i)[1];
					ph[i] = list.get(i)[2];
				}
				axes[a] = new SwimSpec.Wave(k, amp, ph);
			}
			SwimSpec.Wave[] rot = axes[0] == null && axes[1] == null && axes[2] == null ? null
				: new SwimSpec.Wave[] { axes[0], axes[1], axes[2] };
			SwimSpec.Wave[] pos = axes[3] == null && axes[4] == null && axes[5] == null ? null
				: new SwimSpec.Wave[] { axes[3], axes[4], axes[5] };
			if (rot != null || pos != null) out.put(e.getKey(), new SwimSpec.Track(rot, pos));
		}
		return out;
	}

	private static void add(Map<String, List<List<double[]>>> waves, String bone, int axis,
		int k, double amplitude, double phase) {
		// Negative amplitudes pass. Only magnitudes below 1e-6 are dropped.
		if (Math.abs(amplitude) < 1e-6) return; // nothing, not a wave to evaluate
		List<List<double[]>> axes = waves.computeIfAbsent(bone, b -> {
			List<List<double[]>> list = new ArrayList<>();
			for (int i = 0; i < 6; i++) list.add(new ArrayList<>());
			return list;
		});
		axes.get(axis).add(new double[] { k, amplitude, phase });
	}

	/** The term as a complex number: amplitude and phase at station {@code s}, scaled by {@code size}. */
	private static double[] phasor(Term t, double s, double size) {
		double amplitude = at(t.amplitude(), s) * size;
		double phase = Math.toRadians(at(t.phase(), s));
		return new double[] { amplitude * Math.cos(phase), amplitude * Math.sin(phase) };
	}

	/**
	 * Where a spine bone lies along the spine, with the spine bone it hangs off.
	 *
	 * @param s     position along the spine line from the head, as a fraction of its length
	 * @param above the nearest spine bone above it, or null
	 */
	public record Along(double s, String above) {}

	public static Map<String, Along> along(Shape shape, Map<String, Place> places) {
		Set<String> member = new HashSet<>();
		for (var e : places.entrySet())
			if (CHAINS.contains(e.getValue().role()) && shape.pivot().containsKey(e.getKey()))
				member.add(e.getKey());
		if (member.isEmpty()) return Map.of();

		List<double[]> line = new ArrayList<>();
		for (String chain : List.of("head", "neck", "spine", "tail", "tail_fork")) {
			List<double[]> pts = new ArrayList<>();
			for (String n : shape.chains().getOrDefault(chain, List.of())) {
				double[] p = point(shape, n, member);
				if (p != null) pts.add(p);
			}
			if (pts.isEmpty()) continue;
			// follow the chain from the joint it continues
			if (!line.isEmpty() && pts.size() > 1) {
				double[] end = line.get(line.size() - 1);
				if (dist(pts.get(pts.size() - 1), end) < dist(pts.get(0), end)) Collections.reverse(pts);
			}
			// Points within 1e-6 of the previous one are dropped, so no segment has zero length.
			for (double[] p : pts) if (line.isEmpty() || dist(line.get(line.size() - 1), p) > 1e-6) line.add(p);
		}
		double[] run = new double[line.size()];
		for (int i = 1; i < line.size(); i++) run[i] = run[i - 1] + dist(line.get(i - 1), line.get(i));
		// The floor keeps the division finite when the line is a single point.
		double length = Math.max(run[run.length - 1], 1e-6);

		// each spine bone's nearest spine ancestor, and the spine bones under each
		Map<String, String> above = new HashMap<>();
		Map<String, List<String>> below = new HashMap<>();
		for (String bone : member) {
			String up = shape.parent().get(bone);
			while (up != null && !member.contains(up)) up = shape.parent().get(up);
			above.put(bone, up);
			if (up != null) below.computeIfAbsent(up, k -> new ArrayList<>()).add(bone);
		}
		Map<String, Along> out = new LinkedHashMap<>();
		for (String bone : member) {
			double[] own = shape.pivot().get(bone);
			// halfway from this joint toward the spine bones it carries
			double[] mid = own.clone();
			List<String> kids = below.getOrDefault(bone, List.of());
			if (!kids.isEmpty()) {
				double[] far = new double[3];
				for (String k : kids)
					for (int i = 0; i < 3; i++) far[i] += shape.pivot().get(k)[i] / kids.size();
				for (int i = 0; i < 3; i++) mid[i] = (own[i] + far[i]) / 2;
			}
			out.put(bone, new Along(project(line, run, mid) / length, above.get(bone)));
		}
		return out;
	}

	/** Arc length at the nearest point of the polyline. */
	private static double project(List<double[]> line, double[] run, double[] p) {
		if (line.size() == 1) return 0;
		double best = Double.MAX_VALUE, at = 0;
		for (int i = 1; i < line.size(); i++) {
			double[] a = line.get(i - 1), b = line.get(i);
			double[] ab = { b[0] - a[0], b[1] - a[1], b[2] - a[2] };
			double len2 = ab[0] * ab[0] + ab[1] * ab[1] + ab[2] * ab[2];
			double t = len2 < 1e-12 ? 0
				: ((p[0] - a[0]) * ab[0] + (p[1] - a[1]) * ab[1] + (p[2] - a[2]) * ab[2]) / len2;
			// Clamping keeps the nearest point on the segment. The strict comparison below keeps
			// the earlier segment on a tie.
			t = Math.max(0, Math.min(1, t));
			double[] q = { a[0] + ab[0] * t, a[1] + ab[1] * t, a[2] + ab[2] * t };
			double d = dist(p, q);
			if (d < best) {
				best = d;
				at = run[i - 1] + (run[i] - run[i - 1]) * t;
			}
		}
		return at;
	}

	private static double[] point(Shape shape, String name, Set<String> member) {
		double[] sum = new double[3];
		int n = 0;
		for (String prefix : shape.prefixes()) {
			double[] p = shape.pivot().get(prefix + name);
			if (p == null || !member.contains(prefix + name)) continue;
			for (int i = 0; i < 3; i++) sum[i] += p[i];
			n++;
		}
		if (n == 0) return null;
		for (int i = 0; i < 3; i++) sum[i] /= n;
		return sum;
	}

	private static double dist(double[] a, double[] b) {
		return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]));
	}

	/** Multiplies the wave amplitudes of the named bones, under every prefix, by their scale. */
	public static Map<String, SwimSpec.Track> scaled(Map<String, SwimSpec.Track> tracks,
		Map<String, Double> scales, List<String> prefixes) {
		// With no scales the same map is returned. Otherwise a copy is changed, and harmonic and
		// phase arrays are reused.
		if (scales.isEmpty()) return tracks;
		Map<String, SwimSpec.Track> out = new LinkedHashMap<>(tracks);
		for (var e : scales.entrySet()) for (String prefix : prefixes) {
			SwimSpec.Track t = out.get(prefix + e.getKey());
			if (t == null) continue;
			out.put(prefix + e.getKey(), new SwimSpec.Track(
				scaled(t.rot(), e.getValue()), scaled(t.pos(), e.getValue())));
		}
		return out;
	}

	private static SwimSpec.Wave[] scaled(SwimSpec.Wave[] axes, double by) {
		if (axes == null) return null;
		SwimSpec.Wave[] out = new SwimSpec.Wave[axes.length];
		for (int i = 0; i < axes.length; i++) {
			SwimSpec.Wave w = axes[i];
			if (w == null) continue;
			double[] amp = w.amplitude().clone();
			for (int k = 0; k < amp.length; k++) amp[k] *= by;
			out[i] = new SwimSpec.Wave(w.harmonic(), amp, w.phase());
		}
		return out;
	}

	/** Linear over the reach; a single row is a place-independent value. */
	static double at(double[] rows, double u) {
		// A single row ignores u.
		if (rows.length == 1) return rows[0];
		double x = u * (rows.length - 1);
		// The clamp keeps u = 1 on the last pair. With rows [0, 10, 20] and u = 1, x = 2 and i =
		// 1, giving 20. With u = 0.75 the result is 15.
		int i = Math.min((int) Math.floor(x), rows.length - 2);
		return rows[i] + (rows[i + 1] - rows[i]) * (x - i);
	}
}
