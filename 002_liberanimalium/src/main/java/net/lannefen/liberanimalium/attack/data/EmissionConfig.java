package net.lannefen.liberanimalium.attack.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Delivery geometry: how a burst is laid out in space and shot. Every emitter carries one.
 * <ul>
 *   <li>{@code shape} — point | line | ring | disc | sphere | box</li>
 *   <li>{@code radius} — footprint size for line/ring/disc/sphere</li>
 *   <li>{@code spread} — per-axis jitter on (right, up, forward)</li>
 *   <li>{@code count} — burst size in one tick</li>
 *   <li>{@code rate_ticks} — ticks between bursts</li>
 *   <li>{@code direction} — forward | outward | inward (toward centre) | none</li>
 * </ul>
 */
public record EmissionConfig(String shape, float radius, List<Float> spread, int count, int rateTicks, String direction, float flare, String axis) {
    /**
     * Flare 0 means no radial splay.
     */
    public EmissionConfig(String shape, float radius, List<Float> spread, int count, int rateTicks, String direction) {
        this(shape, radius, spread, count, rateTicks, direction, 0.0f);
    }

    public EmissionConfig(String shape, float radius, List<Float> spread, int count, int rateTicks, String direction, float flare) {
        // Shorter forms always lay bursts around the fire direction.
        this(shape, radius, spread, count, rateTicks, direction, flare, "fire");
    }

    /** Burst axis: "fire" = the attack's spawn direction, "up" = world Y. */
    public static final String AXIS_FIRE = "fire";
    /**
     * axisOf compares only against "up", so any other axis string behaves as "fire".
     */
    public static final String AXIS_UP = "up";

    /**
     * sampleVelocity sends any direction string not listed here to the forward branch.
     */
    public static final String DIR_FORWARD = "forward";
    public static final String DIR_INWARD = "inward";
    public static final String DIR_OUTWARD = "outward";
    public static final String DIR_NONE = "none";

    /** A single zero-offset point fired forward; the default emission. */
    public static final EmissionConfig POINT_SINGLE = new EmissionConfig(
            "point", 0.0f,
            java.util.List.of(0f, 0f, 0f),
            1, 1, DIR_FORWARD);

    /**
     * Shape, direction and axis strings are not validated. An unknown shape samples like "point".
     * Radius defaults to 0.5 here but is 0 in POINT_SINGLE; "point" never reads it.
     */
    public static final Codec<EmissionConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("shape", "point").forGetter(EmissionConfig::shape),
            Codec.FLOAT.optionalFieldOf("radius", 0.5f).forGetter(EmissionConfig::radius),
            Codec.FLOAT.listOf().optionalFieldOf("spread", List.of(0f, 0f, 0f)).forGetter(EmissionConfig::spread),
            Codec.INT.optionalFieldOf("count", 1).forGetter(EmissionConfig::count),
            Codec.INT.optionalFieldOf("rate_ticks", 1).forGetter(EmissionConfig::rateTicks),
            Codec.STRING.optionalFieldOf("direction", DIR_FORWARD).forGetter(EmissionConfig::direction),
            Codec.FLOAT.optionalFieldOf("flare", 0.0f).forGetter(EmissionConfig::flare),
            Codec.STRING.optionalFieldOf("axis", AXIS_FIRE).forGetter(EmissionConfig::axis))
            .apply(i, EmissionConfig::new));

    /** The axis a burst is laid out around. {@code "up"} uses world Y instead of the fire direction. */
    private Vec3 axisOf(Vec3 direction) {
        return AXIS_UP.equals(axis) ? new Vec3(0, 1, 0) : direction;
    }

    /**
     * A sampled offset plus a launch delay in ticks. For every shape except {@code box}, a
     * positive {@code spread.z} becomes a random launch delay of up to {@code spread.z / speed};
     * the {@code box} shape uses {@code spread.z} as depth along the axis and has no delay.
     */
    public record OffsetSample(Vec3 offset, float delay) {}

    /**
     * Sample a spawn offset and its launch delay.
     *
     * @param speed the particle's forward speed (blocks/tick), used to turn {@code spread.z} into time;
     *              at or below 0.001 the delay is 0.
     */
    public OffsetSample sample(Vec3 direction, RandomSource random, float speed) {
        Vec3 axis = axisOf(direction);
        // "point", "box" and unknown shapes have no base offset; box gets its extent only from
        // spread.
        Vec3 base = switch (shape) {
            case "sphere" -> sampleSphere(random);
            case "disc" -> sampleDisc(axis, random);
            case "ring" -> sampleRing(axis, random);
            case "line" -> sampleLine(axis, random);
            default -> Vec3.ZERO;
        };
        // Spread may hold fewer than three entries. Missing axes count as 0 and extra entries are
        // ignored.
        float sx = spread.size() > 0 ? spread.get(0) : 0f;
        float sy = spread.size() > 1 ? spread.get(1) : 0f;
        float sz = spread.size() > 2 ? spread.get(2) : 0f;
        // Uniform in ±sx. For example, sx = 0.5 gives a sideways jitter between -0.5 and 0.5.
        double sd = (random.nextDouble() - 0.5) * 2 * sx;
        double su = (random.nextDouble() - 0.5) * 2 * sy;
        // One draw serves both uses: box maps it to depth within ±sz, other shapes to a delay in
        // 0..sz/speed.
        double r3 = random.nextDouble();
        // Jitter follows the burst axis, so with axis "up" the right and up jitter lie in the
        // horizontal plane.
        Vec3[] b = basis(axis);
        if ("box".equals(shape)) {
            // Box: z jitter is spatial depth along the axis, launched without delay.
            double sf = (r3 - 0.5) * 2 * sz;
            Vec3 offset = base.add(b[0].scale(sd)).add(b[1].scale(su)).add(b[2].scale(sf));
            return new OffsetSample(offset, 0f);
        }
        // Other shapes turn z jitter into a launch delay instead of depth.
        float delay = (sz > 0f && speed > 1e-3f) ? (float) (r3 * sz / speed) : 0f;
        Vec3 offset = base.add(b[0].scale(sd)).add(b[1].scale(su));
        return new OffsetSample(offset, delay);
    }

    /** Convenience: offset only, no timestamp (delay is discarded). */
    public Vec3 sampleOffset(Vec3 direction, RandomSource random) {
        // Speed 0 forces the delay to 0. The offset is unaffected because the same random draws
        // are made either way.
        return sample(direction, random, 0f).offset();
    }

    /**
     * Velocity for a particle launched at {@code offset}. The {@code direction} mode decides the
     * base direction, scaled to {@code speed}; for {@code forward}, a non-zero {@code flare} adds a
     * radial component of {@code speed * flare} pointing away from the axis, so the sheet widens.
     */
    public Vec3 sampleVelocity(Vec3 offset, Vec3 direction, float speed) {
        // With axis "up", forward launches go along world Y, not the fire direction.
        direction = axisOf(direction);
        Vec3 axis = switch (this.direction) {
            // Inward and outward depend on the offset alone. A zero offset (point, no spread) ends
            // with zero velocity below.
            case DIR_INWARD -> offset.scale(-1);
            case DIR_OUTWARD -> offset;
            case DIR_NONE -> Vec3.ZERO;
            default -> direction; // forward
        };
        // Guards normalize() against a zero vector. "none" always returns here.
        if (axis.lengthSqr() < 1e-8) return Vec3.ZERO;
        Vec3 launch = axis.normalize().scale(speed);
        // Radial splay: outward flight w.r.t. the burst centre, perpendicular to the forward ray.
        if (flare != 0f && DIR_FORWARD.equals(this.direction) && launch != Vec3.ZERO) {
            Vec3 fwd = axis.normalize();
            // Strips the forward part of the offset. For example, offset (1,0,2) with forward
            // (0,0,1) leaves radial (1,0,0).
            Vec3 radial = offset.subtract(fwd.scale(offset.dot(fwd)));
            // An offset on the axis has no outward direction, so the launch is left plain.
            if (radial.lengthSqr() < 1e-8) return launch;
            // The added part has magnitude speed * flare, so total speed exceeds speed. For
            // example, speed 1 and flare 0.5 add 0.5 sideways. A negative flare pulls toward the
            // axis.
            launch = launch.add(radial.normalize().scale(speed * flare));
        }
        return launch;
    }

    /**
     * Uniform inside the ball: acos spreads directions evenly over the sphere, and cbrt keeps
     * density even with radius. Laid out in world axes and ignores the burst axis.
     */
    private Vec3 sampleSphere(RandomSource random) {
        double u = random.nextDouble() * Math.PI * 2;
        double v = Math.acos(2 * random.nextDouble() - 1);
        double r = radius * Math.cbrt(random.nextDouble());
        double sv = Math.sin(v);
        return new Vec3(r * sv * Math.cos(u), r * sv * Math.sin(u), r * Math.cos(v));
    }

    private Vec3 sampleDisc(Vec3 direction, RandomSource random) {
        Vec3[] b = basis(direction);
        double ang = random.nextDouble() * Math.PI * 2;
        // The sqrt keeps points evenly spread over the disc area instead of bunching at the
        // centre.
        double r = radius * Math.sqrt(random.nextDouble());
        return b[0].scale(Math.cos(ang) * r).add(b[1].scale(Math.sin(ang) * r));
    }

    // Points along the right axis of the basis, within ±radius.
    private Vec3 sampleLine(Vec3 direction, RandomSource random) {
        Vec3[] b = basis(direction);
        double offset = (random.nextDouble() * 2 - 1) * radius;
        return b[0].scale(offset);
    }

    private Vec3 sampleRing(Vec3 direction, RandomSource random) {
        Vec3[] b = basis(direction);
        double ang = random.nextDouble() * Math.PI * 2;
        // Always exactly radius from the centre, in the plane perpendicular to the axis.
        return b[0].scale(Math.cos(ang) * radius).add(b[1].scale(Math.sin(ang) * radius));
    }

    /** An orthonormal basis around {@code direction}: {right, up, forward}. */
    private static Vec3[] basis(Vec3 direction) {
        // A zero direction falls back to +Z so normalize() is never called on zero.
        Vec3 fwd = direction.lengthSqr() < 1e-8 ? new Vec3(0, 0, 1) : direction.normalize();
        // A near-vertical forward would make the cross product with world up vanish, so it
        // switches to X.
        Vec3 ref = Math.abs(fwd.y) > 0.99 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        // For forward (0,0,1) this gives right (-1,0,0) and then up (0,1,0).
        Vec3 right = fwd.cross(ref).normalize();
        Vec3 up = right.cross(fwd).normalize();
        return new Vec3[]{right, up, fwd};
    }
}
