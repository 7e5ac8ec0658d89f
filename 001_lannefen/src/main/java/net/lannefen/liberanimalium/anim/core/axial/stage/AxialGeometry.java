/*
 * Moves joint positions between model and world space, runs forward kinematics down a bone chain
 * and turns a bone so its child points at a target. fk walks the whole ancestor chain from
 * identity, while fkFrom restarts from a stored parent matrix using the index map from
 * ancestorIndex; both fill the caller's targets and parents arrays. fk, fkFrom and aim reuse
 * static scratch objects, so calls must come from one thread at a time.
 */
package net.lannefen.liberanimalium.anim.core.axial.stage;

import java.util.Arrays;
import java.util.List;

import net.lannefen.liberanimalium.anim.core.axial.EulerZyx;
import net.lannefen.liberanimalium.anim.core.math.Vec3;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.BoneFk;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.anim.core.world.TargetLift;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class AxialGeometry {

    private AxialGeometry() {}

    /**
     * Length of the matrix's first column, which is the scale it applies along model x (a uniform
     * scale of 2 gives 2); below 1e-6 it falls back to 1.
     */
    static double renderScale(final Matrix4f m) {
        final double s = Math.sqrt((double) m.m00() * m.m00() + (double) m.m01() * m.m01() + (double) m.m02() * m.m02());
        return s < 1.0e-6 ? 1.0 : s;
    }

    /**
     * toModel undoes this by subtracting drawn before transforming, so the pair round-trip when
     * the two matrices are inverses, up to float rounding.
     */
    static Vec3 toWorld(final Matrix4f toWorld, final Vec3 drawn, final Vec3 model) {
        final Vector3f v = toWorld.transformPosition(new Vector3f((float) model.x, (float) model.y, (float) model.z));
        return new Vec3(v.x() + drawn.x, v.y() + drawn.y, v.z() + drawn.z);
    }

    static Vec3 toModel(final Matrix4f toModel, final Vec3 drawn, final Vec3 world) {
        final Vector3f v = toModel.transformPosition(new Vector3f((float) (world.x - drawn.x), (float) (world.y - drawn.y), (float) (world.z - drawn.z)));
        return new Vec3(v.x(), v.y(), v.z());
    }

    /**
     * Arcs the animated joints in world space about the chain's axis and maps them back to model space.
     * The joints are left as they are when no axis is found.
     */
    static void arcPose(final Vec3[] animated, final double lift, final double power, final Matrix4f toWorld, final Matrix4f toModel, final Vec3 drawn) {
        final Vec3[] world = new Vec3[animated.length];
        for (int i = 0; i < animated.length; i++) world[i] = toWorld(toWorld, drawn, animated[i]);
        final Vec3 axis = TargetLift.axis(world);
        if (axis == null) return;
        final Vec3[] lifted = TargetLift.arced(world, axis, lift, power);
        for (int i = 0; i < animated.length; i++) animated[i] = toModel(toModel, drawn, lifted[i]);
    }

    /**
     * One forward pass that matches by name, so bones must follow ancestor order: ancestors [root,
     * spine, neck, head] with bones [spine, head] give [1, 3], but bones [head, spine] give [3,
     * -1].
     */
    static int[] ancestorIndex(final List<Bone> ancestors, final Bone[] bones) {
        final int[] anc = new int[bones.length];
        Arrays.fill(anc, -1);
        int next = 0;
        for (int a = 0; a < ancestors.size() && next < bones.length; a++) {
            if (ancestors.get(a).getName().equals(bones[next].getName())) {
                anc[next++] = a;
            }
        }
        return anc;
    }

    /**
     * Refreshes bones from..to, starting from the parent matrix stored for from; with no ancestor
     * index or no stored parent it does nothing. A -1 index inside the range stops every later
     * bone in it from updating, because k only advances when a reaches anc[k].
     */
    static void fkFrom(final List<Bone> ancestors, final int[] anc, final Bone[] bones,
                        final int from, final int to, final Vec3[] targets, final Matrix4f[] parents) {
        if (anc[from] < 0 || parents[from] == null) return;
        final Matrix4f accum = ACCUM.set(parents[from]);
        final Vector3f joint = JOINT;
        for (int k = from, a = anc[from]; a < ancestors.size() && k <= to; a++) {
            final Bone b = ancestors.get(a);
            // A joint sits at its offset point under the matrix accumulated so far, before its own
            // local transform; that same matrix is stored as its parent frame.
            if (a == anc[k]) {
                accum.transformPosition(BoneFk.offsetPoint(b, joint));
                targets[k] = new Vec3(joint.x(), joint.y(), joint.z());
                if (parents[k] == null) {
                    parents[k] = new Matrix4f(accum);
                } else {
                    parents[k].set(accum);
                }
                k++;
            }
            // Unmatched intermediate ancestors still apply their local transform to the chain.
            BoneFk.mulLocal(accum, b);
        }
    }

    static void fk(final Skeleton skeleton, final Bone[] bones, final Vec3[] targets, final Matrix4f[] parents) {
        final List<Bone> chain = BoneFk.ancestorsTopDown(bones[bones.length - 1], skeleton);
        final Matrix4f accum = ACCUM.identity();
        final Vector3f joint = JOINT;
        int next = 0;
        for (final Bone b : chain) {
            if (next < bones.length && b.getName().equals(bones[next].getName())) {
                accum.transformPosition(BoneFk.offsetPoint(b, joint));
                targets[next] = new Vec3(joint.x(), joint.y(), joint.z());
                if (parents[next] == null) {
                    parents[next] = new Matrix4f(accum);
                } else {
                    parents[next].set(accum);
                }
                next++;
            }
            BoneFk.mulLocal(accum, b);
        }
        // Unmatched bones get ZERO and identity only if their slots are still null; values from an
        // earlier call stay.
        for (int i = next; i < bones.length; i++) {
            if (targets[i] == null) targets[i] = Vec3.ZERO;
            if (parents[i] == null) parents[i] = new Matrix4f();
        }
    }

    private static final Matrix4f ACCUM = new Matrix4f();
    private static final Vector3f JOINT = new Vector3f();
    /**
     * A cosine of -0.94 is about 160 degrees; past that the shortest-arc rotation axis is
     * unstable, so aim gives up.
     */
    private static final float AIM_REFUSE_COS = -0.94f;

    static void aim(final Bone bone, final Matrix4f parent, final Vec3 joint, final Vec3 childNow, final Vec3 childTarget, final double twist) {
        final Vector3f a = AIM_A.set((float) (childNow.x - joint.x), (float) (childNow.y - joint.y), (float) (childNow.z - joint.z));
        final Vector3f t = AIM_T.set((float) (childTarget.x - joint.x), (float) (childTarget.y - joint.y), (float) (childTarget.z - joint.z));
        if (a.lengthSquared() < 1.0e-9f || t.lengthSquared() < 1.0e-9f) return;
        a.normalize();
        t.normalize();
        if (a.dot(t) < AIM_REFUSE_COS) return;

        final Quaternionf swing = AIM_SWING.rotationTo(a, t);
        // premul applies the twist after the swing, spinning the aimed bone by twist radians about
        // its new direction.
        if (twist != 0.0) swing.premul(AIM_TWIST.rotationAxis((float) twist, t));

        final Quaternionf p = BoneFk.orthonormalRotation(parent, AIM_P);
        // The world swing is conjugated into the parent's frame and placed ahead of the bone's
        // current local rotation.
        final Quaternionf local = AIM_L.set(p).conjugate().mul(swing).mul(p).mul(BoneFk.localQuat(bone, AIM_Q));
        // Decomposed with the bone's current angles as the reference.
        final float[] e = EulerZyx.near(local, bone.getRotX(), bone.getRotY(), bone.getRotZ(), AIM_E);
        bone.setRotX(e[0]);
        bone.setRotY(e[1]);
        bone.setRotZ(e[2]);
    }

    private static final Vector3f AIM_A = new Vector3f();
    private static final Vector3f AIM_T = new Vector3f();
    private static final Quaternionf AIM_SWING = new Quaternionf();
    private static final Quaternionf AIM_TWIST = new Quaternionf();
    private static final Quaternionf AIM_P = new Quaternionf();
    private static final Quaternionf AIM_L = new Quaternionf();
    private static final Quaternionf AIM_Q = new Quaternionf();
    private static final float[] AIM_E = new float[3];
}
