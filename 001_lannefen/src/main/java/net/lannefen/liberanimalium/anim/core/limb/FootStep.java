package net.lannefen.liberanimalium.anim.core.limb;

import net.lannefen.liberanimalium.anim.core.math.Vec3;

/**
 * One leg's step decisions: when to swing, where to land, where to hold.
 *
 * <p>State: pin (the settled sole), mode (PINNED holds the foot on the pin; PACED swings the sole from start to target), lift (arc height), sole (IK target); tick clocks count ticks since landing and lift.
 */
public final class FootStep {

    public enum Mode { PINNED, PACED }

    public enum Trigger { NONE, DISTANCE, LEASH, SUPPORT, GAIT }

    public Vec3 pin;
    public Mode mode = Mode.PINNED;
    public Trigger trigger = Trigger.NONE;   /** What started the step. */
    public Vec3 sole;            /** IK target point this frame (pin or mid-swing sample). */
    public double lift;          /** Current foot lift for IK (0 unless swinging). */
    public double progress;      /** Paced swing progress [0,1]. */
    /**
     * 1048576 (1 << 20) parks a clock; tickClocks() saturates there. Only values below RECORD are
     * recorded as lengths.
     */
    public int sinceLanded = 1048576;
    public int sinceLift = 1048576;
    public int stanceTicks;
    public int swingTicks;
    private boolean radiusCrossed;

    public Vec3 start;
    public Vec3 target;

    /** Lands the foot on a point. */
    public void place(Vec3 solePoint) {
        pin = solePoint; sole = solePoint; mode = Mode.PINNED; lift = 0.0D; progress = 0.0D;
    }

    /** Frees the foot. */
    public void release() {
        // pin is null, so grounded() is false even though mode reads PINNED.
        pin = null; sole = null; mode = Mode.PINNED; lift = 0.0D; progress = 0.0D;
    }

    /** Pinned and not swinging. */
    public boolean grounded() { return pin != null && mode == Mode.PINNED; }

    public void tickClocks() {
        if (sinceLanded < 1048576) sinceLanded++;
        if (sinceLift < 1048576) sinceLift++;
    }

    /**
     * Step verdict for a resting leg.
     *
     * <p>Fires beyond the radius when the pair is down and rested, beyond the leash when the pair is down, always on support loss.
     */
    public Trigger trigger(Vec3 home, double radius, double leash, boolean supported,
                                  boolean pairDown, boolean pairRested) {
        // Support loss fires regardless of distance or partner state.
        if (!supported) return Trigger.SUPPORT;
        // pin must be non-null on this path.
        double dist = horizontal(pin, home);
        if (dist > leash && pairDown) return Trigger.LEASH;
        if (dist > radius && pairDown && pairRested) return Trigger.DISTANCE;
        return Trigger.NONE;
    }

    /** Step verdict along travel; GAIT releases a pinned foot behind its radius when the adjacent legs are down and rested. */
    public Trigger stray(Vec3 home, Vec3 travel, double radius, double leash, boolean supported,
                         boolean adjacentDown, boolean adjacentRested) {
        if (!supported) return Trigger.SUPPORT;
        double speed = Math.hypot(travel.x, travel.z);
        double retro, lateral;
        // Without travel, the whole offset counts as behind and lateral is 0.
        if (speed < 1.0e-6) { retro = horizontal(pin, home); lateral = 0; }
        else {
            double dx = pin.x - home.x, dz = pin.z - home.z;
            // The value is negative when the pin is ahead of home.
            retro = -(dx * travel.x + dz * travel.z) / speed;               /** Distance behind home along travel. */
            // The cross product over speed gives the perpendicular distance from the travel line.
            lateral = Math.abs(dx * travel.z - dz * travel.x) / speed;
        }
        /** Latch the stance clock on the first radius breach since landing. */
        if (retro > radius && !radiusCrossed && sinceLanded < FootStep.RECORD) {
            radiusCrossed = true; stanceTicks = sinceLanded;
        }
        // The leash fires without checking adjacent legs.
        if (retro > leash || lateral > leash) return Trigger.LEASH;
        if (retro > radius && adjacentDown && adjacentRested) return Trigger.GAIT;
        return Trigger.NONE;
    }

    /** Ticks the pair should wait after landing: half the difference between stance and swing length. */
    public int trotWait() { return Math.max(0, (stanceTicks - swingTicks) / 2); }

    /** Half stride at this body speed, clamped to [floor*reach, share*reach]. */
    public static double half(GaitSpec g, double reach, double speed) {
        return half(g, reach, reach, speed);
    }

    /** Half stride with separate reaches for the floor and the cap. */
    public static double half(GaitSpec g, double floorReach, double capReach, double speed) {
        // The floor is applied last, so it wins over the cap. With DEFAULT, reach 1 and speed 0.1:
        // trot is 0.8, inside [0.4, 0.85], giving 0.8.
        double trot = speed * g.strideTicks() / 2.0;
        return Math.max(g.strideFloor() * floorReach, Math.min(g.strideShare() * capReach, trot));
    }

    /** Home led by the lead ticks of home velocity, the lead capped at leadMax. */
    public static Vec3 led(GaitSpec g, Vec3 home, Vec3 homeVel, double leadMax) {
        double lx = homeVel.x * g.leadTicks(), lz = homeVel.z * g.leadTicks();
        double m = Math.hypot(lx, lz);
        // The lead is scaled down keeping its direction.
        if (m > leadMax) { lx *= leadMax / m; lz *= leadMax / m; }
        return new Vec3(home.x + lx, home.y, home.z + lz);
    }

    /** Landing target a half stride ahead along body motion; without motion, home itself. */
    public static Vec3 ahead(Vec3 home, Vec3 homeVel, double half) {
        double speed = Math.hypot(homeVel.x, homeVel.z);
        // Returns the same home instance.
        if (speed < 1.0e-6) return home;
        return new Vec3(home.x + homeVel.x / speed * half, home.y, home.z + homeVel.z / speed * half);
    }

    /** Travel along d before |h + t*d| reaches the reach: the positive root, 0 when there is none. */
    public static double along(double hx, double hz, double dx, double dz, double reach) {
        // This solves |h + t*d| = reach and takes d as a unit vector. Example: h = (0.5, 0), d =
        // (1, 0), reach 1 gives c = 1 and a root of 0.5.
        double hd = hx * dx + hz * dz;
        double c = hd * hd + reach * reach - (hx * hx + hz * hz);
        if (c <= 0) return 0;
        return Math.max(0, -hd + Math.sqrt(c));
    }

    /**
     * Leash widened for the stride.
     *
     * <p>At least the zone leash and the midpoint between the radius and the full stride (half plus radius), capped at {@code cap}.
     */
    public static double strideLeash(GaitSpec g, double zone, double radius, double half, double cap) {
        // The cap is applied last and wins. Example: radius 0.4 and half 0.8 give 1.0. DEFAULT
        // zone 0.6 gives a zone leash of 1.2, so 1.2 is used before the cap.
        return Math.min(Math.max(FootStep.leash(g, zone), radius + (half + radius) / 2.0), cap);
    }

    /** Leash from the zone radius. */
    public static double leash(GaitSpec g, double zone) { return zone * g.leashShare(); }

    /** Maximum lead from the zone radius. */
    public static double leadMax(GaitSpec g, double zone) { return zone * g.leadShare(); }

    /** Holds the sole on the pin. */
    public void hold() { sole = pin; }

    /** Starts a paced swing from the pin to {@code target}. */
    public void begin(Vec3 target, Trigger why) {
        mode = Mode.PACED; trigger = why;
        // pin stays set during the swing; grounded() is false only because mode is PACED.
        start = pin; this.target = target; progress = 0.0D;
        sinceLift = 0; sole = pin; lift = 0.0D;
    }

    /** Moves the paced target toward a fresher estimate by {@code rate}. */
    public void retarget(Vec3 estimate, double rate) {
        // A rate of 1 jumps to the estimate; 0 keeps the old target.
        target = target.add(estimate.subtract(target).scale(rate));
    }

    /** Carries the swing points with the body: rotated about {@code pivot} by the yaw delta, then moved by {@code bodyVel}. */
    public void carry(Vec3 bodyVel, double yawDeltaRad, Vec3 pivot) {
        // A pinned foot stays fixed in the world.
        if (mode != Mode.PACED) return;
        if (start != null) start = carryPoint(start, bodyVel, yawDeltaRad, pivot);
        if (target != null) target = carryPoint(target, bodyVel, yawDeltaRad, pivot);
        if (sole != null) sole = carryPoint(sole, bodyVel, yawDeltaRad, pivot);
    }

    private static Vec3 carryPoint(Vec3 pt, Vec3 vel, double yawDeltaRad, Vec3 pivot) {
        Vec3 p = pt;
        // Near-zero yaw skips the rotation. yRot takes a float angle.
        if (pivot != null && Math.abs(yawDeltaRad) > 1.0e-6) {
            Vec3 rel = p.subtract(pivot);
            p = pivot.add(rel.yRot((float) yawDeltaRad));
        }
        return vel != null ? p.add(vel) : p;
    }

    /** Advances the swing one tick along a smoothstep arc; true once the foot touched down. */
    public boolean advance(GaitSpec g, double liftHeight, double homeSpeed) {
        return moveTo(paced(g, homeSpeed), liftHeight);
    }

    /** Advances the swing one tick, limited so the swing takes at least {@code minTicks}; true once the foot touched down. */
    public boolean advance(GaitSpec g, double liftHeight, double homeSpeed, int minTicks) {
        // The 0.05 floor keeps a zero-length swing from dividing by zero.
        double dist = Math.max(horizontal(start, target), 0.05D);
        /** Distance this tick: the pace, but no more than dist / minTicks. */
        double travel = Math.min(pace(g, dist, homeSpeed), dist / minTicks);
        return moveTo(progress + travel / dist, liftHeight);
    }

    /** Ticks a swing over {@code dist} takes at the pace, at least {@code minTicks}. */
    public static double swingTicks(GaitSpec g, double dist, double homeSpeed, int minTicks) {
        double d = Math.max(dist, 0.05D);
        return Math.max(d / pace(g, d, homeSpeed), (double) minTicks);
    }

    private static double pace(GaitSpec g, double dist, double homeSpeed) {
        /** Largest of the step speed, the distance over step ticks, and a share of the home speed. */
        return Math.max(Math.max(g.stepSpeed(), dist / g.stepTicks()), g.paceShare() * homeSpeed);
    }

    private double paced(GaitSpec g, double homeSpeed) {
        double dist = Math.max(horizontal(start, target), 0.05D);
        return progress + pace(g, dist, homeSpeed) / dist;
    }

    private boolean moveTo(double to, double liftHeight) {
        // Clamped so an overshoot lands exactly on the target.
        progress = Math.min(1.0D, to);
        /** Smoothstep swing curve. */
        double s = progress * progress * (3.0D - 2.0D * progress);
        sole = start.lerp(target, s);
        // The lift peaks at liftHeight when s = 0.5.
        lift = liftHeight * 4.0D * s * (1.0D - s);
        if (progress >= 1.0D) {
            place(target);
            /** Record the swing length unless the lift clock is parked. */
            if (sinceLift < FootStep.RECORD) swingTicks = sinceLift;
            // Reset so the next stance can latch its length again.
            sinceLanded = 0; radiusCrossed = false;
            return true;
        }
        return false;
    }

    /** Horizontal (XZ) distance between two points. */
    public static double horizontal(Vec3 a, Vec3 b) { return Math.hypot(a.x - b.x, a.z - b.z); }

    /** Clock age below which stance and swing lengths are recorded. */
    private static final int RECORD = 1 << 19;
}
