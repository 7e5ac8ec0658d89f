package net.lannefen.liberanimalium.anim.core.clip;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lannefen.liberanimalium.anim.core.molang.Molang;
import net.lannefen.liberanimalium.anim.core.molang.Node;

/**
 * Builds animation clips from Minecraft's {@code animation.json} schema.
 *
 * <p>The three joint channels are {@code rotation}, {@code position}, and {@code scale}; keyframes may be
 * a plain {@code [x, y, z]} array, an object carrying a {@code vector} with an optional {@code easing} and
 * {@code easingArgs}, or a Bedrock keyframe with {@code pre} and {@code post}.</p>
 */
public final class ClipReader {

    private ClipReader() {}

    /**
     * Every animation a file yields.
     *
     * @param clips the built clips, keyed by name.
     */
    public record ClipFile(Map<String,Clip> clips, List<String> problems) {
        public Clip clip(String name) {
            return clips.get(name);
        }
    }

    /**
     * An animation file read into sources: every keyframe's expressions are parsed, but nothing is
     * compiled yet.
     *
     * @param clips    the clips read, in file order.
     * @param problems one line per problem the reader passed over, see {@link ClipFile}.
     */
    public record SourceFile(List<ClipSource> clips, List<String> problems) {}

    public static ClipFile read(Reader reader) {
        // Malformed JSON, or a root that is not an object, throws here rather than becoming a
        // problem line.
        return read(JsonParser.parseReader(reader).getAsJsonObject());
    }

    public static ClipFile read(JsonObject file) {
        SourceFile sources = sources(file);
        return build(sources.clips(), sources.problems());
    }

    /**
     * Builds {@code sources} into a {@link ClipFile}, adding to {@code problems} whatever failed to build.
     * A source that will not build is dropped and said so: one bad animation should not keep a
     * good one from playing.
     */
    public static ClipFile build(List<ClipSource> sources, List<String> problems) {
        Map<String, Clip> clips = new LinkedHashMap<>();
        // The caller's list is copied, so it is never changed.
        List<String> all = new ArrayList<>(problems);
        for (ClipSource source : sources) {
            try {
                // A later source with the same name replaces an earlier one.
                clips.put(source.name(), build(source));
            } catch (RuntimeException e) {
                all.add("animation " + source.name() + " is unreadable: " + e.getMessage());
            }
        }

        // Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so file
        // order survives only in SourceFile.
        return new ClipFile(Map.copyOf(clips), List.copyOf(all));
    }

    /**
     * Reads every animation out of {@code file} into sources.
     *
     * <p>An expression that will not parse reads as 0, and an animation whose body is broken is left out;
     * both are reported in the returned problems.</p>
     */
    public static SourceFile sources(JsonObject file) {
        List<ClipSource> clips = new ArrayList<>();
        List<String> problems = new ArrayList<>();

        // A missing or non-object "animations" yields no clips and no problems.
        JsonObject animations = file.has("animations") && file.get("animations").isJsonObject()
                ? file.getAsJsonObject("animations") : new JsonObject();

        for (Map.Entry<String, JsonElement> entry : animations.entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                problems.add("animation " + entry.getKey() + " is not an object");
                continue;
            }
            try {
                clips.add(source(entry.getKey(), entry.getValue().getAsJsonObject(), problems));
            } catch (RuntimeException e) {
                problems.add("animation " + entry.getKey() + " is unreadable: " + e.getMessage());
            }
        }

        return new SourceFile(List.copyOf(clips), List.copyOf(problems));
    }

    /**Reads one animation's bones, length, loop mode and sound effects*/
    private static ClipSource source(String name, JsonObject json, List<String> problems) {
        JsonObject bones = json.has("bones") && json.get("bones").isJsonObject()
                ? json.getAsJsonObject("bones") : new JsonObject();
        List<ClipSource.TrackSource> tracks = new ArrayList<>();

        for (Map.Entry<String, JsonElement> bone : bones.entrySet()) {
            // A bone that is not an object throws, which drops the whole animation in sources.
            JsonObject channels = bone.getValue().getAsJsonObject();
            tracks.add(new ClipSource.TrackSource(
                    bone.getKey(),
                    keys(keyframes(channels.get("rotation"), problems), problems),
                    keys(keyframes(channels.get("position"), problems), problems),
                    keys(keyframes(channels.get("scale"), problems), problems)
            ));
        }

        // NaN marks "no length set"; build then measures the tracks instead.
        double length = json.has("animation_length") ? json.get("animation_length").getAsDouble() : Double.NaN;

        List<Clip.Sound> sounds = new ArrayList<>();
        if (json.has("sound_effects") && json.get("sound_effects").isJsonObject()) {
            for (Map.Entry<String, JsonElement> sound : json.getAsJsonObject("sound_effects").entrySet()) {
                // A sound entry that is not an object keeps its tick but gets an empty effect.
                JsonElement effect = sound.getValue().isJsonObject()
                        ? sound.getValue().getAsJsonObject().get("effect") : null;
                // Keys are seconds turned into ticks, so "0.5" plays at tick 10. A non-numeric key
                // throws and drops the animation.
                sounds.add(new Clip.Sound(
                        Double.parseDouble(sound.getKey()) * 20,
                        effect == null ? "" : effect.getAsString()
                ));
            }
        }

        return new ClipSource(name, length, loop(json.get("loop")), List.copyOf(tracks), List.copyOf(sounds));
    }

    /**
     * Compiles a source into a {@link Clip}, converting seconds to ticks.
     * Without a set length the clip lasts as long as its longest track, or indefinitely when nothing is animated.
     */
    public static Clip build(ClipSource source) {
        List<Track> tracks = new ArrayList<>();
        double longest = 0;

        for (ClipSource.TrackSource bone : source.tracks()) {
            // There are nine slots: three axes each for rotation, position and scale, at the
            // offsets the Track constants give.
            Channel[] all = new Channel[9];
            // Only rotation is converted to radians and mirrored on x and y.
            stack(bone.rotation(), true, all, Track.ROTATION);
            stack(bone.position(), false, all, Track.POSITION);
            stack(bone.scale(), false, all, Track.SCALE);

            Track track = new Track(bone.bone(), all);
            tracks.add(track);
            longest = Math.max(longest, track.length());
        }

        // A set length is in seconds, so 1.5 becomes 30 ticks. With no set length and nothing
        // animated, the clip never ends.
        double length = !Double.isNaN(source.length())
                ? source.length() * 20
                : longest == 0 ? Double.MAX_VALUE : longest;

        return new Clip(source.name(), length, source.loop(), tracks.toArray(new Track[0]), source.sounds().toArray(new Clip.Sound[0]));
    }

    private static Clip.Loop loop(JsonElement json) {
        // A number reads as its string form, so 1 gives PLAY_ONCE. The string match is
        // case-sensitive.
        if (json == null || !json.isJsonPrimitive()) return Clip.Loop.PLAY_ONCE;
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean() ? Clip.Loop.LOOP : Clip.Loop.PLAY_ONCE;
        return switch (p.getAsString()) {
            case "true", "loop" -> Clip.Loop.LOOP;
            case "hold_on_last_frame" -> Clip.Loop.HOLD_ON_LAST_FRAME;
            default -> Clip.Loop.PLAY_ONCE;
        };
    }

    private record Entry(double time, JsonElement value) {}

    private static List<Entry> keyframes(JsonElement element, List<String> problems) {
        List<Entry> result = new ArrayList<>();
        if (element == null) return result;

        // A bare scalar animates every axis to the same value.
        if (element instanceof JsonPrimitive p) {
            JsonArray array = new JsonArray(3);
            array.add(p);
            array.add(p);
            array.add(p);
            element = array;
        }

        // A bare vector is one keyframe at time 0, which holds the value for the whole animation.
        if (element.isJsonArray() || (element.isJsonObject() && element.getAsJsonObject().has("vector"))) {
            result.add(new Entry(0, element)); // a single constant keyframe
            return result;
        }

        // A JSON null or any other shape gives no keyframes, so the channel stays empty.
        if (!element.isJsonObject()) return result;
        // Entries are taken in the order the file lists them. Nothing sorts them, and stack
        // measures each frame from the entry before it.
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            // Keys that are not numbers read as time 0, so a time-0 key after the first entry is skipped.
            double time = timestamp(entry.getKey());
            if (time == 0 && !result.isEmpty()) {
                problems.add("a second keyframe at time 0 (" + entry.getKey() + ") is skipped");
                continue;
            }
            // An object carrying "vector" is a plain eased keyframe. Any other object is read as
            // Bedrock pre/post.
            if (entry.getValue() instanceof JsonObject frame && !frame.has("vector"))
                bedrock(time, frame, result);
            else
                result.add(new Entry(time, entry.getValue()));
        }
        return result;
    }

    /**
     * A Bedrock keyframe: {@code pre}, {@code post}, and the {@code lerp_mode} between them.
     * <p>
     * {@code pre} is placed just before the keyframe's time (unless that time is 0), so that {@code post}
     * takes over at the time itself.
     */
    private static void bedrock(double time, JsonObject frame, List<Entry> result) {
        boolean held = false;
        if (frame.has("pre")) {
            JsonElement pre = frame.get("pre");
            // 0.001 seconds is 0.02 ticks. A key at 1.0 puts pre at 0.999, so the motion reaches
            // pre, then jumps to post.
            result.add(new Entry(time == 0 ? time : time - 0.001,
                    pre.isJsonArray() ? pre : pre.getAsJsonObject().get("vector")));
            held = true;
        }
        if (frame.has("post")) {
            JsonElement post = frame.get("post");
            JsonElement values = post.isJsonArray() ? post : post.getAsJsonObject().get("vector");
            // lerp_mode is passed on as the easing name.
            if (frame.has("lerp_mode")) {
                // keys reads "easing" only from an object holding "vector", so post is rewrapped
                // in that shape.
                JsonObject eased = new JsonObject();
                eased.add("vector", values);
                eased.add("easing", frame.get("lerp_mode"));
                result.add(new Entry(time, eased));
            } else {
                result.add(new Entry(time, values));
            }
        } else if (!held) {
            // Neither pre nor post.
            throw new IllegalArgumentException("a keyframe with no pre or post: " + frame);
        }
    }

    private static double timestamp(String key) {
        try {
            return Double.parseDouble(key);
        } catch (NumberFormatException ignored) {
            // A key that is not a number reads as time 0.
            return 0;
        }
    }

    /**Turns keyframe entries into keys: every expression parsed, nothing compiled or evaluated.*/
    private static List<ClipSource.Key> keys(List<Entry> entries, List<String> problems) {
        List<ClipSource.Key> keys = new ArrayList<>(entries.size());
        for (Entry entry : entries) {
            JsonElement element = entry.value();
            // A vector with fewer than three items throws, which drops the animation in build.
            JsonArray vector = element.isJsonArray()
                    ? element.getAsJsonArray()
                    : element.getAsJsonObject().getAsJsonArray("vector");
            JsonObject object = element.isJsonObject() ? element.getAsJsonObject() : null;

            Node x = value(vector.get(0), problems);
            Node y = value(vector.get(1), problems);
            Node z = value(vector.get(2), problems);

            // A non-string easing is ignored here and becomes linear in stack.
            String easing = object != null && object.has("easing") && object.get("easing").isJsonPrimitive()
                    ? object.get("easing").getAsString() : null;

            double[] args = new double[0];
            if (object != null && object.has("easingArgs") && object.get("easingArgs").isJsonArray()) {
                JsonArray a = object.getAsJsonArray("easingArgs");
                args = new double[a.size()];
                // A non-numeric easing argument throws and drops the animation.
                for (int i = 0; i < args.length; i++) args[i] = a.get(i).getAsDouble();
            }

            keys.add(new ClipSource.Key(entry.time(), x, y, z, easing, args));
        }

        return List.copyOf(keys);
    }

    /**
     * Each key becomes a frame running from the previous key's time and value to its own. The
     * first frame starts and ends on its own value. Keys at 0 s (0) and 0.5 s (90) give frames of
     * 0 ticks (0 to 0) and 10 ticks (0 to 90).
     */
    private static void stack(List<ClipSource.Key> keys, boolean rotation, Channel[] into, int at) {
        List<Keyframe> x = new ArrayList<>();
        List<Keyframe> y = new ArrayList<>();
        List<Keyframe> z = new ArrayList<>();
        Molang.Value px = null , py = null , pz = null;
        double previous = 0, length;
        boolean first = true;

        for (ClipSource.Key key : keys) {
            // This is in seconds; the frames below multiply by 20 to get ticks.
            length = key.time() - (first ? 0 : previous);
            Molang.Value vx = value(key.x(), rotation, true);
            Molang.Value vy = value(key.y(), rotation, true);
            // z is never mirrored.
            Molang.Value vz = value(key.z(), rotation, false);

            // An unnamed or unknown easing is linear.
            Easing easing = key.easing() != null ? Easing.namedOrLinear(key.easing()) : Easing.LINEAR;
            double[] args = key.args();

            x.add(new Keyframe(length * 20, first ? vx : px, vx, easing, args));
            y.add(new Keyframe(length * 20 , first ? vy : py, vy, easing, args));
            z.add(new Keyframe(length * 20 , first ? vz : pz, vz, easing, args));

            px = vx;
            py = vy;
            pz = vz;
            previous = key.time();
            first = false;
        }

        into[at] = x.isEmpty() ? Channel.EMPTY : new Channel(x);
        into[at + 1] = y.isEmpty() ? Channel.EMPTY : new Channel(y);
        into[at + 2] = z.isEmpty() ? Channel.EMPTY : new Channel(z);
    }

    /**
     * A keyframe position or rotation component as an expression.
     * A plain number is itself; {@code 0} stands in for anything that will not read rather than
     * discarding the animation.
     */
    private static Node value(JsonElement json, List<String> problems) {
        // An array or object component reads 0 without adding a problem line.
        if (json == null || !json.isJsonPrimitive()) return new Node.Num(0);
        if (json.getAsJsonPrimitive().isNumber()) return new Node.Num(json.getAsDouble());

        try {
            return Molang.parseNode(json.getAsString());
        } catch (RuntimeException e) {
            problems.add("expression '" + json.getAsString() + "' reads 0: " + e.getMessage());
            return new Node.Num(0);
        }
    }

    /** Rotations are converted from degrees to radians, negated on mirrored axes. */
    private static Molang.Value value(Node node, boolean rotation, boolean mirrored) {
        Molang.Value raw = Molang.compile(node);
        if (!rotation) return raw; // position and scale read straight across
        // A constant is converted once here instead of on every read.
        if (raw.constant()) return Molang.constant(Math.toRadians(mirrored ? -raw.get() : raw.get()));
        return mirrored ? () -> Math.toRadians(-raw.get()) : () -> Math.toRadians(raw.get());
    }
}
