package net.lannefen.liberanimalium.render;

import net.lannefen.liberanimalium.anim.core.axial.AxialSpec;
import net.lannefen.liberanimalium.anim.rig.Attitude;
import net.lannefen.liberanimalium.anim.core.rig.BoneFk;
import net.lannefen.liberanimalium.anim.rig.Footing;
import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The head of an axial branch: the target rotation with the body's own roll countered, optionally lagged by an inertial spring.
 *
 * <p>On the ground the roll comes from {@link AttitudePass#rollRadians(FaunaBase)} and is undone through {@link Attitude#modelRotation};
 * off the ground the roll is measured from the branch's animated points in world space and countered about the world forward axis.
 */
final class AxialHead {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private AxialHead() {}

    /** The spec's head settings, or {@link AxialSpec.Head#DEFAULT} when the spec carries none. */
    static AxialSpec.Head spec(RigFrame frame) {
        AxialSpec.Head h = frame.spec.axial().head();
        return h != null ? h : AxialSpec.Head.DEFAULT;
    }

    /** Whether the spec runs the inertial head spring — a positive frequency. */
    static boolean springs(AxialSpec.Head h) {
        return h.frequency() > 0.0;
    }

    /**
     * Advance the head spring toward the roll-countered target lifted to world space; when the branch is not anchored
     * or the spec has no spring, the spring is reset instead.
     */
    static void step(RigFrame frame, FaunaBase body, AxialBranch b, Quaternionf target, Matrix4f toWorld,
            boolean anchored) {
        AxialSpec.Head h = spec(frame);
        if (anchored && springs(h)) {
            // The spring works in world space, so the countered model rotation is lifted by the
            // rotation part of toWorld. It gets a copy of target, so the caller's quaternion is
            // left unchanged.
            Quaternionf world = BoneFk.orthonormalRotation(toWorld)
                    .mul(countered(frame, body, b, new Quaternionf(target), toWorld, h));
            b.head.step(new Quaterniond(world.x, world.y, world.z, world.w), h.frequency(), h.damping(),
                    Math.toRadians(h.reach()));
            return;
        }
        // Clearing the spring here means that when it resumes, it starts from the target and does
        // not jump to a stale lag.
        b.head.reset();
    }

    /**
     * The head's model-space rotation: the roll-countered target, or, with a spring, that target composed in world space with
     * the spring's blended offset and brought back to model space.
     */
    static Quaternionf pose(RigFrame frame, FaunaBase body, AxialBranch b,
                            Quaternionf target, Matrix4f toWorld, float blend) {
        AxialSpec.Head h = spec(frame);
        // The result may be target itself when no counter applies.
        Quaternionf model = countered(frame, body, b, target, toWorld, h);
        if (!springs(h)) {
            return model;
        }
        Quaternionf rot = BoneFk.orthonormalRotation(toWorld);
        Quaternionf world = new Quaternionf(rot).mul(model);
        Quaterniond off = b.head.offset(blend, new Quaterniond());
        // The spring offset is applied on the left, so it acts about world axes and not the head's
        // own.
        Quaternionf drawn = new Quaternionf((float) off.x, (float) off.y, (float) off.z, (float) off.w).mul(world);
        // For a unit rotation, the conjugate is its inverse. This takes the lagged world rotation
        // back to model space.
        return rot.conjugate().mul(drawn);
    }

    /**
     * The model rotation with the body's own roll countered by the spec's gain for the current medium (ground, water or air).
     */
    private static Quaternionf countered(RigFrame frame, FaunaBase body, AxialBranch b,
                                         Quaternionf model, Matrix4f toWorld, AxialSpec.Head h) {
        if (body == null) {
            return model;
        }
        // A climbing body counts as grounded even when its transport mode says otherwise.
        boolean grounded = body.getTransportMode() == TransportMode.GROUNDED || body.isClimbing();
        double gain = grounded ? h.counterRoll().ground()
                : body.isAquatic() ? h.counterRoll().water() : h.counterRoll().air();
        // A near-zero gain would give a negligible counter, so the model is returned untouched.
        if (Math.abs(gain) < 1.0E-4) {
            return model;
        }
        if (grounded) {
            // Undo the body's roll about the interpolated heading, scaled by the gain.
            double bodyRoll = AttitudePass.rollRadians(body);
            if (Math.abs(bodyRoll) < 1.0E-4) {
                return model;
            }
            Footing foot = frame.footing();
            if (foot == null) {
                return model;
            }
            // rotLerp wraps the heading difference, so a heading crossing ±180 is not interpolated
            // the long way round.
            return Attitude.modelRotation(frame.modelToStand(),
                    Mth.rotLerp(frame.partialTick, foot.yawO(), foot.yaw()), 0.0, gain * bodyRoll)
                    .conjugate().mul(model);
        }

        // Branch direction (base to tip) projected onto the horizontal plane; the roll about the world forward axis
        // is the signed angle of the lateral axis off the level lateral, which a one-axis counter then sheds.
        Vec3 base = b.animated[0];
        // animated needs at least one point. With only one, base and tip coincide and the branch
        // is treated as vertical.
        Vec3 tip = b.animated[b.animated.length - 1];
        Vector3f forward = new Vector3f((float) (tip.x - base.x), 0f, (float) (tip.z - base.z));
        if (forward.lengthSquared() < 1.0E-8f) {
            return model; // a vertical branch has no roll plane
        }
        forward.normalize();
        Matrix3f toW = toWorld.get3x3(new Matrix3f());
        Vector3f fW = toW.transform(new Vector3f(forward)).normalize();
        // Forward crossed with up gives the lateral axis. For example, forward +Z gives (-1, 0,
        // 0).
        Vector3f rW = toW.transform(new Vector3f(forward).cross(0f, 1f, 0f)).normalize();
        Vector3f level = new Vector3f(fW).cross(0f, 1f, 0f);
        // This can be zero even when the model-space forward is level, because toWorld may tilt it
        // upright.
        if (level.lengthSquared() < 1.0E-8f) {
            return model; // vertical — no roll plane
        }
        level.normalize();
        // Aligning level with rW keeps the measured roll within ±90° instead of flipping by 180°.
        if (level.dot(rW) < 0f) {
            level.negate();
        }
        // This is atan2 of sine over cosine about fW, which gives a signed angle. For example, a
        // 30° tilt gives 0.52 rad, and a gain of 0.5 counters it by -0.26 rad.
        double roll = Math.atan2(new Vector3f(level).cross(rW).dot(fW), level.dot(rW));
        Matrix3f counter = new Matrix3f().rotation((float) (-gain * roll), fW);
        // Conjugating by toW expresses the world-axis counter in model space.
        // getNormalizedRotation strips any scale that toW carries.
        Matrix3f inModel = new Matrix3f(toW).invert().mul(counter).mul(toW);
        return inModel.getNormalizedRotation(new Quaternionf()).mul(model);
    }
}
