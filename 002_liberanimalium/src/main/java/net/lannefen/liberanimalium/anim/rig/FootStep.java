package net.lannefen.liberanimalium.anim.rig;

import net.minecraft.world.phys.Vec3;

/**
 * The animated state for one foot: either pinned to a planted point or
 * paced along a swing from {@link #start} to {@link #target}.
 * Kept GL-free and entity-free.
 */
public final class FootStep {

    /** How this foot is currently positioned. */
    public enum Mode {
        /** Planted at {@link #pin}. */
        PINNED,

        /** Swinging from {@link #start} toward {@link #target}. */
        PACED
    }

    /** Why a foot left its position. {@link #NONE} launches nothing. */
    public enum Trigger {
        /**
         * Never returned together with a launch; stray() and trigger() both use it to mean "stay
         * put".
         */
        NONE,
        /**
         * The pin is past the step radius from home, and the neighbours are down and have rested.
         */
        DISTANCE,
        /**
         * The pin is past the rescue leash. Only the neighbours being down is required, not
         * rested, so a stretched foot moves sooner.
         */
        LEASH,
        /** The foot's current support is gone. */
        SUPPORT,
        /**
         * Gait hop: the pin has fallen past the radius behind home along the travel direction.
         */
        GAIT
    }

    /** Current mode. */
    public Mode mode = Mode.PINNED;
    /** The trigger that launched the most recent step. */
    public Trigger trigger = Trigger.NONE;
    /** The planted point. Null before the first placement and after a release. */
    public Vec3 pin;
    /** {@code PACED}: swing origin, set at launch. */
    public Vec3 start;
    /** {@code PACED}: swing goal, set at launch and adjusted in flight. */
    public Vec3 target;
    /** The foot's current world position. */
    public Vec3 sole;
    /** 0 just launched; {@code >= 1} landed. */
    public double progress;
    /** Current vertical clearance, 0 at both ends of the swing. */
    public double lift;
    /** Ticks since this foot was last planted, saturating at {@code 0x100000}. */
    public int sinceLanded = 0x100000;
    /** Ticks since this foot last left the ground, saturating at {@code 0x100000}. */
    public int sinceLift = 0x100000;
    /**
     * The length of the last stance: ticks from touchdown until the pin first
     * fell behind the step radius.
     */
    public int stanceTicks;
    /** The length of the last swing, in ticks. */
    public int swingTicks;
    /**
     * Set once {@link #stanceTicks} has been recorded for the current stance,
     * cleared on landing.
     */
    private boolean radiusCrossed;

    /** Pins the foot to a planted point. */
    public void place(Vec3 solePoint) {
        // Leaves the landing clock, the trigger and the swing ends alone; moveTo() resets
        // sinceLanded itself after calling this.
        pin = sole = solePoint;
        mode = Mode.PINNED;
        lift = progress = 0;
    }

    /** Clears the foot's placement and resets it to pinned. */
    public void release() {
        // After this, grounded() is false because pin is null, and trigger() or stray() would fail
        // on the null pin until place() runs again.
        pin = sole = null;
        mode = Mode.PINNED;
        lift = progress = 0;
    }

    /** Whether the foot is planted, i.e. has a pin and is not swinging. */
    public boolean grounded() {
        return pin != null && mode == Mode.PINNED;
    }

    /** Advances both clocks by one tick, saturating at their cap. */
    public void tickClocks() {
        // The cap keeps the counters from overflowing. Values at or above 0x80000 are read
        // elsewhere as "no real measurement".
        if (sinceLanded < 0x100000) sinceLanded++;
        if (sinceLift < 0x100000) sinceLift++;
    }

    /**
     * The trigger for an ordinary hop.
     *
     * @param home       this foot's current home position
     * @param radius     the step radius for this foot
     * @param leash      the rescue leash, in blocks
     * @param supported  whether the foot's current support still exists
     * @param pairDown   whether the neighbouring feet are planted
     * @param pairRested whether those feet have rested since landing
     */
    public Trigger trigger(Vec3 home, double radius, double leash,
            boolean supported, boolean pairDown, boolean pairRested) {
        // Lost support wins over any distance and needs no neighbour. Past this point pin must be
        // non-null.
        if (!supported) return Trigger.SUPPORT;
        double d = horizontal(pin, home);
        // The leash is checked before the radius, so a far-strayed foot reports LEASH even when
        // DISTANCE also holds.
        if (d > leash && pairDown) return Trigger.LEASH;
        if (d > radius && pairDown && pairRested) return Trigger.DISTANCE;
        return Trigger.NONE;
    }

    /**
     * The trigger for a gait hop, measured along the travel direction: a pin
     * past the leash behind or sideways is rescued at once, and a pin past
     * the radius behind steps once its neighbours are down and rested.
     */
    public Trigger stray(Vec3 home, Vec3 travel, double radius, double leash,
            boolean supported, boolean adjacentDown, boolean adjacentRested) {
        if (!supported) return Trigger.SUPPORT;
        // How far the pin lies behind the home along travel, and how far to
        // the side; without travel the plain horizontal distance is used.
        double tLen = Math.hypot(travel.x, travel.z);
        double fwd, side;
        // With no travel direction, the sideways distance is 0, so only the plain distance can
        // reach the leash.
        if (tLen < 1e-6) {
            fwd = horizontal(pin, home);
            side = 0;
        } else {
            double ax = pin.x - home.x, az = pin.z - home.z;
            // Positive means behind. With travel (1,0) and the pin 0.5 behind home on x: ax =
            // -0.5, so fwd = 0.5.
            fwd = -(ax * travel.x + az * travel.z) / tLen;
            side = Math.abs(ax * travel.z - az * travel.x) / tLen;
        }
        // Record the stance length the first time the pin falls past the radius.
        if (fwd > radius && !radiusCrossed && sinceLanded < 0x80000) {
            radiusCrossed = true;
            stanceTicks = sinceLanded;
        }
        // Neither a sideways nor a backward leash breach waits for the neighbours.
        if (fwd > leash || side > leash) return Trigger.LEASH;
        if (fwd > radius && adjacentDown && adjacentRested) return Trigger.GAIT;
        return Trigger.NONE;
    }

    /**
     * Ticks the pair partner should stay planted before this foot lifts:
     * half the difference between the last stance and the last swing.
     */
    public int trotWait() {
        // Stance 20 and swing 8 give 6 ticks. Integer division truncates, and a swing longer than
        // the stance gives 0.
        return Math.max(0, (stanceTicks - swingTicks) / 2);
    }

    /** {@link #half(GaitSpec, double, double, double)} with one reach for floor and cap. */
    public static double half(GaitSpec g, double reach, double speed) {
        return half(g, reach, reach, speed);
    }

    /**
     * The planned half-travel of a step: half of {@code speed} over
     * {@code strideTicks}, capped at {@code strideShare * capReach} and
     * floored at {@code strideFloor * floorReach}.
     */
    public static double half(GaitSpec g, double floorReach, double capReach, double speed) {
        // With the defaults, speed 0.1 and reach 1: need 0.8, cap 0.85, floor 0.4, result 0.8. The
        // floor is applied last, so it wins over a smaller cap.
        double need = speed * g.strideTicks() / 2;
        return Math.max(g.strideFloor() * floorReach,
                Math.min(g.strideShare() * capReach, need));
    }

    /**
     * Home pushed ahead by leadTicks of horizontal velocity, with the push clamped to leadMax and
     * y kept. For example, velocity x 0.2 over 4 ticks gives 0.8, clamped to 0.6 when leadMax is
     * 0.6.
     */
    public static Vec3 led(GaitSpec g, Vec3 home, Vec3 homeVel, double leadMax) {
        double lx = homeVel.x * g.leadTicks(), lz = homeVel.z * g.leadTicks();
        double len = Math.hypot(lx, lz);
        if (len > leadMax) { lx *= leadMax / len; lz *= leadMax / len; }
        return new Vec3(home.x + lx, home.y, home.z + lz);
    }

    /**
     * Home moved half blocks along the horizontal heading. Below 1e-6 speed the same home instance
     * is returned.
     */
    public static Vec3 ahead(Vec3 home, Vec3 homeVel, double half) {
        double len = Math.hypot(homeVel.x, homeVel.z);
        if (len < 1.0e-6) return home;
        return new Vec3(home.x + homeVel.x / len * half, home.y,
                home.z + homeVel.z / len * half);
    }

    /**
     * The distance t >= 0 along (dx,dz) from offset (hx,hz) to the circle of radius reach. This
     * assumes (dx,dz) is unit length. From the origin with reach 2, t is 2. The result is 0 when
     * the line misses the circle or crosses it only behind the start.
     */
    public static double along(double hx, double hz, double dx, double dz, double reach) {
        double d = hx * dx + hz * dz;
        double disc = d * d + reach * reach - (hx * hx + hz * hz);
        return disc <= 0 ? 0 : Math.max(0, -d + Math.sqrt(disc));
    }

    /**
     * The rescue leash for a stride: at least the zone leash and
     * {@code radius + (half + radius) / 2}, but never more than {@code cap}.
     */
    public static double strideLeash(GaitSpec g, double zone, double radius, double half, double cap) {
        // Zone 0.6 with leashShare 2 gives 1.2. Radius 0.3 and half 0.8 give 0.85, so 1.2 is used
        // unless cap is smaller. The cap is applied last.
        return Math.min(Math.max(leash(g, zone), radius + (half + radius) / 2), cap);
    }

    /** The inside-zone leash. */
    public static double leash(GaitSpec g, double zone) {
        return zone * g.leashShare();
    }

    /**
     * The longest lead led() may add to a home: zone times leadShare.
     */
    public static double leadMax(GaitSpec g, double zone) {
        return zone * g.leadShare();
    }

    /** Parks the sole on the pin. */
    public void hold() {
        sole = pin;
    }

    /**
     * Launches this foot from its pin toward {@code target}.
     *
     * @param target the point to swing to
     * @param why    the {@link Trigger} that launched it
     */
    public void begin(Vec3 target, Trigger why) {
        // The pin stays set through the swing; grounded() turns false only through mode. Both the
        // pin and target must be non-null, because moveTo() interpolates between them.
        mode = Mode.PACED;
        trigger = why;
        start = pin;
        this.target = target;
        progress = 0;
        sinceLift = 0;
        sole = pin;
        lift = 0;
    }

    /**
     * Pulls the in-flight swing {@link #target} toward a fresh
     * {@code estimate} by {@code rate}. The swing {@link #start} is left as is.
     *
     * @param estimate the measured surface point the target tracks
     * @param rate     the per-tick blend toward the estimate
     */
    public void retarget(Vec3 estimate, double rate) {
        // A rate of 0 keeps the target and 1 snaps it to the estimate. Each tick with 0.5 halves
        // the remaining gap.
        target = target.add(estimate.subtract(target).scale(rate));
    }

    /**
     * Carries an in-flight swing through the body's motion: {@code start},
     * {@code target} and {@code sole} are rotated by {@code yawDeltaRad}
     * about {@code pivot}, then shifted by {@code bodyVel}. Does nothing
     * unless the foot is paced.
     */
    public void carry(Vec3 bodyVel, double yawDeltaRad, Vec3 pivot) {
        // A pinned foot is not carried, so a planted foot stays fixed in the world while the body
        // moves.
        if (mode != Mode.PACED) return;
        if (start != null) start = carryPoint(start, bodyVel, yawDeltaRad, pivot);
        if (target != null) target = carryPoint(target, bodyVel, yawDeltaRad, pivot);
        if (sole != null) sole = carryPoint(sole, bodyVel, yawDeltaRad, pivot);
    }

    private static Vec3 carryPoint(Vec3 pt, Vec3 vel, double yawDeltaRad, Vec3 pivot) {
        Vec3 p = pt;
        // Rotation comes before the shift. Near-zero yaw is skipped; yRot takes radians as a
        // float.
        if (pivot != null && Math.abs(yawDeltaRad) > 1.0e-6) {
            Vec3 rel = p.subtract(pivot);
            p = pivot.add(rel.yRot((float) yawDeltaRad));
        }
        if (vel != null) p = p.add(vel);
        return p;
    }

    /**
     * Advances this foot's swing one tick.
     *
     * @param liftHeight the peak clearance of the swing
     * @param homeSpeed  the home's horizontal speed in blocks per tick
     * @return {@code true} when the foot lands this tick
     */
    public boolean advance(GaitSpec g, double liftHeight, double homeSpeed) {
        return moveTo(paced(g, homeSpeed), liftHeight);
    }

    /**
     * The progress after one more tick: the pace is the largest of the step
     * speed, the swing distance over {@code stepTicks} and
     * {@code paceShare} times the home's speed.
     */
    private double paced(GaitSpec g, double homeSpeed) {
        // The 0.05 floor keeps a zero-length step from dividing by zero and lands it within a few
        // ticks.
        double dist = Math.max(horizontal(start, target), 0.05);
        // With the defaults and a 1-block swing: stepSpeed 0.075, 1/8 = 0.125, and 4 × 0.05 home
        // speed = 0.2. The pace is 0.2, so the foot lands after 5 ticks.
        double pace = Math.max(Math.max(g.stepSpeed(), dist / g.stepTicks()),
                g.paceShare() * homeSpeed);
        return progress + pace / dist;
    }

    private boolean moveTo(double to, double liftHeight) {
        progress = Math.min(1, to);
        // Smoothstep gives zero speed at both ends. 4s(1-s) peaks at liftHeight when s = 0.5 and
        // is 0 at both ends.
        double s = progress * progress * (3 - 2 * progress);
        sole = start.lerp(target, s);
        lift = liftHeight * 4 * s * (1 - s);
        if (progress >= 1) {
            // Landed: plant at the target and record the swing length.
            place(target);
            // A saturated sinceLift keeps the previous swingTicks rather than recording the cap.
            if (sinceLift < 0x80000) swingTicks = sinceLift;
            sinceLanded = 0;
            radiusCrossed = false;
            return true;
        }
        return false;
    }

    /**
     * Ignores y, so steps up or down do not count toward radius, leash or pace.
     */
    public static double horizontal(Vec3 a, Vec3 b) {
        return Math.hypot(a.x - b.x, a.z - b.z);
    }
}
