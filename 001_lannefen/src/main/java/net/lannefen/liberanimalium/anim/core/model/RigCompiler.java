package net.lannefen.liberanimalium.anim.core.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.lannefen.liberanimalium.anim.core.clip.ClipSource;
import net.lannefen.liberanimalium.anim.core.model.source.RigSource;
import net.lannefen.liberanimalium.anim.core.molang.Molang;
import net.lannefen.liberanimalium.anim.core.molang.Node;
import net.lannefen.liberanimalium.anim.core.rig.Rig;
import net.lannefen.liberanimalium.anim.core.rig.RigBone;
import net.lannefen.liberanimalium.anim.core.rig.RigHelper;
import net.lannefen.liberanimalium.anim.core.rig.RigSocket;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Source in, product out: the rig is resolved against its base first, and the resolved
 * rig is compiled (rotation signs crossed, parents resolved, joint indices bound).
 * The clips are bound to the compiled hierarchy: a track on a bone the rig does not have
 * is dropped with a diagnostic.
 */
final class RigCompiler {
    private RigCompiler() {}

    /** A rig with a {@code base} grows from it: removals drop a bone with its subtree, or,
     *  when collapsing, hand its children to its parent (see {@link #collapse}); the rig's
     *  own bones tune base bones or add new ones; helpers, sockets and clip tracks on removed
     *  bones are dropped with a diagnostic. */
    static RigSource resolve(RigSource rig, Function<String, RigSource> bases,
                             CompileReport report) {
        // A rig with no base comes back as it is, and that includes any rig this method returned.
        if (rig.base() == null || rig.base().isEmpty()) return rig;
        RigSource base = bases.apply(rig.base());
        if (base == null) {
            report.error("the base rig " + rig.base() + " is not there");
            return rig;
        }
        // A base resolves like any rig, so the bases stack.
        base = resolve(base, bases, report);

        Map<String, Mutable> bones = new LinkedHashMap<>();
        // Base order is kept and added bones go after it; build accepts parents that are listed
        // later.
        for (RigSource.BoneSource b : base.bones()) bones.put(b.name(), new Mutable(b));
        Set<String> removed = new HashSet<>();
        for (RigSource.Removal rm : rig.removed()) {
            // A bone already taken by an earlier cascade is no longer in the map, so naming it
            // again is reported as not a bone of the base.
            Mutable gone = bones.get(rm.bone());
            if (gone == null) {
                report.error("removes " + rm.bone() + ", not a bone of the base");
                continue;
            }
            // Only the collapsed bone itself counts as removed; its children stay, and so do their
            // tracks.
            if (rm.collapse()) {
                collapse(bones, gone);
                bones.remove(gone.name);
                removed.add(gone.name);
            } else {
                // Cascade: a bone cannot outlive its parent.
                for (String dead : subtree(bones, gone.name)) {
                    bones.remove(dead);
                    removed.add(dead);
                }
            }
        }
        Set<String> added = new HashSet<>();
        for (RigSource.BoneSource b : rig.bones()) added.add(b.name());
        for (RigSource.BoneSource b : rig.bones()) {
            Mutable present = bones.get(b.name());
            // This is checked before the base lookup because a removed bone is absent from the map
            // and would otherwise be added back as a new bone.
            if (removed.contains(b.name())) {
                report.error("moves " + b.name() + ", a bone it removes");
                continue;
            }
            // The species' handle flag is ignored for a base bone.
            if (present != null) {
                // A base bone takes only pivot and turn; its parent stays.
                if (b.parent() != null && !b.parent().equals(present.parent))
                    report.warn("a species keeps " + b.name() + " under " + present.parent
                        + ": a base bone keeps its parent");
                // Copied so that the resolved rig shares no arrays with the species source.
                present.pivot = b.pivot().clone();
                present.rotation = b.rotation().clone();
            } else if (b.parent() != null && !b.parent().isBlank() && !bones.containsKey(b.parent())
                    && (!added.contains(b.parent()) || removed.contains(b.parent()))) {
                report.error("the added bone " + b.name() + " hangs from " + b.parent()
                    + ", which the rig does not have");
            } else {
                bones.put(b.name(), new Mutable(b));
            }
        }

        List<RigSource.HelperSource> helpers = new ArrayList<>();
        // Helpers are not merged by bone, so base and species helpers on one bone are all kept.
        for (RigSource.HelperSource h : concat(base.helpers(), rig.helpers())) {
            if (!bones.containsKey(h.bone())) {
                report.error("a helper on " + h.bone() + ", a bone the species removes");
            } else helpers.add(h);
        }
        // A species socket replaces a base socket of the same name.
        Map<String, RigSource.SocketSource> byName = new LinkedHashMap<>();
        // Putting a name a second time keeps the base socket's place in the order but takes the
        // species value.
        for (RigSource.SocketSource s : concat(base.sockets(), rig.sockets())) byName.put(s.name(), s);
        List<RigSource.SocketSource> sockets = new ArrayList<>();
        for (RigSource.SocketSource s : byName.values()) {
            if (!bones.containsKey(s.bone())) {
                report.error("the socket " + s.name() + " on " + s.bone()
                    + ", a bone the species removes");
            } else sockets.add(s);
        }

        // The base's clips stay unless the species has its own of the same name; a base
        // track on a removed bone is dropped and reported.
        Map<String, ClipSource> clips = new LinkedHashMap<>();
        Set<String> own = new HashSet<>();
        for (ClipSource c : rig.clips()) own.add(c.name());
        for (ClipSource c : base.clips()) {
            // A species clip replaces the whole base clip; tracks are not merged.
            if (own.contains(c.name())) continue;
            List<ClipSource.TrackSource> kept = new ArrayList<>();
            for (ClipSource.TrackSource t : c.tracks()) {
                if (removed.contains(t.bone())) report.dropped(c.name(), t.bone());
                else kept.add(t);
            }
            clips.put(c.name(), new ClipSource(c.name(), c.length(), c.loop(),
                List.copyOf(kept), c.sounds()));
        }
        // Species tracks are not filtered here; bind drops the ones on bones the compiled rig
        // lacks.
        for (ClipSource c : rig.clips()) clips.put(c.name(), c);

        List<RigSource.BoneSource> out = new ArrayList<>();
        for (Mutable m : bones.values()) out.add(m.freeze());
        // The result has no base and no removals, so resolving it again returns it unchanged.
        return new RigSource(rig.id(), null, out, List.of(), helpers, sockets, List.copyOf(clips.values()));
    }

    /** The entries of {@code a} followed by those of {@code b}. */
    private static <T> List<T> concat(List<T> a, List<T> b) {
        List<T> r = new ArrayList<>(a);
        r.addAll(b);
        return r;
    }

    /** A resolution-local bone — {@link RigSource.BoneSource} is a record and a removal
     *  rewrites its parent, so the collapse needs a mutable working copy. */
    private static final class Mutable {
        final String name;
        String parent;
        double[] pivot, rotation;
        final boolean handle;
        Mutable(RigSource.BoneSource b) {
            name = b.name();
            parent = b.parent();
            pivot = b.pivot().clone();
            rotation = b.rotation().clone();
            handle = b.handle();
        }
        RigSource.BoneSource freeze() {
            return new RigSource.BoneSource(name, parent, pivot, rotation, handle);
        }
    }

    /** The bone and everything below it, breadth-first. */
    private static List<String> subtree(Map<String, Mutable> bones, String root) {
        List<String> out = new ArrayList<>();
        out.add(root);
        // out grows while it is being read, so each added bone is scanned for children in turn,
        // and every pass walks all bones.
        for (int i = 0; i < out.size(); i++)
            for (Mutable b : bones.values())
                if (out.get(i).equals(b.parent) && !out.contains(b.name)) out.add(b.name);
        return out;
    }

    /**
     * Every child of the removed bone takes over its parent: the child's pivot is turned
     * about the removed pivot by the removed rotation, the child's rotation is composed
     * after it, and the same pivot shift is applied to the child's whole subtree.
     */
    private static void collapse(Map<String, Mutable> bones, Mutable gone) {
        Vector3f pc = drawnPivot(gone.pivot);
        Matrix3f rc = drawnTurn(gone.rotation);
        List<Mutable> children = new ArrayList<>();
        for (Mutable b : bones.values()) if (gone.name.equals(b.parent)) children.add(b);
        for (Mutable child : children) {
            Vector3f pk = drawnPivot(child.pivot);
            // Worked example: with the removed bone at the origin turned 90° about z, a child
            // pivot at (0,1,0) moves to (-1,0,0), giving a shift of (-1,-1,0).
            Vector3f moved = rc.transform(new Vector3f(pk).sub(pc)).add(pc);
            Vector3f shift = new Vector3f(moved).sub(pk);
            // The child's own turn is applied first, then the removed bone's.
            Matrix3f turn = new Matrix3f(rc).mul(drawnTurn(child.rotation));
            Vector3f euler = turn.getEulerAnglesZYX(new Vector3f());
            // x and y are negated back to undo the crossing in drawnTurn.
            child.rotation = new double[] {
                -Math.toDegrees(euler.x), -Math.toDegrees(euler.y), Math.toDegrees(euler.z) };
            // The subtree includes the child, so the child moves by the same shift as everything
            // below it.
            for (String s : subtree(bones, child.name)) {
                Mutable d = bones.get(s);
                // x is subtracted because drawn x mirrors source x; in the example the source
                // pivot becomes (1,0,0).
                d.pivot = new double[] { d.pivot[0] - shift.x, d.pivot[1] + shift.y, d.pivot[2] + shift.z };
            }
            child.parent = gone.parent;
        }
    }

    private static Vector3f drawnPivot(double[] pivot) {
        // Source x is mirrored for drawing, the same way build does it.
        return new Vector3f((float) -pivot[0], (float) pivot[1], (float) pivot[2]);
    }

    /** The ZYX rotation matrix of a source rotation in degrees, x and y signs crossed. */
    private static Matrix3f drawnTurn(double[] rotation) {
        return new Matrix3f().rotationZYX(
            (float) Math.toRadians(rotation[2]),
            (float) Math.toRadians(-rotation[1]),
            (float) Math.toRadians(-rotation[0]));
    }

    /** Compile the source into the runtime type. */
    static Rig build(RigSource src, CompileReport report) {
        // A name given twice keeps its first bone, logged.
        Map<String, RigSource.BoneSource> byName = new LinkedHashMap<>();
        for (RigSource.BoneSource b : src.bones()) {
            if (byName.containsKey(b.name())) report.error("bone " + b.name() + " is named twice");
            else byName.put(b.name(), b);
        }
        // Parents may name bones that come later in the file. A parent the rig does not
        // have makes the bone a root, logged.
        Map<String, List<String>> kids = new HashMap<>();
        List<String> roots = new ArrayList<>();
        for (RigSource.BoneSource b : byName.values()) {
            // A blank parent counts as no parent.
            if (b.parent() == null || b.parent().isBlank()) { roots.add(b.name()); continue; }
            if (!byName.containsKey(b.parent())) {
                report.warn("bone " + b.name() + " names a missing parent " + b.parent()
                    + "; it is a root");
                roots.add(b.name());
                continue;
            }
            // Children keep their source order, which fixes the order of their indices.
            kids.computeIfAbsent(b.parent(), __ -> new ArrayList<>()).add(b.name());
        }
        List<String> order = new ArrayList<>();
        List<Integer> parentIdx = new ArrayList<>();
        // Depth-first preorder means every bone's index is above its parent's, and roots come in
        // source order.
        for (String r : roots) walk(r, -1, kids, order, parentIdx);
        // A cycle hangs off no root, so its bones are never reached.
        Set<String> seen = new HashSet<>(order);
        for (String n : byName.keySet())
            if (!seen.contains(n)) report.error("bone " + n + " hangs in a loop of parents");
        Map<String, Integer> idx = new HashMap<>();
        for (int i = 0; i < order.size(); i++) idx.put(order.get(i), i);

        List<RigBone> bones = new ArrayList<>(order.size());
        for (int i = 0; i < order.size(); i++) {
            RigSource.BoneSource b = byName.get(order.get(i));
            int[] myKids = kids.getOrDefault(b.name(), List.of()).stream()
                .mapToInt(idx::get).toArray();
            double[] piv = b.pivot(), rot = b.rotation();
            bones.add(new RigBone(i, b.name(), parentIdx.get(i),
                (float) -piv[0], (float) piv[1], (float) piv[2],          // pivot: x mirrored
                (float) Math.toRadians(-rot[0]),                          // x: sign crossed
                (float) Math.toRadians(-rot[1]),                          // y: sign crossed
                (float) Math.toRadians(rot[2]),                           // z: sign straight
                List.of(), myKids, b.handle()));
        }
        List<RigHelper> helpers = new ArrayList<>();
        for (RigSource.HelperSource h : src.helpers()) {
            Integer bi = idx.get(h.bone());
            if (bi == null) { report.error("a helper on " + h.bone() + ", not a bone of the rig"); continue; }
            // The helper is kept all the same.
            if (bones.get(bi).parent() < 0)
                report.warn("a helper on the root bone " + h.bone() + " turns from nothing");
            if (h.kind() != RigHelper.HALF)
                report.error("a helper of kind " + h.kind() + " on " + h.bone());
            helpers.add(new RigHelper(bi, h.kind(), h.factor()));
        }
        List<RigSocket> sockets = new ArrayList<>();
        for (RigSource.SocketSource s : src.sockets()) {
            Integer bi = idx.get(s.bone());
            if (bi == null) {
                report.error("the socket " + s.name() + " on " + s.bone() + ", not a bone of the rig");
                continue;
            }
            // Same ZYX order and sign crossings as the bones.
            Quaternionf q = new Quaternionf().rotationZYX(
                (float) Math.toRadians(s.rotation()[2]),
                (float) Math.toRadians(-s.rotation()[1]),
                (float) Math.toRadians(-s.rotation()[0]));
            // The socket carries the FNV-1a hash of its name alongside the name.
            sockets.add(new RigSocket(s.name(), Names.hash(s.name()), bi,
                (float) -s.position()[0], (float) s.position()[1], (float) s.position()[2],
                q.x, q.y, q.z, q.w));
        }

        report.count("bones", bones.size());
        report.count("helpers", helpers.size());
        report.count("sockets", sockets.size());
        return Rig.of(src.id(), 0, 0,
            bones, List.of(), helpers, sockets, 0L);
    }

    private static void walk(String name, int parent, Map<String, List<String>> kids,
                             List<String> order, List<Integer> parents) {
        // mine is this bone's index, read before the bone is added.
        int mine = order.size();
        order.add(name);
        parents.add(parent);
        // The recursion depth equals the depth of the bone tree.
        for (String c : kids.getOrDefault(name, List.of())) walk(c, mine, kids, order, parents);
    }

    /** Bind the clips to the compiled rig by bone name: a track on a bone the rig does not
     *  have is dropped with a diagnostic. */
    static List<ClipSource> bind(List<ClipSource> clips, Rig rig, CompileReport report) {
        List<ClipSource> out = new ArrayList<>();
        int tracks = 0;
        for (ClipSource c : clips) {
            List<ClipSource.TrackSource> kept = new ArrayList<>();
            for (ClipSource.TrackSource t : c.tracks()) {
                // Tracks are matched by name against the compiled rig, which catches both bones
                // removed in resolve and bones dropped for loops.
                if (rig.indexOf(t.bone()) < 0) {
                    report.warn("clip " + c.name() + " keys " + t.bone()
                        + ", not a bone of the rig: the track is left out");
                    continue;
                }
                // A number is already bound; anything else goes through the compiler.
                check(c, t.rotation(), report);
                check(c, t.position(), report);
                check(c, t.scale(), report);
                kept.add(t);
            }
            tracks += kept.size();
            out.add(new ClipSource(c.name(), c.length(), c.loop(), List.copyOf(kept), c.sounds()));
        }
        report.count("clips", out.size());
        report.count("tracks", tracks);
        return out;
    }

    private static void check(ClipSource c, List<ClipSource.Key> keys, CompileReport report) {
        for (ClipSource.Key k : keys) {
            for (Node axis : new Node[] { k.x(), k.y(), k.z() }) {
                if (axis instanceof Node.Num) continue;
                // The compiled result is discarded; this only checks that the axis compiles, and
                // each failing axis is reported separately.
                try { Molang.compile(axis); }
                catch (RuntimeException ex) {
                    report.error("clip " + c.name() + ": an expression that does not bind: " + ex.getMessage());
                }
            }
        }
    }
}
