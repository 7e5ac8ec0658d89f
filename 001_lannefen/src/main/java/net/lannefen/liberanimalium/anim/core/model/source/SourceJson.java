/*
 * Converts rig and model source records to and from Gson JSON trees, with a writer and a reader
 * for rigs, clips, keyframes, models, cube UVs and membrane quads. Writers leave out several
 * optional fields when they hold their default (null parent, false handle, subdivision of 1 or
 * less, face rotation 0), and readers put the same defaults back when a key is absent. Readers
 * share a few helpers: array() turns a missing or non-array key into an empty array, doubles()
 * gives a zeroed three-element array for a missing key, and text() maps a missing key or JSON null
 * to Java null. Keyframe components are stored as JSON numbers when constant and as Molang text
 * otherwise.
 */
package net.lannefen.liberanimalium.anim.core.model.source;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import net.lannefen.liberanimalium.anim.core.clip.Clip;
import net.lannefen.liberanimalium.anim.core.clip.ClipReader;
import net.lannefen.liberanimalium.anim.core.clip.ClipSource;
import net.lannefen.liberanimalium.anim.core.molang.Molang;
import net.lannefen.liberanimalium.anim.core.molang.Node;
import net.lannefen.liberanimalium.anim.core.rig.CubeUv;

public final class SourceJson {

	private SourceJson() {}

	/**
	 * Writes bones, removals, helpers, sockets and clips in that order. Base, parent and handle
	 * appear only when set, while removal collapse and helper kind and factor are always written.
	 */
	public static JsonObject rig(RigSource rig) {
		JsonObject out = new JsonObject();
		out.addProperty("id", rig.id());
		if (rig.base() != null) out.addProperty("base", rig.base());
		JsonArray bones = new JsonArray();
		for (RigSource.BoneSource b : rig.bones()) {
			JsonObject o = new JsonObject();
			o.addProperty("name", b.name());
			if (b.parent() != null) o.addProperty("parent", b.parent());
			o.add("pivot", doubles(b.pivot()));
			o.add("rotation", doubles(b.rotation()));
			if (b.handle()) o.addProperty("handle", true);
			bones.add(o);
		}
		out.add("bones", bones);
		JsonArray removed = new JsonArray();
		for (RigSource.Removal r : rig.removed()) {
			JsonObject o = new JsonObject();
			o.addProperty("bone", r.bone());
			o.addProperty("collapse", r.collapse());
			removed.add(o);
		}
		out.add("removed", removed);
		JsonArray helpers = new JsonArray();
		for (RigSource.HelperSource h : rig.helpers()) {
			JsonObject o = new JsonObject();
			o.addProperty("bone", h.bone());
			o.addProperty("kind", h.kind());
			o.addProperty("factor", h.factor());
			helpers.add(o);
		}
		out.add("helpers", helpers);
		JsonArray sockets = new JsonArray();
		for (RigSource.SocketSource s : rig.sockets()) {
			JsonObject o = new JsonObject();
			o.addProperty("name", s.name());
			o.addProperty("bone", s.bone());
			o.add("position", doubles(s.position()));
			o.add("rotation", doubles(s.rotation()));
			sockets.add(o);
		}
		out.add("sockets", sockets);
		JsonArray clips = new JsonArray();
		for (ClipSource c : rig.clips()) clips.add(clip(c));
		out.add("clips", clips);
		return out;
	}

	/**
	 * Bone, removal, helper and socket entries must carry their name or bone key, because Gson
	 * returns null for an absent key and the following getAsString call then throws
	 * NullPointerException. Missing list keys just give empty lists through array().
	 */
	public static RigSource rig(JsonObject json) {
		List<RigSource.BoneSource> bones = new ArrayList<>();
		for (JsonElement e : array(json, "bones")) {
			JsonObject o = e.getAsJsonObject();
			bones.add(new RigSource.BoneSource(o.get("name").getAsString(), text(o, "parent"),
			doubles(o, "pivot"), doubles(o, "rotation"), o.has("handle") && o.get("handle").getAsBoolean()));
		}
		List<RigSource.Removal> removed = new ArrayList<>();
		for (JsonElement e : array(json, "removed")) {
			JsonObject o = e.getAsJsonObject();
			removed.add(new RigSource.Removal(o.get("bone").getAsString(),
			o.has("collapse") && o.get("collapse").getAsBoolean()));
		}
		List<RigSource.HelperSource> helpers = new ArrayList<>();
		for (JsonElement e : array(json, "helpers")) {
			JsonObject o = e.getAsJsonObject();
			// An absent kind reads as 0 and an absent factor as 0.5.
			helpers.add(new RigSource.HelperSource(o.get("bone").getAsString(),
			o.has("kind") ? o.get("kind").getAsInt() : 0,
			o.has("factor") ? o.get("factor").getAsFloat() : 0.5F));
		}
		List<RigSource.SocketSource> sockets = new ArrayList<>();
		for (JsonElement e : array(json, "sockets")) {
			JsonObject o = e.getAsJsonObject();
			sockets.add(new RigSource.SocketSource(o.get("name").getAsString(),
			o.get("bone").getAsString(), doubles(o, "position"), doubles(o, "rotation")));
		}
		List<ClipSource> clips = new ArrayList<>();
		for (JsonElement e : array(json, "clips")) clips.add(clip(e.getAsJsonObject()));
		// Встроенные bedrock-анимации добавляются к клипам рига.
		if (json.has("bedrockAnimations") && json.get("bedrockAnimations").isJsonObject())
			clips.addAll(ClipReader.sources(json.getAsJsonObject("bedrockAnimations")).clips());
		// The id is required; base becomes null when absent or JSON null, matching the writer,
		// which omits a null base.
		return new RigSource(json.get("id").getAsString(), text(json, "base"),
			bones, removed, helpers, sockets, clips);
	}

	private static JsonObject clip(ClipSource c) {
		JsonObject o = new JsonObject();
		o.addProperty("name", c.name());
		// NaN marks a clip with no set length, so the key is omitted and the reader turns its
		// absence back into NaN; the check must use isNaN because NaN never equals itself.
		if (!Double.isNaN(c.length())) o.addProperty("length", c.length());
		o.addProperty("loop", c.loop().name());
		JsonArray sounds = new JsonArray();
		for (Clip.Sound s : c.sounds()) {
			JsonObject so = new JsonObject();
			so.addProperty("tick", s.tick());
			so.addProperty("effect", s.effect());
			sounds.add(so);
		}
		o.add("sounds", sounds);
		JsonArray tracks = new JsonArray();
		for (ClipSource.TrackSource t : c.tracks()) {
			JsonObject to = new JsonObject();
			to.addProperty("bone", t.bone());
			to.add("rotation", keys(t.rotation()));
			to.add("position", keys(t.position()));
			to.add("scale", keys(t.scale()));
			tracks.add(to);
		}
		o.add("tracks", tracks);
		return o;
	}

	/**
	 * Without a loop key the clip plays once. An unknown loop name makes valueOf throw
	 * IllegalArgumentException. A track that lacks a channel gets an empty key list for it.
	 */
	private static ClipSource clip(JsonObject o) {
		List<Clip.Sound> sounds = new ArrayList<>();
		for (JsonElement e : array(o, "sounds")) {
			JsonObject so = e.getAsJsonObject();
			sounds.add(new Clip.Sound(so.get("tick").getAsDouble(), so.get("effect").getAsString()));
		}
		List<ClipSource.TrackSource> tracks = new ArrayList<>();
		for (JsonElement e : array(o, "tracks")) {
			JsonObject to = e.getAsJsonObject();
			tracks.add(new ClipSource.TrackSource(to.get("bone").getAsString(),
			keys(array(to, "rotation")), keys(array(to, "position")), keys(array(to, "scale"))));
		}
		return new ClipSource(o.get("name").getAsString(),
			o.has("length") ? o.get("length").getAsDouble() : Double.NaN,
			o.has("loop") ? Clip.Loop.valueOf(o.get("loop").getAsString()) : Clip.Loop.PLAY_ONCE,
			tracks, sounds);
	}

	/**
	 * Each key always writes exactly three value entries. Easing is written only when non-null,
	 * and args only when non-empty.
	 */
	private static JsonArray keys(List<ClipSource.Key> keys) {
		JsonArray out = new JsonArray();
		for (ClipSource.Key k : keys) {
			JsonObject o = new JsonObject();
			o.addProperty("time", k.time());
			JsonArray v = new JsonArray();
			v.add(value(k.x())); v.add(value(k.y())); v.add(value(k.z()));
			o.add("value", v);
			if (k.easing() != null) o.addProperty("easing", k.easing());
			if (k.args().length > 0) o.add("args", doubles(k.args()));
			out.add(o);
		}
		return out;
	}

	/**
	 * The value array needs at least three entries, or get(2) throws. Args use an explicit has
	 * check because doubles(o, key) would turn a missing key into three zeros instead of the empty
	 * array the writer left out.
	 */
	private static List<ClipSource.Key> keys(JsonArray array) {
		List<ClipSource.Key> out = new ArrayList<>();
		for (JsonElement e : array) {
			JsonObject o = e.getAsJsonObject();
			JsonArray v = o.getAsJsonArray("value");
			out.add(new ClipSource.Key(o.get("time").getAsDouble(), value(v.get(0)), value(v.get(1)),
				value(v.get(2)), text(o, "easing"), o.has("args") ? doubles(o, "args") : new double[0]));
		}
		return out;
	}

	// Число остаётся числом, всё остальное — текстом в Molang.
	private static JsonElement value(Node node) {
		if (node instanceof Node.Num num) return new JsonPrimitive(num.value());
		return new JsonPrimitive(Node.print(node));
	}

	/**
	 * A JSON number becomes a Num node, so 1.5 reads as Num(1.5). Any string, even one holding
	 * digits, goes through the Molang parser. An object or array element fails in
	 * getAsJsonPrimitive.
	 */
	private static Node value(JsonElement e) {
		return e.getAsJsonPrimitive().isNumber() ? new Node.Num(e.getAsDouble())
			: Molang.parseNode(e.getAsString());
	}

	/**
	 * Cubes, membranes and materials are written as arrays under the model's id, rig name and
	 * texture size.
	 */
	public static JsonObject model(ModelSource model) {
		JsonObject out = new JsonObject();
		out.addProperty("id", model.id());
		out.addProperty("rig", model.rig());
		out.addProperty("textureWidth", model.textureWidth());
		out.addProperty("textureHeight", model.textureHeight());
		JsonArray cubes = new JsonArray();
		for (ModelSource.CubeSource c : model.cubes()) {
			JsonObject o = new JsonObject();
			o.addProperty("bone", c.bone());
			o.add("origin", doubles(c.origin()));
			o.add("size", doubles(c.size()));
			o.add("pivot", doubles(c.pivot()));
			o.add("rotation", doubles(c.rotation()));
			o.addProperty("inflate", c.inflate());
			if (c.mirror()) o.addProperty("mirror", true);
			o.add("uv", uv(c.uv()));
			o.addProperty("material", c.material());
			if (c.subdivision() > 1) o.addProperty("subdivision", c.subdivision());
			// Углы пишутся только если заданы; незаданный угол сохраняется как null.
			if (c.corners() != null) {
				JsonArray corners = new JsonArray();
				for (ModelSource.CornerSource k : c.corners()) {
					// A null corner slot is kept as JSON null so that later corners keep their
					// index in the array.
					if (k == null) corners.add(JsonNull.INSTANCE);
					else {
						JsonObject ko = new JsonObject();
						if (k.offset() != null) ko.add("offset", doubles(k.offset()));
						if (k.follow() != null) {
							ko.addProperty("follow", k.follow().bone());
							// A helper of -1 means none and is left out; the reader restores -1
							// when the key is absent.
							if (k.follow().helper() != -1) ko.addProperty("helper", k.follow().helper());
						}
						corners.add(ko);
					}
				}
				o.add("corners", corners);
			}
			cubes.add(o);
		}
		out.add("cubes", cubes);
		JsonArray membranes = new JsonArray();
		for (ModelSource.MembraneSource m : model.membranes()) {
			JsonObject o = new JsonObject();
			JsonArray corners = new JsonArray();
			for (String c : m.corners()) corners.add(c);
			o.add("corners", corners);
			// Null offset entries become JSON null for the same positional reason as cube corners.
			if (m.offsets() != null) {
				JsonArray offsets = new JsonArray();
				for (double[] off : m.offsets()) offsets.add(off == null
					? JsonNull.INSTANCE : doubles(off));
				o.add("offsets", offsets);
			}
			o.add("top", quad(m.uvTop()));
			o.add("bottom", quad(m.uvBottom()));
			JsonArray dorsal = new JsonArray();
			// Every dorsal value is written, but the reader takes only the first three.
			for (float f : m.dorsal()) dorsal.add(f);
			o.add("dorsal", dorsal);
			// addProperty stores a null string as JSON null, which text() reads back as null.
			o.addProperty("dorsalAnchor", m.dorsalAnchor());
			o.addProperty("restRatio", m.restRatio());
			if (m.foldRef() != null) {
				JsonArray fold = new JsonArray();
				for (String f : m.foldRef()) fold.add(f);
				o.add("foldRef", fold);
			}
			o.addProperty("creasePeak", m.creasePeak());
			o.addProperty("uStart", m.uStart());
			o.addProperty("uEnd", m.uEnd());
			if (m.edgeExtension()) o.addProperty("edgeExtension", true);
			o.addProperty("material", m.material());
			membranes.add(o);
		}
		out.add("membranes", membranes);
		JsonArray materials = new JsonArray();
		for (ModelSource.MaterialSource m : model.materials()) {
			JsonObject o = new JsonObject();
			o.addProperty("kind", m.kind());
			o.addProperty("texture", m.textureSlot());
			o.addProperty("tint", m.tintSlot());
			materials.add(o);
		}
		out.add("materials", materials);
		return out;
	}

	/**
	 * Reads cubes, membranes and materials. The id, rig, textureWidth and textureHeight keys are
	 * required.
	 */
	public static ModelSource model(JsonObject json) {
		List<ModelSource.CubeSource> cubes = new ArrayList<>();
		for (JsonElement e : array(json, "cubes")) {
			JsonObject o = e.getAsJsonObject();
			ModelSource.CornerSource[] corners = null;
			if (o.has("corners")) {
				JsonArray a = o.getAsJsonArray("corners");
				// Corners are always read into eight slots. Entries past the eighth are ignored,
				// and a shorter array or a JSON null entry leaves its slot null.
				corners = new ModelSource.CornerSource[8];
				for (int k = 0; k < 8 && k < a.size(); k++) {
					if (a.get(k).isJsonNull()) continue;
					JsonObject ko = a.get(k).getAsJsonObject();
					ModelSource.Follow follow = ko.has("follow") ? new ModelSource.Follow(
						ko.get("follow").getAsString(),
						ko.has("helper") ? ko.get("helper").getAsInt() : -1) : null;
					corners[k] = new ModelSource.CornerSource(
						ko.has("offset") ? doubles(ko, "offset") : null, follow);
				}
			}
			// Defaults are inflate 0, mirror false, material 0 and subdivision 1. getAsJsonObject
			// returns null when uv is absent, which uv() turns into a box at (0, 0).
			cubes.add(new ModelSource.CubeSource(o.get("bone").getAsString(),
			doubles(o, "origin"), doubles(o, "size"), doubles(o, "pivot"), doubles(o, "rotation"),
			o.has("inflate") ? o.get("inflate").getAsDouble() : 0,
			o.has("mirror") && o.get("mirror").getAsBoolean(),
			uv(o.getAsJsonObject("uv")), o.has("material") ? o.get("material").getAsInt() : 0,
			corners, o.has("subdivision") ? o.get("subdivision").getAsInt() : 1));
		}
		List<ModelSource.MembraneSource> membranes = new ArrayList<>();
		for (JsonElement e : array(json, "membranes")) {
			JsonObject o = e.getAsJsonObject();
			JsonArray c = o.getAsJsonArray("corners");
			String[] corners = new String[c.size()];
			for (int k = 0; k < corners.length; k++) corners[k] = c.get(k).getAsString();
			double[][] offsets = null;
			if (o.has("offsets")) {
				JsonArray a = o.getAsJsonArray("offsets");
				offsets = new double[a.size()][];
				for (int k = 0; k < offsets.length; k++)
					offsets[k] = a.get(k).isJsonNull() ? null : doubles(a.get(k).getAsJsonArray());
			}
			// The dorsal array is required and needs at least three entries.
			JsonArray d = o.getAsJsonArray("dorsal");
			String[] fold = null;
			if (o.has("foldRef")) {
				JsonArray f = o.getAsJsonArray("foldRef");
				fold = new String[f.size()];
				for (int k = 0; k < fold.length; k++) fold[k] = f.get(k).getAsString();
			}
			// When a key is absent, restRatio and uEnd default to 1, while uStart and creasePeak
			// default to 0. A missing dorsalAnchor or foldRef stays null.
			membranes.add(new ModelSource.MembraneSource(corners, offsets,
			quad(o.getAsJsonArray("top")), quad(o.getAsJsonArray("bottom")),
			new float[] { d.get(0).getAsFloat(), d.get(1).getAsFloat(), d.get(2).getAsFloat() },
			text(o, "dorsalAnchor"), o.has("restRatio") ? o.get("restRatio").getAsFloat() : 1,
			fold, o.has("creasePeak") ? o.get("creasePeak").getAsInt() : 0,
			o.has("uStart") ? o.get("uStart").getAsFloat() : 0,
			o.has("uEnd") ? o.get("uEnd").getAsFloat() : 1,
			o.has("edgeExtension") && o.get("edgeExtension").getAsBoolean(),
			o.has("material") ? o.get("material").getAsInt() : 0));
		}
		List<ModelSource.MaterialSource> materials = new ArrayList<>();
		for (JsonElement e : array(json, "materials")) {
			JsonObject o = e.getAsJsonObject();
			// Kind is required; texture and tint slots default to 0.
			materials.add(new ModelSource.MaterialSource(o.get("kind").getAsInt(),
			o.has("texture") ? o.get("texture").getAsInt() : 0, o.has("tint") ? o.get("tint").getAsInt() : 0));
		}
		return new ModelSource(json.get("id").getAsString(), json.get("rig").getAsString(),
			json.get("textureWidth").getAsInt(), json.get("textureHeight").getAsInt(),
			cubes, membranes, materials);
	}

	/**
	 * Box UVs store only the [u, v] origin. Per-face UVs store a faces array in which a null face
	 * becomes JSON null, drawn appears only when false, and rotation appears only when nonzero.
	 */
	private static JsonObject uv(CubeUv uv) {
		JsonObject o = new JsonObject();
		if (uv.box()) { o.add("box", doubles(new double[] { uv.u(), uv.v() })); return o; }
		JsonArray faces = new JsonArray();
		for (CubeUv.Face f : uv.faces()) {
			if (f == null) faces.add(JsonNull.INSTANCE);
			else {
				JsonObject fo = new JsonObject();
				if (!f.drawn()) fo.addProperty("drawn", false);
				fo.add("uv", doubles(new double[] { f.u(), f.v() }));
				fo.add("size", doubles(new double[] { f.width(), f.height() }));
				if (f.rotation() != 0) fo.addProperty("rotation", f.rotation());
				faces.add(fo);
			}
		}
		o.add("faces", faces);
		return o;
	}

	// Без объекта uv получается box-развёртка в точке (0, 0).
	private static CubeUv uv(JsonObject o) {
		// The presence of a box key picks box mapping. Otherwise a faces array is required, and
		// the Face array has six slots, with missing or null faces left null.
		if (o != null && !o.has("box")) {
			JsonArray a = o.getAsJsonArray("faces");
			CubeUv.Face[] faces = new CubeUv.Face[6];
			for (int f = 0; f < 6 && f < a.size(); f++) {
				if (a.get(f).isJsonNull()) continue;
				JsonObject fo = a.get(f).getAsJsonObject();
				double[] at = doubles(fo, "uv"), size = doubles(fo, "size");
				// A face counts as drawn unless drawn is explicitly false.
				faces[f] = new CubeUv.Face(!fo.has("drawn") || fo.get("drawn").getAsBoolean(),
				at[0], at[1], size[0], size[1], fo.has("rotation") ? fo.get("rotation").getAsInt() : 0);
			}
			return CubeUv.perFace(faces);
		}
		// With no uv object the origin is a zeroed two-element array, giving box(0, 0).
		double[] at = o == null ? new double[2] : doubles(o, "box");
		return CubeUv.box(at[0], at[1]);
	}

	/**
	 * Only the first two values of each corner are written.
	 */
	private static JsonArray quad(float[][] quad) {
		JsonArray out = new JsonArray();
		for (float[] corner : quad) {
			JsonArray c = new JsonArray();
			c.add(corner[0]); c.add(corner[1]);
			out.add(c);
		}
		return out;
	}

	/**
	 * Exactly four corners with two values each are read. Shorter arrays throw, and extra entries
	 * are ignored.
	 */
	private static float[][] quad(JsonArray a) {
		float[][] out = new float[4][2];
		for (int k = 0; k < 4; k++) {
			out[k][0] = a.get(k).getAsJsonArray().get(0).getAsFloat();
			out[k][1] = a.get(k).getAsJsonArray().get(1).getAsFloat();
		}
		return out;
	}

	private static JsonArray doubles(double[] values) {
		JsonArray out = new JsonArray();
		for (double v : values) out.add(v);
		return out;
	}

	/**
	 * A missing key gives three zeros whatever length the field normally has, so an absent
	 * rotation reads as {0, 0, 0}.
	 */
	private static double[] doubles(JsonObject o, String key) {
		return o.has(key) ? doubles(o.getAsJsonArray(key)) : new double[3];
	}

	private static double[] doubles(JsonArray a) {
		double[] out = new double[a.size()];
		for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsDouble();
		return out;
	}

	/**
	 * An absent, null or non-array value gives a fresh empty array, so the callers' loops simply
	 * run zero times.
	 */
	private static JsonArray array(JsonObject o, String key) {
		return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
	}

	/**
	 * Both an absent key and an explicit JSON null give null; any other value is read with
	 * getAsString.
	 */
	private static String text(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}
}
