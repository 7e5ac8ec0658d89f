package net.lannefen.liberanimalium.render;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mod.azure.azurelib.common.animation.impl.AzEntityAnimator;
import mod.azure.azurelib.common.animation.primitive.AzBakedAnimation;
import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.AzBone;
import mod.azure.azurelib.common.model.AzBoneSnapshot;

import net.lannefen.liberanimalium.anim.rig.BoneAxis;
import net.lannefen.liberanimalium.anim.rig.BoneFk;
import net.lannefen.liberanimalium.anim.rig.Ease;
import net.lannefen.liberanimalium.anim.rig.LimbDef;
import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.RigPass;
import net.lannefen.liberanimalium.anim.rig.RigSpec;
import net.lannefen.liberanimalium.anim.rig.SwimRoles;
import net.lannefen.liberanimalium.anim.rig.SwimSpec;
import net.lannefen.liberanimalium.anim.sample.ClipIndex;
import net.lannefen.liberanimalium.anim.sample.ClipSampler;
import net.lannefen.liberanimalium.body.anim.binding.AnimationBindingLoader;
import net.lannefen.liberanimalium.body.locomotion.WaterDepth;
import net.lannefen.liberanimalium.body.locomotion.WaterEngine;
import net.lannefen.liberanimalium.body.stats.FaunaStatSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Swim stroke pass: drives the swim bones with the waves of the
 * {@link SwimSpec}, over the keyed {@code swim_stance} and
 * {@code swim_stance_under} clips, blended in by the water weight and lerped
 * between the top and deep rungs by how far the body sits under the surface.
 * Floater entries additionally sink a point bone onto the water line.
 */
final class SwimPass implements RigPass {

    /** Ticks for the water weight to glide between dry and wet. */
    private static final double FADE_TICKS = 8.0;

    /** Time constant of the speed, turn and surface filters, in ticks. */
    private static final double SMOOTH_TICKS = 6.0;

    /** Most elapsed ticks one gap may add. */
    private static final double MAX_STEP_TICKS = 4.0;

    /** Blocks of water above the body at which the deep rung fully takes over. */
    private static final double SURFACE_DEPTH = 1.5;

    /** Time constant of a floater's sink, in ticks. */
    private static final double FLOAT_TICKS = 5.0;

    /** Search reach handed to the water surface lookup. */
    private static final int FLOAT_REACH = 4;

    /** Position probe for the floater slope. */
    private static final double NUDGE_MOVE = 1.0;

    /** Rotation probe for the floater slope, in radians. */
    private static final double NUDGE_TURN = 0.02;

    /**
     * This holds the per-entity state, keyed by entity id. Entries stay until forget is called.
     */
    private static final Map<Integer, Stroke> STROKES = new ConcurrentHashMap<>();

    /** Degrees of turn per tick at which the wing turn is fully spent. */
    private static final double FULL_TURN = 2.0;

    /** Stance clip names, appended to the species prefix. */
    private static final String STANCE = "swim_stance";
    private static final String STANCE_UNDER = "swim_stance_under";

    /**
     * Drop {@code entityId}'s held state, call when the entity leaves.
     */
    static void forget(int entityId) {
        STROKES.remove(entityId);
    }

    private static final class Stroke {

        /**
         * Swing phase in degrees, last solved time, water weight, filtered
         * speed share, filtered turn and surface share.
         */
        double phase, time = Double.NaN, weight, speed, turn, surface = 1.0;
        /**
         * Each floater's current offset, and the last value written to its
         * channel (NaN while unset).
         */
        double[] floats = new double[0];
        float[] left = new float[0];
        /**
         * Per touched bone: last written values [0..5] (NaN while unset), then
         * each channel's own delta [6..11].
         */
        final Map<String, float[]> channels = new HashMap<>();
        /**
         * Cached stance values, keyed by the clips they came from.
         */
        AzBakedAnimation topClip, deepClip;
        Map<String, double[]> top = Map.of(), deep = Map.of();
        /**
         * Cached track and group expansion, valid for one model, spec and pair of clips.
         */
        Laid laid;
        AzBakedModel laidModel;
        RigSpec laidSpec;
        AzBakedAnimation laidTop, laidDeep;
    }

    /**
     * Resolved top and deep tracks plus the leg and wing bone sets.
     */
    private record Laid(
        Map<String, SwimSpec.Track> top,
        Map<String, SwimSpec.Track> deep,
        Set<String> legs,
        Set<String> left,
        Set<String> right) {
    }

    @Override
    public String name() {
        return "swim";
    }

    @Override
    public void solve(RigFrame frame) {
        SwimSpec swim = frame.spec.swim();
        if (swim.isEmpty() || !(frame.body instanceof FaunaBase body)) {
            return;
        }
        // State is created lazily on the first swim-capable solve for an entity.
        Stroke s = STROKES.computeIfAbsent(body.getId(), id -> new Stroke());
        double now = body.tickCount + frame.partialTick;
        // The first solve has no prior time and steps 0. A stall adds at most 4 ticks, and a
        // backwards clock adds nothing.
        double dt = Double.isNaN(s.time) ? 0 : Mth.clamp(now - s.time, 0, MAX_STEP_TICKS);
        s.time = now;
        // The weight moves by dt / 8, so a full change from dry to wet takes 8 ticks.
        s.weight = approach(s.weight, body.isAquatic() ? 1 : 0, dt / FADE_TICKS);
        if (s.weight <= 0) {
            // A fully dry body has every delta this pass wrote taken back, so nothing from
            // swimming lingers on the bones.
            giveBack(frame, swim, s);
            return;
        }
        double ease = Ease.lag(dt, SMOOTH_TICKS);
        s.speed += (speedShare(body) - s.speed) * ease;
        // Wrapping keeps a yaw step across ±180 small; 179 to -179 reads as 2, not -358.
        s.turn += (Mth.wrapDegrees(body.getYRot() - body.yRotO) - s.turn) * ease;
        double under = WaterDepth.depth(body) - body.getBbHeight();
        // under is the water above the top of the body. Surface share is 1 at or above it and 0
        // from 1.5 blocks down; at 0.75 blocks under it is 0.5.
        s.surface += ((1 - smoothstep(0, SURFACE_DEPTH, under)) - s.surface) * ease;
        double share = Math.max(0, s.speed);
        double rateShare = Math.min(1, share);
        // rate() is in cycles per 20 ticks. A rate of 1 advances the phase 18 degrees per tick.
        s.phase = (s.phase + 360 * Mth.lerp(rateShare, swim.rate()[0], swim.rate()[1]) * dt / 20) % 360;
        // The share is capped at 1.5, so amplitude may extrapolate past amplitude()[1] by up to
        // half the range.
        double amplitude = Mth.lerp(Math.min(share, 1.5), swim.amplitude()[0], swim.amplitude()[1]);
        SwimSpec.Legs legs = swim.legs();
        // Splay is full at a standstill and fades out by the paddle share.
        double splay = 1 - smoothstep(0, legs.paddle(), share);
        double legWaves = amplitude * (1 - smoothstep(legs.tuck()[0], legs.tuck()[1], share));
        SwimSpec.Wings wings = swim.wings();
        double open = wings.open() * (1 - smoothstep(0, wings.fold(), share));
        // A turn opens one wing further, chosen by the sign of the turn.
        double inside = wings.turn() * Math.min(1, Math.abs(s.turn) / FULL_TURN);
        double leftOpen = Mth.clamp(open + (s.turn < 0 ? inside : 0), 0, 1);
        double rightOpen = Mth.clamp(open + (s.turn > 0 ? inside : 0), 0, 1);
        stances(body, s);
        Laid laid = laid(frame, body, swim, s);
        Regime r = new Regime(amplitude, legWaves, splay, leftOpen, rightOpen);
        // Tracked bones first, then bones only the stances key; each bone is posed once.
        Set<String> posed = new HashSet<>();
        for (String bone : laid.top().keySet()) {
            if (posed.add(bone)) {
                pose(frame, swim, laid, s, r, bone);
            }
        }
        for (String bone : laid.deep().keySet()) {
            if (posed.add(bone)) {
                pose(frame, swim, laid, s, r, bone);
            }
        }
        for (String bone : s.top.keySet()) {
            if (posed.add(bone)) {
                pose(frame, swim, laid, s, r, bone);
            }
        }
        for (String bone : s.deep.keySet()) {
            if (posed.add(bone)) {
                pose(frame, swim, laid, s, r, bone);
            }
        }
        if (!swim.floats().isEmpty()) {
            floats(frame, body, swim.floats(), s, dt, leftOpen, rightOpen);
        }
    }

    /** One frame's stroke levels: amplitudes, splay and wing openings. */
    private record Regime(double amplitude, double legWaves, double splay,
                          double leftOpen, double rightOpen) {}

    /** The cached track and group expansion, redone when the model, spec or
     * stance clips changed. */
    private static Laid laid(RigFrame frame, FaunaBase body, SwimSpec swim, Stroke s) {
        // The cache is checked by identity, so a new but equal model, spec or clip still rebuilds
        // the layout.
        if (s.laid != null && s.laidModel == frame.model && s.laidSpec == frame.spec
            && s.laidTop == s.topClip && s.laidDeep == s.deepClip) {
            return s.laid;
        }
        Set<String> moved = new HashSet<>(s.top.keySet());
        moved.addAll(s.deep.keySet());
        Map<String, String> limbs = new LinkedHashMap<>();
        for (LimbDef limb : body.animSteps().limbs) {
            limbs.put(limb.name(), limb.root());
        }
        Map<String, String> parent = parents(frame.model);
        Map<String, double[]> pivot = new HashMap<>();
        for (String name : parent.keySet()) {
            AzBone b = frame.model.getBoneOrNull(name);
            if (b != null) {
                pivot.put(name, new double[] {b.getPivotX(), b.getPivotY(), b.getPivotZ()});
            }
        }
        SwimRoles.Shape shape = new SwimRoles.Shape(parent, moved, frame.spec.chains(),
            frame.spec.prefixes(), limbs, swim.roleRoots(), swim.still(), pivot);
        Map<String, SwimRoles.Place> places = SwimRoles.places(shape);
        Map<String, SwimSpec.Track> top = new LinkedHashMap<>(
            SwimRoles.tracks(swim.roles(), shape, places, swim.scale()));
        Map<String, SwimSpec.Track> deep = new LinkedHashMap<>(
            SwimRoles.tracks(swim.underRoles(), shape, places, swim.scale()));
        // Named tracks override generated ones on the same bone.
        top.putAll(named(frame, swim.bones()));
        deep.putAll(named(frame, swim.under()));
        // Per-bone scale applies after the named tracks.
        top = new LinkedHashMap<>(SwimRoles.scaled(top, swim.boneScale(), frame.spec.prefixes()));
        deep = new LinkedHashMap<>(SwimRoles.scaled(deep, swim.boneScale(), frame.spec.prefixes()));
        // Leg and wing sets from the placed roles; a negative side counts as right.
        Set<String> legs = new HashSet<>();
        Set<String> left = new HashSet<>();
        Set<String> right = new HashSet<>();
        for (Map.Entry<String, SwimRoles.Place> e : places.entrySet()) {
            SwimRoles.Place p = e.getValue();
            if (p.role().equals("front_legs") || p.role().equals("hind_legs")) {
                legs.add(e.getKey());
            }
            if (p.role().equals("wings")) {
                (p.side() < 0 ? right : left).add(e.getKey());
            }
        }
        // Explicit groups replace the role-derived sets.
        if (!swim.legs().bones().isEmpty()) {
            legs = prefixed(frame, swim.legs().bones());
        }
        if (!swim.wings().left().isEmpty() || !swim.wings().right().isEmpty()) {
            left = prefixed(frame, swim.wings().left());
            right = prefixed(frame, swim.wings().right());
        }
        // The cached layout holds immutable copies, so later edits to the working maps do not
        // reach it.
        s.laid = new Laid(Map.copyOf(top), Map.copyOf(deep), Set.copyOf(legs),
            Set.copyOf(left), Set.copyOf(right));
        s.laidModel = frame.model;
        s.laidSpec = frame.spec;
        s.laidTop = s.topClip;
        s.laidDeep = s.deepClip;
        return s.laid;
    }

    /** Named tracks resolved to the prefixed bone names, only where that bone
     * exists in the model. */
    private static Map<String, SwimSpec.Track> named(RigFrame frame,
                                                   Map<String, SwimSpec.Track> bones) {
        Map<String, SwimSpec.Track> out = new LinkedHashMap<>();
        for (Map.Entry<String, SwimSpec.Track> e : bones.entrySet()) {
            for (String prefix : frame.spec.prefixes()) {
                if (frame.model.getBoneOrNull(prefix + e.getKey()) != null) {
                    out.putIfAbsent(prefix + e.getKey(), e.getValue());
                }
            }
        }
        return out;
    }

    /** Bare bone names resolved to every prefixed name present in the model. */
    private static Set<String> prefixed(RigFrame frame, Set<String> names) {
        Set<String> out = new HashSet<>();
        for (String name : names) {
            for (String prefix : frame.spec.prefixes()) {
                if (frame.model.getBoneOrNull(prefix + name) != null) {
                    out.add(prefix + name);
                }
            }
        }
        return out;
    }

    /** The bone tree as a child to parent map, every top-level bone mapped to null. */
    private static Map<String, String> parents(AzBakedModel model) {
        Map<String, String> out = new LinkedHashMap<>();
        ArrayDeque<AzBone> todo = new ArrayDeque<>();
        for (AzBone top : model.getTopLevelBones()) {
            out.put(top.getName(), null);
            todo.push(top);
        }
        while (!todo.isEmpty()) {
            AzBone b = todo.pop();
            for (AzBone child : b.getChildBones()) {
                out.put(child.getName(), b.getName());
                todo.push(child);
            }
        }
        return out;
    }

    /** One bone's pose: the held stance values plus the top and deep waves,
     * lerped by surfacing, added to the rest rotation, opened toward rest for
     * wings, then blended in by the water weight. An axis with no held value
     * and no wave is left alone. */
    private static void pose(RigFrame frame, SwimSpec swim, Laid laid,
                             Stroke s, Regime r, String bone) {
        AzBone az = frame.model.getBoneOrNull(bone);
        if (az == null) {
            return;
        }
        SwimSpec.Legs legs = swim.legs();
        SwimSpec.Track top = laid.top().get(bone);
        SwimSpec.Track deep = laid.deep().get(bone);
        double[] held = s.top.get(bone);
        double[] heldDeep = s.deep.get(bone);
        double waves = laid.legs().contains(bone) ? r.legWaves() : r.amplitude();
        double toward = laid.left().contains(bone) ? r.leftOpen()
            : laid.right().contains(bone) ? r.rightOpen() : 0;
        // Splay offsets apply only while splay has any strength.
        double[] spread = null;
        if (r.splay() > 0) {
            for (String prefix : frame.spec.prefixes()) {
                if (bone.startsWith(prefix)
                        && (spread = legs.splay().get(bone.substring(prefix.length()))) != null) {
                    break;
                }
            }
        }
        AzBoneSnapshot rest = az.getInitialAzSnapshot();
        double[] target = {Double.NaN, Double.NaN, Double.NaN};
        double[] weight = new double[3];
        for (int i = 0; i < 3; i++) {
            SwimSpec.Wave a = axis(top, i, true);
            SwimSpec.Wave b = axis(deep, i, true);
            // A keyed deep stance without its own deep wave reuses the top wave.
            if (b == null && keyed(heldDeep, i)) {
                b = a;
            }
            boolean atTop = keyed(held, i) || a != null;
            boolean atDepth = keyed(heldDeep, i) || b != null;
            if (!atTop && !atDepth) {
                continue;
            }
            // X and Y rotation degrees are negated, just as stance sampling flips the first two
            // rotation axes.
            double sign = i < 2 ? -1 : 1;
            weight[i] = s.weight;
            double turn;
            if (atTop) {
                double degrees = a == null ? 0 : a.at(s.phase, waves);
                if (spread != null) {
                    degrees += spread[i] * r.splay();
                }
                turn = held(held, i) + Math.toRadians(degrees) * sign;
                if (atDepth) {
                    double below = held(heldDeep, i) + Math.toRadians(b == null ? 0 : b.at(s.phase, waves)) * sign;
                    // At surface 1 the top value holds; at 0 the deep value holds.
                    turn = Mth.lerp(s.surface, below, turn);
                }
            } else {
                // Deep-only axis: its weight fades out as the body surfaces.
                turn = held(heldDeep, i) + Math.toRadians(b == null ? 0 : b.at(s.phase, waves)) * sign;
                // A deep-only axis has nothing to show at the surface, so its weight fades
                // instead.
                weight[i] *= 1 - s.surface;
            }
            target[i] = restRot(rest, i) + turn;
        }
        // Only wing bones carry a nonzero opening.
        if (toward > 0) {
            open(target, rest, toward);
        }
        for (int i = 0; i < 3; i++) {
            if (!Double.isNaN(target[i])) {
                blend(frame, s, bone, i, target[i], weight[i]);
            }
        }
        for (int i = 0; i < 3; i++) {
            SwimSpec.Wave a = axis(top, i, false);
            SwimSpec.Wave b = axis(deep, i, false);
            if (b == null && keyed(heldDeep, 3 + i)) {
                b = a;
            }
            boolean atTop = keyed(held, 3 + i) || a != null;
            boolean atDepth = keyed(heldDeep, 3 + i) || b != null;
            if (!atTop && !atDepth) {
                continue;
            }
            // Each rung answers with its own held and waved value.
            double up = held(held, 3 + i) + (a == null ? 0 : a.at(s.phase, waves));
            double down = held(heldDeep, 3 + i) + (b == null ? 0 : b.at(s.phase, waves));
            // A position channel held only at depth fades out as the body surfaces.
            double posWeight = atTop ? s.weight : s.weight * (1 - s.surface);
            blend(frame, s, bone, 3 + i, atTop ? Mth.lerp(s.surface, down, up) : down, posWeight);
        }
    }

    /** Whether {@code held} carries a keyed value on channel {@code c}. */
    private static boolean keyed(double[] held, int c) {
        return held != null && !Double.isNaN(held[c]);
    }

    /** A channel's held keyed value, zero where it is not keyed. */
    private static double held(double[] held, int c) {
        return keyed(held, c) ? held[c] : 0;
    }

    /** Refresh the cached stance values when the stance clips changed. */
    private static void stances(FaunaBase body, Stroke s) {
        // Without an AzEntityAnimator the cached stances are left as they were.
        if (!(body.getAnimatorOrNull() instanceof AzEntityAnimator<?> any)) {
            return;
        }
        @SuppressWarnings("unchecked")
        AzEntityAnimator<FaunaBase> animator = (AzEntityAnimator<FaunaBase>) any;
        String prefix = AnimationBindingLoader.get(body.animBindingKey()).speciesPrefix();
        AzBakedAnimation top = animator.getAnimation(body, prefix + STANCE);
        AzBakedAnimation deep = animator.getAnimation(body, prefix + STANCE_UNDER);
        // Clips are compared by identity; only a different clip object triggers resampling.
        if (top != s.topClip) {
            s.topClip = top;
            s.top = stance(top);
        }
        if (deep != s.deepClip) {
            s.deepClip = deep;
            s.deep = stance(deep);
        }
    }

    /** A clip's rotation and position channels sampled at time zero, per bone;
     * channels the clip does not track stay NaN. */
    private static Map<String, double[]> stance(AzBakedAnimation clip) {
        if (clip == null) {
            // A missing clip yields no stance; affected bones are then posed from waves alone.
            return Map.of();
        }
        ClipIndex index = ClipIndex.of(clip);
        Map<String, double[]> out = new LinkedHashMap<>();
        for (int t = 0; t < index.trackCount(); t++) {
            double[] v = new double[6];
            java.util.Arrays.fill(v, Double.NaN);
            for (int i = 0; i < 3; i++) {
                if (index.rotates(t)) {
                    // Channels 0 to 2 are rotation and 3 to 5 are position, matching CHANNELS.
                    v[i] = ClipSampler.value(index.channel(t, 0 + i), 0, true, i < 2, null);
                }
                if (index.moves(t)) {
                    v[3 + i] = ClipSampler.value(index.channel(t, 3 + i), 0, false, false, null);
                }
            }
            // A track that neither rotates nor moves adds no entry.
            if (index.rotates(t) || index.moves(t)) {
                out.put(index.boneName(t), v);
            }
        }
        return out;
    }

    /** Sink each floater's point bone toward the water line by moving or
     * turning its bone, easing the offset and writing it over the base value. */
    private static void floats(RigFrame frame, FaunaBase body,
                               List<SwimSpec.Floater> floaters, Stroke s, double dt,
                               double leftOpen, double rightOpen) {
        // A change in floater count resets every offset to 0 and marks nothing as written.
        if (s.floats.length != floaters.size()) {
            s.floats = new double[floaters.size()];
            s.left = new float[floaters.size()];
            java.util.Arrays.fill(s.left, Float.NaN);
        }
        double ease = Ease.lag(dt, FLOAT_TICKS);
        double pixel = pixelBlocks(frame);
        for (int f = 0; f < floaters.size(); f++) {
            SwimSpec.Floater fl = floaters.get(f);
            AzBone bone = frame.model.getBoneOrNull(fl.bone());
            AzBone point = frame.model.getBoneOrNull(fl.point());
            if (bone == null || point == null) {
                continue;
            }
            // fl.axis() indexes ROT, so it must be 0 to 2.
            BoneAxis channel = fl.move() ? BoneAxis.POS_Y : ROT[fl.axis()];
            double c = s.floats[f];
            // If the channel still shows the last written value, strip this
            // pass's own offset to get the base.
            float read = frame.write.read(fl.bone(), channel);
            // This uses the same read-back rule as blend. The held offset c is stripped only while
            // the channel still shows exactly what this loop left there; otherwise the current
            // reading becomes the base.
            float base = !Float.isNaN(s.left[f]) && read == s.left[f] ? (float) (read - c) : read;
            // The channel is set to base plus the held offset before measuring, because the step
            // below adds error / slope to c. That step assumes the point was measured with offset
            // c applied.
            write(frame, fl.bone(), channel, base + c);
            // Weighted by water, surfacing and, for a wing floater, its wing's opening.
            double weight = s.weight * s.surface
                * ("left".equals(fl.wing()) ? leftOpen : "right".equals(fl.wing()) ? rightOpen : 1);
            double want = 0;
            if (weight > 0) {
                Vec3 at = joint(frame, point, null, null, 0);
                double line = WaterDepth.surface(body.level(), at.x, at.y, at.z, FLOAT_REACH);
                // NaN means no surface within FLOAT_REACH. The target then stays 0 and the offset
                // eases back out.
                if (!Double.isNaN(line)) {
                    // Probe the channel for the point's height slope, then step to the line.
                    double nudge = fl.move() ? NUDGE_MOVE : NUDGE_TURN;
                    double slope = (joint(frame, point, bone, channel, nudge).y - at.y) / nudge;
                    // A near-flat slope would divide to a huge step, so the target stays 0.
                    if (Math.abs(slope) > 1e-6) {
                        // The floater's depth is in model pixels; pixelBlocks turns it into blocks
                        // below the water line.
                        double error = line - fl.depth() * pixel - at.y;
                        double limit = fl.move() ? fl.max() : Math.toRadians(fl.max());
                        // This is one Newton step along the probed slope, clamped to ±max and then
                        // scaled by the weight. An error of 0.1 blocks at a slope of 0.5 blocks
                        // per radian asks for 0.2 rad more than c. A rotating floater's max is
                        // given in degrees and converted here.
                        want = Mth.clamp(c + error / slope, -limit, limit) * weight;
                    }
                }
            }
            double next = c + (want - c) * ease;
            write(frame, fl.bone(), channel, base + next);
            s.floats[f] = next;
            // This records the exact value written, for the next frame's base test and for
            // giveBack.
            s.left[f] = (float) (base + next);
        }
    }

    /** Set a bone channel's absolute value on the write. */
    private static void write(RigFrame frame, String bone, BoneAxis axis, double value) {
        // The write only accepts deltas, so the current reading is subtracted to set an absolute
        // value.
        frame.write.add(bone, axis, (float) (value - frame.write.read(bone, axis)));
    }

    /** World position of a point bone, with {@code nudged} turned or moved on
     * {@code axis} by {@code by}: the ancestor chain accumulated, applied to
     * the point's offset, then the model-to-world transform and drawn position. */
    private static Vec3 joint(RigFrame frame, AzBone point, AzBone nudged, BoneAxis axis, double by) {
        List<AzBone> chain = BoneFk.ancestorsTopDown(point, frame.model);
        Matrix4f accum = new Matrix4f();
        for (AzBone b : chain) {
            // The chain includes the point itself; its own transform is skipped and its offset is
            // applied below instead.
            if (b.getName().equals(point.getName())) {
                break;
            }
            if (nudged != null && b.getName().equals(nudged.getName())) {
                float rx = b.getRotX(), ry = b.getRotY(), rz = b.getRotZ();
                float px = b.getPosX(), py = b.getPosY(), pz = b.getPosZ();
                switch (axis) {
                    case ROT_X -> rx += (float) by;
                    case ROT_Y -> ry += (float) by;
                    case ROT_Z -> rz += (float) by;
                    case POS_Y -> py += (float) by;
                    default -> { }
                }
                BoneFk.mulLocal(accum, b, rx, ry, rz, px, py, pz, accum);
            } else {
                BoneFk.mulLocal(accum, b);
            }
        }
        Vector3f local = BoneFk.offsetPoint(point);
        if (nudged != null && nudged.getName().equals(point.getName())
            && axis == BoneAxis.POS_Y) {
            // When the point is its own nudged bone, a Y move shifts its offset. The nudge is
            // divided by 16 to match the offset's units.
            local.y += (float) (by / 16);
        }
        Vector3f w = frame.modelToWorld.transformPosition(accum.transformPosition(local));
        return new Vec3(w.x + frame.drawnPosition.x,
            w.y + frame.drawnPosition.y, w.z + frame.drawnPosition.z);
    }

    /** Blocks per model pixel at the world scale times the written root Y scale. */
    private static double pixelBlocks(RigFrame frame) {
        Vector3f up = frame.modelToWorld.transformDirection(new Vector3f(0, 1, 0));
        List<String> root = frame.spec.chain("root");
        double scale = !root.isEmpty() && frame.write.has(root.get(0))
            ? Math.abs(frame.write.read(root.get(0), BoneAxis.SCALE_Y)) : 1;
        // One model pixel is 1/16 block, scaled by the world transform's up length and the root Y
        // scale. An up length of 1 and a root scale of 2 give 0.125.
        return up.length() * scale / 16;
    }

    /** Move the target rotations part-way toward {@code rest}. With all three
     * axes set, the rotation slerps as a quaternion and the Euler branch
     * closest to the original angles is kept; otherwise each set axis lerps
     * on its own. */
    private static void open(double[] t, AzBoneSnapshot rest, double toward) {
        if (!Double.isNaN(t[0]) && !Double.isNaN(t[1]) && !Double.isNaN(t[2])) {
            Quaternionf q = new Quaternionf().rotationZYX((float) t[2], (float) t[1], (float) t[0]);
            q.slerp(new Quaternionf().rotationZYX(rest.getRotZ(), rest.getRotY(), rest.getRotX()), (float) toward);
            float[] e = BoneFk.eulerZYX(q);
            // These are the two Euler triples that give the same rotation; the one nearer the
            // original angles is kept.
            double[][] forms = {{e[0], e[1], e[2]},
                {e[0] + Math.PI, Math.PI - e[1], e[2] + Math.PI}};
            double best = Double.MAX_VALUE;
            double[] keep = null;
            for (double[] form : forms) {
                double far = 0;
                for (int i = 0; i < 3; i++) {
                    // Each angle is wrapped to within half a turn of the original. A form angle of
                    // -3.1 against an original of 3.1 becomes about 3.18.
                    form[i] = t[i] + Mth.wrapDegrees(Math.toDegrees(form[i] - t[i])) * Mth.DEG_TO_RAD;
                    far += Math.abs(form[i] - t[i]);
                }
                if (far < best) {
                    best = far;
                    keep = form;
                }
            }
            System.arraycopy(keep, 0, t, 0, 3);
            return;
        }
        // With any axis unset, each set axis lerps toward rest on its own, and unset axes stay
        // NaN.
        for (int i = 0; i < 3; i++) {
            if (!Double.isNaN(t[i])) {
                t[i] = Mth.lerp(toward, t[i], restRot(rest, i));
            }
        }
    }

    /** The wave on one axis of a track, rotation or position, or null. */
    private static SwimSpec.Wave axis(SwimSpec.Track track, int i, boolean rotation) {
        if (track == null) {
            return null;
        }
        SwimSpec.Wave[] axes = rotation ? track.rot() : track.pos();
        // A present axes array is indexed 0 to 2 directly.
        return axes == null ? null : axes[i];
    }

    /** Rotation channels by axis index, and all six channels in ledger order. */
    private final static BoneAxis[] ROT = {BoneAxis.ROT_X, BoneAxis.ROT_Y, BoneAxis.ROT_Z};
    private final static BoneAxis[] CHANNELS =
        {BoneAxis.ROT_X, BoneAxis.ROT_Y, BoneAxis.ROT_Z, BoneAxis.POS_X, BoneAxis.POS_Y, BoneAxis.POS_Z};

    /** Drive one channel of a bone toward {@code target} at {@code weight}.
     * If the channel still reads the value last written here, this pass's own
     * delta is removed first so the blend starts from the underlying value;
     * the written value and new delta are then remembered. */
    private static void blend(RigFrame frame, Stroke s, String bone, int c, double target, double weight) {
        BoneAxis axis = CHANNELS[c];
        float[] mem = s.channels.computeIfAbsent(bone, b -> unset());
        float cur = frame.write.read(bone, axis);
        // The equality test detects whether anything changed the channel since this pass last
        // wrote it. If nothing did, the remembered delta is removed so the blend starts again from
        // the underlying value and never compounds. With base 0.2, target 1.0 and weight 0.5, the
        // written value is 0.6 and the delta 0.4; next frame, reading 0.6 gives base 0.2 again.
        // Any other reading is taken as a fresh base.
        float base = !Float.isNaN(mem[c]) && cur == mem[c] ? cur - mem[6 + c] : cur;
        float value = (float) (base + (target - base) * weight);
        frame.write.add(bone, axis, value - cur);
        // The stored value is read back from the write, so next frame's exact float comparison is
        // made against what the channel actually holds.
        mem[c] = frame.write.read(bone, axis);
        mem[6 + c] = mem[c] - base;
    }

    /**
     * The first six slots start as NaN, meaning never written; the six deltas start at 0.
     */
    private static float[] unset() {
        float[] mem = new float[12];
        java.util.Arrays.fill(mem, 0, 6, Float.NaN);
        return mem;
    }

    /** Take back what this pass wrote: each floater's offset and each blended
     * channel's delta, only where the channel still reads the value last
     * written here; then clear the held state. */
    private static void giveBack(RigFrame frame, SwimSpec swim, Stroke s) {
        List<SwimSpec.Floater> floaters = swim.floats();
        // The bound takes both lengths, because the spec's floaters may differ from the held
        // arrays.
        for (int f = 0; f < s.floats.length && f < floaters.size(); f++) {
            SwimSpec.Floater fl = floaters.get(f);
            if (!Float.isNaN(s.left[f]) && s.floats[f] != 0 && frame.write.has(fl.bone())) {
                BoneAxis channel = fl.move() ? BoneAxis.POS_Y : ROT[fl.axis()];
                // An offset is removed only where the channel still reads what this pass left
                // there.
                if (frame.write.read(fl.bone(), channel) == s.left[f]) {
                    frame.write.add(fl.bone(), channel, (float) -s.floats[f]);
                }
            }
        }
        java.util.Arrays.fill(s.floats, 0);
        java.util.Arrays.fill(s.left, Float.NaN);
        if (s.channels.isEmpty()) {
            return;
        }
        for (Map.Entry<String, float[]> e : s.channels.entrySet()) {
            float[] mem = e.getValue();
            for (int c = 0; c < 6; c++) {
                if (!Float.isNaN(mem[c]) && mem[6 + c] != 0
                    && frame.write.read(e.getKey(), CHANNELS[c]) == mem[c]) {
                    frame.write.add(e.getKey(), CHANNELS[c], -mem[6 + c]);
                }
            }
        }
        // Clearing sends the next wet frame back to fresh bases.
        s.channels.clear();
    }

    /** The rest rotation on one axis. */
    private static double restRot(AzBoneSnapshot rest, int axis) {
        return switch (axis) {
            case 0 -> rest.getRotX();
            case 1 -> rest.getRotY();
            default -> rest.getRotZ();
        };
    }

    /** This tick's distance moved over the body's water top speed. */
    private static double speedShare(FaunaBase body) {
        FaunaStatSheet stats = body.getStatSheet();
        // A missing stat sheet divides by 1. The 0.001 floor avoids division by zero.
        double top = stats == null ? 1 : Math.max(0.001, WaterEngine.topSpeed(body, stats));
        double dx = body.getX() - body.xo;
        double dy = body.getY() - body.yo;
        double dz = body.getZ() - body.zo;
        // Moving 0.1 blocks in a tick with a top speed of 0.2 gives a share of 0.5.
        return Math.sqrt(dx * dx + dy * dy + dz * dz) / top;
    }

    /** One step of the weight toward its target, up or down. */
    private static double approach(double value, double target, double step) {
        // The step never overshoots the target.
        return value < target ? Math.min(target, value + step) : Math.max(target, value - step);
    }

    /** The Hermite ease: zero at the lower edge, one at the upper. */
    static double smoothstep(double from, double to, double x) {
        if (to <= from) {
            // A zero-width edge acts as a hard step. A paddle of 0 makes splay zero at every
            // non-negative share.
            return x >= to ? 1 : 0;
        }
        double t = Mth.clamp((x - from) / (to - from), 0, 1);
        // t = 0.25 gives 0.15625; t = 0.5 gives 0.5.
        return t * t * (3 - 2 * t);
    }
}
