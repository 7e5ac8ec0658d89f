package net.lannefen.liberanimalium.anim.core.limb;

import net.lannefen.liberanimalium.anim.core.math.Vec3;

/**
 * Foot plant latch: anchors a planted foot to its ground contact and releases it when the gates below say so.
 *
 * <p>Decides nothing about terrain -- the caller reports reach and contact; this holds the lock with hysteresis.
 */
public final class FootPlant {
    /** How many non-swing releases may predict a lead before the foot is treated as settled. */
    private static final int MAX_STEPS = 1;
    /** sinceRelease / sinceSwing once settled; larger than any blend window. */
    private static final int LONG_AGO = 1 << 20;

    // State: pin = anchored world point (null = free). released = why it last freed (NONE while pinned). share = along-travel part.
    public Vec3 pin;
    public enum Release {
        NONE,     /** Pinned. */
        SWING,    /** A swing was detected. */
        LEASH,    /** Pin drifted beyond the leash radius or twisted past the cap. */
        REACH,    /** Ground is out of reach. */
        GROUND,   /** No ground under the foot. */
        REGIME    /** The foot is no longer eligible for planting. */
    }
    public Release released = Release.NONE;
    public double share = Double.NaN;
    private double localForward, localRight;
    private boolean measured;
    private int steps;

    private double leftX, leftZ;     /** Residual at release (pin minus home at that tick), blended to 0. */
    private double leadX, leadZ;     /** Predicted stride; out = home + left*res + lead*(1-res). */
    private double velX, velZ;       /** Home horizontal velocity from the last begin(). */
    private double leash;            /** Leash radius from begin(); sizes the predicted lead. */
    private int sinceRelease = LONG_AGO;

    /** Offset of the pin behind home, subtracted when releasing and replanting. */
    private double lagX, lagZ;

    /** Whether the clip authors the steps (plants), enabling the clip-drop gates. */
    private boolean clipSteps;
    /** This tick's live clip foot drop. */
    private double clipAbove;
    /** Lowest live drop recorded while pinned; reset on {@link #adopt}. */
    private double minAbove = Double.NaN;
    private int sinceSwing = LONG_AGO;
    /** Length of the last swing, used as the blend span while the clip authors the steps. */
    private int swingTicks;
    /** Leg origin (hip) and radian twist cap. */
    private double hipX, hipZ, twistMax;

    public boolean planted() { return pin != null; }
    /**
     * Reset to a free, unblended state. Lag, clip and twist inputs, leash, velocity and swingTicks
     * are kept, so releaseTicks() still uses the last recorded swing length.
     */
    public void clear() {
        pin = null; released = Release.NONE; share = Double.NaN; measured = false; steps = 0;
        leftZ = 0; leftX = 0; leadZ = 0; leadX = 0; sinceRelease = LONG_AGO; minAbove = Double.NaN;
        sinceSwing = LONG_AGO;
    }

    /** Feeds this tick's live clip foot drop so {@link #begin} gates on it; plants marks clip-authored steps. */
    public void clip(double above, boolean plants) { clipAbove = above; clipSteps = plants; }

    /** Feeds the leg's hip and radian twist cap; a cap of 0 turns the gate off. */
    public void twist(double hipX, double hipZ, double maxRadians) {
        this.hipX = hipX; this.hipZ = hipZ; this.twistMax = maxRadians;
    }

    /** Seeds the pin directly with no blend and no predictive lead. */
    public void adopt(Vec3 point) {
        // Residual and lead are cleared, so x() and z() return the pin at once. The low-water mark
        // starts from the drop most recently fed through clip().
        pin = point; released = Release.NONE; steps = 0;
        leftZ = 0; leftX = 0; leadZ = 0; leadX = 0;
        sinceRelease = LONG_AGO; minAbove = clipAbove;
    }

    /** Blend span for the next release: the last swing's length while the clip authors the steps, else 3 ticks. */
    public int releaseTicks() {
        // swingTicks stays 0 until a foot replants after a swing, so the 3-tick span applies until
        // then.
        return clipSteps && swingTicks > 0 ? swingTicks : 3;
    }

    /**
     * Run the gates for one tick, from a predictive clip foot and raw home.
     *
     * <p>Call each tick before {@link #settle}. */
    public boolean begin(Vec3 clipFoot, Vec3 home, double x, double z, double xo, double zo, float yawDeg,
                         boolean eligible, double leash, Vec3 homeVel) {
        return begin(clipFoot, home, x, z, xo, zo, yawDeg, eligible, leash, homeVel, 0, 0);
    }

    public boolean begin(Vec3 clipFoot, Vec3 home, double x, double z, double xo, double zo, float yawDeg,
                         boolean eligible, double leash, Vec3 homeVel, double lagX, double lagZ) {
        // Both clocks saturate at LONG_AGO, so a long-idle foot never overflows and keeps reading
        // as settled.
        if (sinceRelease < LONG_AGO) sinceRelease++;
        if (sinceSwing < LONG_AGO) sinceSwing++;
        this.lagX = lagX; this.lagZ = lagZ;
        // share must be fresh before the swing test below reads it.
        measure(clipFoot, x, z, xo, zo, yawDeg);
        // Velocity and leash are stored for any release(), which may happen this tick.
        this.velX = homeVel.x; this.velZ = homeVel.z; this.leash = leash;
        // Low-water mark of the live clip drop while pinned.
        if (pin != null && !Double.isNaN(minAbove)) minAbove = Math.min(minAbove, clipAbove);
        // Swing: the foot moves forward relative to travel, or the clip drop rose past the low-water band.
        boolean swings = !Double.isNaN(share) && share < 0
            || clipSteps && pin != null && !Double.isNaN(minAbove) && clipAbove - minAbove > 0.15;
        // Read before a swing zeroes steps, so the leash gate uses this tick's count from before
        // the reset.
        boolean settled = steps >= MAX_STEPS;
        // A swinging foot drops its step count and predicted lead.
        if (swings) { steps = 0; leadZ = 0; leadX = 0; }
        if (pin == null) return false;
        // Precedence: REGIME over SWING over LEASH. With MAX_STEPS at 1, the distance leash
        // applies only at steps 0; the twist gate applies at any count.
        if (!eligible) release(Release.REGIME, home);
        else if (swings) release(Release.SWING, home);
        else if (!settled && FootStep.horizontal(pin, home) > leash) release(Release.LEASH, home);
        else if (twisted(home)) release(Release.LEASH, home);
        return pin != null;
    }

    /**
     * React to this tick's solved contact (call after {@link #begin}).
     *
     * <p>A planted foot frees on lost ground or reach; a loose one replants when the gates allow.
     */
    public void settle(Vec3 home, boolean eligible, boolean terrain, double ground, boolean within) {
        // A NaN ground height means no ground under the foot.
        boolean grounded = !Double.isNaN(ground);
        if (pin != null) {
            if (!grounded) release(Release.GROUND, home);
            else if (!within) release(Release.REACH, home);
            else pin = new Vec3(pin.x, ground, pin.z);
            // A foot freed here cannot replant on the same tick.
            return;
        }
        // A NaN share, from no travel or the first measure, never plants. A free foot therefore
        // replants only while the body travels and the foot moves back at least half as far.
        boolean planting = !Double.isNaN(share) && share >= 0.5;
        // Out of reach after the blend: drop the predicted lead.
        if (!within && !bleeding()) { leadZ = 0; leadX = 0; }
        // Clip-drop gate: a clip-authored foot replants only when low.
        boolean gone = !clipSteps || clipAbove < 0.15;
        // Replant is blocked while steps is above MAX_STEPS, meaning two non-swing releases, until
        // a swing resets the count.
        if (eligible && (!bleeding() || clipSteps) && steps <= MAX_STEPS && terrain && grounded && within && planting && gone) {
            // pin is still null here, so x() and z() return the blended position. The foot plants
            // where it is currently drawn, minus the lag.
            pin = new Vec3(x(home) - this.lagX, ground, z(home) - this.lagZ);
            leftZ = 0; leftX = 0; leadZ = 0; leadX = 0; sinceRelease = LONG_AGO; released = Release.NONE;
            minAbove = clipAbove;
            // The swing length is recorded only if a swing happened since the last plant, clamped
            // to 2..40. For example, 1 gives 2 and 55 gives 40.
            if (sinceSwing < LONG_AGO) swingTicks = Math.max(2, Math.min(40, sinceSwing));
            sinceSwing = LONG_AGO;
        }
    }

    /** Blended world x: pin while anchored, home plus residual and predicted stride while bleeding, home alone once settled. */
    public double x(Vec3 home) { double r = left(); return pin != null ? pin.x : home.x + leftX * r + leadX * (1 - r); }
    public double z(Vec3 home) { double r = left(); return pin != null ? pin.z : home.z + leftZ * r + leadZ * (1 - r); }

    /** Residual magnitude (blocks) booked at the last release. */
    public double residual() { return Math.hypot(leftX, leftZ); }

    /** Lift for a loose foot over this release's blend: parabolic arc peaking mid-window, zero once settled. */
    public double hop() {
        // There is no hop for swing releases, while pinned, or after more than MAX_STEPS releases.
        if (!bleeding() || released == Release.SWING || released == Release.NONE || steps > MAX_STEPS) return 0;
        // At 3 ticks, sinceRelease 1 gives t = 1/3 and a lift of about 0.89. The peak is 1 at t =
        // 0.5.
        double t = (double) sinceRelease / releaseTicks();
        return 4 * t * (1 - t);
    }

    /** Bleed is live: smoothing engaged and this release's window not elapsed. */
    private boolean bleeding() { return Smoothing.on && sinceRelease < releaseTicks(); }

    /** Smoothstep of bleed progress: 1 at release, 0 once settled. */
    private double left() {
        if (!bleeding()) return 0;
        double t = (double) sinceRelease / releaseTicks();
        // For example, t = 0.5 gives 0.5.
        return 1 - t * t * (3 - 2 * t);
    }

    /** Frees the pin, carrying the residual and predicting a lead for non-swing releases. */
    private void release(Release why, Vec3 home) {
        // The residual is taken against the lag-shifted home, the same point a replant subtracts
        // lag from.
        leftX = pin.x - (home.x - lagX); leftZ = pin.z - (home.z - lagZ);
        pin = null; sinceRelease = 0; released = why; minAbove = Double.NaN;
        if (why == Release.SWING) sinceSwing = 0;
        double speed = Math.hypot(velX, velZ);
        // A lead is predicted only on the first non-swing release and only with motion. Its length
        // is 0.6*leash at any speed; leash 1.2 gives a lead of 0.72 along the velocity.
        boolean fakes = why != Release.SWING && steps < MAX_STEPS && speed > 1.0e-6;
        double reach = fakes ? 0.6 * leash / speed : 0;
        leadX = velX * reach; leadZ = velZ * reach;
        if (why != Release.SWING) steps++;
    }

    /** Whether the pin's bearing from the hip differs from home's by more than the twist cap. */
    private boolean twisted(Vec3 home) {
        if (!clipSteps || twistMax <= 0) return false;
        // The bearing difference is wrapped to [-pi, pi], so crossing the atan2 seam does not read
        // as a full turn.
        double d = Math.atan2(pin.z - hipZ, pin.x - hipX) - Math.atan2(home.z - hipZ, home.x - hipX);
        while (d > Math.PI) d -= Math.PI * 2;
        while (d < -Math.PI) d += Math.PI * 2;
        return Math.abs(d) > twistMax;
    }

    /** Rotates a world clip foot into local heading coordinates and measures foot motion against body travel. */
    private void measure(Vec3 clipFoot, double x, double z, double xo, double zo, float yawDeg) {
        double yaw = Math.toRadians(yawDeg);
        // Minecraft forward/right for this body yaw; the same pair also maps world motion into body travel.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        // The right vector is forward rotated a quarter turn; lf and lr are the foot's local
        // offsets.
        double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
        double lf = (clipFoot.x - x) * fx + (clipFoot.z - z) * fz;
        double lr = (clipFoot.x - x) * rx + (clipFoot.z - z) * rz;
        double dx = x - xo, dz = z - zo;
        double fwd = dx * fx + dz * fz;
        double slide = dx * rx + dz * rz;
        double speed2 = fwd * fwd + slide * slide;
        // Share of travel the foot moved backward: 1 when it stays put in the world, negative when it moves forward; NaN without travel.
        if (measured && speed2 > 1.0e-8) {
            // Example: the body moves forward 0.2 while the foot stays in the world. lf drops by
            // 0.2, so share = -(-0.2*0.2)/0.04 = 1.
            share = -((lf - localForward) * fwd + (lr - localRight) * slide) / speed2;
        } else share = Double.NaN;
        // After clear(), the first call only records the offsets, so share is NaN for that tick.
        localForward = lf; localRight = lr; measured = true;
    }
}
