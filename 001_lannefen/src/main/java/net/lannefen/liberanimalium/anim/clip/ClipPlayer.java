package net.lannefen.liberanimalium.anim.clip;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import net.lannefen.liberanimalium.anim.core.clip.Channel;
import net.lannefen.liberanimalium.anim.core.clip.Clip;
import net.lannefen.liberanimalium.anim.core.clip.Easing;
import net.lannefen.liberanimalium.anim.core.clip.Track;
import net.lannefen.liberanimalium.anim.core.molang.Molang;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.anim.v2.LayerSpec;
import net.lannefen.liberanimalium.body.anim.binding.PlayBehavior;

/**
 * Plays {@link Clip}s onto a {@link Skeleton} in named layers.
 *
 * <p>Each layer eases from where its bones were into a new clip, then samples the clip's
 * {@link Track}s and writes them to the bones, recording every write in {@link BoneMemory}.
 * Layers are updated in the order they were added, so a later layer writes over, or blends
 * onto, an earlier one.
 */
public final class ClipPlayer {
    /** Published per sample as the clip's play time, in seconds. */
    private static final Molang.Variable ANIM_TIME = Molang.variable("query.anim_time");

    /** Layers by name, in the order they were added. */
    private final Map<String, Layer> layers = new LinkedHashMap<>();

    /** Adds a layer named {@code name}, replacing any layer of the same name. */
    public Layer add(String name, float transitionTicks, Easing easing) {
        // A map replaced under an existing key keeps its place in a LinkedHashMap, so a replaced
        // layer keeps its update order.
        Layer layer = new Layer(name, transitionTicks, easing);
        layers.put(name, layer);
        return layer;
    }

    public Layer layer(String name) {
        return layers.get(name);
    }

    public Iterable<Layer> layers() {
        return layers.values();
    }

    /**
     * Apply the declared layer specs: mark additive layers, and narrow each filtering layer's mask
     * to the bones its mask allows or denies.
     */
    public void claim(List<LayerSpec> declared,
            Function<String, net.lannefen.liberanimalium.anim.mask.BoneMask> maskFor, Set<String> bones) {
        // Specs naming no layer are skipped. maskFor must return a mask for every spec that has a
        // layer.
        for (LayerSpec spec : declared) {
            Layer controller = layer(spec.name());
            if (controller == null) continue;

            if (spec.mode() == LayerSpec.Mode.ADDITIVE) {
                controller.additive(true);
            }

            net.lannefen.liberanimalium.anim.mask.BoneMask mask = maskFor.apply(spec.name());
            if (!mask.filters()) continue;

            List<String> named = new ArrayList<>();
            // With patterns, the mask collects the bones it allows and builds only(...). Without
            // patterns, it collects the bones it denies and builds except(...). Either way,
            // BoneMask extends the listed names to their children.
            boolean allowList = !mask.patterns().isEmpty();  // else deny/exclude.
            for (String bone : bones) {
                if (mask.allows(bone) == allowList) named.add(bone);
            }
            controller.mask(allowList ? BoneMask.only(named) : BoneMask.except(named));
        }
    }

    /**
     * Sample every layer onto the skeleton's bones at this frame.
     *
     * @param memory what the player writes into (the {@link Skeleton} it drives rides along)
     * @param animTime the animation clock, in ticks — each layer advances its own tick by
     *        the tick delta times {@link Layer#speed}
     * @param voice receives the effect of each sound keyframe that comes due
     */
    public void update(BoneMemory memory, double animTime, Consumer<String> voice) {
        Skeleton skeleton = memory.skeleton();
        if (skeleton.rig().size() == 0) return;

        // Every pending transition samples its start from memory before any layer writes this
        // frame, so starts reflect last frame's values.
        for (Layer layer : layers.values()) layer.enter(skeleton, memory, animTime);

        // Layers run in insertion order, so a later layer blends over an earlier one.
        for (Layer layer : layers.values()) layer.update(skeleton, memory, animTime, voice);
    }

    /**
     * One named layer: plays one clip at a time, easing into each new clip from where its bones
     * were.
     */
    public static final class Layer {
        private enum State {
            /** Nothing playing.               */
            STOP,
            /** Easing into {@code clip} from where its bones were. */
            TRANSITION,
            /** Playing.                             */
            PLAY,
            /** Holding the last frame of a finished clip.                */
            HOLD
        }

        private final String name;
        private float transitionTicks;
        private Easing easing;
        private boolean additive;

        private BoneMask mask = BoneMask.ALL;

        /** [0, 1]; at 0 the layer writes nothing. */
        private double weight = 1;
        /** Multiplies how fast this layer's tick advances. */
        private double speed = 1;

        private State state = State.STOP;

        /** The clip being transitioned into or played. */
        private Clip clip;
        private PlayBehavior behavior;

        /** The controller's last word, awaiting its transition. */
        private Clip pending;
        private PlayBehavior pendingBehavior;

        /** tick accrues time * speed */
        private double tick;
        /**
         * NaN until the first enter seeds it, so the first advance adds nothing.
         */
        private double lastAnimTime = Double.NaN;
        /**
         * The transition's start is sampled once. play() clears this flag, so a new request
         * samples again.
         */
        private boolean entered;

        /** What each driven bone's channels held, sampled when the transition began. */
        private final Map<String, float[]> from = new LinkedHashMap<>();
        /** Sound keyframes already voiced in this pass of the clip. */
        private final Set<Clip.Sound> voiced = new HashSet<>();

        /** Scratch for sampled and eased channel values. */
        private final float[] values = new float[9];
        private final boolean[] keyed = new boolean[3];

        private Layer(String name, float transitionTicks, Easing easing) {
            this.name = name;
            this.transitionTicks = transitionTicks;
            this.easing = easing;
        }

        public String name() {
            return name;
        }

        public void additive(boolean additive) {
            this.additive = additive;
        }

        /** null lets the layer drive every bone. */
        public void mask(BoneMask mask) {
            this.mask = mask == null ? BoneMask.ALL : mask;
        }

        /** Clamped into {@code [0, 1]}; NaN counts as 0. */
        public void weight(double weight) {
            this.weight = Double.isNaN(weight) ? 0 : Math.max(0, Math.min(1, weight));
        }

        public void speed(double speed) {
            this.speed = speed;
        }

        public float transitionTicks() {
            return transitionTicks;
        }

        public void transitionTicks(float ticks) {
            transitionTicks = ticks;
        }

        public Easing easing() {
            return easing;
        }

        public void easing(Easing easing) {
            this.easing = easing;
        }

        public Clip clip() {
            return clip;
        }

        public boolean stopped() {
            return state == State.STOP;
        }

        /**
         * Whether this layer has no clip and none pending. Distinct from {@link #stopped}:
         * a finished clip stops but is still this layer's clip.
         */
        public boolean silent() {
            return clip == null && pending == null;
        }

        /**
         * Start a transition into {@code next}, unless that clip is already playing the same way
         * with nothing pending.
         */
        public void play(Clip next, PlayBehavior how) {
            // Calling play with the same clip and behavior every frame does not restart it.
            if (state != State.STOP && next == clip && how == behavior && pending == null) return;

            pending = next;
            pendingBehavior = how;
            state = State.TRANSITION;
            // The start is sampled at the next update's enter pass, not here.
            entered = false;
        }

        /** Drop the current and pending clip; the layer stops the next time it plays. */
        public void cancel() {
            // The state is left alone. A running transition writes nothing and then stops, because
            // play() finds no clip.
            clip = null;
            behavior = null;
            pending = null;
        }

        /** Begin a pending transition from the layer's last update time. */
        private void enter(Skeleton skeleton, BoneMemory memory, double animTime) {
            if (Double.isNaN(lastAnimTime)) lastAnimTime = animTime;

            if (state == State.TRANSITION && !entered) {
                // This restarts at the previous update time, so this frame's advance already
                // counts toward the transition.
                enterTransition(skeleton, memory, lastAnimTime);
            }
        }

        private void update(Skeleton skeleton, BoneMemory memory, double animTime, Consumer<String> voice) {
            advance(animTime);

            switch (state) {
                case TRANSITION -> {
                    // A transitionTicks of 0 or less switches to playing in the same update.
                    if (tick >= transitionTicks) {
                        state = State.PLAY; // restart() zeroes the tick so the clip starts at its beginning.
                        restart(animTime);
                        play(skeleton, memory, animTime, voice);
                    } else if (clip != null) {
                        transition(skeleton, memory);
                    }
                    // A clipless transition writes nothing until it ends.
                }
                case PLAY, HOLD -> play(skeleton, memory, animTime, voice);
                default -> {
                }
            }
        }
        private void advance(double animTime) {
            // A clock that goes backwards does not rewind the layer.
            double delta = Math.max(0, animTime - lastAnimTime);
            // A transition always runs forward, whatever the sign of speed.
            double rate = state == State.TRANSITION ? Math.abs(speed) : speed;

            tick += rate * delta;

            if (tick < 0 && state != State.TRANSITION) {
                double length = clip == null ? 0 : clip.length();
                // A looping clip played backwards wraps around; anything else stops at 0.
                tick = clip != null && length > 0 && behavior == PlayBehavior.LOOP
                        ? (tick % length) + length
                        : 0;
                // A wrap starts a new pass, so its sound keyframes may voice again.
                if (tick > 0) voiced.clear();
            }

            lastAnimTime = animTime;
        }
        private void restart(double animTime) {
            tick = 0;
            lastAnimTime = animTime;
        }

        private void enterTransition(Skeleton skeleton, BoneMemory memory, double animTime) {
            entered = true;
            restart(animTime);
            voiced.clear();

            // With nothing pending, the current clip and its old starts are kept.
            if (pending == null) return;

            clip = pending;
            behavior = pendingBehavior;
            pending = null;

            // Where each bone the clip drives starts from.
            from.clear();
            // Only bones that the clip tracks and the skeleton has get a start. transition() skips
            // the rest.
            for (Track track : clip.tracks()) {
                Bone bone = skeleton.getBoneOrNull(track.bone());
                if (bone == null) continue;
                int i = bone.index();
                float[] start = new float[9];
                // The values are copied, so later writes to memory do not move the start.
                for (int c = 0; c < 9; c++) start[c] = memory.saved(i, c);
                from.put(track.bone(), start);
            }
        }

        private void play(Skeleton skeleton, BoneMemory memory, double animTime, Consumer<String> voice) {
            if (clip == null) {
                // Nothing to play: stop, and the bones keep what was last written.
                voiced.clear();
                state = State.STOP;
                return;
            }

            if (tick >= clip.length()) {
                switch (behavior) {
                    case LOOP -> {
                        // The tick restarts at 0 from this frame, so any overshoot past the end is
                        // dropped.
                        restart(animTime);
                        voiced.clear();
                    }
                    // The tick keeps growing, but the clamp below keeps sampling the last frame.
                    case HOLD_ON_LAST_FRAME -> state = State.HOLD;
                    default -> {
                        // The layer stops without writing, so settle eases its bones unless
                        // another layer drives them.
                        state = State.STOP;
                        return;
                    }
                }
            }

            // The clamp keeps sampling inside [0, length]. For length 40, a tick of 52 samples at
            // 40.
            double at = Math.max(0, Math.min(tick, clip.length()));
            // query.anim_time is the clip's play time in seconds.
            ANIM_TIME.set(at / 20D);

            for (Track track : clip.tracks()) {
                Bone bone = skeleton.getBoneOrNull(track.bone());
                if (bone == null || !mask.includes(bone)) continue;

                keyed[0] = sample(track, 0, at);
                keyed[1] = sample(track, 3, at);
                keyed[2] = sample(track, 6, at);
                write(bone, memory);
            }

            // Voice each sound keyframe once it comes due.
            for (Clip.Sound sound : clip.sounds()) {
                // voiced fires each sound once per pass. It is cleared on loop and on a new
                // transition.
                if (at >= sound.tick() && voiced.add(sound)) voice.accept(sound.effect());
            }
        }

        private void transition(Skeleton skeleton, BoneMemory memory) {
            // The ease ends at its target; query.anim_time stays 0 until the clip plays.
            double at = Math.min(tick, transitionTicks);
            ANIM_TIME.set(0);

            for (Track track : clip.tracks()) {
                Bone bone = skeleton.getBoneOrNull(track.bone());
                float[] start = from.get(track.bone());
                if (bone == null || start == null || !mask.includes(bone)) continue;

                // Rotation channels are offsets from the rest pose.
                keyed[0] = track.rotates();
                if (keyed[0]) {
                    values[0] = eased(at, start[0] - bone.restX(),
                            first(track.channel(0)));
                    values[1] = eased(at, start[1] - bone.restY(),
                            first(track.channel(1)));
                    values[2] = eased(at, start[2] - bone.restZ(),
                            first(track.channel(2)));
                }
                // Position always eases, toward 0 where the clip has no position keys.
                keyed[1] = true;
                values[3] = eased(at, start[3], first(track.channel(3)));
                values[4] = eased(at, start[4], first(track.channel(4)));
                values[5] = eased(at, start[5], first(track.channel(5)));
                keyed[2] = track.scales();
                if (keyed[2]) {
                    values[6] = eased(at, start[6], first(track.channel(6)));
                    values[7] = eased(at, start[7], first(track.channel(7)));
                    values[8] = eased(at, start[8], first(track.channel(8)));
                }

                write(bone, memory);
            }
        }
        /**
         * Where a channel stands {@code at} ticks into the transition, easing from {@code start}
         * toward {@code end}.
         */
        private float eased(double at, double start, double end) {
            return (float) Easing.lerp(null, at, transitionTicks, start, end, easing);
        }

        /** The value a channel starts the clip at, or 0 if it has no keys. */
        private double first(Channel channel) {
            // The value at time 0 is where the transition lands.
            return channel.isEmpty() ? 0 : channel.value(0, easing);
        }

        private boolean sample(Track track, int group, double t) {
            // Only the first axis's channel decides whether all three axes are sampled.
            if (track.channel(group).isEmpty()) return false;
            values[group] = (float) track.channel(group).value(t, easing);
            values[group + 1] = (float) track.channel(group + 1).value(t, easing);
            values[group + 2] = (float) track.channel(group + 2).value(t, easing);
            return true;
        }

        /**
         * Write the keyed transforms onto {@code bone}, blending by weight when the layer is
         * additive or partially weighted, and record every write in {@code memory}.
         */
        private void write(Bone bone, BoneMemory memory) {
            // Weight 0 writes and records nothing, so settle may ease these groups.
            if (weight <= 0) return;
            int i = bone.index();
            float w = (float) weight;
            // Full-weight override layers write their values as they are.
            boolean blend = additive || weight < 1;

            if (keyed[0]) {
                float x = values[0] + bone.restX();
                float y = values[1] + bone.restY();
                float z = values[2] + bone.restZ();
                if (blend) {
                    // Blend over what an earlier layer wrote this frame, else over the rest pose.
                    boolean layered = memory.writtenThisFrame(i, BoneMemory.ROTATION);
                    float bx = layered ? bone.getRotX() : bone.restX();
                    float by = layered ? bone.getRotY() : bone.restY();
                    float bz = layered ? bone.getRotZ() : bone.restZ();
                    if (additive) {
                        // Add this layer's offset from rest.
                        x = bx + (x - bone.restX()) * w;
                        y = by + (y - bone.restY()) * w;
                        z = bz + (z - bone.restZ()) * w;
                    } else {
                        // Lerp from the base toward the sample. For example, base 1, sample 2 and
                        // weight 0.25 give 1.25.
                        x = bx + (x - bx) * w;
                        y = by + (y - by) * w;
                        z = bz + (z - bz) * w;
                    }
                }
                bone.setRotX(x);
                bone.setRotY(y);
                bone.setRotZ(z);
                // The blended result is recorded, so later layers, settle and new transitions
                // start from it.
                memory.wrote(i, BoneMemory.ROTATION, x, y, z);
            }
            if (keyed[1]) {
                float x = values[3];
                float y = values[4];
                float z = values[5];
                if (blend) {
                    // add partial position but same logic as above.
                    boolean layered = memory.writtenThisFrame(i, BoneMemory.POSITION);
                    float bx = layered ? bone.getPosX() : 0;
                    float by = layered ? bone.getPosY() : 0;
                    float bz = layered ? bone.getPosZ() : 0;
                    if (additive) {
                        x = bx + x * w;
                        y = by + y * w;
                        z = bz + z * w;
                    } else {
                        x = bx + (x - bx) * w;
                        y = by + (y - by) * w;
                        z = bz + (z - bz) * w;
                    }
                }
                bone.setPosX(x);
                bone.setPosY(y);
                bone.setPosZ(z);
                memory.wrote(i, BoneMemory.POSITION, x, y, z);
            }
            if (keyed[2]) {
                float x = values[6];
                float y = values[7];
                float z = values[8];
                if (blend) {
                    boolean layered = memory.writtenThisFrame(i, BoneMemory.SCALE);
                    float bx = layered ? bone.getScaleX() : 1;
                    float by = layered ? bone.getScaleY() : 1;
                    float bz = layered ? bone.getScaleZ() : 1;
                    if (additive) {
                        // Scale combines multiplicatively: a scale of 1 changes nothing.
                        x = bx * (1 + (x - 1) * w);
                        y = by * (1 + (y - 1) * w);
                        z = bz * (1 + (z - 1) * w);
                    } else {
                        x = bx + (x - bx) * w;
                        y = by + (y - by) * w;
                        z = bz + (z - bz) * w;
                    }
                }
                bone.setScaleX(x);
                bone.setScaleY(y);
                bone.setScaleZ(z);
                memory.wrote(i, BoneMemory.SCALE, x, y, z);
            }
        }
    }

    /** The clips currently playing, in layer order. */
    public List<Clip> playing() {
        List<Clip> out = new ArrayList<>();
        for (Layer layer : layers.values()) {
            // A holding layer still counts as playing; stopped layers and layers with no clip do
            // not.
            if (!layer.stopped() && layer.clip() != null) out.add(layer.clip());
        }
        return out;
    }
}
