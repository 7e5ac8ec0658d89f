package net.lannefen.liberanimalium.body.grip;

import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/// A swing point: a damped spring pulls a bob toward a rest point. It is
/// integrated in four substeps per step. Each substep holds the bob at the rest
/// point's distance from the hips, within the spec's angle limits.
public final class GripHang {
    /// The bob's position, and the previous step's for interpolation.
    private Vec3 bob = Vec3.ZERO;
    private Vec3 bobO = Vec3.ZERO;
    /// The bob's velocity.
    private Vec3 velocity = Vec3.ZERO;
    /// The hips at this step and the previous one.
    private Vec3 hips = Vec3.ZERO;
    private Vec3 hipsO = Vec3.ZERO;
    /// The rest point at this step and the previous one.
    private Vec3 rest = Vec3.ZERO;
    private Vec3 restO = Vec3.ZERO;
    /// The rest turn at this step and the previous one.
    private final Quaternionf restTurn = new Quaternionf();
    private final Quaternionf restTurnO = new Quaternionf();
    /// The limit frame's down and right axes of the last step.
    private final Vector3f limitDown = new Vector3f(0.0F, -1.0F, 0.0F);
    private final Vector3f limitRight = new Vector3f(1.0F, 0.0F, 0.0F);
    /// Whether the bob has been seeded.
    private boolean started;
    /// The steps taken since the last seeding.
    private int stepped;

    /// Seeds the bob at rest at the grip.
    public void start(Vec3 grip, Vec3 hips) {
        // Previous and current are set equal, so the first interpolation after seeding does not
        // jump.
        this.bobO = grip;
        this.bob = grip;
        this.velocity = Vec3.ZERO;
        this.hipsO = hips;
        this.hips = hips;
        this.restO = grip;
        this.rest = grip;
        this.stepped = 0;
        this.started = true;
    }

    public boolean started() {
        return started;
    }

    public Vec3 pivot(float partialTick) {
        return bobO.lerp(bob, partialTick);
    }

    /// The hips, interpolated between the last two steps.
    public Vec3 hips(float partialTick) {
        return hipsO.lerp(hips, partialTick);
    }

    /// The interpolated rest turn, swung about the hips by the rotation that
    /// takes the rest point's line onto the bob's line. The unswung turn is
    /// returned when either line is degenerate.
    public Quaternionf turn(float partialTick) {
        Quaternionf turn = new Quaternionf(restTurnO).slerp(restTurn, partialTick);
        Vec3 h = hips(partialTick);
        Vec3 still = restO.lerp(rest, partialTick).subtract(h);
        Vec3 line = pivot(partialTick).subtract(h);
        if (line.lengthSqr() < 1.0E-8 || still.lengthSqr() < 1.0E-8) {
            return turn;
        }
        // rotationTo takes the shortest arc from the rest line to the bob line.
        Quaternionf swing = new Quaternionf().rotationTo(
                new Vector3f((float) still.x, (float) still.y, (float) still.z),
                new Vector3f((float) line.x, (float) line.y, (float) line.z));
        // The swing multiplies from the left, so it is applied in world space after the rest turn.
        return swing.mul(turn);
    }

    /// The hips' movement over the last step.
    public Vec3 carrier() {
        return hips.subtract(hipsO);
    }

    /// The bob's velocity.
    public Vec3 velocity() {
        return velocity;
    }

    /// Advances the bob one step. Hips, rest point and limit frame are
    /// interpolated from the previous step to these ones across four
    /// substeps.
    ///
    /// @param hips     the anchor the bob hangs from
    /// @param rest     the point the spring pulls toward
    /// @param restTurn the turn at rest
    /// @param down     the limit frame's down axis
    /// @param right    the limit frame's right axis
    /// @param physics  the spring's tunables
    /// @param limits   the angle limits
    public void step(Vec3 hips, Vec3 rest, Quaternionfc restTurn, Vector3fc down, Vector3fc right,
                     PhysicsSheet.Grip physics, GripSpec limits) {
        // An unseeded bob starts at the rest point, not at a grip.
        if (!started) {
            start(rest, hips);
        }
        // A jump of more than 16 blocks is not velocity: reseed at the rest point.
        boolean jumped = stepped > 0 && hips.distanceToSqr(this.hips) > 256.0;
        if (jumped) {
            start(rest, hips);
        }
        Vec3 hipsWas = this.hips;
        Vec3 restWas = this.rest;
        Vector3f downWas = new Vector3f(limitDown);
        Vector3f rightWas = new Vector3f(limitRight);
        // On the first step the previous values equal the new ones, so the substeps do not blend
        // from seed or default values such as the default limit frame.
        if (stepped == 0) {
            hipsWas = hips;
            restWas = rest;
            this.restTurn.set(restTurn);
            downWas.set(down);
            rightWas.set(right);
        } else if (stepped == 1) {
            // On the second step the velocity is seeded with the hips' movement, so the bob moves
            // off with its carrier instead of lagging from rest.
            this.velocity = hips.subtract(hipsWas);
        }
        stepped++;
        this.bobO = this.bob;
        this.hipsO = hipsWas;
        this.restO = restWas;
        this.restTurnO.set(this.restTurn);
        this.hips = hips;
        this.rest = rest;
        this.restTurn.set(restTurn);
        this.limitDown.set(down);
        this.limitRight.set(right);
        Vec3 carrier = hips.subtract(hipsWas);
        double rate = physics.swingRate();
        double stiffness = rate * rate;
        double damping = 2.0 * physics.swingDamping() * rate;
        // Velocity is per step, and four substeps of 0.25 make one step.
        double dt = 0.25;
        // The limit frame of each substep, written in place.
        Vector3f stepDown = new Vector3f();
        Vector3f stepRight = new Vector3f();
        for (int i = 0; i < GripTuning.SPRING_STEPS; i++) {
            double share = (i + 1) * dt;
            Vec3 from = hipsWas.lerp(hips, share);
            Vec3 held = restWas.lerp(rest, share);
            downWas.lerp(down, (float) share, stepDown);
            rightWas.lerp(right, (float) share, stepRight);
            // The pull uses the rest point at the start of the substep. The damping acts on
            // velocity relative to the hips' movement, so a bob carried along is not braked.
            Vec3 pull = restWas.lerp(rest, i * dt).subtract(bob).scale(stiffness)
                    .subtract(velocity.subtract(carrier).scale(damping));
            velocity = velocity.add(pull.scale(dt));
            Vec3 next = bob.add(velocity.scale(dt));
            // Keep the bob at the rest point's distance from the hips, within the limits.
            double length = held.distanceTo(from);
            Vec3 line = next.subtract(from);
            if (length > 1.0E-6 && line.lengthSqr() > 1.0E-12) {
                next = from.add(limited(line.normalize(), stepDown, stepRight, limits)
                        .scale(length));
            } else {
                // With no usable length or direction the bob snaps to the rest point.
                next = held;
            }
            // The velocity is the constrained move over the substep.
            velocity = next.subtract(bob).scale(1.0 / dt);
            bob = next;
        }
    }

    /// Clamps a unit direction to the spec's limits. Pitch is measured from the
    /// down axis toward down × right, bounded by the forward and back limits.
    /// The sideways angle is bounded by the side limit.
    ///
    /// @param direction the unit direction
    /// @param down      the frame's down axis
    /// @param right     the frame's right axis
    /// @param limits    the limits, degrees
    static Vec3 limited(Vec3 direction, Vector3fc down, Vector3fc right, GripSpec limits) {
        Vec3 d = new Vec3(down.x(), down.y(), down.z()).normalize();
        // t is down × right and s is t × down, which gives an orthonormal frame when down and
        // right are not parallel.
        Vec3 t = d.cross(new Vec3(right.x(), right.y(), right.z()));
        if (t.lengthSqr() < 1.0E-12) {
            // Degenerate frame: down lies along right.
            return direction;
        }
        t = t.normalize();
        Vec3 s = t.cross(d);
        double a = direction.dot(d);
        double b = direction.dot(t);
        double c = direction.dot(s);
        // Pitch lies in the down–t plane and the side angle is the tilt out of it. Forward limits
        // give negative pitch, back limits positive.
        double pitch = Math.atan2(b, a);
        double side = Math.atan2(c, Math.sqrt(a * a + b * b));
        double p = Math.max(-Math.toRadians(limits.forward()), Math.min(Math.toRadians(limits.back()), pitch));
        double widest = Math.toRadians(limits.side());
        double q = Math.max(-widest, Math.min(widest, side));
        // An unclamped direction is returned exactly, so rebuilding it adds no rounding.
        if (p == pitch && q == side) {
            return direction;
        }
        // This rebuilds a unit vector from the clamped angles in the same frame.
        return d.scale(Math.cos(q) * Math.cos(p))
                .add(t.scale(Math.cos(q) * Math.sin(p)))
                .add(s.scale(Math.sin(q)));
    }

}
