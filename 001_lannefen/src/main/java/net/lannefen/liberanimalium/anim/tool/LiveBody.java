/*
 * Holds one animated body for the test tool and advances it by hand. The body is set up through
 * binding(), which parses layers, bone masks, steps and the drive from resolved JSON and registers
 * the layers on the ClipPlayer; world(), signals() and clips() then change its inputs between
 * steps. Each step() first runs whole ticks, where each tick moves the body and runs the
 * LayerDriver state machine. It then weights the frame at the fractional tick, applies the drive
 * through the bone memory, updates the player, settles the bones, solves the legs and returns
 * everything as JSON. The body is also the driver's Host, handing it the tick count, random
 * numbers, clips, layers, per-layer speeds and an event sink. The Signals map is shared by the
 * driver, the movement code and the Molang queries.
 */
package net.lannefen.liberanimalium.anim.tool;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.IntUnaryOperator;

import net.lannefen.liberanimalium.anim.clip.BoneMemory;
import net.lannefen.liberanimalium.anim.clip.ClipPlayer;
import net.lannefen.liberanimalium.anim.core.binding.SignalTable;
import net.lannefen.liberanimalium.anim.core.clip.Clip;
import net.lannefen.liberanimalium.anim.core.clip.ClipReader;
import net.lannefen.liberanimalium.anim.core.clip.Easing;
import net.lannefen.liberanimalium.anim.core.flow.Drive;
import net.lannefen.liberanimalium.anim.core.flow.DriveSpec;
import net.lannefen.liberanimalium.anim.core.limb.LegReach;
import net.lannefen.liberanimalium.anim.core.limb.LimbRig;
import net.lannefen.liberanimalium.anim.core.math.Vec3;
import net.lannefen.liberanimalium.anim.core.molang.AnimQueries;
import net.lannefen.liberanimalium.anim.core.molang.Molang;
import net.lannefen.liberanimalium.anim.api.SignalView;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.Rig;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.anim.mask.BoneMask;
import net.lannefen.liberanimalium.anim.rig.StepsSpec;
import net.lannefen.liberanimalium.anim.v2.BindingsV2;
import net.lannefen.liberanimalium.anim.v2.LayerDriver;
import net.lannefen.liberanimalium.anim.v2.LayerSpec;

import org.joml.Matrix4f;

/**
 * A real body sitting on the test table: the actual player, driver, drive and
 * limb solver, stepped by hand instead of by a ticker. Only the clock and the
 * world are driven by the tool.
 */
final class LiveBody implements LayerDriver.Host {

    /** How long bones take to settle back in the tool. */
    static final double BONE_RESET_TICKS = 10.0;

    /**
     * Set on every step to animTime / 20, so it reads as seconds at 20 ticks per second.
     */
    private static final Molang.Variable LIFE_TIME = Molang.variable("query.life_time");

    private final Skeleton skeleton;
    private final BoneMemory memory;
    private final ClipPlayer player = new ClipPlayer();
    private final LayerDriver driver = new LayerDriver();
    /**
     * Seeded with a fixed value, so the same inputs give the same random choices on every run.
     */
    private final Random random = new Random(1);
    /**
     * Playback rates per layer, written by the driver through speedWritten, read back through
     * speedRead and reported in the pose.
     */
    private final Map<String, Float> speeds = new HashMap<>();
    /**
     * Event keys gathered during one step from Host.fire and the drive's callbacks; cleared at the
     * start of each step.
     */
    private final List<String> fired = new ArrayList<>();
    private final Signals signals = new Signals();
    private final TestWorld world = new TestWorld();
    private final ToolLegs legs = new ToolLegs(world);
    private final LimbRig limbRig = new LimbRig();
    /**
     * Replaced on each binding; EMPTY means limbs() returns no steps.
     */
    private StepsSpec steps = StepsSpec.EMPTY;
    private DriveSpec driveSpec = DriveSpec.EMPTY;
    /**
     * Built lazily on the first step after a binding, and only when driveSpec is not empty.
     */
    private Drive drive;
    /**
     * Set by the "limbs" flag of a world request; when false, no legs are solved.
     */
    private boolean walk = true;

    private ClipReader.ClipFile clips;
    private BindingsV2 bindings = BindingsV2.EMPTY;
    private Map<String, BoneMask> groups = Map.of();
    private String prefix;

    /**
     * Whole ticks run so far; it is returned by Host.tick and copied into legs.tick by move().
     */
    private long tick;
    /** Animation time in ticks, fractional. */
    private double animTime;
    /** The next whole tick that has not yet been stepped. */
    private double untilTick = 1.0;
    /**
     * Transport value seen on the previous tick. It is null after a binding, so the next tick
     * calls woke() without first calling leave().
     */
    private String lastTransport;

    /**
     * The bone memory tracks this skeleton, so every pose write in step() lands on the bones that
     * pose() reports.
     */
    LiveBody(Rig rig, ClipReader.ClipFile clips, String prefix) {
        this.skeleton = new Skeleton(rig);
        this.memory = new BoneMemory(skeleton);
        this.clips = clips;
        this.prefix = prefix;
    }

    // ============================================================ loading

    void binding(JsonObject resolved) {
        // Only scalar signal names are collected, and their contains test is given to the parsers
        // as the scalar predicate.
        List<String> scalars = new ArrayList<>();
        for (SignalTable.Signal s : SignalTable.signals())
            if (s.kind() == SignalTable.Kind.SCALAR) scalars.add(s.name());
        this.bindings = BindingsV2.parse(resolved, scalars::contains);
        this.groups = resolved.has("bone_groups") && resolved.get("bone_groups").isJsonObject()
                ? BoneMask.parseGroups(resolved.getAsJsonObject("bone_groups")) : Map.of();
        // A layer is added only when the player has no layer of that name, so a rebinding keeps
        // the existing layers and adds only new ones.
        for (LayerSpec layer : bindings.layers())
            if (player.layer(layer.name()) == null)
                player.add(layer.name(), layer.transition(), curve(layer));
        // Every bone name is offered to the layers, and each layer's mask is resolved through
        // maskFor.
        this.player.claim(bindings.layers(), this::maskFor, skeleton.getBonesByName().keySet());
        this.steps = resolved.has("steps") && resolved.get("steps").isJsonObject()
                ? StepsSpec.parse(resolved.getAsJsonObject("steps"), scalars::contains)
                : StepsSpec.EMPTY;
        // rig is null when absent or not an object, and then the drive spec falls back to EMPTY.
        JsonObject rig = resolved.has("rig") && resolved.get("rig").isJsonObject()
                ? resolved.getAsJsonObject("rig") : null;
        this.driveSpec = rig != null && rig.has("drive") && rig.get("drive").isJsonObject()
                ? DriveSpec.parse(rig.getAsJsonObject("drive")) : DriveSpec.EMPTY;
        // lastTransport is cleared so that the first tick after a rebinding wakes the driver
        // again.
        this.drive = null;            // rebuilt on the next step
        this.lastTransport = null;
    }

    /**
     * Each key of the request is optional, and a key that is absent leaves that setting as it was.
     */
    void world(JsonObject request) {
        if (request.has("world")) world.set(request.getAsJsonObject("world"));
        if (request.has("limbs")) walk = request.get("limbs").getAsBoolean();

        // Place the body on the test floor; yaw defaults to 0 when not given.
        if (request.has("place")) {
            JsonArray at = request.getAsJsonArray("place");
            legs.x = at.get(0).getAsDouble();
            legs.z = at.get(2).getAsDouble();
            // The floor is looked up from the requested height, and its answer becomes the body's
            // height.
            legs.y = world.floorUnder(legs.x, legs.z, at.get(1).getAsDouble());
            legs.yaw = at.size() > 3 ? at.get(3).getAsDouble() : 0;
            // The previous-tick fields are set to the new place, so the next frame does not
            // interpolate from the old spot.
            legs.yo = legs.y;
            legs.yawO = legs.yaw;
            legs.groundOld = new Vec3(legs.x, legs.y, legs.z);
        }
    }

    /** Swap in freshly compiled clips without losing the pose or the
     * animation clock -- a hot-reload, not a re-open. */
    void clips(ClipReader.ClipFile fresh) {
        // Host.clip and hasClip read this field on each call, and the drive holds a this::clip
        // reference, so the swap takes effect on the next lookup.
        this.clips = fresh;
    }

    void prefix(String prefix) {
        this.prefix = prefix;
    }

    /** The live values of the signals this body is being driven with. */
    void signals(JsonObject values) {
        // The map is cleared first, so any signal left out falls back to the defaults in Signals.
        signals.values.clear();
        for (Map.Entry<String, JsonElement> e : values.entrySet())
            signals.values.put(e.getKey(), e.getValue());
    }

    /** Play one clip on one layer right now, outside the state machine. */
    void interrupt(String layerName, String fullClip) {
        // The body is passed as Host, so the clip is resolved and played through this body's
        // player.
        driver.interrupt(layerName, fullClip, this);
    }

    /**
     * Uses the first layer with this name that declares a mask. A mask group that is not in the
     * groups map, or a layer with no mask, gives BoneMask.ALL.
     */
    private BoneMask maskFor(String layerName) {
        for (LayerSpec layer : bindings.layers())
            if (layer.name().equals(layerName) && layer.mask() != null)
                return groups.getOrDefault(layer.mask(), BoneMask.ALL);
        return BoneMask.ALL;
    }

    // ============================================================= stepping

    /** Advance the body by {@code ticks} (fractional is fine, at most 40).
     * Returns the body's state and its current pose. */
    JsonObject step(double ticks) {
        // Events from the previous step are dropped; voices are collected fresh for this step
        // only.
        fired.clear();
        List<String> voices = new ArrayList<>();
        // Molang queries read this body's signals.
        AnimQueries.install(queryNames(), enumChoices());
        AnimQueries.bind(signals);

        // ticks is clamped to 0..40. For example, with animTime 2.5, untilTick 3.0 and ticks 1.7,
        // end is 4.2. The loop runs the ticks at 3.0 and 4.0, untilTick ends at 5.0 and animTime
        // at 4.2.
        double end = animTime + Math.max(0, Math.min(ticks, 40.0));
        // The clamped span, which the drive uses as its time delta.
        double advanced = end - animTime;
        while (untilTick <= end) {
            animTime = untilTick;
            tickOnce();
            untilTick += 1.0;
        }
        animTime = end;

        // Frame weights at the fraction past the last whole tick.
        float partial = (float) (animTime - (untilTick - 1.0));
        // Continuing the example, partial = 4.2 - (5.0 - 1.0) = 0.2.
        driver.frameWeights(partial, this);
        LIFE_TIME.set(animTime / 20.0);

        // The procedural drive writes its base values through the bone memory.
        if (!driveSpec.isEmpty()) {
            // The drive's own events go into fired, and its wake notices are recorded with a
            // "wake:" prefix.
            if (drive == null)
                drive = new Drive(driveSpec, prefix, this::clip, random::nextInt,
                        fired::add, name -> fired.add("wake:" + name));
            // Each of the drive's rotation, position and scale writes goes into the matching
            // channel of the bone memory.
            drive.apply(advanced, animTime / 20.0, skeleton, new Drive.Base() {
                @Override public void rotation(int b, float x, float y, float z) { memory.wrote(b, BoneMemory.ROTATION, x, y, z); }
                @Override public void position(int b, float x, float y, float z) { memory.wrote(b, BoneMemory.POSITION, x, y, z); }
                @Override public void scale(int b, float x, float y, float z) { memory.wrote(b, BoneMemory.SCALE, x, y, z); }
            });
        }
        // Voices reported by the player become "voice:" events in the answer.
        player.update(memory, animTime, voices::add);
        // Bones are settled over BONE_RESET_TICKS from the current animation time.
        memory.settle(animTime, BONE_RESET_TICKS);
        List<String> stepped = limbs(partial);
        return pose(voices, stepped, partial);
    }

    /** Solve the legs for this frame, or empty if the body doesn't step. */
    private List<String> limbs(float partial) {
        // Legs are only solved while walking is on, steps are declared and
        // enabled, and the body is grounded.
        if (!walk || steps.isEmpty() || !steps.enabled
                || !"GROUNDED".equals(signals.enumValue("transport")))
            return List.of();

        // Steps are allowed or moving when either the driver or the drive says so, and are always
        // vetoed while the driver holds the feet.
        boolean driven = drive != null;
        legs.stepsAllowed = (driver.stepsAllowed() || driven && drive.stepsAllowed()) && !driver.feetHeld();
        legs.stepsMoving = (driver.stepsMoving() || driven && drive.stepsMoving()) && !driver.feetHeld();
        legs.clipSteps = driven && drive.clipSteps();
        legs.limbsOff = driver.limbsOff();
        if (driven && !drive.limbsOff().isEmpty()) {
            // The union is built in a new set, so neither the driver's set nor the drive's set is
            // changed.
            Set<String> both = new HashSet<>(legs.limbsOff);
            both.addAll(drive.limbsOff());
            legs.limbsOff = both;
        }

        // The body as it is drawn this frame.
        double yaw = legs.yawO + (legs.yaw - legs.yawO) * partial;
        Vec3 drawn = new Vec3(lerp(legs.groundOld.x, legs.x, partial),
                lerp(legs.yo, legs.y, partial),
                lerp(legs.groundOld.z, legs.z, partial));
        // Rotation about Y by 180 - yaw degrees; a yaw of 90 gives a 90 degree turn.
        Matrix4f modelToWorld = new Matrix4f()
                .rotationY((float) Math.toRadians(180 - yaw));
        return LegReach.apply(legs, limbRig, skeleton, steps.limbs, steps.gait,
                drawn, modelToWorld, partial);
    }

    private static double lerp(double prev, double cur, double t) { return prev + (cur - prev) * t; }

    /**
     * Movement runs before the driver, and leave() comes before drive(), so the state machine sees
     * the transport change in the same tick.
     */
    private void tickOnce() {
        String transport = signals.enumValue("transport");

        move();

        if (lastTransport != null && !lastTransport.equals(transport))
            driver.leave(lastTransport, transport, bindings, this);
        // woke() also fires on the first tick after a binding, because lastTransport is null then.
        if (!transport.equals(lastTransport)) driver.woke();
        driver.drive(bindings, signals, prefix, this);
        driver.ticked();
        lastTransport = transport;
        tick++;
    }

    /** Carry the body by what its horiz_speed and yaw_rate said this tick, over
     * the test floor. */
    private void move() {
        // Cast to int; it wraps only after Integer.MAX_VALUE ticks.
        legs.tick = (int) tick;
        // The pre-move position and yaw are saved for the frame interpolation in limbs() and
        // pose().
        legs.yo = legs.y;
        legs.yawO = legs.yaw;
        legs.groundOld = new Vec3(legs.x, legs.y, legs.z);

        Float horiz = signals.scalarValue("horiz_speed");
        Float turn = signals.scalarValue("yaw_rate");
        // yaw_rate is added straight to yaw each tick, in degrees.
        legs.yaw += turn == null ? 0 : turn;

        double step = horiz == null ? 0 : horiz;
        double rad = Math.toRadians(legs.yaw);
        // At yaw 0 the body moves along +z. At yaw 90 with horiz_speed 0.2, x falls by 0.2 and z
        // barely changes.
        legs.x += -Math.sin(rad) * step;
        legs.z += Math.cos(rad) * step;
        // The floor is looked up starting from 0.6 above the current height.
        legs.y = world.floorUnder(legs.x, legs.z, legs.y + 0.6);
    }

    // ============================================================ answering

    private JsonObject pose(List<String> voices, List<String> stepped, float partial) {
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.addProperty("time", animTime);

        JsonObject bones = new JsonObject();
        for (Bone b : skeleton.getBonesByName().values()) {
            // Rotation is reported relative to the rest pose, while position and scale are
            // reported as the bone currently holds them.
            float rx = b.getRotX() - b.restX(), ry = b.getRotY() - b.restY(), rz = b.getRotZ() - b.restZ();
            float px = b.getPosX(), py = b.getPosY(), pz = b.getPosZ();
            float sx = b.getScaleX(), sy = b.getScaleY(), sz = b.getScaleZ();
            // A bone whose summed offset from rest, zero position and unit scale is under 1e-5 is
            // left out of the answer.
            if (Math.abs(rx) + Math.abs(ry) + Math.abs(rz) + Math.abs(px) + Math.abs(py) + Math.abs(pz)
                    + Math.abs(sx - 1) + Math.abs(sy - 1) + Math.abs(sz - 1) < 1e-5) continue;
            JsonArray a = new JsonArray();
            // Rotations are stored in radians and reported in degrees.
            a.add(round(Math.toDegrees(rx)));
            a.add(round(Math.toDegrees(ry)));
            a.add(round(Math.toDegrees(rz)));
            // Position x is negated back.
            a.add(round(-px));
            a.add(round(py));
            a.add(round(pz));
            a.add(round(sx));
            a.add(round(sy));
            a.add(round(sz));
            bones.add(b.getName(), a);
        }
        out.add("bones", bones);

        JsonObject layers = new JsonObject();
        Map<String, String> states = driver.states();
        for (LayerSpec spec : bindings.layers()) {
            JsonObject l = new JsonObject();
            String state = states.get(spec.name());
            if (state != null) l.addProperty("state", state);
            ClipPlayer.Layer layer = player.layer(spec.name());
            Clip clip = layer == null ? null : layer.clip();
            // The clip is reported only while the layer is not silent.
            if (clip != null && !layer.silent()) l.addProperty("clip", clip.name());
            // Only WEIGHTED layers report a weight, which is read from the driver.
            if (spec.mode() == LayerSpec.Mode.WEIGHTED)
                l.addProperty("weight", round(driver.weight(spec.name())));
            if (speeds.containsKey(spec.name()))
                l.addProperty("speed", round(speeds.get(spec.name())));
            if (driver.suppressed(spec.name())) l.addProperty("suppressed", true);
            layers.add(spec.name(), l);
        }
        out.add("layers", layers);

        JsonArray events = new JsonArray();
        fired.forEach(events::add);
        voices.forEach(v -> events.add("voice:" + v));
        out.add("events", events);

        // These report only the driver's flags, without the drive's flags or the feet-held veto
        // that limbs() applies.
        out.addProperty("steps", driver.stepsAllowed());
        out.addProperty("stepsMoving", driver.stepsMoving());
        JsonArray off = new JsonArray();
        driver.limbsOff().forEach(off::add);
        out.add("limbsOff", off);

        // The drive's blend state, when one is running.
        if (drive != null) out.add("drive", driveState());

        // The body as it is drawn this frame.
        JsonArray body = new JsonArray();
        // Uses the same interpolation by partial as limbs(), so the reported body matches the one
        // the legs were solved for.
        body.add(round(lerp(legs.groundOld.x, legs.x, partial)));
        body.add(round(lerp(legs.yo, legs.y, partial)));
        body.add(round(lerp(legs.groundOld.z, legs.z, partial)));
        body.add(round(legs.yawO + (legs.yaw - legs.yawO) * partial));
        out.add("body", body);

        // What the leg solver reached this frame.
        JsonArray reached = new JsonArray();
        stepped.forEach(reached::add);
        out.add("reached", reached);
        return out;
    }

    /**
     * Reports the drive's blend phase, plus each medium's weight and, for each entry, its blend
     * weight and target.
     */
    private JsonObject driveState() {
        JsonObject out = new JsonObject();
        out.addProperty("phase", round(drive.blend().phase()));
        JsonArray mediums = new JsonArray();
        // Counts groups across all mediums, because the blend and target tables index one flat
        // list of groups. With medium A holding two groups and medium B one, B's group is list 2.
        int list = 0;
        List<DriveSpec.Medium> specs = driveSpec.mediums();
        for (int m = 0; m < specs.size(); m++) {
            DriveSpec.Medium medium = specs.get(m);
            JsonObject mo = new JsonObject();
            mo.addProperty("name", medium.name());
            mo.addProperty("weight", round(drive.mediumWeight(m)));
            JsonArray groups = new JsonArray();
            for (DriveSpec.Group g : medium.groups()) {
                JsonObject go = new JsonObject();
                go.addProperty("name", g.name());
                JsonArray entries = new JsonArray();
                // Position within the group, in the entries map's key order.
                int i = 0;
                for (String name : g.entries().keySet()) {
                    JsonObject eo = new JsonObject();
                    eo.addProperty("name", name);
                    eo.addProperty("weight", round(drive.blend().weight(list, i)));
                    eo.addProperty("target", round(drive.target(list, i)));
                    entries.add(eo);
                    i++;
                }
                go.add("entries", entries);
                groups.add(go);
                list++;
            }
            mo.add("lists", groups);
            mediums.add(mo);
        }
        out.add("mediums", mediums);
        return out;
    }

    /**
     * Rounds to four decimals; 1.234567 becomes 1.2346.
     */
    private static double round(double v) { return Math.round(v * 10000) / 10000.0; }

    /**
     * Every signal that is not an enum becomes a query name; enum signals are passed separately
     * with their choices.
     */
    private static List<String> queryNames() {
        List<String> out = new ArrayList<>();
        for (SignalTable.Signal s : SignalTable.signals())
            if (s.kind() != SignalTable.Kind.ENUM) out.add(s.name());
        return out;
    }

    private static Map<String, List<String>> enumChoices() {
        // A LinkedHashMap keeps the signal table's order.
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (SignalTable.Signal s : SignalTable.signals())
            if (s.kind() == SignalTable.Kind.ENUM) out.put(s.name(), s.choices());
        return out;
    }

    /**
     * Returns null when the layer's easing has no key.
     */
    private static Easing curve(LayerSpec layer) {
        String key = LayerSpec.easingKey(layer.easing());
        return key == null ? null : Easing.named(key);
    }

    // ================================================================= Host

    @Override public long tick() { return tick; }
    /**
     * Draws from the body's seeded generator, so the driver's random choices repeat from run to
     * run.
     */
    @Override public IntUnaryOperator random() { return random::nextInt; }
    /**
     * Reports false while no clip file is loaded.
     */
    @Override public boolean hasClip(String fullName) { return clips != null && clips.clip(fullName) != null; }
    @Override public Clip clip(String fullName) { return clips == null ? null : clips.clip(fullName); }
    @Override public ClipPlayer.Layer layer(String name) { return player.layer(name); }
    @Override public void cancel(String layer) {
        ClipPlayer.Layer l = player.layer(layer);
        if (l != null) l.cancel();
    }
    @Override public float speedRead(String layer, float fallback) {
        return speeds.getOrDefault(layer, fallback);
    }
    @Override public void speedWritten(String layer, float rate) { speeds.put(layer, rate); }
    /**
     * Nothing is stored here, because pose() asks the driver for weights directly.
     */
    @Override public void weightWritten(String layer, float weight) { /* read back from the driver */ }
    @Override public void fire(String eventKey) { fired.add(eventKey); }
    @Override public Easing easing(LayerSpec layer) { return curve(layer); }
    /**
     * The body never reports a clip as moving the stepping legs.
     */
    @Override public boolean movesSteppingLegs(String layerName, String fullClip) { return false; }

    /** The signal values this body is being driven with, read by the scope. */
    private static final class Signals implements SignalView {
        /**
         * Raw JSON per signal name, replaced as a whole by signals() and read lazily by the
         * methods below.
         */
        final Map<String, JsonElement> values = new HashMap<>();

        @Override
        public String enumValue(String name) {
            var signal = SignalTable.find(name);
            if (signal == null || signal.kind() != SignalTable.Kind.ENUM) return null;
            var value = values.get(name);
            return value != null && value.isJsonPrimitive()
                    ? value.getAsString() : signal.choices().get(0);
        }

        @Override
        public Boolean boolValue(String name) {
            var signal = SignalTable.find(name);
            // A missing or non-boolean value gives false, except for isStationary, which is
            // derived from horiz_speed.
            if (signal == null || signal.kind() != SignalTable.Kind.BOOL) return null;
            var value = values.get(name);
            if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean())
                return value.getAsBoolean();
            return name.equals("isStationary") && !moving();
        }

        @Override
        public Float scalarValue(String name) {
            var signal = SignalTable.find(name);
            if (signal == null || signal.kind() != SignalTable.Kind.SCALAR) return null;
            var value = values.get(name);
            // Returns 0 when the value is missing or not a number, so only unknown names give
            // null.
            return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                    ? value.getAsFloat() : 0f;
        }

        /**
         * Moving means a numeric horiz_speed of at least 0.015. For example, 0.01 counts as not
         * moving, so isStationary is true.
         */
        private boolean moving() {
            var value = values.get("horiz_speed");
            return value != null && value.isJsonPrimitive()
                    && value.getAsJsonPrimitive().isNumber()
                    && value.getAsFloat() >= 0.015f;
        }
    }
}
