package net.lannefen.liberanimalium.anim.core.axial;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <h2>One species' motion file, read.</h2>
 *
 * <p>Every field is optional: a missing section is no motion at all, not an error. A mistyped key
 * simply does not exist and the value under it is quietly ignored, so this parser names every key it
 * does not own and collects them in {@link AxialSpec#problems}.
 *
 * <p>Values themselves are not judged here; only keys and shapes are reported.
 */
public final class AxialSpec {

    public static final double DAMPING = 0.25;

    private AxialSpec(
            Map<String, Section> sections,
            Head head,
            Look look,
            List<DriveGroup> drives,
            List<String> problems
    ) {
        // File order is kept, so chains() lists sections in the order the file wrote them.
        this.sections = Collections.unmodifiableMap(new LinkedHashMap<>(sections));
        this.head = head;
        this.look = look;
        this.drives = List.copyOf(drives);
        this.problems = List.copyOf(problems);
    }

    /**
     * One chain's values. Every row may be a single number (uniform), TWO numbers (a taper between
     * the chain's ends) or one per bone (authored).
     *
     * <p>Every row null is no motion — the RIGID rung — and that is not a mistake to detect, which is
     * why {@link AxialSpec#problems} never mentions it.
     */
    public record Section(
            double[] stiffness,
            Double damping,
            double[] bend,
            double[] cone,
            double[] radius,
            Double asleepStiffness,
            Double friction,
            double[] flow,
            Double tip,
            Boolean headLed,
            Double buoyancy,
            double[] waterDrag,
            double[] waterFollow,
            double[] worldReach,
            double[] twistStiffness,
            double[] twist,
            Gains drive,
            double[] air,
            Lift lift,
            Double weight
    ) {
        public static final Section EMPTY = new Section(
                null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null
        );

        /** Bone {@code index} of {@code count}: the row's value there, or {@code fallback} when the row is absent. */
        public static double row(double[] rows, int index, int count, double fallback) {
            // An absent or empty row yields the caller's fallback, never an error.
            if (rows == null || rows.length == 0) return fallback;
            // One value is uniform: every bone gets it, whatever the count.
            if (rows.length == 1) return rows[0];
            if (rows.length == 2) {
                // Two values taper linearly from the first bone to the last. For {0.10, 0.01} over
                // 4 bones, bone 1 gets t = 1/3, so 0.10 - 0.09/3 = 0.07. A one-bone chain takes
                // the first value.
                double t = count <= 1 ? 0 : (double) index / (count - 1);
                return rows[0] + (rows[1] - rows[0]) * t;
            }
            // Three or more values are per bone. Bones past the end of the array reuse its last
            // value.
            return rows[Math.min(index, rows.length - 1)];
        }

        /** True when the section simulates anything at all — a chain with nothing here is the RIGID rung. */
        public boolean physical() {
            // Only these five keys make a section move. A section with only radius, twist or drag
            // rows is still RIGID, and chains() leaves it out.
            return stiffness != null || bend != null || cone != null
                    || headLed != null || tip != null;
        }
    }

    /** A section's lift parameters; keys the file leaves out take the values of {@link #DEFAULT}. */
    public record Lift(double share, double maxDeg, double leadTicks, double clear,
                       double rise, double fall, double ease) {
        /**
         * Fills only the keys that a present lift omits. An absent lift stays null.
         */
        public static final Lift DEFAULT = new Lift(0.75, 90.0, 8.0, 0.1, 0.75, 0.3, 5.0);
    }

    /** One gain per medium: ground, air and water. */
    public record Gains(double ground, double air, double water) {
        public static final Gains ALL = new Gains(1.0, 1.0, 1.0);
    }

    /** The head stabilizer: spring and damping as a frequency view, and the willingness to depart from true. */
    public record Head(Gains counterRoll, double frequency, double damping, double reach) {
        /**
         * By default, counter-roll acts on the ground only, with zero frequency and a reach of 25.
         */
        public static final Head DEFAULT = new Head(new Gains(1.0, 0.0, 0.0), 0.0, 1.0, 25.0);
    }

    /**
     * The gaze split. {@code weights} is the per-slot share of the gaze, in slot order; an absent or
     * empty array falls back to the shipped weights. {@code headReach} is clamped to [0, 1].
     */
    public record Look(float[] weights, float headReach) {
        private static final float[] SHIPPED = {0.25f, 0.3f, 0.35f, 0.4f, 0.45f, 0.5f};

        public static final Look DEFAULT = new Look(SHIPPED, 1.0f);

        public Look {
            // An authored array is copied, so later edits by the caller do not reach the record.
            // The fallback is the shared SHIPPED array.
            weights = weights == null || weights.length == 0 ? SHIPPED : weights.clone();
            // NaN and infinities become 1. Other values clamp: 1.5 gives 1 and -0.2 gives 0.
            headReach = Float.isFinite(headReach) ? Math.max(0.0f, Math.min(1.0f, headReach)) : 1.0f;
        }

        public float weight(int slot) {
            // weights is never empty after the constructor. Slots past the end reuse the last
            // weight.
            return weights[Math.min(slot, weights.length - 1)];
        }

        public int neckSlots() {
            // One slot fewer than there are weights, so the six shipped weights give 5.
            return Math.max(0, weights.length - 1);
        }
    }

    /** One drive row: the share of the body's turning it takes, its per-tick decay, the cap on the bend it builds. */
    public record DriveRow(double strength, double decay, double max) {}

    /** A drive group: whether it leads, its member bones, and each member's row. */
    public record DriveGroup(boolean lead, List<String> bones, Map<String, DriveRow> rows,
                             double[] strength, double[] decay, double[] max) {
        /**
         * The row for {@code bone}, flat arrays expanding; an explicit per-bone row always wins. A member
         * with neither form gets null.
         */
        public DriveRow rowFor(String bone) {
            // An explicit per-bone row wins over the flat arrays.
            DriveRow explicit = rows.get(bone);
            if (explicit != null) return explicit;
            // The flat form needs all three arrays. If any one is missing, members without an
            // explicit row get null.
            if (strength == null || decay == null || max == null) return null;
            int index = bones.indexOf(bone);
            // A bone that is not listed in bones cannot be placed on the taper.
            if (index < 0) return null;
            // Expands over the member count. A two-value strength therefore tapers from the first
            // listed bone to the last.
            return new DriveRow(
                    Section.row(strength, index, bones.size(), 0.0),
                    Section.row(decay, index, bones.size(), 0.0),
                    Section.row(max, index, bones.size(), 0.0)
            );
        }
    }

    // -- the baked shapes ---------------------------------------------------------
    // Not the values a missing key falls back to: a chain's absent rows mean it does not move.

    public static final double[] STIFFNESS = {0.10, 0.01};
    public static final double[] BEND = {20.0, 45.0};
    public static final double[] RADIUS = {0.5, 0.1};
    public static final double ASLEEP_STIFFNESS = 0.2;
    public static final double FRICTION = 0.9;
    public static final double[] FLOW = {0.9, 0.0};
    public static final double BUOYANCY = 1.05;
    public static final double[] WATER_DRAG = {0.1, 0.45};
    public static final double CONE_FACTOR = 2.0;

    /** The spine template in the same shape. */
    public static final double SPINE_STIFFNESS = 1.0;
    public static final double SPINE_BEND = 15.0;
    public static final double SPINE_RADIUS = 0.4;
    public static final double SPINE_TWIST = 10.0;

    /** A spec with nothing in it. */
    public static final AxialSpec EMPTY = new AxialSpec(Map.of(), null, Look.DEFAULT, List.of(), List.of());

    // -- known keys — here and nowhere else --------------------------------------

    private static final Set<String> SECTION_KEYS = Set.of(
            "stiffness", "damping", "bend", "cone", "radius", "asleep_stiffness",
            "friction", "flow", "tip", "head_led", "buoyancy", "water_drag", "water_follow",
            "world_reach", "twist_stiffness", "twist", "drive", "air", "lift", "weight"
    );
    /**
     * The file's "max" fills Lift.maxDeg.
     */
    private static final Set<String> LIFT_KEYS = Set.of("share", "max", "lead_ticks", "clear", "rise", "fall", "ease");
    /**
     * "bounce" is read as [frequency, damping].
     */
    private static final Set<String> HEAD_KEYS = Set.of("counter_roll", "bounce", "reach");
    private static final Set<String> LOOK_KEYS = Set.of("distribution", "head_reach");
    /**
     * "max_bend" fills DriveRow.max.
     */
    private static final Set<String> GROUP_KEYS = Set.of("lead", "bones", "rows", "strength", "decay", "max_bend");

    // -- access -------------------------------------------------------------------

    private final Map<String, Section> sections;
    private final Head head;
    private final Look look;
    private final List<DriveGroup> drives;
    private final List<String> problems;

    /**
     * An unknown name gives Section.EMPTY, never null. EMPTY is not physical.
     */
    public Section section(String name) {return sections.getOrDefault(name, Section.EMPTY);}

    /** The chains: every physical section but the spine. */
    public Map<String, Section> chains() {
        Map<String, Section> out = new LinkedHashMap<>();
        sections.forEach((name, section) -> {
            // The spine is left out even when it is physical. Each call builds a new map.
            if (!name.equals("spine") && section.physical()) out.put(name, section);
        });
        return out;
    }

    public Head head() {return head;}
    public Look look() {return look;}
    public List<DriveGroup> drives() {return drives;}

    /** Keys we do not own and rows we cannot read — names and positions, for the report. Never a value judgement. */
    public List<String> problems() {
        return problems;
    }

    // -- parse ---------------------------------------------------------------------

    public static AxialSpec parse(JsonObject root) {
        // A null root reads as a spec with nothing in it.
        if (root == null) return EMPTY;

        Map<String, Section> sections = new LinkedHashMap<>();
        // Stays null when the file has no head section.
        Head head = null;
        Look look = Look.DEFAULT;
        List<DriveGroup> drives = new ArrayList<>();
        List<String> problems = new ArrayList<>();

        for (var entry : root.entrySet()) {
            String name = entry.getKey();
            // This also covers head, look and drives: a non-object there is reported and then
            // skipped.
            if (!entry.getValue().isJsonObject()) {
                problems.add(name + " is not an object");
                continue;
            }
            JsonObject object = entry.getValue().getAsJsonObject();

            if (name.equals("head")) {
                for (String key : object.keySet()) if (!HEAD_KEYS.contains(key)) problems.add("head." + key + " is not a key");
                Gains roll = gains(object, "counter_roll", Head.DEFAULT.counterRoll(), problems, "head.counter_roll");
                // A single number sets only the frequency. An empty array falls back to both
                // defaults.
                double[] bounce = rows(object, "bounce");
                head = new Head(
                        roll,
                        bounce != null && bounce.length >= 1 ? bounce[0] : Head.DEFAULT.frequency(),
                        bounce != null && bounce.length >= 2 ? bounce[1] : Head.DEFAULT.damping(),
                        number(object, "reach", Head.DEFAULT.reach())
                );
                continue;
            }
            if (name.equals("look")) {
                for (String key : object.keySet()) if (!LOOK_KEYS.contains(key)) problems.add("look." + key + " is not a key");
                // A head_reach that is present but not a primitive counts as 1.
                float reach = object.has("head_reach") && object.get("head_reach").isJsonPrimitive()
                        ? object.get("head_reach").getAsFloat() : 1.0f;
                List<Float> weights = new ArrayList<>();
                if (object.has("distribution") && object.get("distribution").isJsonArray()) {
                    for (JsonElement element : object.getAsJsonArray("distribution")) {
                        // Non-primitive entries are dropped without a report, so the weights after
                        // them move up a slot.
                        if (element.isJsonPrimitive()) weights.add(element.getAsFloat());
                    }
                }
                // A look that only moves the reach still has the default distribution: nothing authored
                // nothing promised.
                if (!weights.isEmpty() || reach != 1.0f) {
                    // An empty w becomes the shipped weights in the Look constructor. A reach of
                    // 1.0f with no weights keeps Look.DEFAULT.
                    float[] w = new float[weights.size()];
                    for (int i = 0; i < w.length; i++) w[i] = weights.get(i);
                    look = new Look(w, reach);
                }
                continue;
            }
            if (name.equals("drives")) {
                drives.addAll(groups(object, problems));
                continue;
            }

            // Every other top-level name, the spine included, is read as a section.
            for (String key : object.keySet()) if (!SECTION_KEYS.contains(key)) problems.add(name + "." + key + " is not a key");
            double[] air = rows(object, "air");
            // A wrong air count is reported, but the row is still stored.
            if (air != null && air.length != 2) problems.add(name + ".air is not [along, across]");
            double[] drag = rows(object, "water_drag");
            // One or two drag values are accepted. Three or more are reported and still stored.
            if (drag != null && drag.length > 2) problems.add(name + ".water_drag is not [along, across]");
            boolean ledRead = object.has("head_led") && object.get("head_led").isJsonPrimitive();
            if (object.has("head_led") && !ledRead) problems.add(name + ".head_led is not a boolean");

            sections.put(name, new Section(
                    rows(object, "stiffness"),
                    boxed(object, "damping"),
                    rows(object, "bend"),
                    rows(object, "cone"),
                    rows(object, "radius"),
                    boxed(object, "asleep_stiffness"),
                    boxed(object, "friction"),
                    rows(object, "flow"),
                    boxed(object, "tip"),
                    ledRead ? object.get("head_led").getAsBoolean() : null,
                    boxed(object, "buoyancy"),
                    drag,
                    rows(object, "water_follow"),
                    rows(object, "world_reach"),
                    rows(object, "twist_stiffness"),
                    rows(object, "twist"),
                    // Drive gains exist only when the section names them.
                    object.has("drive") ? gains(object, "drive", Gains.ALL, problems, name + ".drive") : null,
                    air,
                    lift(object, name, problems),
                    boxed(object, "weight")
            ));
        }

        return new AxialSpec(sections, head, look, drives, problems);
    }

    private static List<DriveGroup> groups(JsonObject drives, List<String> problems) {
        List<DriveGroup> out = new ArrayList<>();
        // Only "groups" is owned. Every other key is reported.
        for (String key : drives.keySet()) if (!key.equals("groups")) problems.add("drives." + key + " is not a key");
        // A missing groups entry, or one that is not an array, means no drive groups, and nothing
        // is reported.
        if (!drives.has("groups") || !drives.get("groups").isJsonArray()) return out;
        for (JsonElement element : drives.getAsJsonArray("groups")) {
            // Non-object group entries are skipped without a report.
            if (!element.isJsonObject()) continue;
            JsonObject group = element.getAsJsonObject();
            for (String key : group.keySet()) if (!GROUP_KEYS.contains(key)) problems.add("drives group." + key + " is not a key");

            List<String> bones = new ArrayList<>();
            if (group.has("bones") && group.get("bones").isJsonArray()) {
                for (JsonElement bone : group.getAsJsonArray("bones")) bones.add(bone.getAsString());
            }
            Map<String, DriveRow> rows = new LinkedHashMap<>();
            if (group.has("rows") && group.get("rows").isJsonObject()) {
                for (var row : group.getAsJsonObject("rows").entrySet()) {
                    double[] values = row.getValue().isJsonArray() ? array(row.getValue().getAsJsonArray()) : null;
                    // A row shorter than three values is reported and dropped. Values past the
                    // third are ignored.
                    if (values == null || values.length < 3) {
                        problems.add("drives row " + row.getKey() + " is not [strength, decay, max_bend]");
                        continue;
                    }
                    rows.put(row.getKey(), new DriveRow(values[0], values[1], values[2]));
                }
            }
            out.add(new DriveGroup(
                    group.has("lead") && group.get("lead").getAsBoolean(),
                    List.copyOf(bones),
                    Map.copyOf(rows),
                    rows(group, "strength"),
                    rows(group, "decay"),
                    rows(group, "max_bend")
            ));
        }
        return out;
    }

    private static Lift lift(JsonObject object, String name, List<String> problems) {
        // An absent lift stays null. DEFAULT fills only the keys of a lift that is present.
        if (!object.has("lift")) return null;
        if (!object.get("lift").isJsonObject()) {
            problems.add(name + ".lift is not an object");
            return null;
        }
        JsonObject lift = object.getAsJsonObject("lift");
        for (String key : lift.keySet()) {
            if (!LIFT_KEYS.contains(key)) problems.add(name + ".lift." + key + " is not a key");
        }
        Lift d = Lift.DEFAULT;
        return new Lift(
                number(lift, "share", d.share()),
                number(lift, "max", d.maxDeg()),
                number(lift, "lead_ticks", d.leadTicks()),
                number(lift, "clear", d.clear()),
                number(lift, "rise", d.rise()),
                number(lift, "fall", d.fall()),
                number(lift, "ease", d.ease())
        );
    }

    /** A medium gain: a number stands for every medium, an object names them one by one. */
    private static Gains gains(JsonObject object, String key, Gains fallback, List<String> problems, String where) {
        if (!object.has(key)) return fallback;
        JsonElement value = object.get(key);
        if (value.isJsonPrimitive()) {
            // One number stands for every medium: 0.5 gives (0.5, 0.5, 0.5).
            double g = value.getAsDouble();
            return new Gains(g, g, g);
        }
        if (!value.isJsonObject()) {
            problems.add(where + " is not a number or an object");
            return fallback;
        }
        JsonObject named = value.getAsJsonObject();
        for (String m : named.keySet()) {
            if (!m.equals("ground") && !m.equals("air") && !m.equals("water"))
                problems.add(where + "." + m + " is not a medium");
        }
        // Media the object leaves out take the fallback's value. For head.counter_roll that
        // fallback is (1, 0, 0).
        return new Gains(
                number(named, "ground", fallback.ground()),
                number(named, "air", fallback.air()),
                number(named, "water", fallback.water())
        );
    }

    private static double number(JsonObject object, String key, double fallback) {
        // A present key that is not a primitive falls back, and nothing is reported.
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsDouble() : fallback;
    }

    /** An authored number, or null when the key is absent or not a primitive. */
    private static Double boxed(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsDouble() : null;
    }

    /** One row: a number stands for the whole chain, an array gives one value per bone. */
    private static double[] rows(JsonObject object, String key) {
        if (!object.has(key)) return null;
        JsonElement value = object.get(key);
        // A single number becomes a one-value row, which Section.row reads as uniform.
        if (value.isJsonPrimitive()) return new double[]{value.getAsDouble()};
        if (!value.isJsonArray()) return null; // a shape we do not read is NO row
        double[] out = array(value.getAsJsonArray());
        // An empty array is treated the same as an absent row.
        return out.length == 0 ? null : out;
    }

    private static double[] array(JsonArray array) {
        double[] out = new double[array.size()];
        for (int i = 0; i < out.length; i++) out[i] = array.get(i).getAsDouble();
        return out;
    }
}
