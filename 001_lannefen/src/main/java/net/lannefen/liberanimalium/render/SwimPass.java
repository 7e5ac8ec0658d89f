/*
 * Drives a per-animal swim pass: solve eases a Stroke (fade weight, stroke phase, speed share, yaw
 * rate, surface share) from the body's motion and water depth, then writes each swim-driven bone's
 * rotation and position through the Stroke's blend memory. The track sets and the leg and wing
 * groups are resolved by laid and cached on the Stroke until the skeleton, spec or stance clips
 * change, so stances must be sampled before laid runs. Floaters then correct one channel each with
 * a slope-based step so a point bone sits on the water line. Once the fade weight reaches zero,
 * giveBack strips float offsets and releases the blended channels, and forget drops an animal's
 * state.
 */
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

import net.lannefen.liberanimalium.anim.core.clip.Clip;
import net.lannefen.liberanimalium.anim.core.clip.Track;
import net.lannefen.liberanimalium.anim.rig.Ease;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.BoneAxis;
import net.lannefen.liberanimalium.anim.core.rig.BoneFk;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.RigPass;
import net.lannefen.liberanimalium.anim.rig.RigSpec;
import net.lannefen.liberanimalium.anim.rig.SwimRoles;
import net.lannefen.liberanimalium.anim.rig.SwimSpec;
import net.lannefen.liberanimalium.body.locomotion.WaterDepth;
import net.lannefen.liberanimalium.body.locomotion.WaterEngine;
import net.lannefen.liberanimalium.body.stats.FaunaStatSheet;
import net.lannefen.liberanimalium.chassis.FaunaAnimator;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Aquatic swim motion, read from the authored {@code swim} block.
 *
 * <p>Each part placed by {@code roles} or named directly is posed from a surface track set and an
 * {@code under} set, blended by how far below the surface the animal is. The optional
 * {@code swim_stance} and {@code swim_stance_under} clips add held offsets under those tracks.
 *
 * <p>Floaters are then nudged so their point bone rests on the water surface.
 */
final class SwimPass implements RigPass {

    /**
     * Ticks for the swim weight to fade fully in or out; each frame moves it by dt / 8, so dt = 1
     * takes it from 0 to 0.125.
     */
    private static final double FADE_TICKS = 8.0;
    /**
     * Lag time in ticks for easing speed, turn and surface share toward their measured values.
     */
    private static final double SMOOTH_TICKS = 6.0;
    /**
     * Caps one frame's step, so a long gap between frames eases as if only 4 ticks had passed.
     */
    private static final double MAX_STEP_TICKS = 4.0;
    /** Depth (blocks) under the surface at which the pose has fully moved to the under set. */
    private static final double SURFACE_DEPTH = 1.5;
    /**
     * Lag time in ticks for easing each floater's offset toward its wanted value.
     */
    private static final double FLOAT_TICKS = 5.0;
    /**
     * Reach handed to WaterDepth.surface when searching for the water line near a point bone.
     */
    private static final int FLOAT_REACH = 4;
    /**
     * Finite-difference step for a moved floater channel; joint shifts the point by 1/16 of it
     * when the point itself moves.
     */
    private static final double NUDGE_MOVE = 1.0;
    /**
     * Finite-difference step, in radians, for a turned floater channel.
     */
    private static final double NUDGE_TURN = 0.02;
    /** Yaw rate (deg/tick) at which the turn adds its full opening to a wing. */
    private static final double FULL_TURN = 2.0;

    /**
     * Stance clip names; stances puts the species prefix in front of each before looking the clip
     * up.
     */
    private static final String STANCE = "swim_stance";
    private static final String STANCE_UNDER = "swim_stance_under";

    /**
     * Per-entity stroke state keyed by entity id, created on first solve and kept until forget
     * removes it.
     */
    private static final Map<Integer, Stroke> STROKES = new ConcurrentHashMap<>();

    static void forget(int entityId) {
        STROKES.remove(entityId);
    }

    /**
     * Mutable state for one animal carried between frames; phase is in degrees, turn in degrees
     * per tick, and surface runs from 1 at the surface to 0 when deep.
     */
    private static final class Stroke {
        double weight;
        double phase;
        double speed;
        double turn;
        /**
         * Starts fully at the surface, so the first frames pose from the surface set until depth
         * is measured.
         */
        double surface = 1.0;
        /**
         * NaN until the first solve, which then takes a zero step.
         */
        double time = Double.NaN;
        /**
         * Parallel per-floater arrays: the offset carried in each channel and the exact float
         * value last left there, NaN when unknown.
         */
        double[] floats = new double[0];
        float[] left = new float[0];
        final BlendMemory blend = new BlendMemory();
        Clip topClip;
        Clip deepClip;
        /**
         * Held stance offsets per bone, six entries each (rotations 0-2, positions 3-5), NaN where
         * the clip does not key a channel.
         */
        Map<String, double[]> top = Map.of();
        Map<String, double[]> deep = Map.of();

        /**
         * Cache inputs for laid, compared by identity to decide whether to rebuild.
         */
        Laid laid;
        Skeleton laidModel;
        RigSpec laidSpec;
        Clip laidTop;
        Clip laidDeep;
    }

    /** Resolved tracks and bone groups, cached until the skeleton, spec or stance clips change. */
    private record Laid(
            Map<String, SwimSpec.Track> top, Map<String, SwimSpec.Track> deep,
            Set<String> legs, Set<String> left, Set<String> right
    ) {}

    @Override
    public String name() {
        return "swim";
    }

    @Override
    public void solve(RigFrame frame) {
        SwimSpec swim = frame.spec.swim();
        // Only Fauna bodies with a non-empty swim block are posed.
        if (swim.isEmpty() || !(frame.body instanceof FaunaBase body)) return;

        Stroke s = STROKES.computeIfAbsent(body.getId(), id -> new Stroke());
        double now = body.tickCount + frame.partialTick;
        // Time since the previous frame in ticks, zero on the first frame and never above
        // MAX_STEP_TICKS.
        double dt = Double.isNaN(s.time) ? 0.0 : Mth.clamp(now - s.time, 0.0, MAX_STEP_TICKS);
        s.time = now;

        double goal = body.isAquatic() ? 1.0 : 0.0;
        s.weight = approach(s.weight, goal, dt / FADE_TICKS);
        // A fully faded-out swimmer returns its channels instead of writing a zero-weight pose.
        if (s.weight <= 0.0) {
            giveBack(frame, swim, s);
            return;
        }

        double ease = Ease.lag(dt, SMOOTH_TICKS);
        s.speed += (speedShare(body) - s.speed) * ease;
        s.turn += (Mth.wrapDegrees(body.getYRot() - body.yRotO) - s.turn) * ease;
        // How far the measured water depth exceeds the body's height; zero or less counts as at
        // the surface.
        double under = WaterDepth.depth(body) - body.getBbHeight();
        // Surface target is 1 at under ≤ 0 and 0 at under ≥ 1.5; for under = 0.75 the smoothstep
        // gives 0.5, so the target is 0.5.
        s.surface += (1.0 - smoothstep(0.0, SURFACE_DEPTH, under) - s.surface) * ease;

        // Negative speed is treated as still; rate uses speed capped at 1 while amplitude lets it
        // run to 1.5.
        double easeSpeed = Math.max(0.0, s.speed);
        double share = Math.min(1.0, easeSpeed);
        double rate = Mth.lerp(share, swim.rate()[0], swim.rate()[1]);
        // Phase advances 360 × rate degrees every 20 ticks; rate = 1 and dt = 1 adds 18 degrees,
        // wrapped below 360.
        s.phase = (s.phase + 360.0 * rate * dt / 20.0) % 360.0;
        // Amplitude extrapolates past its second value above full speed: at speed 1.5 it is a0 +
        // 1.5 × (a1 − a0).
        double amplitude = Mth.lerp(Math.min(easeSpeed, 1.5), swim.amplitude()[0], swim.amplitude()[1]);

        SwimSpec.Legs legs = swim.legs();
        // legs fade their waves out and their splay away as speed rises
        double legSweep = amplitude * (1.0 - smoothstep(legs.tuck()[0], legs.tuck()[1], easeSpeed));
        double splay = 1.0 - smoothstep(0.0, legs.paddle(), easeSpeed);

        SwimSpec.Wings wings = swim.wings();
        // Wings open by the open share while slow and fold shut as speed reaches the fold value.
        double fly = wings.open() * (1.0 - smoothstep(0.0, wings.fold(), easeSpeed));
        // Turning adds to the wing on the turn's side; with wings.turn = 0.5 and a turn of −1
        // deg/tick, bank is 0.5 × 0.5 = 0.25, added to the left wing only.
        double bank = wings.turn() * Math.min(1.0, Math.abs(s.turn) / FULL_TURN);
        double leftOpen = Mth.clamp(fly + (s.turn < 0 ? bank : 0.0), 0.0, 1.0);
        double rightOpen = Mth.clamp(fly + (s.turn > 0 ? bank : 0.0), 0.0, 1.0);

        // Stance clips are refreshed first because laid compares them and uses their bone names.
        stances(body, s);
        Laid laid = laid(frame, body, swim, s);
        Regime r = new Regime(amplitude, legSweep, splay, leftOpen, rightOpen);

        // each part is posed once, whichever set names it first
        Set<String> posed = new HashSet<>();
        // Bones named by resolved tracks come before those only held by a stance clip; stance-only
        // bones still pose, using their held offsets.
        for (String bone : laid.top().keySet()) if (posed.add(bone)) pose(frame, swim, laid, s, r, bone);
        for (String bone : laid.deep().keySet()) if (posed.add(bone)) pose(frame, swim, laid, s, r, bone);
        for (String bone : s.top.keySet()) if (posed.add(bone)) pose(frame, swim, laid, s, r, bone);
        for (String bone : s.deep.keySet()) if (posed.add(bone)) pose(frame, swim, laid, s, r, bone);

        // Floaters run after every bone is posed, so their surface measurement sees this frame's
        // pose.
        if (!swim.floats().isEmpty()) {
            floats(frame, body, swim.floats(), s, dt, leftOpen, rightOpen);
        }
    }

    /** The tracks and bone groups for this animal and its skeleton, rebuilt only when their inputs change. */
    private static Laid laid(RigFrame frame, FaunaBase body, SwimSpec swim, Stroke s) {
        // Identity checks on skeleton, spec and both stance clips; any new object rebuilds the
        // whole cache.
        if (s.laid != null && s.laidModel == frame.skeleton && s.laidSpec == frame.spec
                && s.laidTop == s.topClip && s.laidDeep == s.deepClip) {
            return s.laid;
        }
        // Bones the stance clips touch are passed to role placement as already moved.
        Set<String> moved = new HashSet<>(s.top.keySet());
        moved.addAll(s.deep.keySet());

        Map<String, String> limbs = new LinkedHashMap<>();
        // Limb names mapped to their root bones, in the order the body lists them.
        for (var limb : body.animSteps().limbs) limbs.put(limb.name(), limb.root());

        Map<String, String> parent = parents(frame.skeleton);
        Map<String, double[]> pivot = new HashMap<>();
        // Pivots are collected only for bones the skeleton can resolve by name.
        for (String name : parent.keySet()) {
            var b = frame.skeleton.getBoneOrNull(name);
            if (b != null) pivot.put(name, new double[] {b.getPivotX(), b.getPivotY(), b.getPivotZ()});
        }
        SwimRoles.Shape shape = new SwimRoles.Shape(parent, moved, frame.spec.chains(), frame.spec.prefixes(),
                limbs, swim.roleRoots(), swim.still(), pivot);
        Map<String, SwimRoles.Place> places = SwimRoles.places(shape);

        // Surface and under sets are placed from separate role lists but share one shape and
        // placement.
        Map<String, SwimSpec.Track> top = new LinkedHashMap<>(
                SwimRoles.tracks(swim.roles(), shape, places, swim.scale()));
        Map<String, SwimSpec.Track> deep = new LinkedHashMap<>(
                SwimRoles.tracks(swim.underRoles(), shape, places, swim.scale()));
        // named parts override role-placed ones, and the per-bone scale applies to the joined set
        top.putAll(named(frame, swim.bones()));
        deep.putAll(named(frame, swim.under()));
        top = new LinkedHashMap<>(SwimRoles.scaled(top, swim.boneScale(), frame.spec.prefixes()));
        deep = new LinkedHashMap<>(SwimRoles.scaled(deep, swim.boneScale(), frame.spec.prefixes()));

        Set<String> legs = new HashSet<>();
        Set<String> left = new HashSet<>();
        Set<String> right = new HashSet<>();
        // Front and hind leg roles form the leg group; a wing with negative side joins the right
        // group and any other side the left.
        for (var e : places.entrySet()) {
            SwimRoles.Place p = e.getValue();
            if (p.role().equals("front_legs") || p.role().equals("hind_legs")) legs.add(e.getKey());
            if (p.role().equals("wings")) (p.side() < 0 ? right : left).add(e.getKey());
        }
        // an explicit group replaces the role-derived one, expanded by every prefix the rig carries
        if (!swim.legs().bones().isEmpty()) legs = prefixed(frame, swim.legs().bones());
        if (!swim.wings().left().isEmpty() || !swim.wings().right().isEmpty()) {
            left = prefixed(frame, swim.wings().left());
            right = prefixed(frame, swim.wings().right());
        }

        // The cached groups are immutable copies, and the current inputs are stored so the next
        // frame can reuse them.
        s.laid = new Laid(Map.copyOf(top), Map.copyOf(deep), Set.copyOf(legs), Set.copyOf(left), Set.copyOf(right));
        s.laidModel = frame.skeleton;
        s.laidSpec = frame.spec;
        s.laidTop = s.topClip;
        s.laidDeep = s.deepClip;
        return s.laid;
    }

    /** Name-given parts, expanded by every prefix the rig carries. */
    private static Map<String, SwimSpec.Track> named(RigFrame frame, Map<String, SwimSpec.Track> bones) {
        // A name found under several prefixes yields one entry per matching prefix; putIfAbsent
        // keeps the first track for a repeated full name.
        Map<String, SwimSpec.Track> out = new LinkedHashMap<>();
        for (var e : bones.entrySet()) {
            for (String prefix : frame.spec.prefixes()) {
                if (frame.skeleton.getBoneOrNull(prefix + e.getKey()) != null) out.putIfAbsent(prefix + e.getKey(), e.getValue());
            }
        }
        return out;
    }

    /**
     * Names no prefixed bone matches are dropped, so an explicit group can come back empty.
     */
    private static Set<String> prefixed(RigFrame frame, Set<String> names) {
        Set<String> out = new HashSet<>();
        for (String name : names) {
            for (String prefix : frame.spec.prefixes()) {
                if (frame.skeleton.getBoneOrNull(prefix + name) != null) out.add(prefix + name);
            }
        }
        return out;
    }

    /** Each bone's parent name, {@code null} for the top-level bones. */
    private static Map<String, String> parents(Skeleton model) {
        // Walks the bone tree depth-first with a stack; a repeated bone name keeps the parent seen
        // last.
        Map<String, String> out = new LinkedHashMap<>();
        ArrayDeque<Bone> todo = new ArrayDeque<>();
        for (Bone top : model.getTopLevelBones()) {
            out.put(top.getName(), null);
            todo.push(top);
        }
        while (!todo.isEmpty()) {
            Bone b = todo.pop();
            for (Bone child : b.getChildBones()) {
                out.put(child.getName(), b.getName());
                todo.push(child);
            }
        }
        return out;
    }

    /** One frame's share of the motion, shared by every part it lays. */
    private record Regime(double amplitude, double legWaves, double splay, double leftOpen, double rightOpen) {}

    /** Blends one bone's rotation and position toward its surface and under tracks. */
    private static void pose(RigFrame frame, SwimSpec swim, Laid laid, Stroke s, Regime r, String bone) {
        // Bones missing from the skeleton are skipped without writing anything.
        var boneNode = frame.skeleton.getBoneOrNull(bone);
        if (boneNode == null) return;
        SwimSpec.Legs legs = swim.legs();

        SwimSpec.Track top = laid.top().get(bone);
        SwimSpec.Track deep = laid.deep().get(bone);
        double[] held = s.top.get(bone);
        double[] heldDeep = s.deep.get(bone);

        // legs wave by their own fading amplitude; wings open by their side's share
        double waves = laid.legs().contains(bone) ? r.legWaves() : r.amplitude();
        double toward = laid.left().contains(bone) ? r.leftOpen()
                      : laid.right().contains(bone) ? r.rightOpen() : 0.0;
        double[] spread = null;
        // Splay offsets are looked up by the name with its first matching prefix stripped, and
        // only while splay is still above zero.
        if (r.splay() > 0.0) {
            for (String prefix : frame.spec.prefixes()) {
                if (bone.startsWith(prefix) && (spread = legs.splay().get(bone.substring(prefix.length()))) != null) break;
            }
        }

        var rest = boneNode;
        // NaN marks an axis no set drives; those axes are not written and open lerps only the
        // driven ones.
        double[] target = {Double.NaN, Double.NaN, Double.NaN};
        double[] weight = new double[3];

        for (int i = 0; i < 3; i++) {
            SwimSpec.Wave a = axis(top, i, true);
            SwimSpec.Wave b = axis(deep, i, true);
            // an under axis keyed only by the stance borrows the surface wave
            if (b == null && keyed(heldDeep, i)) b = a;
            // An axis counts at a depth when either a wave or a keyed stance value drives it.
            boolean atTop = keyed(held, i) || a != null;
            boolean atDepth = keyed(heldDeep, i) || b != null;
            if (!atTop && !atDepth) continue;

            double sign = i < 2 ? -1.0 : 1.0; // X and Y rotations are flipped
            double turn;
            // Weight starts at the fade weight and is reduced only for under-only axes.
            weight[i] = s.weight;
            if (atTop) {
                double degrees = a == null ? 0.0 : a.at(s.phase, waves);
                if (spread != null) degrees += spread[i] * r.splay();
                turn = held(held, i) + Math.toRadians(degrees) * sign;
                if (atDepth) {
                    double below = held(heldDeep, i) + Math.toRadians(b == null ? 0.0 : b.at(s.phase, waves)) * sign;
                    // Mth.lerp(surface, below, turn) gives the surface angle at surface = 1 and
                    // the under angle at 0.
                    turn = Mth.lerp(s.surface, below, turn);
                }
            } else {
                // only the under set moves this axis, so it fades out toward the surface
                turn = held(heldDeep, i) + Math.toRadians(b == null ? 0.0 : b.at(s.phase, waves)) * sign;
                weight[i] *= 1.0 - s.surface;
            }
            // Rotations are written as absolute angles from the rest pose plus the swim turn.
            target[i] = restRot(rest, i) + turn;
        }

        // Wing opening pulls the whole rotation back toward rest by the side's share.
        if (toward > 0.0) open(target, rest, toward);

        for (int i = 0; i < 3; i++) if (!Double.isNaN(target[i])) s.blend.blend(frame.write, bone, i, target[i], weight[i]);

        for (int i = 0; i < 3; i++) {
            SwimSpec.Wave a = axis(top, i, false);
            SwimSpec.Wave b = axis(deep, i, false);
            if (b == null && keyed(heldDeep, 3 + i)) b = a;
            boolean atTop = keyed(held, 3 + i) || a != null;
            boolean atDepth = keyed(heldDeep, 3 + i) || b != null;
            if (!atTop && !atDepth) continue;
            // Positions are offsets in the wave's own units, not converted or sign-flipped like
            // rotations.
            double up = held(held, 3 + i) + (a == null ? 0.0 : a.at(s.phase, waves));
            double down = held(heldDeep, 3 + i) + (b == null ? 0.0 : b.at(s.phase, waves));
            // an under-only offset fades in with depth
            double posWeight = atTop ? s.weight : s.weight * (1.0 - s.surface);
            s.blend.blend(frame.write, bone, 3 + i, atTop ? Mth.lerp(s.surface, down, up) : down, posWeight);
        }
    }

    private static boolean keyed(double[] held, int c) {
        // A null array or NaN entry means the stance does not key that channel.
        return held != null && !Double.isNaN(held[c]);
    }

    private static double held(double[] held, int c) {
        return keyed(held, c) ? held[c] : 0.0;
    }

    /** Samples the species' {@code swim_stance} clips at time zero as held offsets, when the clips change. */
    private static void stances(FaunaBase body, Stroke s) {
        // Without an animator the stance maps and clips keep their last values.
        FaunaAnimator<?> animator = body.getAnimatorOrNull();
        if (animator == null) return;
        String prefix = net.lannefen.liberanimalium.body.anim.binding.AnimationBindingLoader
                .get(body.animBindingKey()).speciesPrefix();
        Clip top = animator.clipFor(body, prefix + STANCE);
        Clip deep = animator.clipFor(body, prefix + STANCE_UNDER);
        // Clips are compared by identity, so each stance is resampled only when a different clip
        // object is returned.
        if (top != s.topClip) {
            s.topClip = top;
            s.top = stance(top);
        }
        if (deep != s.deepClip) {
            s.deepClip = deep;
            s.deep = stance(deep);
        }
    }

    private static Map<String, double[]> stance(Clip clip) {
        if (clip == null) return Map.of();
        Map<String, double[]> out = new LinkedHashMap<>();
        for (Track track : clip.tracks()) {
            // Six channels: three rotation angles then three positions, each left NaN unless the
            // track keys it.
            double[] v = new double[6];
            Arrays.fill(v, Double.NaN);
            for (int i = 0; i < 3; i++) {
                if (track.rotates()) v[i] = track.channel(i).value(0.0, null);
                if (track.moves()) v[3 + i] = track.channel(3 + i).value(0.0, null);
            }
            // Tracks that neither rotate nor move add no entry.
            if (track.rotates() || track.moves()) out.put(track.bone(), v);
        }
        return out;
    }

    /** Eases every floater's channel so its point bone rests on the water surface. */
    private static void floats(
            RigFrame frame, FaunaBase body, List<SwimSpec.Floater> floaters,
            Stroke s, double dt, double leftOpen, double rightOpen
    ) {
        // A change in floater count resets all carried offsets to zero and marks every last value
        // unknown.
        if (s.floats.length != floaters.size()) {
            s.floats = new double[floaters.size()];
            s.left = new float[floaters.size()];
            Arrays.fill(s.left, Float.NaN);
        }
        double ease = Ease.lag(dt, FLOAT_TICKS);
        double pixel = pixelBlocks(frame);

        for (int f = 0; f < floaters.size(); f++) {
            SwimSpec.Floater fl = floaters.get(f);
            var bone = frame.skeleton.getBoneOrNull(fl.bone());
            var point = frame.skeleton.getBoneOrNull(fl.point());
            if (bone == null || point == null) continue;

            // A floater moves its bone's Y position or turns the rotation axis its index picks
            // from ROT.
            BoneAxis channel = fl.move() ? BoneAxis.POS_Y : ROT[fl.axis()];
            double c = s.floats[f];
            // if the channel still holds what was left last frame, strip last frame's offset to find the base
            float read = frame.write.read(fl.bone(), channel);
            // Recovering the base relies on exact float equality; if another pass changed the
            // channel, its value is taken as the new base.
            float base = !Float.isNaN(s.left[f]) && read == s.left[f] ? (float) (read - c) : read;
            // Writes base plus the carried offset before the surface is measured.
            write(frame, fl.bone(), channel, base + c);

            // Correction strength scales with fade weight, surface share and, for a wing floater,
            // that wing's opening.
            double amount = s.weight * s.surface
                    * ("left".equals(fl.wing()) ? leftOpen : "right".equals(fl.wing()) ? rightOpen : 1.0);
            double want = 0.0;
            if (amount > 0.0) {
                Vec3 at = joint(frame, point, null, null, 0.0);
                double line = WaterDepth.surface(body.level(), at.x, at.y, at.z, FLOAT_REACH);
                if (!Double.isNaN(line)) {
                    double nudge = fl.move() ? NUDGE_MOVE : NUDGE_TURN;
                    // Slope is the point's world Y change per unit of the channel, measured by
                    // nudging the channel once.
                    double slope = (joint(frame, point, bone, channel, nudge).y - at.y) / nudge;
                    if (Math.abs(slope) > 1.0E-6) {
                        // Target error is the water line, lowered by the floater depth in pixels,
                        // minus the point's current height.
                        double error = line - fl.depth() * pixel - at.y;
                        double limit = fl.move() ? fl.max() : Math.toRadians(fl.max());
                        // One linear step: with error 0.1 blocks and slope 2 blocks per radian the
                        // offset moves by 0.05 rad, clamped to ±max and then scaled by amount.
                        want = Mth.clamp(c + error / slope, -limit, limit) * amount;
                    }
                }
            }
            // With nothing wanted the offset eases back to zero.
            double next = c + (want - c) * ease;
            write(frame, fl.bone(), channel, base + next);
            s.floats[f] = next;
            // The exact float left in the channel, used next frame and by giveBack to detect other
            // writers.
            s.left[f] = (float) (base + next);
        }
    }

    private static void write(RigFrame frame, String bone, BoneAxis channel, double value) {
        // Adds the difference so the channel ends at the given value.
        frame.write.add(bone, channel, (float) (value - frame.write.read(bone, channel)));
    }

    /** World position of the point bone, optionally with one channel of one bone nudged by {@code by}. */
    private static Vec3 joint(RigFrame frame, Bone point, Bone nudged, BoneAxis channel, double by) {
        // Builds the point's transform from the top ancestor down, stopping before the point bone
        // itself.
        List<Bone> chain = BoneFk.ancestorsTopDown(point, frame.skeleton);

        Matrix4f accum = new Matrix4f();
        for (var b : chain) {
            if (b.getName().equals(point.getName())) break;
            if (nudged != null && b.getName().equals(nudged.getName())) {
                // The nudged bone's local transform is rebuilt with its channel shifted by the
                // step.
                float rx = b.getRotX(), ry = b.getRotY(), rz = b.getRotZ();
                float px = b.getPosX(), py = b.getPosY(), pz = b.getPosZ();
                switch (channel) {
                    case ROT_X -> rx += (float) by;
                    case ROT_Y -> ry += (float) by;
                    case ROT_Z -> rz += (float) by;
                    case POS_Y -> py += (float) by;
                    default -> {}
                }
                BoneFk.mulLocal(accum, b, rx, ry, rz, px, py, pz, accum);
            } else {
                BoneFk.mulLocal(accum, b);
            }
        }

        Vector3f local = BoneFk.offsetPoint(point);
        // When the point bone is the nudged one its own parent chain is unchanged, so its Y move
        // is applied to the local point in model units, by / 16.
        if (nudged != null && nudged.getName().equals(point.getName()) && channel == BoneAxis.POS_Y) {
            local.y += (float) (by / 16.0);
        }

        // Model space goes through modelToWorld and is then offset by the drawn position.
        Vector3f w = frame.modelToWorld.transformPosition(accum.transformPosition(local));
        return new net.minecraft.world.phys.Vec3(
                w.x + frame.drawnPosition.x, w.y + frame.drawnPosition.y, w.z + frame.drawnPosition.z);
    }

    /** Blocks per model pixel at this animal's drawn size, including the root bone's Y scale. */
    private static double pixelBlocks(RigFrame frame) {
        // Length of the transformed up vector is the drawn vertical scale.
        Vector3f up = frame.modelToWorld.transformDirection(new Vector3f(0f, 1f, 0f));
        List<String> root = frame.spec.chain("root");
        // The first bone of the root chain adds its Y scale when the write buffer holds it,
        // otherwise 1; at length 1 and scale 2 one pixel is 2 / 16 = 0.125 blocks.
        double scale = !root.isEmpty() && frame.write.has(root.get(0))
                ? Math.abs(frame.write.read(root.get(0), BoneAxis.SCALE_Y)) : 1.0;
        return up.length() * scale / 16.0;
    }

    private static final BoneAxis[] ROT = {BoneAxis.ROT_X, BoneAxis.ROT_Y, BoneAxis.ROT_Z};

    /** Eases a rotation toward rest by {@code toward}, keeping the Euler form nearest the original. */
    private static void open(double[] t, Bone rest, double toward) {
        // With any axis undriven, each driven axis is lerped toward its rest angle on its own.
        if (Double.isNaN(t[0]) || Double.isNaN(t[1]) || Double.isNaN(t[2])) {
            for (int i = 0; i < 3; i++) if (!Double.isNaN(t[i])) t[i] = Mth.lerp(toward, t[i], restRot(rest, i));
            return;
        }

        // JOML rotationZYX takes Z, Y, X angles, matching the X, Y, Z order of t reversed.
        Quaternionf q = new Quaternionf().rotationZYX((float) t[2], (float) t[1], (float) t[0]);
        q.slerp(new Quaternionf().rotationZYX(rest.restZ(), rest.restY(), rest.restX()), (float) toward);
        float[] e = BoneFk.eulerZYX(q);
        // A ZYX Euler triple has a second form with X and Z shifted by π and Y mirrored; both are
        // tried.
        double[][] forms = {
            {e[0], e[1], e[2]},
            {e[0] + Math.PI, Math.PI - e[1], e[2] + Math.PI}
        };

        double best = Double.MAX_VALUE;
        double[] keep = null;
        for (double[] form : forms) {
            double far = 0.0;
            for (int i = 0; i < 3; i++) {
                // Each angle is wrapped to within half a turn of the original angle, then the form
                // with the smallest total change is kept, so the blended angles do not jump by
                // whole turns.
                form[i] = t[i] + Mth.wrapDegrees(Math.toDegrees(form[i] - t[i])) * DEG;
                far += Math.abs(form[i] - t[i]);
            }
            if (far < best) {
                best = far;
                keep = form;
            }
        }
        System.arraycopy(keep, 0, t, 0, 3);
    }

    /**
     * Returns the wave for one axis of the rotation or position set, null when the track or that
     * set is absent.
     */
    private static SwimSpec.Wave axis(SwimSpec.Track track, int i, boolean rotation) {
        if (track == null) return null;
        SwimSpec.Wave[] axes = rotation ? track.rot() : track.pos();
        return axes == null ? null : axes[i];
    }

    /**
     * Multiplier open applies to wrapped degree differences to bring them back to the radian
     * angles it stores.
     */
    private static final double DEG = 0.01745329238474369;

    /**
     * Removes this pass's float offsets from channels that still hold what it left there, clears the
     * float state and hands the blended channels back.
     */
    private static void giveBack(RigFrame frame, SwimSpec swim, Stroke s) {
        List<SwimSpec.Floater> floaters = swim.floats();
        // Only floaters present in both the carried state and the current spec are undone.
        for (int f = 0; f < s.floats.length && f < floaters.size(); f++) {
            SwimSpec.Floater fl = floaters.get(f);
            // only undone if nothing else has written the channel since
            if (!Float.isNaN(s.left[f]) && s.floats[f] != 0.0 && frame.write.has(fl.bone())) {
                BoneAxis channel = fl.move() ? BoneAxis.POS_Y : ROT[fl.axis()];
                if (frame.write.read(fl.bone(), channel) == s.left[f]) {
                    frame.write.add(fl.bone(), channel, (float) -s.floats[f]);
                }
            }
        }
        Arrays.fill(s.floats, 0.0);
        Arrays.fill(s.left, Float.NaN);

        // Float state is cleared before the blended channels are released, so a later fade-in
        // starts from zero offsets.
        s.blend.giveBack(frame.write);
    }

    private static double restRot(Bone rest, int axis) {
        // Rest angle for axis 0 (X), 1 (Y), or Z for any other value.
        return switch (axis) { case 0 -> rest.restX(); case 1 -> rest.restY(); default -> rest.restZ(); };
    }

    /** Speed per tick over her top swim speed. */
    private static double speedShare(FaunaBase body) {
        FaunaStatSheet stats = body.getStatSheet();
        // Without a stat sheet the top speed is 1; otherwise it is kept at least 0.001 so the
        // division stays finite.
        double top = stats == null ? 1.0 : Math.max(0.001, WaterEngine.topSpeed(body, stats));
        double dx = body.getX() - body.xo;
        double dy = body.getY() - body.yo;
        double dz = body.getZ() - body.zo;
        // Distance moved since the previous tick over top speed: 0.2 blocks at a top of 0.4 gives
        // 0.5.
        return Math.sqrt(dx * dx + dy * dy + dz * dz) / top;
    }

    private static double approach(double value, double target, double step) {
        // Moves by at most step and never overshoots: 0.95 toward 1 with step 0.125 lands on 1.
        return value < target ? Math.min(target, value + step) : Math.max(target, value - step);
    }

    /** Hermite step from 0 at {@code from} to 1 at {@code to}; an empty range is a hard step at {@code to}. */
    static double smoothstep(double from, double to, double x) {
        // Example: from 0 to 1.5 at x = 0.75 gives t = 0.5 and returns 0.5; an empty range returns
        // 1 for x ≥ to.
        if (to <= from) return x >= to ? 1.0 : 0.0;
        double t = Mth.clamp((x - from) / (to - from), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }
}
