/*
 * Poses a rider's model parts. solve turns each part's vanilla position and angles by the root and
 * torso deltas, measures the torso's motion against the rest pose to turn the head, and blends the
 * result with vanilla by weight. Legs follow only the root, body and arms follow root and torso,
 * and the head takes their position but only part of the motion. Scratch quaternions and vectors
 * are reused by every call, so one instance must not run two solves at once.
 */
package net.lannefen.liberanimalium.ride.render;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RiderRig {

    public static final int PART_BODY      = 0;
    public static final int PART_HEAD      = 1;
    public static final int PART_RIGHT_ARM = 2;
    public static final int PART_LEFT_ARM  = 3;
    public static final int PART_RIGHT_LEG = 4;
    public static final int PART_LEFT_LEG  = 5;
    public static final int PARTS          = 6;

    public static final int X     = 0;
    public static final int Y     = 1;
    public static final int Z     = 2;
    public static final int XROT  = 3;
    public static final int YROT  = 4;
    public static final int ZROT  = 5;

    /**
     * Assumes each bone's ordinal is one more than its PART_ index, so the bone enum and these
     * constants must stay in step.
     */
    public static int partOf(final RiderBone bone) { return bone.ordinal() - 1; }

    private final Quaternionf root   = new Quaternionf();
    private final Quaternionf torso  = new Quaternionf();
    private final Quaternionf upper  = new Quaternionf();
    private final Quaternionf upperStatic = new Quaternionf();
    private final Quaternionf motion = new Quaternionf();
    private final Quaternionf head   = new Quaternionf();
    private final Quaternionf part   = new Quaternionf();
    private final Vector3f    offset = new Vector3f();
    private final Vector3f    euler  = new Vector3f();
    /**
     * Per-part results before blending, in the X..ZROT layout, filled completely by leg and
     * upperPart before solve's blend loop reads them.
     */
    private final float[][]   posed  = new float[PARTS][6];

    /**
     * Delta and pose rows hold rotation in slots 0..2 and translation in slots 3..5;
     * vanilla and out rows use the X..ZROT layout.
     *
     * @param headFollow 0 keeps the head where vanilla aims it, 1 gives it the full torso motion (slerped between).
     * @param weight     0 is vanilla untouched, 1 is the full rider pose, blended between by (posed - vanilla).
     */
    public void solve(final float[][] vanilla, final float[][] delta, final float[][] pose,
                      final float headFollow, final float weight, final float[][] out) {

        final float[] dRoot  = delta[RiderBone.ROOT.ordinal()];
        final float[] dTorso = delta[RiderBone.TORSO.ordinal()];
        root.rotationZYX(dRoot[Z], dRoot[Y], dRoot[X]);
        torso.rotationZYX(dTorso[Z], dTorso[Y], dTorso[X]);
        root.mul(torso, upper);

        final float[] sRoot  = pose[RiderBone.ROOT.ordinal()];
        final float[] sTorso = pose[RiderBone.TORSO.ordinal()];
        upperStatic.rotationZYX(sRoot[Z], sRoot[Y], sRoot[X]);
        motion.rotationZYX(sTorso[Z], sTorso[Y], sTorso[X]);
        // upperStatic ends up as the inverse of the rest pose's root-times-torso, and the next
        // line reuses motion for the current upper rotation relative to that rest pose.
        upperStatic.mul(motion).invert();
        upper.mul(upperStatic, motion);

        // headFollow 0.5 turns the head halfway from no rotation to the torso motion.
        head.identity().slerp(motion, Mth.clamp(headFollow, 0f, 1f));

        leg(vanilla, delta, RiderBone.RIGHT_LEG, dRoot);
        leg(vanilla, delta, RiderBone.LEFT_LEG,  dRoot);

        upperPart(vanilla[PART_BODY],      null,                              dRoot, dTorso, upper, posed[PART_BODY]);
        upperPart(vanilla[PART_HEAD],      delta[RiderBone.HEAD.ordinal()],   dRoot, dTorso, head,  posed[PART_HEAD]);
        upperPart(vanilla[PART_RIGHT_ARM], delta[RiderBone.RIGHT_ARM.ordinal()], dRoot, dTorso, upper, posed[PART_RIGHT_ARM]);
        upperPart(vanilla[PART_LEFT_ARM],  delta[RiderBone.LEFT_ARM.ordinal()],  dRoot, dTorso, upper, posed[PART_LEFT_ARM]);

        final float blend = Mth.clamp(weight, 0f, 1f);
        for (int p = 0; p < PARTS; p++)
            for (int i = 0; i < 6; i++) {
                final float from = vanilla[p][i];
                final float diff = posed[p][i] - from;
                // Angle differences are wrapped so the blend takes the short way round: vanilla
                // 3.0 to posed -3.0 gives diff -6.0, wrapped to about 0.283, so full weight yields
                // about 3.283, the same angle as -3.0.
                out[p][i] = from + blend * (i >= XROT ? wrapRadians(diff) : diff);
            }
    }

    private void leg(final float[][] vanilla, final float[][] delta, final RiderBone bone, final float[] dRoot) {
        final float[] v = vanilla[partOf(bone)];
        final float[] d = delta[bone.ordinal()];
        final float[] o = posed[partOf(bone)];

        // Lowering y by HIP_Y_PX before the root rotation and raising it after makes the leg swing
        // about a pivot at hip height rather than the origin.
        offset.set(v[X] + d[3], v[Y] + d[4] - RiderTuning.HIP_Y_PX, v[Z] + d[5]);
        root.transform(offset);
        o[X] = offset.x + dRoot[3];
        o[Y] = offset.y + RiderTuning.HIP_Y_PX + dRoot[4];
        o[Z] = offset.z + dRoot[5];

        // The angles are rebuilt as a quaternion and premultiplied by root, so the root turn is
        // composed outside the leg's own rotation.
        part.rotationZYX(v[ZROT] + d[2], v[YROT] + d[1], v[XROT] + d[0]);
        root.mul(part, part);
        writeEuler(part, o);
    }

    private void upperPart(final float[] vanilla, final float[] localDelta,
                           final float[] dRoot, final float[] dTorso,
                           final Quaternionf turn, final float[] out) {
        final float dx = localDelta == null ? 0f : localDelta[3];
        final float dy = localDelta == null ? 0f : localDelta[4];
        final float dz = localDelta == null ? 0f : localDelta[5];
        offset.set(vanilla[X] + dx, vanilla[Y] + dy - RiderTuning.HIP_Y_PX, vanilla[Z] + dz);
        // The torso turn and shift act first, then root turns the whole result, matching the order
        // upper = root * torso.
        torso.transform(offset);
        offset.add(dTorso[3], dTorso[4], dTorso[5]);
        root.transform(offset);
        out[X] = offset.x + dRoot[3];
        out[Y] = offset.y + RiderTuning.HIP_Y_PX + dRoot[4];
        out[Z] = offset.z + dRoot[5];

        final float rx = localDelta == null ? 0f : localDelta[0];
        final float ry = localDelta == null ? 0f : localDelta[1];
        final float rz = localDelta == null ? 0f : localDelta[2];
        part.rotationZYX(vanilla[ZROT] + rz, vanilla[YROT] + ry, vanilla[XROT] + rx);
        turn.mul(part, part);
        writeEuler(part, out);
    }

    static void toModelPartAngles(final Quaternionf q, final Vector3f out) {
        final float x = q.x, y = q.y, z = q.z, w = q.w;
        final float r00 = 1f - 2f * (y * y + z * z);
        final float r10 = 2f * (x * y + w * z);
        final float r20 = 2f * (x * z - w * y);
        final float r21 = 2f * (y * z + w * x);
        final float r22 = 1f - 2f * (x * x + y * y);
        // Near a Y angle of plus or minus 90 degrees X and Z cannot be separated, so Z is set to 0
        // and X carries their combined turn from r11 and r12.
        if (Math.abs(r20) < 0.99999f) {
            out.x = (float) Math.atan2(r21, r22);
            out.y = (float) Math.asin(-r20);
            out.z = (float) Math.atan2(r10, r00);
        } else {
            final float r11 = 1f - 2f * (x * x + z * z);
            final float r12 = 2f * (y * z - w * x);
            out.x = (float) Math.atan2(-r12, r11);
            out.y = r20 < 0f ? (float) (Math.PI / 2.0) : (float) (-Math.PI / 2.0);
            out.z = 0f;
        }
    }

    private void writeEuler(final Quaternionf q, final float[] out) {
        toModelPartAngles(q, euler);
        out[XROT] = euler.x; out[YROT] = euler.y; out[ZROT] = euler.z;
    }

    static float wrapRadians(final float radians) {
        final float twoPi = (float) (Math.PI * 2.0);
        // Java's remainder keeps the sign of its input, so r lies strictly between -2π and 2π
        // before the two folds bring it into (-π, π]; 4.0 becomes about -2.283.
        float r = radians % twoPi;
        if (r >  Math.PI) r -= twoPi;
        if (r <= -Math.PI) r += twoPi;
        return r;
    }
}
