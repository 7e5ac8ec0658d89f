package net.lannefen.liberanimalium.body.anim.binding;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.anim.core.rig.Rig;
import net.lannefen.liberanimalium.anim.core.rig.RigBone;

/**
 * Resolves an animation binding that declares {@code "extends"} into a plain binding: one
 * with no {@code extends}, with its templates merged in.
 *
 * <p>{@link #resolve} hands a binding without {@code extends} back as the same object;
 * {@link #merged} hands back a copy of it.
 *
 * <p>Objects at the known container paths are merged key by key; anything else, lists
 * included, is taken whole from the file. A <i>null</i> removes what the template had; a
 * {@code controllers} entry removed this way also drops the layers naming it.
 *
 * <p>A {@code "$name"} standing alone is replaced by the parameter's value, whatever its
 * type; one inside other text is written into that text. Unknown parameters are reported.
 */
public final class BindingSource {
	/** Path prefix under which the templates live. */
	public static final String TEMPLATES = "animation_bindings/templates/";
	/** Name of the template holding the swim presets. */
	public static final String SWIM_PRESETS = "swim";

	/**
	 * Paths of the objects that are merged key by key rather than replaced whole;
	 * {@code "*"} matches any key.
	 */
	private static final List<List<String>> CONTAINERS = List.of(
			List.of(),
			List.of("controllers"), List.of("controllers", "*"), List.of("controllers", "*", "states"),
			List.of("events"),
			List.of("bone_groups"),
			List.of("steps"), List.of("steps", "limbs"),
			List.of("rig"), List.of("rig", "chains"), List.of("rig", "axial"),
			List.of("rig", "axial", "*"), List.of("rig", "drive"), List.of("rig", "drive", "*"),
			List.of("rig", "drive", "*", "beat"), List.of("rig", "drive", "*", "*"),
			List.of("rig", "drive", "*", "*", "clips"), List.of("rig", "drive", "*", "*", "clips", "*"),
			List.of("params"), List.of("clips"));

	/**
	 * Names start with a lowercase letter or an underscore; "$Side" does not match and stays as
	 * text.
	 */
	private static final Pattern PARAM = Pattern.compile("\\$([a-z_][a-z0-9_]*)");
	/**
	 * With the check in chain, at most eight templates can stand in one extends chain; the ninth
	 * name is refused.
	 */
	private static final int MAX_DEPTH = 8;

	private BindingSource() {}

	/**
	 * Resolves {@code file} against its templates, parameters filled in, clips renamed, the
	 * swim preset applied and the model-derived values added.
	 *
	 * @param model the creature's geometry, or null to skip the derivations that want it
	 * @return the same object for a file that does not extend, or the resolved one for a
	 *         file that does. {@code null} for {@code null}.
	 */
	public static JsonObject resolve(JsonObject file, Function<String, JsonObject> templates,
			Supplier<Model> model, List<String> problems) {
		// A file without extends also skips every later pass: no parameters, renames, preset or
		// derivations.
		if (file == null || !file.has("extends")) return file;
		Set<String> removedControllers = new HashSet<>();
		JsonObject merged = chain(file, templates, removedControllers, problems, new LinkedHashSet<>());
		JsonObject params = take(merged, "params");
		JsonObject clips = take(merged, "clips");
		if (merged.has("controllers") && merged.get("controllers").isJsonObject())
			removedControllers.removeAll(merged.getAsJsonObject("controllers").keySet());
		if (merged.has("layers") && merged.get("layers").isJsonArray()) {
			JsonArray kept = new JsonArray();
			for (JsonElement layer : merged.getAsJsonArray("layers")) {
				String owner = layer.isJsonObject() && layer.getAsJsonObject().has("name")
						? layer.getAsJsonObject().get("name").getAsString() : null;
				// A layer named after a removed controller goes with it.
				if (owner != null && removedControllers.contains(owner)) continue;
				kept.add(layer);
			}
			merged.add("layers", kept);
		}
		// Transitions that point at states no longer present are dropped.
		if (merged.has("controllers") && merged.get("controllers").isJsonObject())
			for (Map.Entry<String, JsonElement> c : merged.getAsJsonObject("controllers").entrySet())
				if (c.getValue().isJsonObject()) dropDangling(c.getValue().getAsJsonObject());
		// Ordered set: each unknown name is reported once, in the order first met.
		Set<String> missing = new LinkedHashSet<>();
		// params and clips were taken out first, so neither is substituted itself nor left in the
		// result.
		JsonObject out = substitute(merged, params, missing).getAsJsonObject();
		for (String name : missing)
			problems.add("no param named $" + name);
		// Renaming comes after substitution, so a play written as a parameter is looked up by its
		// value.
		rename(out, clips);
		renameDrive(out, clips);
		// The preset does not depend on the model, so it is applied either way.
		swimPreset(out, templates, problems);
		// The supplier is called only here, after the preset, and may itself be null.
		Model m = model == null ? null : model.get();
		if (m != null) derive(out, m);
		return out;
	}

	/**
	 * The file with its templates merged in, but with no parameters substituted, clips
	 * renamed, preset applied or values derived. A file that does not extend comes back as
	 * a copy; {@code null} for {@code null}.
	 */
	public static JsonObject merged(JsonObject file, Function<String, JsonObject> templates, List<String> problems) {
		// A copy, so the caller may change the result without touching file; resolve instead hands
		// back file itself.
		if (file == null || !file.has("extends")) return file == null ? null : file.deepCopy();
		return chain(file, templates, new HashSet<>(), problems, new LinkedHashSet<>());
	}

	/** The container paths, dot-joined. */
	public static List<String> containers() {
		List<String> out = new ArrayList<>();
		// The root container shows as the empty string.
		for (List<String> c : CONTAINERS) out.add(String.join(".", c));
		return out;
	}

	/** The file laid over its template chain; missing and cyclic templates are reported. */
	private static JsonObject chain(JsonObject file, Function<String, JsonObject> templates,
			Set<String> removedControllers, List<String> problems, Set<String> seen) {
		// The last template of the chain is copied here, and merge builds new objects. So the
		// later passes in resolve change neither the file nor any template.
		if (!file.has("extends")) return file.deepCopy();
		// extends must be a single string name.
		String name = file.get("extends").getAsString();
		JsonObject over = file.deepCopy();
		over.remove("extends");
		// seen.add fails for a name already in the chain. The size test also stops a chain of more
		// than MAX_DEPTH distinct templates, and that case gets the same message. Either way the
		// file's own values come back without the template.
		if (!seen.add(name) || seen.size() > MAX_DEPTH) {
			problems.add("template " + name + " extends itself");
			return over;
		}
		JsonObject template = templates.apply(name);
		if (template == null) {
			problems.add("no template " + name);
			return over;
		}
		JsonObject base = chain(template, templates, removedControllers, problems, seen);
		// An empty path is the root, which is itself a container, so the top level is merged key
		// by key.
		return merge(base, over, new ArrayList<>(), removedControllers);
	}

	/**
	 * The result lists the template's keys in their order, then the keys only the override has. A
	 * null for a key the template lacks is simply dropped.
	 */
	private static JsonObject merge(JsonObject base, JsonObject over, List<String> path,
			Set<String> removedControllers) {
		JsonObject out = new JsonObject();
		for (Map.Entry<String, JsonElement> e : base.entrySet()) {
			String key = e.getKey();
			if (!over.has(key)) {
				out.add(key, e.getValue().deepCopy());
				continue;
			}
			JsonElement o = over.get(key);
			List<String> at = with(path, key);
			if (o.isJsonNull()) {
				// A null removes what the template had; a removed controller is recorded
				// so its layers can be dropped.
				if (at.size() == 2 && at.get(0).equals("controllers"))
					removedControllers.add(key);
			} else if (o.isJsonObject() && e.getValue().isJsonObject() && container(at))
				out.add(key, merge(e.getValue().getAsJsonObject(), o.getAsJsonObject(), at, removedControllers));
			else
				// A list, or anything outside the known containers, is taken whole.
				out.add(key, o.deepCopy());
		}
		for (Map.Entry<String, JsonElement> e : over.entrySet())
			if (!base.has(e.getKey()) && !e.getValue().isJsonNull()) out.add(e.getKey(), e.getValue().deepCopy());
		return out;
	}

	/**
	 * A path matches only an entry of exactly its length, with "*" standing for any one key.
	 * controllers.walk.states matches, but controllers.walk.states.idle does not, so a state is
	 * replaced whole.
	 */
	private static boolean container(List<String> path) {
		scan:
		for (List<String> c : CONTAINERS) {
			if (c.size() != path.size()) continue;
			for (int i = 0; i < c.size(); i++)
				if (!c.get(i).equals("*") && !c.get(i).equals(path.get(i))) continue scan;
			return true;
		}
		return false;
	}

	private static List<String> with(List<String> path, String key) {
		List<String> out = new ArrayList<>(path);
		out.add(key);
		return out;
	}

	/**
	 * Replaces {@code rig.swim} naming a {@code preset} with that preset from the swim
	 * sheet, the file's own swim values laid over it.
	 */
	private static void swimPreset(JsonObject file, Function<String, JsonObject> templates, List<String> problems) {
		JsonObject rig = file.has("rig") && file.get("rig").isJsonObject() ? file.getAsJsonObject("rig") : null;
		if (rig == null || !rig.has("swim") || !rig.get("swim").isJsonObject()) return;
		JsonObject swim = rig.getAsJsonObject("swim");
		if (!swim.has("preset")) return;
		String name = swim.get("preset").getAsString();
		JsonObject sheet = templates.apply(SWIM_PRESETS);
		if (sheet == null || !sheet.has(name) || !sheet.get(name).isJsonObject()) {
			problems.add("no swim preset " + name);
			return;
		}
		// The override loses preset so the name does not end up in the resolved swim.
		JsonObject over = swim.deepCopy();
		over.remove("preset");
		JsonObject preset = sheet.getAsJsonObject(name);
		JsonObject out = lay(preset, over);
		// lay merged the role objects key by key; roles redoes them by the scale-only rule.
		roles(out, preset, over);
		// The "under" block gets the same role handling.
		if (out.has("under") && out.get("under").isJsonObject()
				&& preset.has("under") && preset.get("under").isJsonObject()
				&& over.has("under") && over.get("under").isJsonObject())
			roles(out.getAsJsonObject("under"),
					preset.getAsJsonObject("under"), over.getAsJsonObject("under"));
		rig.add("swim", out);
	}

	/**
	 * Lays the override's roles over the preset's: a role giving only a {@code scale} keeps
	 * the preset's role with that scale, any other replaces it whole.
	 */
	private static void roles(JsonObject out, JsonObject preset, JsonObject over) {
		if (!over.has("roles") || !over.get("roles").isJsonObject() || !out.has("roles")) return;
		JsonObject theirs = preset.has("roles") && preset.get("roles").isJsonObject()
				? preset.getAsJsonObject("roles") : new JsonObject();
		JsonObject roles = out.getAsJsonObject("roles");
		for (Map.Entry<String, JsonElement> e : over.getAsJsonObject("roles").entrySet()) {
			if (!e.getValue().isJsonObject()) continue;
			JsonObject mine = e.getValue().getAsJsonObject();
			boolean scaleOnly = mine.size() == 1 && mine.has("scale");
			if (scaleOnly && theirs.has(e.getKey()) && theirs.get(e.getKey()).isJsonObject()) {
				JsonObject scaled = theirs.getAsJsonObject(e.getKey()).deepCopy();
				scaled.add("scale", mine.get("scale"));
				roles.add(e.getKey(), scaled);
			} else
				roles.add(e.getKey(), mine.deepCopy());
		}
	}

	/** Lays one object over a copy of another, recursively; a null removes the key. */
	static JsonObject lay(JsonObject base, JsonObject over) {
		// Unlike merge, lay merges every nested object, whatever its path.
		JsonObject out = base.deepCopy();
		for (Map.Entry<String, JsonElement> e : over.entrySet()) {
			JsonElement o = e.getValue();
			if (o.isJsonNull()) {
				out.remove(e.getKey());
			} else if (o.isJsonObject() && out.has(e.getKey()) && out.get(e.getKey()).isJsonObject())
				out.add(e.getKey(), lay(out.getAsJsonObject(e.getKey()), o.getAsJsonObject()));
			else
				out.add(e.getKey(), o.deepCopy());
		}
		return out;
	}

	/** Removes a section from the object and returns it, or an empty object if it is not one. */
	private static JsonObject take(JsonObject json, String key) {
		JsonElement e = json.remove(key);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
	}

	/** Drops whatever in a controller points at something that is not there. */
	private static void dropDangling(JsonObject controller) {
		// This runs before substitution, so targets are compared as written in the merged file. An
		// "any" row without "to" is kept.
		JsonObject states = controller.has("states") && controller.get("states").isJsonObject()
				? controller.getAsJsonObject("states") : new JsonObject();
		if (controller.has("any") && controller.get("any").isJsonArray()) {
			JsonArray kept = new JsonArray();
			for (JsonElement row : controller.getAsJsonArray("any"))
				if (row.isJsonObject() && row.getAsJsonObject().has("to")
						&& !states.has(row.getAsJsonObject().get("to").getAsString())) continue;
				else kept.add(row);
			controller.add("any", kept);
		}
		for (Map.Entry<String, JsonElement> s : states.entrySet()) {
			if (!s.getValue().isJsonObject()) continue;
			JsonObject state = s.getValue().getAsJsonObject();
			if (!state.has("transitions") || !state.get("transitions").isJsonObject()) continue;
			JsonObject kept = new JsonObject();
			for (Map.Entry<String, JsonElement> t : state.getAsJsonObject("transitions").entrySet())
				if (states.has(t.getKey())) kept.add(t.getKey(), t.getValue());
			state.add("transitions", kept);
		}
	}

	/** Substitutes parameters recursively. A lone {@code "$name"} takes on the value's type. */
	private static JsonElement substitute(JsonElement v, JsonObject params, Set<String> missing) {
		if (v.isJsonObject()) {
			JsonObject out = new JsonObject();
			for (Map.Entry<String, JsonElement> e : v.getAsJsonObject().entrySet())
				out.add(e.getKey(), substitute(e.getValue(), params, missing));
			return out;
		}
		if (v.isJsonArray()) {
			JsonArray out = new JsonArray();
			for (JsonElement e : v.getAsJsonArray()) out.add(substitute(e, params, missing));
			return out;
		}
		if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
			String text = v.getAsString();
			if (text.indexOf('$') < 0) return v;
			Matcher whole = PARAM.matcher(text);
			// A value standing alone is copied, so repeated uses do not share one element.
			if (whole.matches()) {
				JsonElement value = params.get(whole.group(1));
				if (value == null) {
					missing.add(whole.group(1));
					return v;
				}
				return value.deepCopy();
			}
			// The name takes every letter, digit and underscore that follows. In "$side_arm" the
			// name is side_arm, not side, while "arm_$side" with side = "left" gives "arm_left".
			Matcher m = PARAM.matcher(text);
			StringBuilder out = new StringBuilder();
			while (m.find()) {
				JsonElement value = params.get(m.group(1));
				if (value == null) missing.add(m.group(1));
				// An embedded parameter is written in its string form, quoted so that a '$' or '\'
				// in it stays literal. An object parameter has no string form and throws here. An
				// unknown name is left as written.
				m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value.getAsString()));
			}
			m.appendTail(out);
			return new JsonPrimitive(out.toString());
		}
		return v;
	}

	/** Replaces every {@code play} that names a renamed clip with the clip's new name. */
	private static void rename(JsonElement v, JsonObject clips) {
		if (clips.size() == 0) return;
		if (v.isJsonObject()) {
			JsonObject o = v.getAsJsonObject();
			for (Map.Entry<String, JsonElement> e : o.entrySet()) {
				JsonElement x = e.getValue();
				// A replaced play is not looked at again, so renames do not chain: with a→b and
				// b→c, "a" becomes "b".
				if (e.getKey().equals("play") && x.isJsonPrimitive() && clips.has(x.getAsString()))
					e.setValue(clips.get(x.getAsString()).deepCopy());
				else rename(x, clips);
			}
		} else if (v.isJsonArray()) for (JsonElement e : v.getAsJsonArray()) rename(e, clips);
	}

	/**
	 * Renames the clips of {@code rig.drive.<medium>.<group>.clips}: an entry's
	 * {@code play} was already renamed by {@link #rename}; for an entry without one, its key
	 * is looked up in the renamed clips and the new name written into {@code play}.
	 */
	private static void renameDrive(JsonObject file, JsonObject clips) {
		if (clips.size() == 0 || !file.has("rig") || !file.get("rig").isJsonObject()) return;
		JsonObject rig = file.getAsJsonObject("rig");
		if (!rig.has("drive") || !rig.get("drive").isJsonObject()) return;
		for (Map.Entry<String, JsonElement> medium : rig.getAsJsonObject("drive").entrySet()) {
			if (!medium.getValue().isJsonObject()) continue;
			for (Map.Entry<String, JsonElement> group : medium.getValue().getAsJsonObject().entrySet()) {
				if (!group.getValue().isJsonObject()) continue;
				JsonObject g = group.getValue().getAsJsonObject();
				if (!g.has("clips") || !g.get("clips").isJsonObject()) continue;
				for (Map.Entry<String, JsonElement> e : g.getAsJsonObject("clips").entrySet()) {
					if (!e.getValue().isJsonObject()) continue;
					JsonObject entry = e.getValue().getAsJsonObject();
					boolean hasPlay = entry.has("play") && entry.get("play").isJsonPrimitive();
					// play is written only when the entry had none; the entry's key then stands as
					// the old clip name.
					if (!hasPlay && clips.has(e.getKey())) entry.add("play", clips.get(e.getKey()).deepCopy());
				}
			}
		}
	}

	/** A model's bone names, parent links and pivots. */
	public record Model(List<String> bones, Map<String, String> parent, Map<String, double[]> pivot) {

		/** The geometry read in; {@code null} for a document that has no bones to list. */
		@Nullable
		public static Model of(@Nullable JsonObject geo) {
			if (geo == null || !geo.has("minecraft:geometry")) return null;
			JsonArray geometry = geo.getAsJsonArray("minecraft:geometry");
			// Only the first geometry is read. Each of its bones needs a name, and a pivot needs
			// three numbers.
			if (geometry.isEmpty() || !geometry.get(0).getAsJsonObject().has("bones")) return null;
			List<String> bones = new ArrayList<>();
			Map<String, String> parent = new HashMap<>();
			Map<String, double[]> pivot = new HashMap<>();
			for (JsonElement e : geometry.get(0).getAsJsonObject().getAsJsonArray("bones")) {
				JsonObject b = e.getAsJsonObject();
				String name = b.get("name").getAsString();
				bones.add(name);
				if (b.has("parent")) parent.put(name, b.get("parent").getAsString());
				if (b.has("pivot")) {
					JsonArray p = b.getAsJsonArray("pivot");
					pivot.put(name, new double[] {p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.get(2).getAsDouble()});
				}
			}
			return new Model(List.copyOf(bones), Map.copyOf(parent), Map.copyOf(pivot));
		}

		/**
		 * The model of a runtime rig, in the geometry's own coordinates: the rig's pivots
		 * have <cite>x</cite> negated back.
		 */
		public static Model of(Rig rig) {
			List<String> bones = new ArrayList<>();
			Map<String, String> parent = new HashMap<>();
			Map<String, double[]> pivot = new HashMap<>();
			for (RigBone b : rig.bones()) {
				bones.add(b.name());
				// Parents are kept by name; an index below zero marks a root bone.
				if (b.parent() >= 0) parent.put(b.name(), rig.bone(b.parent()).name());
				pivot.put(b.name(), new double[] {-b.pivotX(), b.pivotY(), b.pivotZ()});
			}
			return new Model(List.copyOf(bones), Map.copyOf(parent), Map.copyOf(pivot));
		}

		/** Whether {@code top} is an ancestor of {@code bone} through the parent links. */
		public boolean below(String bone, String top) {
			String up = parent.get(bone);
			// The 256-step cap ends the walk if the parent links form a loop. A bone is never
			// below itself.
			for (int i = 0; up != null && i < 256; i++, up = parent.get(up))
				if (up.equals(top)) return true;
			return false;
		}
	}

	/**
	 * Fills in the values derived from the model: the steps body, the rig parts, the eye
	 * pupils and the {@code grip_limbs} bone group. Values the file wrote are kept.
	 */
	private static void derive(JsonObject file, Model model) {
		JsonObject steps = file.has("steps") && file.get("steps").isJsonObject()
				? file.getAsJsonObject("steps") : null;
		if (steps != null && steps.has("body") && steps.get("body").isJsonObject())
			steps.add("body", BodyStyle.build(steps.getAsJsonObject("body"), file, model));
		JsonObject rig = file.has("rig") && file.get("rig").isJsonObject() ? file.getAsJsonObject("rig") : null;
		if (rig == null) return;
		if (rig.has("parts") && rig.get("parts").isJsonArray()) parts(rig.getAsJsonArray("parts"), model);
		// Pupils are filled only when the eyes pass is listed; eyes is then created if the file
		// had none.
		if (passes(rig).contains("eyes")) {
			JsonObject eyes = rig.has("eyes") && rig.get("eyes").isJsonObject()
					? rig.getAsJsonObject("eyes") : new JsonObject();
			if (!eyes.has("pupils")) {
				// Every bone whose name contains "pupil", sorted by name.
				JsonArray pupils = new JsonArray();
				model.bones.stream().filter(n -> n.contains("pupil")).sorted().forEach(pupils::add);
				eyes.add("pupils", pupils);
			}
			rig.add("eyes", eyes);
		}
		JsonObject groups = file.has("bone_groups") && file.get("bone_groups").isJsonObject()
				? file.getAsJsonObject("bone_groups") : null;
		// grip_limbs is added only to a bone_groups object the file already has.
		if (groups != null && !groups.has("grip_limbs") && rig.has("grip") && rig.get("grip").isJsonObject()) {
			// The gripper bones and every bone below one of them.
			List<String> tops = new ArrayList<>();
			JsonObject grip = rig.getAsJsonObject("grip");
			if (grip.has("grippers") && grip.get("grippers").isJsonArray())
				for (JsonElement g : grip.getAsJsonArray("grippers")) {
					if (!g.isJsonObject()) continue;
					JsonObject gripper = g.getAsJsonObject();
					if (gripper.has("limb"))
						for (JsonElement b : gripper.getAsJsonArray("limb")) tops.add(b.getAsString());
					if (gripper.has("bone")) tops.add(gripper.get("bone").getAsString());
				}
			JsonArray allow = new JsonArray();
			for (String bone : model.bones)
				if (tops.contains(bone) || tops.stream().anyMatch(t -> model.below(bone, t))) allow.add(bone);
			JsonObject group = new JsonObject();
			group.add("allow", allow);
			groups.add("grip_limbs", group);
		}
	}

	/**
	 * Fills in each part's {@code name}, {@code toward} and {@code rest} from the model
	 * where the file left them out.
	 */
	private static void parts(JsonArray parts, Model model) {
		// All bones are gathered first so a head can find its ancestor among later parts. A part
		// without a bone stands as "" to keep indices aligned with parts.
		List<String> bones = new ArrayList<>();
		for (JsonElement p : parts)
			bones.add(p.isJsonObject() && p.getAsJsonObject().has("bone")
					? p.getAsJsonObject().get("bone").getAsString() : "");
		for (int i = 0; i < parts.size(); i++) {
			if (!parts.get(i).isJsonObject()) continue;
			JsonObject part = parts.get(i).getAsJsonObject();
			String bone = bones.get(i);
			if (!part.has("name")) part.addProperty("name", bone);
			// Without head, a part points toward the next part's bone if that bone lies below its
			// own. For parts [upper_arm, forearm], with forearm a child of upper_arm, upper_arm
			// gets toward forearm. With no match, no toward is added.
			if (!part.has("toward")) {
				String toward = null;
				if (part.has("head") && part.get("head").getAsBoolean()) {
					// A head points toward its nearest ancestor that has a part.
					String up = model.parent.get(bone);
					while (up != null && !bones.contains(up)) up = model.parent.get(up);
					toward = up;
				} else if (i + 1 < bones.size() && model.below(bones.get(i + 1), bone))
					toward = bones.get(i + 1);
				if (toward != null) part.addProperty("toward", toward);
			} else if (part.get("toward").getAsString().isEmpty())
				// An empty toward means none.
				part.remove("toward");
			double[] pivot = model.pivot.get(bone);
			if (!part.has("rest") && pivot != null) {
				JsonArray rest = new JsonArray();
				// Example: pivot (8, 24, -4) gives rest [0.5, 1.5, 0.25]; z changes sign.
				rest.add(pivot[0] / 16d);
				rest.add(pivot[1] / 16d);
				rest.add(-pivot[2] / 16d);
				part.add("rest", rest);
			}
		}
	}

	private static List<String> passes(JsonObject rig) {
		List<String> out = new ArrayList<>();
		if (rig.has("passes") && rig.get("passes").isJsonArray())
			for (JsonElement e : rig.getAsJsonArray("passes")) out.add(e.getAsString());
		return out;
	}
}
