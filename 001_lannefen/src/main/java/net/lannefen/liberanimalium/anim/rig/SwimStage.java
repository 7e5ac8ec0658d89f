package net.lannefen.liberanimalium.anim.rig;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lannefen.liberanimalium.anim.core.clip.Clip;
import net.lannefen.liberanimalium.anim.rig.Ease;
import net.lannefen.liberanimalium.anim.core.limb.LimbDef;
import net.lannefen.liberanimalium.anim.core.math.GameMath;
import net.lannefen.liberanimalium.anim.core.math.Vec3;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.BoneAxis;
import net.lannefen.liberanimalium.anim.core.rig.BoneFk;
import net.lannefen.liberanimalium.anim.core.rig.RigWrite;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The swim phase of the pose pipeline. It fades in while the body is aquatic and blends the
 * strokes along continuous inputs:
 *  - weight: how much the body swims (eased in and out),
 *  - speedShare: how fast relative to its swim speed,
 *  - turn: the turn rate, for opening the wings,
 *  - under: depth below the water surface, in blocks,
 *  - surface: derived here, 1 at the surface and 0 at {@code SURFACE_DEPTH} and below; it blends
 *    the surface strokes with the deep ones.
 * When the weight reaches 0 every channel the stage wrote is handed back.
 */
public final class SwimStage {

    /** Ticks for the weight to fade in or out when the body enters or leaves the water. */
    private static final double FADE_TICKS = 8;

    /** Smoothing time constant for speed, turn and surface share, in ticks. */
    private static final double SMOOTH_TICKS = 6;

    /** Longest time step taken per frame, in ticks. */
    private static final double MAX_STEP_TICKS = 4;

    /** Depth in blocks at which the deep strokes take over fully. */
    private static final double SURFACE_DEPTH = 1.5;

    /** Smoothing time constant for the floats, in ticks. */
    private static final double FLOAT_TICKS = 5;

    /** Probe reach for surface lookups. */
    private static final int FLOAT_REACH = 4;

    /** Finite-difference width for translated float channels. */
    private static final double NUDGE_MOVE = 1.0;

    /** Finite-difference width for rotated float channels. */
    private static final double NUDGE_TURN = 0.02;

    /** Turn rate at which the turn-side wing opening is full. */
    private static final double FULL_TURN = 2;

    /** Clips holding the stance at the surface and at depth. */
    private static final String STANCE = "swim_stance";
    private static final String STANCE_UNDER = "swim_stance_under";

    private SwimStage() {}

    /** The entity, as the stage needs it. */
    public interface Body {
        int tick();
        /** Whether the body is swimming. */
        boolean aquatic();
        /** Forward speed relative to swim speed; may be negative. */
        double speedShare();
        /** Signed turn rate. */
        float turn();
        /** Depth below the water surface in blocks. */
        double under();
        boolean clips();
        Clip clip(String name);
        /** The body's limbs, for role classification. */
        List<LimbDef> limbs();
        /** Water surface height at this position, or NaN when none is found. */
        double surface(double x, double y, double z, int horizon);
    }

    /** Per-frame inputs. */
    public record Frame(Skeleton skeleton, RigWrite write, Map<String, List<String>> chains,
        List<String> prefixes, List<String> root, Matrix4f modelToWorld, Vec3 drawn, Object spec,
        float partialTick) {}

    /** Per-entity swim state carried between frames. */
    public static final class Stroke {
        /** Stroke cycle in degrees, and the time of the last frame. */
        double phase, time = Double.NaN;
        double weight, speed, turn;
        /** 0 = deep, 1 = at the surface. */
        double surface = 1;
        /** Current offset of each float and the channel value it last wrote. */
        double[] floats = new double[0];
        float[] left = new float[0];
        final BlendMemory blend = new BlendMemory();
        Clip topClip, deepClip;
        /** Stance values per bone: three rotations then three positions, NaN where unkeyed. */
        Map<String, double[]> top = Map.of(), deep = Map.of();
        /** Cached layout and the inputs it was built from. */
        Laid laid;
        Skeleton laidModel;
        Object laidSpec;
        Clip laidTop, laidDeep;
    }

    /** Advances the swim state by one frame and poses the swimming bones. */
    public static void solve(Body body, Stroke s, SwimSpec swim, Frame frame) {
        double now = body.tick() + frame.partialTick();
        // The first frame steps 0. The clamp keeps time running backwards from stepping negative
        // and a long stall from stepping more than 4 ticks.
        double dt = Double.isNaN(s.time) ? 0 : GameMath.clamp(now - s.time, 0, MAX_STEP_TICKS);
        s.time = now;
        // Moves at most dt/8 per frame, so a full fade takes 8 ticks and never overshoots 0 or 1.
        s.weight = approach(s.weight, body.aquatic() ? 1 : 0, dt / FADE_TICKS);
        // Returns before the smoothed inputs update, so speed, turn, surface and phase keep their
        // last values until the body swims again.
        if (s.weight <= 0) { giveBack(frame, swim, s); return; }
        double ease = Ease.lag(dt, SMOOTH_TICKS);
        s.speed += (body.speedShare() - s.speed) * ease;
        s.turn += (body.turn() - s.turn) * ease;
        // Surface share eases toward 1 at the surface and 0 at SURFACE_DEPTH.
        double under = body.under();
        // Target share: under 0 or above gives 1, 0.75 gives 0.5, 1.5 or deeper gives 0.
        s.surface += (1 - smoothstep(0, SURFACE_DEPTH, under) - s.surface) * ease;

        // Only forward speed drives the strokes; the stroke rate is capped at full share.
        double share = Math.max(0, s.speed);
        double rateShare = Math.min(1, share);
        // dt/20 turns ticks into seconds, so rate is in cycles per second: rate 1 over a 1-tick
        // step adds 18 degrees.
        s.phase = (s.phase + 360 * GameMath.lerp(rateShare, swim.rate()[0], swim.rate()[1]) * dt / 20) % 360;
        // Amplitude keeps growing up to 1.5 share.
        double amplitude = GameMath.lerp(Math.min(share, 1.5), swim.amplitude()[0], swim.amplitude()[1]);
        var legs = swim.legs();
        // Legs splay when slow and stop waving between the tuck speeds.
        double splay = 1 - smoothstep(0, legs.paddle(), share);
        // Leg waves run at full amplitude below tuck[0] and are gone above tuck[1].
        double legWaves = amplitude * (1 - smoothstep(legs.tuck()[0], legs.tuck()[1], share));
        // Wings open as speed drops, and one side opens further with the turn rate.
        var wings = swim.wings();
        double open = wings.open() * (1 - smoothstep(0, wings.fold(), share));
        // Reaches full at a turn rate of 2 or more. A negative turn opens the left wing further, a
        // positive one the right.
        double inside = wings.turn() * Math.min(1, Math.abs(s.turn) / FULL_TURN);
        double leftOpen = GameMath.clamp(open + (s.turn < 0 ? inside : 0), 0, 1);
        double rightOpen = GameMath.clamp(open + (s.turn > 0 ? inside : 0), 0, 1);

        // Must run before laid(), whose cache key compares the clip references set here.
        stances(body, s);
        Laid laid = laid(frame, body, swim, s);

        // Each bone named by the laid tracks or by either stance is posed once.
        Regime r = new Regime(amplitude, legWaves, splay, leftOpen, rightOpen);
        var posed = new java.util.HashSet<String>();
        // The set keeps a bone named in several maps from being blended more than once per frame.
        for (String bone : laid.top().keySet()) { if (posed.add(bone)) pose(frame, swim, laid, s, r, bone); }
        for (String bone : laid.deep().keySet()) { if (posed.add(bone)) pose(frame, swim, laid, s, r, bone); }
        for (String bone : s.top.keySet()) { if (posed.add(bone)) pose(frame, swim, laid, s, r, bone); }
        for (String bone : s.deep.keySet()) { if (posed.add(bone)) pose(frame, swim, laid, s, r, bone); }
        // Floats run after the strokes so they read the posed channels.
        if (!swim.floats().isEmpty()) floats(frame, body, swim.floats(), s, dt, leftOpen, rightOpen);
    }

    /** One frame's stroke parameters. */
    private record Regime(double amplitude, double legWaves, double splay, double leftOpen, double rightOpen) {}

    /** Per-bone tracks and the leg and wing sets, rebuilt only when the skeleton, spec or stance clips change. */
    private static Laid laid(Frame frame, Body body, SwimSpec swim, Stroke s) {
        // Compared by reference, so a new but equal skeleton, spec or clip still forces a rebuild.
        if (s.laid != null && s.laidModel == frame.skeleton() && s.laidSpec == frame.spec()
            && s.laidTop == s.topClip && s.laidDeep == s.deepClip) return s.laid;
        var moved = new java.util.HashSet<String>(s.top.keySet());
        moved.addAll(s.deep.keySet());
        Map<String, String> limbs = new java.util.LinkedHashMap<>();
        for (LimbDef limb : body.limbs()) limbs.put(limb.name(), limb.root());
        // SwimRoles classifies on the bone hierarchy and pivots.
        Map<String, String> parent = parents(frame.skeleton());
        Map<String, double[]> pivot = new java.util.HashMap<>();
        for (String name : parent.keySet()) {
            Bone bone = frame.skeleton().getBoneOrNull(name);
            if (bone != null) pivot.put(name, new double[]{bone.getPivotX(), bone.getPivotY(), bone.getPivotZ()});
        }
        var shape = new SwimRoles.Shape(parent, moved, frame.chains(), frame.prefixes(),
            limbs, swim.roleRoots(), swim.still(), pivot);
        Map<String, SwimRoles.Place> places = SwimRoles.places(shape);
        var top = new java.util.LinkedHashMap<String, SwimSpec.Track>(
            SwimRoles.tracks(swim.roles(), shape, places, swim.scale()));
        var deep = new java.util.LinkedHashMap<String, SwimSpec.Track>(
            SwimRoles.tracks(swim.underRoles(), shape, places, swim.scale()));
        // Tracks named in the spec replace role tracks for the same skeleton name.
        top.putAll(named(frame, swim.bones()));
        deep.putAll(named(frame, swim.under()));
        // Per-bone scale applies after the named tracks are merged in.
        top = new java.util.LinkedHashMap<>(SwimRoles.scaled(top, swim.boneScale(), frame.prefixes()));
        deep = new java.util.LinkedHashMap<>(SwimRoles.scaled(deep, swim.boneScale(), frame.prefixes()));
        // Legs and wings come from the role placement; a wing with negative side is the right one.
        Set<String> legs = new java.util.HashSet<>(), left = new java.util.HashSet<>(),
            right = new java.util.HashSet<>();
        for (var e : places.entrySet()) {
            SwimRoles.Place p = e.getValue();
            if (p.role().equals("front_legs") || p.role().equals("hind_legs")) legs.add(e.getKey());
            if (!p.role().equals("wings")) continue;
            (p.side() < 0 ? right : left).add(e.getKey());
        }
        // Explicit lists in the spec replace the classified sets; names bind to every prefixed bone.
        if (!swim.legs().bones().isEmpty()) legs = prefixed(frame, swim.legs().bones());
        if (!swim.wings().left().isEmpty() || !swim.wings().right().isEmpty()) {
            left = prefixed(frame, swim.wings().left());
            right = prefixed(frame, swim.wings().right());
        }
        s.laid = new Laid(java.util.Map.copyOf(top), java.util.Map.copyOf(deep),
            java.util.Set.copyOf(legs), java.util.Set.copyOf(left), java.util.Set.copyOf(right));
        s.laidModel = frame.skeleton(); s.laidSpec = frame.spec();
        s.laidTop = s.topClip; s.laidDeep = s.deepClip;
        return s.laid;
    }

    /** Per-bone tracks at the surface and at depth, with the leg and wing sets. */
    private record Laid(Map<String, SwimSpec.Track> top, Map<String, SwimSpec.Track> deep,
        java.util.Set<String> legs, java.util.Set<String> left, java.util.Set<String> right) {}

    /** Existing bones among the given prefix-free names, as their skeleton names. */
    private static Map<String, SwimSpec.Track> named(Frame frame, Map<String, SwimSpec.Track> bones) {
        Map<String, SwimSpec.Track> out = new java.util.LinkedHashMap<>();
        for (var e : bones.entrySet())
            for (String prefix : frame.prefixes())
                if (frame.skeleton().getBoneOrNull(prefix + e.getKey()) != null)
                    out.putIfAbsent(prefix + e.getKey(), e.getValue());
        return out;
    }

    /** The existing skeleton names of the given prefix-free names. */
    private static java.util.Set<String> prefixed(Frame frame, java.util.Set<String> names) {
        java.util.Set<String> out = new java.util.HashSet<>();
        for (String name : names)
            for (String prefix : frame.prefixes())
                if (frame.skeleton().getBoneOrNull(prefix + name) != null) out.add(prefix + name);
        return out;
    }

    /** Each bone's parent name (null for top-level bones), walked depth first. */
    private static Map<String, String> parents(Skeleton model) {
        Map<String, String> out = new java.util.LinkedHashMap<>();
        java.util.ArrayDeque<Bone> todo = new java.util.ArrayDeque<>();
        // Stack order makes the walk depth first. Top-level bones map to null.
        for (Bone top : model.getTopLevelBones()) { out.put(top.getName(), null); todo.push(top); }
        while (!todo.isEmpty()) {
            Bone b = todo.pop();
            for (Bone child : b.getChildBones()) { out.put(child.getName(), b.getName()); todo.push(child); }
        }
        return out;
    }

    private static void pose(Frame frame, SwimSpec swim, Laid laid, Stroke s,
        Regime r, String bone) {
        Bone node = frame.skeleton().getBoneOrNull(bone);
        if (node == null) return;
        var legs = swim.legs();
        SwimSpec.Track top = laid.top().get(bone), deep = laid.deep().get(bone);
        // Stance values from the surface and deep clips.
        double[] held = s.top.get(bone), heldDeep = s.deep.get(bone);
        // Leg bones use the tuck-faded wave share; all other bones use the full amplitude.
        double waves = laid.legs().contains(bone) ? r.legWaves() : r.amplitude();
        double toward = laid.left().contains(bone) ? r.leftOpen()
            : laid.right().contains(bone) ? r.rightOpen() : 0;
        // Splay is authored in degrees per axis.
        double[] spread = null;
        if (r.splay() > 0) for (String prefix : frame.prefixes())
            if (bone.startsWith(prefix) && (spread = legs.splay().get(bone.substring(prefix.length()))) != null) break;
        // Rotation per axis: surface and deep strokes blend by the surface share; deep-only axes fade with depth.
        double[] target = {Double.NaN, Double.NaN, Double.NaN};
        double[] weight = new double[3];
        for (int i = 0; i < 3; i++) {
            SwimSpec.Wave topWave = axis(top, i, true);
            SwimSpec.Wave deepWave = axis(deep, i, true);
            // An axis keyed in the deep stance with no deep wave reuses the surface wave, so the
            // stroke keeps going at depth.
            if (deepWave == null && keyed(heldDeep, i)) deepWave = topWave;
            boolean atTop = keyed(held, i) || topWave != null;
            boolean atDepth = keyed(heldDeep, i) || deepWave != null;
            if (!atTop && !atDepth) continue;
            // Authored X and Y rotations apply with their sign flipped; Z applies as authored.
            double sign = i < 2 ? -1 : 1;
            weight[i] = s.weight;
            if (atTop) {
                double degrees = topWave == null ? 0 : topWave.at(s.phase, waves);
                if (spread != null) degrees += spread[i] * r.splay();
                double value = held(held, i) + Math.toRadians(degrees) * sign;
                if (atDepth) {
                    double below = held(heldDeep, i) + Math.toRadians(deepWave == null ? 0 : deepWave.at(s.phase, waves)) * sign;
                    // A surface share of 1 gives the surface value and 0 gives the deep one.
                    value = GameMath.lerp(s.surface, below, value);
                }
                target[i] = restRot(node, i) + value;
            } else {
                double value = held(heldDeep, i) + Math.toRadians(deepWave == null ? 0 : deepWave.at(s.phase, waves)) * sign;
                // Deep-only axes carry no weight at the surface.
                weight[i] *= 1 - s.surface;
                target[i] = restRot(node, i) + value;
            }
        }
        // Wing bones ease toward their rest rotation by their opening share.
        if (toward > 0) open(target, node, toward);
        // NaN marks an axis with no stance and no wave; it is not written.
        for (int i = 0; i < 3; i++) if (!Double.isNaN(target[i])) s.blend.blend(frame.write(), bone, i, target[i], weight[i]);
        // Positions blend the same way, without the rest offset.
        for (int i = 0; i < 3; i++) {
            SwimSpec.Wave topWave = axis(top, i, false);
            SwimSpec.Wave deepWave = axis(deep, i, false);
            if (deepWave == null && keyed(heldDeep, 3 + i)) deepWave = topWave;
            boolean atTop = keyed(held, 3 + i) || topWave != null;
            boolean atDepth = keyed(heldDeep, 3 + i) || deepWave != null;
            if (!atTop && !atDepth) continue;
            // Position waves add raw, with no radian conversion, sign flip or rest offset.
            double up = held(held, 3 + i) + (topWave == null ? 0 : topWave.at(s.phase, waves));
            double down = held(heldDeep, 3 + i) + (deepWave == null ? 0 : deepWave.at(s.phase, waves));
            double posWeight = atTop ? s.weight : s.weight * (1 - s.surface);
            s.blend.blend(frame.write(), bone, 3 + i, atTop ? GameMath.lerp(s.surface, down, up) : down, posWeight);
        }
    }

    private static boolean keyed(double[] held, int c) { return held != null && !Double.isNaN(held[c]); }

    private static double held(double[] held, int c) { return keyed(held, c) ? held[c] : 0; }

    /** Re-reads the stance clips when the body hands out different ones. */
    private static void stances(Body body, Stroke s) {
        // Without clips the previous stances stay in place.
        if (!body.clips()) return;
        Clip top = body.clip(STANCE), deep = body.clip(STANCE_UNDER);
        if (top != s.topClip) { s.topClip = top; s.top = stance(top); }
        if (deep != s.deepClip) { s.deepClip = deep; s.deep = stance(deep); }
    }

    /** The keyed channels by bone, sampled at time 0. */
    private static Map<String, double[]> stance(Clip clip) {
        if (clip == null) return Map.of();
        Map<String, double[]> out = new java.util.LinkedHashMap<>();
        for (var track : clip.tracks()) {
            double[] v = new double[6];
            java.util.Arrays.fill(v, Double.NaN);
            for (int i = 0; i < 3; i++) {
                // Only time 0 is sampled; later keys of the stance clips have no effect.
                if (track.rotates()) v[i] = track.channel(0 + i).value(0, null);
                if (track.moves()) v[3 + i] = track.channel(3 + i).value(0, null);
            }
            if (track.rotates() || track.moves()) out.put(track.bone(), v);
        }
        return out;
    }

    /** Moves each float's channel so its point settles at the set depth below the water surface, using a
     *  finite-difference slope of the point's height against the channel. The offset written last frame is
     *  removed before the new one is applied, as long as the channel still holds the value written. */
    private static void floats(Frame frame, Body body, List<SwimSpec.Floater> floaters, Stroke s, double dt,
        double leftOpen, double rightOpen) {
        // After a size change no earlier write is assumed, so every base is read as it stands.
        if (s.floats.length != floaters.size()) {
            s.floats = new double[floaters.size()];
            s.left = new float[floaters.size()];
            java.util.Arrays.fill(s.left, Float.NaN);
        }
        double ease = Ease.lag(dt, FLOAT_TICKS);
        double pixel = pixelBlocks(frame);
        for (int f = 0; f < floaters.size(); f++) {
            SwimSpec.Floater fl = floaters.get(f);
            Bone bone = frame.skeleton().getBoneOrNull(fl.bone()), point = frame.skeleton().getBoneOrNull(fl.point());
            if (bone == null || point == null) continue;
            BoneAxis channel = fl.move() ? BoneAxis.POS_Y : ROT[fl.axis()];
            double current = s.floats[f];
            float read = frame.write().read(fl.bone(), channel);
            // If the channel still holds exactly what this stage wrote last frame, last frame's
            // offset is taken off to recover the base. Otherwise another writer has set the
            // channel since then, and the value read is taken as the base.
            float base = Float.isNaN(s.left[f]) || read != s.left[f] ? read : (float) (read - current);
            write(frame, fl.bone(), channel, base + current);
            // Floats tagged with a wing follow that wing's opening.
            double bank = fl.wing() == null ? 1
                : "left".equals(fl.wing()) ? leftOpen : "right".equals(fl.wing()) ? rightOpen : 1;
            // Floats pull only near the surface, since the share is 0 at 1.5 blocks deep.
            double weight = s.weight * s.surface * bank;
            double want = 0;
            if (weight > 0) {
                Vec3 at = joint(frame, point, null, null, 0);
                double line = body.surface(at.x, at.y, at.z, FLOAT_REACH);
                // Without a surface the float eases back to zero.
                if (!Double.isNaN(line)) {
                    double nudge = fl.move() ? NUDGE_MOVE : NUDGE_TURN;
                    // Change in the point's world height per unit of channel change, by forward
                    // difference. It is used as a Newton step: an error of 0.25 blocks with a
                    // slope of 0.5 asks for 0.5 more channel units.
                    double slope = (joint(frame, point, bone, channel, nudge).y - at.y) / nudge;
                    // A flat slope would divide by nearly zero. In that case want stays 0 and the
                    // float eases back.
                    if (Math.abs(slope) > 1e-6) {
                        // Target height is the surface minus the set depth in model pixels.
                        // Example: surface 63.0, depth 4, pixel 1/16 gives 62.75; with the point
                        // at 62.5 the error is 0.25.
                        double error = line - fl.depth() * pixel - at.y;
                        double limit = fl.move() ? fl.max() : Math.toRadians(fl.max());
                        // The clamp bounds the total offset, not the step. Multiplying by weight
                        // shrinks the offset as the stage fades, leaves the surface, or the tagged
                        // wing closes.
                        want = GameMath.clamp(current + error / slope, -limit, limit) * weight;
                    }
                }
            }
            double next = current + (want - current) * ease;
            write(frame, fl.bone(), channel, base + next);
            s.floats[f] = next;
            // Stored as the exact float written, so that next frame and giveBack can compare it
            // with == against the channel.
            s.left[f] = (float) (base + next);
        }
    }

    /** Sets a channel to the given value through an additive write. */
    private static void write(Frame frame, String bone, BoneAxis axis, double value) {
        // Adds the difference to the current reading: a reading of 0.3 and a wanted 0.5 adds 0.2.
        frame.write().add(bone, axis, (float) (value - frame.write().read(bone, axis)));
    }

    /** World position of a bone's point, optionally with one channel of one bone nudged by the given amount. */
    private static Vec3 joint(Frame frame, Bone point, Bone nudged, BoneAxis axis, double by) {
        List<Bone> chain = BoneFk.ancestorsTopDown(point, frame.skeleton());
        Matrix4f accum = new Matrix4f();
        for (Bone bone : chain) {
            // The point bone's own transform is never multiplied in; only its offset is placed, by
            // its ancestors' matrices.
            if (bone.getName().equals(point.getName())) break;
            if (nudged != null && bone.getName().equals(nudged.getName())) {
                float rx = bone.getRotX(), ry = bone.getRotY(), rz = bone.getRotZ();
                float px = bone.getPosX(), py = bone.getPosY(), pz = bone.getPosZ();
                switch (axis) {
                    case ROT_X -> rx += by; case ROT_Y -> ry += by; case ROT_Z -> rz += by;
                    case POS_Y -> py += by;
                    default -> {}
                }
                BoneFk.mulLocal(accum, bone, rx, ry, rz, px, py, pz, accum);
            } else BoneFk.mulLocal(accum, bone);
        }
        // A position nudge on the point's own bone moves its offset, in pixels.
        Vector3f local = BoneFk.offsetPoint(point);
        if (nudged != null && nudged.getName().equals(point.getName()) && axis == BoneAxis.POS_Y)
            local.y += by / 16;
        Vector3f w = frame.modelToWorld().transformPosition(accum.transformPosition(local));
        return new Vec3(w.x + frame.drawn().x, w.y + frame.drawn().y, w.z + frame.drawn().z);
    }

    /** Blocks per model pixel, including the root's Y scale. */
    private static double pixelBlocks(Frame frame) {
        Vector3f up = frame.modelToWorld().transformDirection(new Vector3f(0, 1, 0));
        List<String> root = frame.root();
        double scale = !root.isEmpty() && frame.write().has(root.get(0))
            ? Math.abs(frame.write().read(root.get(0), BoneAxis.SCALE_Y)) : 1;
        // World length of one model unit up, times the root's Y scale, over 16. Example: identity
        // transform and root scale 2 give 0.125 blocks per pixel.
        return up.length() * scale / 16;
    }

    /** Pulls the target toward the rest rotation. With all three axes set this slerps and keeps the ZYX Euler
     *  form closest to the original target; otherwise each set axis is lerped on its own. */
    private static void open(double[] t, Bone rest, double toward) {
        // With any axis unset, the set axes are lerped on their own toward rest.
        if (Double.isNaN(t[0]) || Double.isNaN(t[1]) || Double.isNaN(t[2])) {
            for (int i = 0; i < 3; i++) if (!Double.isNaN(t[i])) t[i] = GameMath.lerp(toward, t[i], restRot(rest, i));
            return;
        }
        Quaternionf q = new Quaternionf().rotationZYX((float) t[2], (float) t[1], (float) t[0]);
        Quaternionf open = new Quaternionf().rotationZYX(rest.restZ(), rest.restY(), rest.restX());
        q.slerp(open, (float) toward);
        float[] euler = BoneFk.eulerZYX(q);
        // Two ZYX Euler triples give the same rotation: (x, y, z) and (x+π, π−y, z+π).
        double[][] forms = {
            {euler[0], euler[1], euler[2]},
            {euler[0] + Math.PI, Math.PI - euler[1], euler[2] + Math.PI},
        };
        double best = Double.MAX_VALUE;
        double[] keep = null;
        for (double[] form : forms) {
            double far = 0;
            for (int i = 0; i < 3; i++) {
                // Degrees to radians at float precision.
                form[i] = t[i] + GameMath.wrapDegrees(Math.toDegrees(form[i] - t[i])) * 0.01745329238474369;
                far += Math.abs(form[i] - t[i]);
            }
            if (far < best) { best = far; keep = form; }
        }
        System.arraycopy(keep, 0, t, 0, 3);
    }

    /** An author-supplied wave or null. */
    private static SwimSpec.Wave axis(SwimSpec.Track track, int i, boolean rotation) {
        if (track == null) return null;
        SwimSpec.Wave[] axes = rotation ? track.rot() : track.pos();
        return axes == null ? null : axes[i];
    }

    private static final BoneAxis[] ROT = {BoneAxis.ROT_X, BoneAxis.ROT_Y, BoneAxis.ROT_Z};

    /** Removes float offsets still in place, resets the float state and releases the blended channels. */
    private static void giveBack(Frame frame, SwimSpec swim, Stroke s) {
        List<SwimSpec.Floater> floaters = swim.floats();
        // Bounded by both lengths, since the spec's float list can differ from the stored state.
        for (int f = 0; f < s.floats.length && f < floaters.size(); f++) {
            SwimSpec.Floater fl = floaters.get(f);
            if (Float.isNaN(s.left[f]) || s.floats[f] == 0 || !frame.write().has(fl.bone())) continue;
            BoneAxis channel = fl.move() ? BoneAxis.POS_Y : ROT[fl.axis()];
            // An offset is removed only while the channel holds exactly the value last written. If
            // something else rewrote the channel, the offset is no longer in it.
            if (frame.write().read(fl.bone(), channel) == s.left[f])
                frame.write().add(fl.bone(), channel, (float) -s.floats[f]);
        }
        // Zero offsets and NaN marks make the next entry read each base fresh.
        java.util.Arrays.fill(s.floats, 0);
        java.util.Arrays.fill(s.left, Float.NaN);
        s.blend.giveBack(frame.write());
    }

    private static double restRot(Bone rest, int axis) {
        return switch (axis) { case 0 -> rest.restX(); case 1 -> rest.restY(); default -> rest.restZ(); };
    }

    private static double approach(double value, double target, double step) {
        return value < target ? Math.min(target, value + step) : Math.max(target, value - step);
    }

    /** 0 at/below from, 1 at/above to, smooth in between; a degenerate span is a step. */
    static double smoothstep(double from, double to, double x) {
        if (to <= from) return x >= to ? 1 : 0;
        double t = GameMath.clamp((x - from) / (to - from), 0, 1);
        // Example: t = 0.25 gives 0.15625 and t = 0.5 gives 0.5; the slope is 0 at both ends.
        return t * t * (3 - 2 * t);
    }

}
