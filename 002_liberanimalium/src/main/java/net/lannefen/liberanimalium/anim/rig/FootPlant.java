package net.lannefen.liberanimalium.anim.rig;

import net.minecraft.world.phys.Vec3;

/**
 * A foot's grip on the ground. The foot is pinned while it stands, released when the regime, the swing, the
 * leash, the reach or the ground lets it go, and a released foot blends from where it was back to its home
 * over a few ticks.
 */
public final class FootPlant {
    public Vec3 pin;

    /** Taken steps allowed before the leash stops releasing and a re-grip is refused. */
    private static final int STEP_LIMIT = 1;

    /**
     * Why the pin let go:
     * <ul>
     *   <li>NONE - nothing released.</li>
     *   <li>{@link #SWING} - the foot began its swing.</li>
     *   <li>{@link #LEASH} - the body walked past the leash.</li>
     *   <li>{@link #REACH} - the foot left reach.</li>
     *   <li>{@link #GROUND} - no ground was found under the foot.</li>
     *   <li>{@link #REGIME} - the caller's regime no longer allows a plant.</li>
     * </ul>
     */
    public enum Release {
        NONE, SWING, LEASH, REACH, GROUND, REGIME
    }

    /**
     * Why the pin most recently let go: NONE until a release, and again after a re-grip.
     */
    public Release released = Release.NONE;
    /**
     * Share of the body's travel the foot slid backwards this frame: about 1 while it stands, negative while it
     * swings forward, NaN when there was no usable measurement (first frame, or the body barely moved).
     */
    public double share = Double.NaN;

    // The foot's last measured offset from the body, forward and right.
    private double localForward, localRight;
    /**
     * Whether localForward/localRight hold a previous measurement; until then {@link #share} is NaN.
     */
    private boolean measured;

    /**
     * The leash handed to the last begin; it also scales the lead given on a release.
     */
    private double leash;
    /**
     * Frames since the last release; 3 or more means not blending. Starts far past the blend so a fresh
     * plant has no stray ease, and is reset the same way on a re-grip.
     */
    private int sinceRelease = 1 << 20;
    // Offset between the drawn foot and the pin's registration point.
    private double lagX, lagZ;

    public boolean planted() {
        return pin != null;
    }

    /**
     * Drops the pin and forgets all measurement and blend state.
     */
    public void clear() {
        // localForward and localRight are left in place, but with measured false the next begin ignores them
        // and share starts at NaN.
        pin = null;
        released = Release.NONE;
        share = Double.NaN;
        measured = false;
        steps = 0;
        leftZ = 0;
        leftX = 0;
        leadZ = 0;
        leadX = 0;
        sinceRelease = 1 << 20;
    }

    /**
     * Advances the blend clock, measures the frame and lets the pin go if the regime, the swing or the leash
     * says so. Returns whether the foot is still pinned.
     */
    public boolean begin(Vec3 clipFoot, Vec3 tracker, double atX, double atZ, double fromX, double fromZ,
                         float bodyYaw, boolean liftClear, double leash, Vec3 travelWorld) {
        return begin(clipFoot, tracker, atX, atZ, fromX, fromZ, bodyYaw,
                liftClear, leash, travelWorld, 0, 0);
    }

    /**
     * {@link #begin} with the pin registered against the tracker minus this lag.
     */
    public boolean begin(Vec3 clipFoot, Vec3 tracker, double atX, double atZ, double fromX, double fromZ,
                         float bodyYaw, boolean liftClear, double leash, Vec3 travelWorld,
                         double lagX, double lagZ) {
        // The counter stops at its sentinel, so a foot that stays planted never overflows it.
        if (sinceRelease < (1 << 20)) sinceRelease++;
        this.lagX = lagX;
        this.lagZ = lagZ;
        // Measuring comes before the release checks, because the swing test reads this frame's
        // share.
        measure(clipFoot, atX, atZ, fromX, fromZ, bodyYaw);
        velX = travelWorld.x;
        velZ = travelWorld.z;
        this.leash = leash;
        // A negative share means the foot is swinging; once a step is taken the leash no longer releases.
        boolean swingGrip = !Double.isNaN(share) && share < 0;
        // Read before a swing resets steps. On a swing frame the swing release wins anyway.
        boolean steppedGrip = steps >= STEP_LIMIT;
        if (swingGrip) {
            steps = 0;
            leadX = leadZ = 0;
        }
        // A free foot still gets its measurement and swing reset, but has nothing to release.
        if (pin == null) return false;
        // At most one release per frame, tested in order: regime, then swing, then leash. The
        // leash is horizontal distance from pin to tracker and is skipped once a step has been
        // taken.
        if (!liftClear)
            release(Release.REGIME, tracker);
        else if (swingGrip)
            release(Release.SWING, tracker);
        else if (!steppedGrip && FootStep.horizontal(pin, tracker) > leash)
            release(Release.LEASH, tracker);
        return pin != null;
    }

    /**
     * Settle the grip after the frame's tracker is final: a pinned foot is dropped or sunk to the ground, a free
     * foot is re-gripped once it stands, is in reach and has finished blending.
     *
     * @param ground the landing level under the tracker, NaN when no ground was in reach
     */
    public void settle(Vec3 tracker, boolean liftClear, boolean striding, double ground, boolean ready) {
        boolean landed = !Double.isNaN(ground);
        // A kept pin takes the new ground height and keeps its x and z. A pin released here cannot
        // re-grip until the next settle.
        if (pin != null) {
            if (!landed)
                release(Release.GROUND, tracker);
            else if (!ready)
                release(Release.REACH, tracker);
            else
                pin = new Vec3(pin.x, ground, pin.z);
            return;
        }
        // Standing means the foot slid back at least half the body's travel. A NaN share never
        // counts, so a fresh or stalled foot does not re-grip.
        boolean settled = !Double.isNaN(share) && share >= 0.5;
        // Out of reach and done blending: the lead is dropped.
        if (!ready && !bleeding()) leadX = leadZ = 0;
        // Re-grip only once the ease has settled, else a snap again the frame it closes.
        if (liftClear && !bleeding() && steps <= STEP_LIMIT && striding && landed && ready && settled) {
            // Pin the foot where it is now, registered without the lag.
            pin = new Vec3(x(tracker) - lagX, ground, z(tracker) - lagZ);
            leftZ = leftX = 0;
            leadZ = leadX = 0;
            sinceRelease = 1 << 20;
            released = Release.NONE;
        }
    }

    public double x(Vec3 tracker) {
        double left = left();
        // left() runs 1, 0.74, 0.26 over the three blend frames, then 0. After the blend the lead
        // stays fully applied until a swing, a re-grip or settle out of reach clears it.
        return pin != null ? pin.x : tracker.x + leftX * left + leadX * (1 - left);
    }

    public double z(Vec3 tracker) {
        double left = left();
        return pin != null ? pin.z : tracker.z + leftZ * left + leadZ * (1 - left);
    }

    /** Horizontal distance the foot was left behind at its last release. */
    public double residual() {
        return Math.hypot(leftX, leftZ);
    }

    /** A lift that rises and falls over the blend after a release other than a swing. */
    public double hop() {
        if (bleeding() && released != Release.SWING && released != Release.NONE && steps <= STEP_LIMIT) {
            // k is 0, 1/3 and 2/3 over the blend, giving lifts of 0, 0.89 and 0.89.
            double k = sinceRelease / 3.0;
            return 4 * k * (1 - k);
        }
        return 0;
    }

    // The blend after a release lasts three frames.
    private boolean bleeding() {
        // With smoothing off there is no blend, no hop, and re-grip is not held back.
        return Smoothing.on && sinceRelease < 3;
    }

    private double left() {
        if (!bleeding()) return 0;
        double k = sinceRelease / 3.0;
        return 1 - k * k * (3 - 2 * k);
    }

    /**
     * Taken steps since the last re-grip or swing.
     */
    private int steps;
    // Where the pin was at release, relative to the tracker less the lag: the blend starts from here.
    private double leftX, leftZ;
    // Lead along the travel a released foot blends into.
    private double leadX, leadZ;
    // The tracker's travel handed to the last begin.
    private double velX, velZ;

    private void release(Release why, Vec3 tracker) {
        // Measured from the tracker less the lag, the same registration a re-grip pins at.
        leftX = pin.x - (tracker.x - lagX);
        leftZ = pin.z - (tracker.z - lagZ);
        pin = null;
        sinceRelease = 0;
        released = why;
        double travel = Math.hypot(velX, velZ);
        // Only the first non-swing release while moving gets a lead. Swings never count as steps.
        boolean step = why != Release.SWING && steps < STEP_LIMIT && travel > 1e-6;
        // Dividing by the speed makes the lead 0.6 × leash long along the travel whatever the
        // speed: leash 0.5 and travel (0.2, 0) give leadX 0.3.
        double lead = step ? 0.6 * leash / travel : 0;
        leadX = velX * lead;
        leadZ = velZ * lead;
        if (why != Release.SWING) steps++;
    }

    /**
     * Measures {@link #share}: how far the foot's offset from the body moved against the body's travel since the
     * last frame, as a fraction of that travel, in the body's yaw frame.
     */
    private void measure(Vec3 clipFoot, double tx, double tz, double bx, double bz, float yaw) {
        double rad = Math.toRadians(yaw);
        // At yaw 0, forward is +z and right is -x.
        double fwdX = -Math.sin(rad), fwdZ = Math.cos(rad);
        double rightX = -Math.cos(rad), rightZ = -Math.sin(rad);
        double dx = clipFoot.x - tx, dz = clipFoot.z - tz;
        double uFwd = dx * fwdX + dz * fwdZ, uRt = dx * rightX + dz * rightZ;
        double mx = tx - bx, mz = tz - bz;
        double mFwd = mx * fwdX + mz * fwdZ, mRt = mx * rightX + mz * rightZ;
        double mSq = mFwd * mFwd + mRt * mRt;
        // Below a body move of about 1e-4 (squared 1e-8) the ratio would blow up, so share is NaN
        // instead.
        if (measured && mSq > 1e-8) {
            double delta = ((uFwd - localForward) * mFwd + (uRt - localRight) * mRt);
            // Body moves 0.1 forward and the foot's offset drops by 0.1: share 1, standing. An
            // offset that does not change gives 0, and a foot moving ahead of the body gives a
            // negative share.
            share = -delta / mSq;
        } else {
            share = Double.NaN;
        }
        // Stored even when share is NaN, so the next frame compares against this one.
        localForward = uFwd;
        localRight = uRt;
        measured = true;
    }
}
