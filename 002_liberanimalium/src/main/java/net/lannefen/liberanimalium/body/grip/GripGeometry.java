package net.lannefen.liberanimalium.body.grip;

import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/// Rigid-body geometry for gripped bodies. It holds the attitudes, maps
/// between body space and world space, hangs bodies and provides oriented
/// boxes.
public final class GripGeometry {
    private GripGeometry() {}

    /// The body's attitude from yaw, pitch and roll.
    ///
    /// @param yawDeg  the body yaw, degrees
    /// @param xRotDeg the body pitch, degrees
    /// @param rollDeg the body roll, degrees
    /// @param dest    the accumulator the attitude is written into, returned
    public static Quaternionf attitude(float yawDeg, float xRotDeg, float rollDeg, Quaternionf dest) {
        // JOML post-multiplies, so a vector is rolled first, then pitched, then yawed. Yaw 180
        // gives identity, leaving the body's -z nose on world -z.
        return dest.identity().rotateY(-(yawDeg - 180.0F) * Mth.DEG_TO_RAD).rotateX(-xRotDeg * Mth.DEG_TO_RAD)
                .rotateZ(rollDeg * Mth.DEG_TO_RAD);
    }

    /// The yaw-only part of [#attitude].
    ///
    /// @param yawDeg the body yaw, degrees
    /// @param dest   the accumulator the attitude is written into, returned
    public static Quaternionf yawOnly(float yawDeg, Quaternionf dest) {
        return dest.identity().rotateY(-(yawDeg - 180.0F) * Mth.DEG_TO_RAD);
    }

    /// The sweep-back angle in radians. It starts from the nose's rise plus a
    /// speed-scaled trail, is capped by the hang limit (nose up) or sweep limit
    /// (nose down) or by the trail, whichever is larger, and finally by `back`
    /// degrees.
    ///
    /// @param attitude the pre-sweep body orientation
    /// @param speed    the speed scaling the trail, clamped to 0..1
    /// @param physics  the body's grip tunables
    /// @param back     the largest angle, degrees
    /// @return the sweep angle in radians
    public static double back(Quaternionfc attitude, double speed, PhysicsSheet.Grip physics, double back) {
        Vector3f nose = attitude.transform(new Vector3f(0.0F, 0.0F, -1.0F));
        // Float rounding can push y just past ±1, where asin would give NaN.
        double rise = Math.asin(Mth.clamp(nose.y, -1.0F, 1.0F));
        double trail = Math.toRadians(physics.trail()) * Mth.clamp(speed, 0.0, 1.0);
        // A rising nose is capped by hang and a falling one by sweep.
        double most = Math.toRadians(rise >= 0.0 ? physics.hang() : physics.sweep());
        // Example: rise 20°, full-speed trail 10°, hang 25°. This gives min(30°, max(25°, 10°)) =
        // 25°, then the back cap applies.
        return Math.min(Math.min(Math.abs(rise) + trail, Math.max(most, trail)), Math.toRadians(back));
    }

    /// Rotates the attitude back about its own right axis by a [#back] angle,
    /// written into the caller's accumulator.
    ///
    /// @param attitude the pre-sweep body orientation
    /// @param back     the angle in radians
    /// @param dest     the accumulator the swept attitude is written into, returned
    public static Quaternionf sweptBack(Quaternionfc attitude, double back, Quaternionf dest) {
        Vector3f right = attitude.transform(new Vector3f(1.0F, 0.0F, 0.0F));
        // The rotation is about the world-space right axis, applied before the attitude. It equals
        // turning about the body's own x axis, with the sign negated.
        return dest.set(new Quaternionf().rotationAxis((float) -back, right).mul(attitude));
    }

    /// The negated [#turnOf] from `down` to the direction about `right`.
    ///
    /// @param direction the direction read
    /// @param down      the reference direction
    /// @param right     the turning axis, unit
    public static double backOf(Vec3 direction, Vector3fc down, Vector3fc right) {
        return -turnOf(direction, down, right);
    }

    /// The signed angle about `axis` from `from` to `direction`. Both vectors
    /// are first projected off the axis. The result is NaN when either lies
    /// along the axis.
    ///
    /// @param direction the target vector
    /// @param from      the reference vector
    /// @param axis      the turning axis (unit)
    /// @return the signed turn, radians
    public static double turnOf(Vec3 direction, Vector3fc from, Vector3fc axis) {
        Vec3 r = new Vec3(axis.x(), axis.y(), axis.z());
        Vec3 d = new Vec3(from.x(), from.y(), from.z());
        // Both vectors lose their axis component, so only the turn about the axis is measured.
        Vec3 dp = d.subtract(r.scale(d.dot(r)));
        Vec3 vp = direction.subtract(r.scale(direction.dot(r)));
        if (dp.lengthSqr() < 1.0E-12 || vp.lengthSqr() < 1.0E-12) {
            return Double.NaN;
        }
        // The triple product gives the signed sine term and the dot product the cosine. atan2
        // needs no normalising and returns -π..π.
        return Math.atan2(r.dot(dp.cross(vp)), dp.dot(vp));
    }

    /// A body-space direction turned into world space, with body z mirrored.
    ///
    /// @param attitude the body orientation
    /// @param body     the body-space vector
    /// @return the direction in world space
    public static Vec3 worldDirection(Quaternionfc attitude, Vec3 body) {
        // Body +z is forward. Negating it before rotating puts forward on the attitude's -z nose.
        Vector3f v = attitude.transform(new Vector3f((float) body.x, (float) body.y, (float) -body.z));
        return new Vec3(v.x, v.y, v.z);
    }

    /// A body-space point in world space, rotated about the point `halfHeight`
    /// above the position, with body z mirrored.
    ///
    /// @param position   the entity position
    /// @param halfHeight the height of the rotation centre above the position
    /// @param attitude   the body orientation
    /// @param body       the body-space point, relative to the position
    /// @return the position in world space
    public static Vec3 worldPoint(Vec3 position, double halfHeight, Quaternionfc attitude, Vec3 body) {
        // Shifting down by halfHeight and adding it back after makes the rotation pivot at the
        // body's middle, not at its feet.
        Vector3f v = new Vector3f((float) body.x, (float) (body.y - halfHeight), (float) -body.z);
        attitude.transform(v);
        return new Vec3(position.x + v.x, position.y + halfHeight + v.y, position.z + v.z);
    }

    /// The inverse of [#worldPoint]: a world point read back into body space.
    ///
    /// @param position   the entity position
    /// @param halfHeight the height of the rotation centre above the position
    /// @param attitude   the body orientation
    /// @param world      the world point
    /// @return the point in body space, z mirrored
    public static Vec3 bodyPoint(Vec3 position, double halfHeight, Quaternionfc attitude, Vec3 world) {
        // Exact inverse of worldPoint: conjugate the attitude, then flip -z back.
        Vector3f v = new Vector3f((float) (world.x - position.x), (float) (world.y - position.y - halfHeight),
                (float) (world.z - position.z));
        new Quaternionf(attitude).conjugate().transform(v);
        return new Vec3(v.x, v.y + halfHeight, -v.z);
    }

    /// The inverse of [#worldDirection]: a world direction read back into body
    /// space.
    ///
    /// @param attitude the body orientation
    /// @param world    the direction in world space
    /// @return the direction in body space, z mirrored
    public static Vec3 toBody(Quaternionfc attitude, Vec3 world) {
        Vector3f v = new Vector3f((float) world.x, (float) world.y, (float) world.z);
        new Quaternionf(attitude).conjugate().transform(v);
        return new Vec3(v.x, v.y, -v.z);
    }

    /// The geometry of one hang: the clutch point, the body rotation, the feet,
    /// the body's centre and the origin of its upright box.
    public record Placement(Vec3 clutch, Quaternionf rotation, Vec3 feet, Vec3 centre, Vec3 boxOrigin) {
        /// The rotation with the given yaw's [#yawOnly] turn taken back out.
        ///
        /// @param drawnYaw the body yaw, degrees
        public Quaternionf around(float drawnYaw) {
            // The yaw turn's inverse is applied on the right, so the result is the rotation left
            // after the yaw is taken out.
            return new Quaternionf(rotation).mul(yawOnly(drawnYaw, new Quaternionf()).conjugate());
        }
    }

    /// Hangs a body of the given height from the clutch. The feet sit `bandMid`
    /// of the height below it along the rotation's up axis. The centre sits
    /// half the height above the feet along that axis.
    ///
    /// @param clutch   the point the body hangs from
    /// @param rotation the body orientation
    /// @param height   the body height
    /// @param bandMid  the clutch's height above the feet as a fraction of the height
    /// @return the hang's clutch, rotation, feet, centre and box origin
    public static Placement hang(Vec3 clutch, Quaternionfc rotation, double height, double bandMid) {
        // Example: height 2, bandMid 0.75. The feet sit 1.5 below the clutch and the centre 0.5
        // below it, both along the rotated up axis.
        Vector3f toFeet = rotation.transform(new Vector3f(0.0F, (float) (-bandMid * height), 0.0F));
        Vector3f middle = rotation.transform(new Vector3f(0.0F, (float) ((0.5 - bandMid) * height), 0.0F));
        Vec3 centre = clutch.add(middle.x, middle.y, middle.z);
        // The box origin drops half the height straight down world y from the centre. It is the
        // base of an upright box, not a rotated one.
        return new Placement(clutch, new Quaternionf(rotation), clutch.add(toFeet.x, toFeet.y, toFeet.z), centre,
                centre.subtract(0.0, height * 0.5, 0.0));
    }

    /// An oriented box with a square cross-section, turned by the rotation
    /// about its centre.
    ///
    /// @param centre    the box's centre
    /// @param rotation  the box's orientation, local to world
    /// @param halfWidth the box's half-extent across
    /// @param height    the box's full height
    public record Box(Vec3 centre, Quaternionf rotation, double halfWidth, double height) {
        /// A world point in the box's local frame.
        ///
        /// @param world the point in world space
        public Vector3f local(Vec3 world) {
            Vector3f v = new Vector3f((float) (world.x - centre.x), (float) (world.y - centre.y),
                    (float) (world.z - centre.z));
            return new Quaternionf(rotation).conjugate().transform(v);
        }

        /// A local point mapped back to the world.
        ///
        /// @param local the point in the box's local frame
        public Vec3 world(Vector3f local) {
            Vector3f v = rotation.transform(new Vector3f(local));
            return centre.add(v.x, v.y, v.z);
        }

        /// Standard signed distance to the box: positive outside, negative inside.
        ///
        /// @param world the point in world space
        /// @return the signed distance
        public double depth(Vec3 world) {
            Vector3f l = local(world);
            double hh = height * 0.5;
            double qx = Math.abs(l.x) - halfWidth;
            double qy = Math.abs(l.y) - hh;
            double qz = Math.abs(l.z) - halfWidth;
            double outside = Math.sqrt(Math.pow(Math.max(qx, 0.0), 2) + Math.pow(Math.max(qy, 0.0), 2)
                    + Math.pow(Math.max(qz, 0.0), 2));
            // Inside, the largest negative axis gap gives the depth. Outside, that term is zero
            // and only the corner distance counts.
            return outside + Math.min(Math.max(qx, Math.max(qy, qz)), 0.0);
        }

        /// Whether a point lies within the box grown by a margin, tested in the
        /// box's own frame.
        ///
        /// @param world the point in world space
        /// @param grow  the margin
        public boolean contains(Vec3 world, double grow) {
            Vector3f l = local(world);
            return Math.abs(l.x) <= halfWidth + grow && Math.abs(l.z) <= halfWidth + grow
                    && Math.abs(l.y) <= height * 0.5 + grow;
        }

        /// The grip point and inward normal on the box, both in world space. For
        /// a non-zero side, the point lies on that side's face at `bandMid` of
        /// the height. For a zero side, it lies on the top face. Either way it is
        /// pressed in by `bite`, and its local z is `-forward` clamped to the
        /// box.
        ///
        /// @param side    the side's sign, zero for the top face
        /// @param forward the forward offset along the box
        /// @param bandMid the grip height as a fraction of the box height
        /// @param bite    how far the point is pressed in
        /// @param point   the anchor, written
        /// @param inward  the inward normal, unit, written
        public void grip(float side, double forward, double bandMid, double bite, Vector3f point, Vector3f inward) {
            float hw = (float) halfWidth;
            float hh = (float) (height * 0.5);
            // forward is negated to match the body-z mirror. The clamp keeps the point on the
            // face.
            float z = Mth.clamp((float) -forward, -hw, hw);
            Vector3f local;
            Vector3f normal;
            if (side != 0.0F) {
                float s = Math.signum(side);
                // bandMid 0 grips at the bottom edge, 0.5 at mid-height and 1 at the top. bite
                // moves the point inward from the face.
                local = new Vector3f(s * (hw - (float) bite), (float) (bandMid * height) - hh, z);
                // The normal points into the box, against the chosen side.
                normal = new Vector3f(-s, 0.0F, 0.0F);
            } else {
                local = new Vector3f(0.0F, hh - (float) bite, z);
                normal = new Vector3f(0.0F, -1.0F, 0.0F);
            }
            Vec3 world = world(local);
            point.set((float) world.x, (float) world.y, (float) world.z);
            // The normal is only rotated. It is a direction and takes no translation.
            rotation.transform(inward.set(normal));
        }
    }
}
