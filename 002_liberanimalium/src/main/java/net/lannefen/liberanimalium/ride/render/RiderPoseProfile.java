/*
 * Reads one mount's rider pose document into public fields, clamps out-of-range numbers and
 * collects every complaint as text instead of failing, then can write the result back as JSON.
 * parse makes a fresh profile and fills the seat, the scalars, the pose rows and the grips through
 * helpers that each append to the structural list. Springs and channels go to SpringChannelSpec,
 * and validate then merges both sets of messages into report. Content problems become messages,
 * but a value of the wrong JSON type throws from Gson, and the caller then drops the whole file.
 */
package net.lannefen.liberanimalium.ride.render;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.lannefen.liberanimalium.anim.molang.SpringChannelSpec;

/**
 * One mount's rider pose: where the rider sits, the rest pose of the rider's bones, optional
 * arm grips, and the springs and channels that move the rider.
 *
 * <p>A profile is data: it is parsed, validated and can be written back out.
 */
public final class RiderPoseProfile {

    /**
     * Quotes bone names as JSON strings with HTML escaping turned off, so characters such as < or
     * = are written literally.
     */
    private static final Gson STRINGS = new GsonBuilder().disableHtmlEscaping().create();

    // ── The document's vocabulary ────────────────────────────────────────────
    //
    // Every key the reader acts on; any other key is reported.
    private static final java.util.Set<String> TOP_KEYS = java.util.Set.of(
            "seat", "blend_in_ticks", "head_follow", "load_smoothing_ticks", "pose", "hold", "springs", "channels");
    /**
     * Keys outside these sets are reported, and parsing of the object still goes on.
     */
    private static final java.util.Set<String> HOLD_KEYS = java.util.Set.of("bone", "offset", "weight");
    private static final java.util.Set<String> SEAT_KEYS = java.util.Set.of("bone", "bareback_bone", "offset");

    // ── The seat ─────────────────────────────────────────────────────────────
    //
    /**
     * Where the rider sits on the mount: the bone to attach to, an optional bone to use when the
     * mount is not saddled, and an offset.
     */
    public record Seat(String bone, String barebackBone, float x, float y, float z) {
        /**
         * Attaches to "saddle" with a zero offset and no bareback bone, so attachBone gives
         * "saddle" whether or not the mount is saddled.
         */
        public static final Seat DEFAULT = new Seat("saddle", null, 0, 0, 0);

        /** The bone the rider attaches to for this mount state. */
        public String attachBone(boolean saddled) {
            // Example: bone "saddle", barebackBone "back" gives "saddle" when saddled and "back"
            // when not; with a null barebackBone the answer is "saddle" both ways.
            return saddled || barebackBone == null ? bone : barebackBone;
        }
    }

    /**
     * Kept when the document has no seat key.
     */
    public Seat seat = Seat.DEFAULT;
    /** Blend-in time, in ticks. */
    public float blendInTicks = RiderTuning.DEFAULT_BLEND_IN_TICKS;
    /** How much the head follows the look, 0 to 1. */
    public float headFollow = 0;
    /** Smoothing timescale of the rider load, in ticks. */
    public float loadSmoothingTicks = RiderTuning.DEFAULT_LOAD_SMOOTHING_TICKS;
    /** Per bone: rotation (rx, ry, rz) then position (tx, ty, tz). */
    public final float[][] pose = new float[RiderBone.COUNT][RiderBone.Dof.COUNT];

    // ── The grips ────────────

    /** side order ([RiderBone#RIGHT_ARM], [RiderBone#LEFT_ARM]); {@code null} where untouched. */
    public record Hold(String bone, float x, float y, float z, float weight) {}
    /**
     * Index 0 is the right arm and 1 the left; parse and write both rely on this order.
     */
    public final Hold[] hold = new Hold[2];

    // ── Springs and channels ─────────────────────────────────────────────────
    //
    public SpringChannelSpec motion = new SpringChannelSpec();

    /**
     * structural holds messages from parsing only; report is rebuilt by validate from structural
     * plus the motion spec's messages.
     */
    private final List<String> structural = new ArrayList<>();
    private final List<String> report = new ArrayList<>();

    public static RiderPoseProfile parse(JsonObject json, Predicate<String> queryKnown) {
        RiderPoseProfile p = new RiderPoseProfile();

        // Unknown top-level keys are reported; keys starting with "__" are skipped.
        for (String key : json.keySet()) {
            // Keys starting with "__" pass without a report.
            if (!TOP_KEYS.contains(key) && !key.startsWith("__")) {
                p.structural.add("unknown key '" + key + "' (ignored)");
            }
        }
        if (json.has("seat")) p.seat = seat(p, json.getAsJsonObject("seat"));
        // Example: 500 becomes 200 with a message; a missing key gives the default; a non-number
        // is reported and the default goes through clamp.
        p.blendInTicks = clamp(p, "blend_in_ticks", number(p, json, "blend_in_ticks", RiderTuning.DEFAULT_BLEND_IN_TICKS), 0f, 200f);
        p.headFollow = clamp(p, "head_follow", number(p, json, "head_follow", 0f), 0f, 1f);
        // The lower bound is 0.05, so the timescale can never come out as zero.
        p.loadSmoothingTicks = clamp(p, "load_smoothing_ticks",
                number(p, json, "load_smoothing_ticks", RiderTuning.DEFAULT_LOAD_SMOOTHING_TICKS), 0.05f, 20f);
        if (json.has("pose")) {
            JsonObject pose = json.getAsJsonObject("pose");
            for (var e : pose.entrySet()) {
                // An unknown bone is skipped whole; bones absent from the document keep their rows
                // at zero.
                RiderBone bone = RiderBone.byKey(e.getKey());
                if (bone == null) {
                    p.structural.add("pose: unknown bone '" + e.getKey() + "' (bones: " + boneKeys() + ")");
                    continue;
                }
                JsonObject b = e.getValue().getAsJsonObject();
                for (String k : b.keySet()) {
                    // Unknown keys are only reported; rot and pos are still read below.
                    if (!k.equals("rot") && !k.equals("pos")) {
                        p.structural.add("pose." + bone.key + ": unknown key '" + k + "' (rot, pos)");
                    }
                }
                // rot fills columns 0 to 2 of the bone's row and pos fills columns 3 to 5.
                triple(p, b, "rot", bone, 0);
                triple(p, b, "pos", bone, 3);
            }
        }
        if (json.has("hold")) {
            for (var e : json.getAsJsonObject("hold").entrySet()) {
                int arm = e.getKey().equals(RiderBone.RIGHT_ARM.key) ? 0
                        : e.getKey().equals(RiderBone.LEFT_ARM.key) ? 1 : -1;
                if (arm < 0) {
                    p.structural.add("hold: '" + e.getKey() + "' is not an arm (right_arm, left_arm)");
                    continue;
                }
                // hold returns null when the bone is missing, so that arm's slot stays null.
                p.hold[arm] = hold(p, e.getKey(), e.getValue().getAsJsonObject());
            }
        }
        // Springs and channels, resolved against the rider's bones, dofs and rider.* variables.
        p.motion = SpringChannelSpec.parse(json, new SpringChannelSpec.Names(
                b -> RiderBone.byKey(b) != null, boneKeys(),
                d -> RiderBone.Dof.byKey(d) != null, "rx ry rz tx ty tz",
                java.util.List.of(SpringChannelSpec.Vars.of("rider", RiderQueries.Var.values())), queryKnown));
        // Runs after motion is set, so report includes the spring and channel messages.
        p.validate();
        return p;
    }

    private static Seat seat(RiderPoseProfile p, JsonObject s) {
        for (String k : s.keySet()) {
            if (!SEAT_KEYS.contains(k)) {
                p.structural.add("seat: unknown key '" + k + "' (bone, bareback_bone, offset)");
            }
        }
        // A missing bone falls back to "saddle"; an explicit JSON null bareback_bone is treated as
        // absent.
        String bone = s.has("bone") ? s.get("bone").getAsString() : Seat.DEFAULT.bone();
        String bareback = s.has("bareback_bone") && !s.get("bareback_bone").isJsonNull()
                ? s.get("bareback_bone").getAsString() : null;
        float x = 0, y = 0, z = 0;
        if (s.has("offset")) {
            JsonArray a = s.getAsJsonArray("offset");
            // An offset of the wrong length is reported and the seat offset stays at zero.
            if (a.size() != 3) p.structural.add("seat.offset needs three numbers");
            else { x = a.get(0).getAsFloat(); y = a.get(1).getAsFloat(); z = a.get(2).getAsFloat(); }
        }
        return new Seat(bone, bareback, x, y, z);
    }

    private static Hold hold(RiderPoseProfile p, String arm, JsonObject h) {
        for (String k : h.keySet()) {
            if (!HOLD_KEYS.contains(k)) {
                p.structural.add("hold." + arm + ": unknown key '" + k + "' (bone, offset, weight)");
            }
        }
        // Without a bone the grip is reported and dropped.
        if (!h.has("bone")) { p.structural.add("hold." + arm + " needs a bone"); return null; }
        float x = 0, y = 0, z = 0;
        if (h.has("offset")) {
            JsonArray a = h.getAsJsonArray("offset");
            if (a.size() != 3) p.structural.add("hold." + arm + ".offset needs three numbers");
            else { x = a.get(0).getAsFloat(); y = a.get(1).getAsFloat(); z = a.get(2).getAsFloat(); }
        }
        // Weight defaults to 1 and is held to [0, 1].
        float weight = clamp(p, "hold." + arm + ".weight", number(p, h, "weight", 1f), 0f, 1f);
        return new Hold(h.get("bone").getAsString(), x, y, z, weight);
    }

    private static float number(RiderPoseProfile p, JsonObject o, String key, float fallback) {
        if (!o.has(key)) return fallback;
        // A value Gson cannot read as a float is caught, reported and replaced by the fallback.
        try { return o.get(key).getAsFloat(); }
        catch (RuntimeException e) {
            p.structural.add("'" + key + "' is not a number");
            return fallback;
        }
    }

    private static float clamp(RiderPoseProfile p, String what, float v, float lo, float hi) {
        // Example: head_follow 1.5 gives the message "head_follow 1.5 is outside [0.0, 1.0] -
        // using 1.0" and returns 1.0.
        if (v >= lo && v <= hi && Float.isFinite(v)) return v;
        // NaN and both infinities map to lo, not hi.
        float c = Float.isFinite(v) ? Math.max(lo, Math.min(hi, v)) : lo;
        p.structural.add(what + " " + v + " is outside [" + lo + ", " + hi + "] - using " + c);
        return c;
    }

    private static void triple(RiderPoseProfile p, JsonObject b, String key, RiderBone bone, int offset) {
        if (!b.has(key)) return;
        JsonArray a = b.getAsJsonArray(key);
        // An array of the wrong length is reported, and that half of the row keeps its earlier
        // values.
        if (a.size() != 3) { p.structural.add("pose." + bone.key + "." + key + " needs three numbers"); return; }
        for (int i = 0; i < 3; i++) p.pose[bone.ordinal()][offset + i] = a.get(i).getAsFloat();
    }

    private static String boneKeys() {
        StringBuilder sb = new StringBuilder();
        // Space-separated keys in enum order, used in messages and as the bone list given to
        // SpringChannelSpec.
        for (RiderBone b : RiderBone.values()) sb.append(sb.length() == 0 ? "" : " ").append(b.key);
        return sb.toString();
    }

    // ── Validation ──

    public List<String> report() { return report; }

    /**
     * Clears report first, so calling it again does not duplicate messages; structural is not
     * rebuilt, so later edits to seat or pose fields leave their old messages in place.
     */
    public void validate() {
        motion.validate();
        report.clear();
        report.addAll(structural);
        report.addAll(motion.report());
    }

    // ── Round-trip ──

    /** Writes the profile back out as its JSON document. */
    public String write() {
        // The output is complete even for a sparse input: seat offset, all three scalars and a row
        // for every bone, including zero rows, are always written; bareback_bone is left out when
        // null.
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"seat\": { \"bone\": ").append(STRINGS.toJson(seat.bone()));
        if (seat.barebackBone() != null) {
            sb.append(", \"bareback_bone\": ").append(STRINGS.toJson(seat.barebackBone()));
        }
        sb.append(", \"offset\": [").append(num(seat.x())).append(", ")
                .append(num(seat.y())).append(", ").append(num(seat.z())).append("] },\n");
        sb.append("  \"blend_in_ticks\": ").append(num(blendInTicks)).append(",\n");
        sb.append("  \"head_follow\": ").append(num(headFollow)).append(",\n");
        sb.append("  \"load_smoothing_ticks\": ").append(num(loadSmoothingTicks)).append(",\n");

        sb.append("  \"pose\": {\n");
        RiderBone[] bones = RiderBone.values();
        // Every row but the last ends with a comma.
        for (int i = 0; i < bones.length; i++) {
            float[] row = pose[i];
            sb.append("    \"").append(bones[i].key).append("\": { \"rot\": [")
                    .append(num(row[0])).append(", ").append(num(row[1])).append(", ").append(num(row[2]))
                    .append("], \"pos\": [")
                    .append(num(row[3])).append(", ").append(num(row[4])).append(", ").append(num(row[5]))
                    .append("] }").append(i < bones.length - 1 ? ",\n" : "\n");
        }
        sb.append("  },\n");

        // The hold section is left out when both slots are null; first puts commas only between
        // the grips present.
        if (hold[0] != null || hold[1] != null) {
            sb.append("  \"hold\": {\n");
            boolean first = true;
            for (int i = 0; i < 2; i++) {
                Hold h = hold[i];
                if (h == null) continue;
                if (!first) sb.append(",\n");
                first = false;
                sb.append("    \"").append(i == 0 ? RiderBone.RIGHT_ARM.key : RiderBone.LEFT_ARM.key)
                        .append("\": { \"bone\": ").append(STRINGS.toJson(h.bone()))
                        .append(", \"offset\": [").append(num(h.x())).append(", ")
                        .append(num(h.y())).append(", ").append(num(h.z()))
                        .append("], \"weight\": ").append(num(h.weight())).append(" }");
            }
            sb.append("\n  },\n");
        }

        // Springs and channels are serialised by the motion spec with a two-space indent.
        sb.append("  \"springs\": ").append(motion.springsJson("  ")).append(",\n");
        sb.append("  \"channels\": ").append(motion.channelsJson("  ")).append("\n");
        sb.append("}\n");
        return sb.toString();
    }

    /**
     * Number formatting is delegated to SpringChannelSpec, so both halves of the document use one
     * format.
     */
    static String num(float v) { return SpringChannelSpec.num(v); }
}
