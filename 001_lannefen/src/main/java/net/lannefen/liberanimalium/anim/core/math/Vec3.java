package net.lannefen.liberanimalium.anim.core.math;

/**
 * An immutable point or direction in double precision, the engine's own vector so the rig code
 * needs no game classes. Operations return new vectors.
 */
public final class Vec3 {

    public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);

    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public Vec3 add(Vec3 o) {
        return new Vec3(x + o.x, y + o.y, z + o.z);
    }

    public Vec3 add(double dx, double dy, double dz) {
        return new Vec3(x + dx, y + dy, z + dz);
    }

    public Vec3 subtract(Vec3 o) {
        return new Vec3(x - o.x, y - o.y, z - o.z);
    }

    public Vec3 subtract(double dx, double dy, double dz) {
        return new Vec3(x - dx, y - dy, z - dz);
    }

    /** {@code o - this}: the vector from here to {@code o}. */
    public Vec3 vectorTo(Vec3 o) {
        return new Vec3(o.x - x, o.y - y, o.z - z);
    }

    public Vec3 scale(double k) {
        return new Vec3(x * k, y * k, z * k);
    }

    public Vec3 multiply(Vec3 o) {
        return new Vec3(x * o.x, y * o.y, z * o.z);
    }

    public Vec3 multiply(double kx, double ky, double kz) {
        return new Vec3(x * kx, y * ky, z * kz);
    }

    public Vec3 reverse() {
        return new Vec3(-x, -y, -z);
    }

    /** The unit vector along this one, or {@link #ZERO} when this is too short to have a direction. */
    public Vec3 normalize() {
        double length = Math.sqrt(x * x + y * y + z * z);
        return length < 1.0e-4 ? ZERO : new Vec3(x / length, y / length, z / length);
    }

    public double dot(Vec3 o) {
        return x * o.x + y * o.y + z * o.z;
    }

    public Vec3 cross(Vec3 o) {
        return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public double lengthSqr() {
        return x * x + y * y + z * z;
    }

    public double horizontalDistance() {
        return Math.sqrt(x * x + z * z);
    }

    public double horizontalDistanceSqr() {
        return x * x + z * z;
    }

    public double distanceTo(Vec3 o) {
        return Math.sqrt(distanceToSqr(o));
    }

    public double distanceToSqr(Vec3 o) {
        double dx = o.x - x, dy = o.y - y, dz = o.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = px - x, dy = py - y, dz = pz - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** The point {@code t} of the way from here to {@code to}. */
    public Vec3 lerp(Vec3 to, double t) {
        return new Vec3(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t);
    }

    /** Turned about the y axis by {@code radians} (counter-clockwise seen from above, x toward -z). */
    public Vec3 yRot(float radians) {
        double c = Math.cos(radians), s = Math.sin(radians);
        return new Vec3(x * c + z * s, y, z * c - x * s);
    }

    /** Turned about the x axis by {@code radians}. */
    public Vec3 xRot(float radians) {
        double c = Math.cos(radians), s = Math.sin(radians);
        return new Vec3(x, y * c + z * s, z * c - y * s);
    }

    /** Turned about the z axis by {@code radians}. */
    public Vec3 zRot(float radians) {
        double c = Math.cos(radians), s = Math.sin(radians);
        return new Vec3(x * c + y * s, y * c - x * s, z);
    }

    public Vec3 with(int axis, double value) {
        return switch (axis) {
            case 0 -> new Vec3(value, y, z);
            case 1 -> new Vec3(x, value, z);
            default -> new Vec3(x, y, value);
        };
    }

    /** The component on axis 0 (x), 1 (y) or 2 (z). */
    public double get(int axis) {
        return axis == 0 ? x : (axis == 1 ? y : z);
    }

    public boolean isFinite() {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0
                && Double.compare(v.z, z) == 0;
    }

    @Override
    public int hashCode() {
        long h = Double.doubleToLongBits(x);
        h = 31 * h + Double.doubleToLongBits(y);
        h = 31 * h + Double.doubleToLongBits(z);
        return (int) (h ^ (h >>> 32));
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
