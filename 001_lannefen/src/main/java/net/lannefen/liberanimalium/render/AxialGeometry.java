package net.lannefen.liberanimalium.render;

import java.util.Arrays;
import java.util.List;

import net.lannefen.liberanimalium.anim.core.axial.EulerZyx;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.BoneFk;
import net.lannefen.liberanimalium.anim.rig.TargetLift;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Coordinate conversions and forward-kinematics helpers for the axial chains. */
final class AxialGeometry {
    private AxialGeometry() {}

    /** Converts a core vector to Minecraft's {@link Vec3}. */
    static Vec3 mc(net.lannefen.liberanimalium.anim.core.math.Vec3 v) {
        return new Vec3(v.x, v.y, v.z);
    }

    /** Converts a Minecraft {@link Vec3} to a core vector. */
    static net.lannefen.liberanimalium.anim.core.math.Vec3 core(Vec3 v) {
        return new net.lannefen.liberanimalium.anim.core.math.Vec3(v.x, v.y, v.z);
    }

    static net.lannefen.liberanimalium.anim.core.math.Vec3[] core(Vec3[] v) {
        var out = new net.lannefen.liberanimalium.anim.core.math.Vec3[v.length];
        for (int i = 0; i < v.length; i++) out[i] = core(v[i]);
        return out;
    }

    /** The length of the matrix's first basis column, or 1.0 when it is near zero. */
    static double renderScale(Matrix4f m) {
        // Components are widened before squaring. The first column's length is the uniform scale
        // of the model transform.
        double s = Math.sqrt((double) m.m00() * m.m00() + (double) m.m01() * m.m01()
                + (double) m.m02() * m.m02());
        // Never returns 0, so callers can divide by it.
        return s < 1e-6 ? 1.0 : s;
    }

    /** Maps a model-space point to world space, offset by the drawn origin. */
    static Vec3 toWorld(Matrix4f toWorld, Vec3 drawn, Vec3 model) {
        Vector3f v = toWorld.transformPosition(new Vector3f((float) model.x, (float) model.y, (float) model.z));
        return new Vec3(v.x() + drawn.x, v.y() + drawn.y, v.z() + drawn.z);
    }

    /** Maps a world point, taken relative to the drawn origin, to model space. */
    static Vec3 toModel(Matrix4f toModel, Vec3 drawn, Vec3 world) {
        // The drawn origin is removed before the matrix is applied, mirroring toWorld when the two
        // matrices are inverses.
        Vector3f v = toModel.transformPosition(new Vector3f(
                (float) (world.x - drawn.x), (float) (world.y - drawn.y), (float) (world.z - drawn.z)));
        return new Vec3(v.x(), v.y(), v.z());
    }

    /** Bends the animated points along {@link TargetLift}'s arc in world space and maps them
     *  back to model space, in place. Leaves them unchanged when no axis is found. */
    static void arcPose(Vec3[] animated, double lift, double power,
                        Matrix4f toWorld, Matrix4f toModel, Vec3 drawn) {
        Vec3[] world = new Vec3[animated.length];
        for (int i = 0; i < animated.length; i++) world[i] = toWorld(toWorld, drawn, animated[i]);
        Vec3 axis = TargetLift.axis(world);
        if (axis == null) return;
        Vec3[] lifted = TargetLift.arced(world, axis, lift, power);
        for (int i = 0; i < animated.length; i++)
            animated[i] = toModel(toModel, drawn, lifted[i]);
    }

    /** The index of each chain bone within the ancestor walk, matched in order by name, or -1
     *  where none was found; lets {@link #fkFrom} skip bones between chain links. */
    static int[] ancestorIndex(List<Bone> ancestors, Bone[] bones) {
        int[] anc = new int[bones.length];
        Arrays.fill(anc, -1);
        int next = 0;
        // Matching is greedy in ancestor order. If a chain bone is not found, it and every later
        // bone keep -1.
        for (int a = 0; a < ancestors.size() && next < bones.length; a++) {
            if (!ancestors.get(a).getName().equals(bones[next].getName())) continue;
            anc[next++] = a;
        }
        return anc;
    }

    /** Forward kinematics from chain bone {@code from} through {@code to}, starting from
     *  {@code parents[from]}: writes each bone's joint position and parent matrix. Does nothing
     *  when {@code from} has no ancestor index or no parent matrix. */
    static void fkFrom(List<Bone> ancestors, int[] anc, Bone[] bones, int from, int to,
                               Vec3[] targets, Matrix4f[] parents) {
        if (anc[from] < 0 || parents[from] == null) return;
        // ACCUM and JOINT are shared static scratch, so fk and fkFrom must not run concurrently or
        // nest.
        Matrix4f accum = ACCUM.set(parents[from]);
        Vector3f J = JOINT;
        // Each matched bone's joint is placed by the transform of everything above it, recorded as
        // its parent matrix, before its own local transform is multiplied in.
        for (int k = from, a = anc[from]; a < ancestors.size() && k <= to; a++) {
            Bone b = ancestors.get(a);
            // A later chain bone with index -1 never matches, so the walk continues to the end of
            // the ancestors without writing it.
            if (a == anc[k]) {
                accum.transformPosition(BoneFk.offsetPoint(b, J));
                targets[k] = new Vec3(J.x(), J.y(), J.z());
                // An existing matrix is overwritten in place, so repeated calls allocate only on
                // first use.
                if (parents[k] == null) parents[k] = new Matrix4f(accum);
                else parents[k].set(accum);
                k++;
            }
            BoneFk.mulLocal(accum, b);
        }
    }

    /** Forward kinematics down the whole chain from the identity: fills each bone's joint
     *  position and parent matrix. */
    static void fk(net.lannefen.liberanimalium.anim.core.rig.Skeleton skeleton,
                           Bone[] bones, Vec3[] targets, Matrix4f[] parents) {
        // Starting from identity gives positions in the skeleton's root space.
        List<Bone> chain = BoneFk.ancestorsTopDown(bones[bones.length - 1], skeleton);
        Matrix4f accum = ACCUM.identity();
        Vector3f J = JOINT;
        int next = 0;
        for (Bone b : chain) {
            if (next < bones.length && b.getName().equals(bones[next].getName())) {
                accum.transformPosition(BoneFk.offsetPoint(b, J));
                targets[next] = new Vec3(J.x(), J.y(), J.z());
                if (parents[next] == null) parents[next] = new Matrix4f(accum);
                else parents[next].set(accum);
                next++;
            }
            BoneFk.mulLocal(accum, b);
        }
        // Unmatched trailing bones: zero targets and identity parents where none were set.
        for (int i = next; i < bones.length; i++) {
            // Trailing bones get placeholders only when empty; earlier values are left as they
            // were.
            if (targets[i] == null) targets[i] = Vec3.ZERO;
            if (parents[i] == null) parents[i] = new Matrix4f();
        }
    }

    /* Scratch shared by fk and fkFrom. */
    private static final Matrix4f ACCUM = new Matrix4f();
    private static final Vector3f JOINT = new Vector3f();

    /** Aims whose current and target directions are more opposed than this are skipped. */
    private static final float AIM_REFUSE_COS = -0.94f;

    /** Rotates {@code bone} so the direction from {@code joint} to {@code childNow} turns onto
     *  the direction to {@code childTarget}, plus an optional {@code twist} about the target
     *  direction. Skips zero-length or nearly opposite directions. */
    static void aim(Bone bone, Matrix4f parent, Vec3 joint,
                            Vec3 childNow, Vec3 childTarget, double twist) {
        Vector3f a = AIM_A.set((float) (childNow.x - joint.x), (float) (childNow.y - joint.y),
                (float) (childNow.z - joint.z));
        Vector3f t = AIM_T.set((float) (childTarget.x - joint.x), (float) (childTarget.y - joint.y),
                (float) (childTarget.z - joint.z));
        // A joint on top of its child gives no direction to aim from.
        if (a.lengthSquared() < 1e-9f || t.lengthSquared() < 1e-9f) return;
        a.normalize();
        t.normalize();
        if (a.dot(t) < AIM_REFUSE_COS) return;
        Quaternionf swing = AIM_SWING.rotationTo(a, t);
        // Premultiplying applies the twist after the swing, about the target direction.
        if (twist != 0) swing.premul(AIM_TWIST.rotationAxis((float) twist, t));
        // Carry the swing into the parent's frame and apply it to the bone's local rotation.
        Quaternionf p = BoneFk.orthonormalRotation(parent, AIM_P);
        // Conjugating by the parent's unit rotation maps the swing into the parent's frame before
        // it is composed with the bone's own local rotation.
        Quaternionf l = AIM_L.set(p).conjugate().mul(swing).mul(p)
                .mul(BoneFk.localQuat(bone, AIM_Q));
        // Pick the Euler angles nearest the bone's current ones.
        float[] e = EulerZyx.near(l, bone.getRotX(), bone.getRotY(), bone.getRotZ(), AIM_E);
        bone.setRotX(e[0]);
        bone.setRotY(e[1]);
        bone.setRotZ(e[2]);
    }

    /**
     * Shared scratch for aim; single-threaded use only.
     */
    private static final Vector3f AIM_A = new Vector3f(), AIM_T = new Vector3f();
    private static final Quaternionf AIM_SWING = new Quaternionf(), AIM_TWIST = new Quaternionf();
    private static final Quaternionf AIM_P = new Quaternionf(), AIM_L = new Quaternionf(),
            AIM_Q = new Quaternionf();
    private static final float[] AIM_E = new float[3];

}
