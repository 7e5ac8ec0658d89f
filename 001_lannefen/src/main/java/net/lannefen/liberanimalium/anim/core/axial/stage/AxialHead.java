/*
 * Gives the head a spring-damped lag in world space, on top of an optional counter to body roll.
 * step feeds the spring a world target each tick while anchored and resets it otherwise; pose
 * applies the spring's blended offset and maps the result back to model space. Both pass through
 * countered first, so the spring chases the roll-corrected rotation.
 */
package net.lannefen.liberanimalium.anim.core.axial.stage;

import net.lannefen.liberanimalium.anim.core.axial.AxialSpec;
import net.lannefen.liberanimalium.anim.rig.Attitude;
import net.lannefen.liberanimalium.anim.core.math.Vec3;
import net.lannefen.liberanimalium.anim.core.rig.BoneFk;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class AxialHead {

    private AxialHead() {}

    static AxialSpec.Head spec(final AxialSpec axial) {
        final AxialSpec.Head h = axial.head();
        return h != null ? h : AxialSpec.Head.DEFAULT;
    }

    /**
     * Zero or negative frequency disables the spring, and pose then returns the countered target
     * directly.
     */
    static boolean springs(final AxialSpec.Head h) {
        return h.frequency() > 0.0;
    }

    static void step(final AxialHost host, final AxialSpec axial, final float partialTick, final AxialBranch b,
                      final Quaternionf target, final Matrix4f toWorld, final boolean anchored) {
        final AxialSpec.Head h = spec(axial);
        if (!anchored || !springs(h)) {
            b.head.reset();
            return;
        }
        // The pure rotation of toWorld is premultiplied so the spring works in world space; reach
        // goes from degrees to radians.
        final Quaternionf world = BoneFk.orthonormalRotation(toWorld).mul(countered(host, partialTick, b, new Quaternionf(target), toWorld, h));
        b.head.step(new Quaterniond(world.x, world.y, world.z, world.w),
                    h.frequency(), h.damping(), Math.toRadians(h.reach()));
    }

    static Quaternionf pose(final AxialHost host, final AxialSpec axial, final float partialTick, final AxialBranch b,
                             final Quaternionf target, final Matrix4f toWorld, final float blend) {
        final AxialSpec.Head h = spec(axial);
        final Quaternionf model = countered(host, partialTick, b, target, toWorld, h);
        if (!springs(h)) {
            return model;
        }
        final Quaternionf rot = BoneFk.orthonormalRotation(toWorld);
        final Quaternionf world = new Quaternionf(rot).mul(model);
        final Quaterniond off = b.head.offset(blend, new Quaterniond());
        // The offset premultiplies the world rotation; the inverse of toWorld's rotation then
        // returns it to model space.
        final Quaternionf drawn = new Quaternionf((float) off.x, (float) off.y, (float) off.z, (float) off.w).mul(world);
        return rot.conjugate().mul(drawn);
    }

    private static Quaternionf countered(final AxialHost host, final float partialTick, final AxialBranch b,
                                          final Quaternionf model, final Matrix4f toWorld, final AxialSpec.Head h) {
        // Only creatures are countered; gain picks the ground, water or air setting, and a gain
        // near zero changes nothing.
        if (!host.creature()) {
            return model;
        }
        final boolean grounded = host.grounded();
        final double gain = grounded ? h.counterRoll().ground()
            : host.aquatic() ? h.counterRoll().water() : h.counterRoll().air();
        if (Math.abs(gain) < 1e-4) {
            return model;
        }
        if (grounded) {
            final double bodyRoll = host.rollRadians();
            if (Math.abs(bodyRoll) < 1e-4) {
                return model;
            }
            if (!host.footed()) {
                return model;
            }
            // On the ground, the stance rotation built for gain times the body roll is inverted
            // and premultiplied, taking that share of the roll out of the head.
            return Attitude.modelRotation(host.modelToStand(), host.footYaw(partialTick), 0.0, gain * bodyRoll)
                .conjugate().mul(model);
        }
        // Off the ground, forward is the horizontal base-to-tip direction of the animated joints;
        // a vertical or collapsed chain has none and is left alone.
        final Vec3 base = b.animated[0];
        final Vec3 tip = b.animated[b.animated.length - 1];
        final Vector3f forward = new Vector3f((float) (tip.x - base.x), 0f, (float) (tip.z - base.z));
        if (forward.lengthSquared() < 1e-8f) {
            return model;
        }
        forward.normalize();
        final Matrix3f toW = toWorld.get3x3(new Matrix3f());
        final Vector3f fW = toW.transform(new Vector3f(forward)).normalize();
        final Vector3f rW = toW.transform(new Vector3f(forward).cross(0f, 1f, 0f)).normalize();
        final Vector3f level = new Vector3f(fW).cross(0f, 1f, 0f);
        if (level.lengthSquared() < 1e-8f) {
            return model;
        }
        level.normalize();
        if (level.dot(rW) < 0.0f) {
            level.negate();
        }
        // Signed angle from level right to the model's right about world forward; flipping level
        // onto rW's side keeps it within 90 degrees.
        final double roll = Math.atan2(new Vector3f(level).cross(rW).dot(fW), level.dot(rW));
        // The counter is built in world space and conjugated by toW into model space; gain 0.5
        // with a 20-degree roll turns the head back 10 degrees.
        final Matrix3f counter = new Matrix3f().rotation((float) (-gain * roll), fW);
        final Matrix3f inModel = new Matrix3f(toW).invert().mul(counter).mul(toW);
        return inModel.getNormalizedRotation(new Quaternionf()).mul(model);
    }
}
