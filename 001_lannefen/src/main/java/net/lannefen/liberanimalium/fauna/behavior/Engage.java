package net.lannefen.liberanimalium.fauna.behavior;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Armament;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.core.Seeds;
import net.lannefen.liberanimalium.fauna.know.Knowledge;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Commitment slew, weapon choice, and the strike-approach state of an engagement -- the part of
 * aggression that decides how the contest is held rather than merely that it is on. It acts on the
 * body only through the handle and the weapon verbs.
 */
public final class Engage {
    /**
     * MELEE is the default weapon and the fallback for every give-way path in electWeapon.
     */
    public enum Weapon { MELEE, BREATH }

    /** The target this engagement is locked on; a different target resets all state. */
    @Nullable
    private UUID locked;
    private Weapon weapon = Weapon.MELEE;
    private boolean spent;
    /** Whether the projector is being held open this tick. */
    private boolean triggerHeld;
    /**
     * -1 means no press is being timed. It is set on the first charging tick and cleared by
     * release and drop.
     */
    private long pressedAt = -1L;
    private int senseLostTicks;
    private int dwell;
    private int dwellIndex;
    private boolean breaking;
    private int breakElapsed;
    /**
     * Counts consecutive ticks within 1.6 times the combined reach; it stays at zero while
     * breaking off.
     */
    private int heldPosition;
    private boolean struckLast;
    private float frustration;
    private float pressure;
    private int closureTicks;
    /**
     * Negative until the first tick outside close quarters opens a closure window.
     */
    private double gapAtWindowStart = -1.0;
    private boolean beingOutrun;
    /**
     * NaN until the first call to commitment, which takes the target value directly without
     * slewing.
     */
    private float commit = Float.NaN;
    private long committedSince = Long.MIN_VALUE;
    private long committedAt = Long.MIN_VALUE;
    private long nextLeapAt = Long.MIN_VALUE;
    private int leaps;
    /** When the contest last had an exchange in it -- a strike landed or taken, a breath pressed or released. */
    private long exchangedAt = Long.MIN_VALUE;
    /** Whether the breath reaches no farther than melee distance (see {@link #close}). */
    private boolean closeBreath;
    /** Set on the tick the trigger was released; cleared at the start of each tick. */
    private boolean justReleased;
    /** This tick's line-of-sight verdict from weapon election. */
    private boolean sawTarget;

    /**
     * Which weapon to use this tick: the breath when ranged is allowed and the projector is usable,
     * melee otherwise.
     */
    public Weapon electWeapon(AnimalHandle h, UUID targetId, Vec3 believed, double combined,
                              boolean finishBlow, boolean deliberateOfAccord, float bravery, float nerves) {
        double gap = believed.distanceTo(h.bodyPosition());
        // The BREATH seam.
        double seam = EngageTuning.breathMin(combined);
        Armament arms = Arms.of(h).armament();
        boolean eyeOnTarget = sees(h, believed);
        // Recorded before the early returns, so sawTarget() reflects this tick even when melee is
        // forced.
        sawTarget = eyeOnTarget;

        // Hunting, or ranged not allowed: melee only.
        if (finishBlow || !deliberateOfAccord) {
            return Weapon.MELEE;
        }

        // Only refreshed past the early return, so a hunting or non-ranged tick keeps the previous
        // closeBreath.
        this.closeBreath = close(arms, combined);

        if (this.triggerHeld) {
            // A held trigger gives way once the target closes in, escapes, the tank runs dry or
            // sight is lost for more than 30 ticks.
            this.senseLostTicks = eyeOnTarget ? 0 : this.senseLostTicks + 1;
            // Clinching here means inside half the seam; tick applies its own clinch test at the
            // full seam.
            boolean clinching = !this.closeBreath && gap < seam * 0.5;
            // Example: a standoff breather gives way beyond 23 blocks, a close breather 3 blocks
            // past its reach.
            boolean escaped = gap > (this.closeBreath ? arms.reach() : EngageTuning.BREATH_MAX_RANGE) + 3.0;
            boolean dry = !this.fuelOk(arms);
            // senseLostTicks only counts while the trigger is held and is zeroed on every tick
            // without one.
            boolean aimLost = this.senseLostTicks > EngageTuning.SENSE_LOSS_GRACE;
            // Charging aloft: only fuel and sight end it.
            if (chargeAloft(h, arms)) {
                return (dry || aimLost) ? Weapon.MELEE : Weapon.BREATH;
            }
            if (clinching || escaped || dry || aimLost) {
                return Weapon.MELEE;
            }
            return Weapon.BREATH;
        }
        this.senseLostTicks = 0;

        // Without a usable, fuelled projector the body is melee-only.
        if (!arms.present() || !fuelOk(arms)) {
            return Weapon.MELEE;
        }
        if (this.closeBreath) {
            if (gap > arms.reach()) {
                return Weapon.MELEE;
            }
            // The draw is keyed on both ids and dwellIndex. dwellIndex moves only in tick, once
            // per rhythm of held contact.
            return Seeds.unitPair(h.faunaId(), targetId, this.dwellIndex) < lean(bravery, nerves)
                    ? Weapon.BREATH : Weapon.MELEE;
        }
        // Too close for a breath at standoff: melee.
        if (gap <= Math.max(combined * EngageTuning.MELEE_SLACK, seam)) {
            return Weapon.MELEE;
        }
        // Outrun: the breath reaches what the body cannot catch.
        if (this.beingOutrun) {
            return Weapon.BREATH;
        }
        return Seeds.unitPair(h.faunaId(), targetId, this.dwellIndex) < lean(bravery, nerves)
                ? Weapon.BREATH : Weapon.MELEE;
    }

    /** Lean toward the breath: more nerves and less bravery favour it. */
    private static float lean(float bravery, float nerves) {
        // Example: nerves 0.6 and bravery 0.2 give (0.6 + 0.8) * 0.5 = 0.7.
        return Mth.clamp((nerves + (1f - bravery)) * 0.5f, 0f, 1f);
    }

    /**
     * Whether a present projector reaches no farther than melee distance, so the breath is used up
     * close. The one definition of "close".
     */
    static boolean close(Armament arms, double combined) {
        // The bound is the same one electWeapon uses for its standoff melee cut.
        return arms.present()
                && arms.reach() <= Math.max(combined * EngageTuning.MELEE_SLACK, EngageTuning.breathMin(combined));
    }

    /**
     * Breath fuel is finite. At 4 ticks or less it is marked spent and held aside until it has
     * regained 25 ticks; unlimited fuel is always fine.
     */
    private boolean fuelOk(Armament arms) {
        if (!arms.present()) {
            return false;
        }
        int fuel = arms.fuelTicks();
        // Integer.MAX_VALUE marks unlimited fuel and bypasses the spent latch.
        if (fuel == Integer.MAX_VALUE) {
            return true;
        }
        // Latch: between 5 and 24 ticks of fuel, the answer depends on whether the tank fell to 4
        // first. Calling this updates spent.
        if (this.spent) {
            if (fuel >= EngageTuning.BURST_WORTH_STARTING) {
                this.spent = false;
            }
            return !this.spent;
        }
        if (fuel <= EngageTuning.BURST_SPENT) {
            this.spent = true;
            return false;
        }
        return true;
    }

    /**
     * Whether the projector may be fired this tick: ready, in range, in sight, aimable, no friend in
     * the way, heading toward the aim point when flying, and fuel for a full shot.
     */
    private boolean mayFire(AnimalHandle h, Vec3 believed, double combined) {
        Armament arms = Arms.of(h).armament();
        if (!arms.present() || !arms.ready()) {
            return false;
        }
        double gap = believed.distanceTo(h.bodyPosition());
        // A close breath fires anywhere within reach. A standoff breath fires from the seam out to
        // 20 blocks.
        boolean inReach = close(arms, combined)
                ? gap <= arms.reach()
                : gap >= EngageTuning.breathMin(combined) && gap <= EngageTuning.BREATH_MAX_RANGE;
        if (!inReach) {
            return false;
        }
        Vec3 point = aimPoint(believed);
        if (!this.sees(h, believed) || !Arms.of(h).canAimAt(point)) {
            return false;
        }
        // Friends in the line of fire.
        if (this.holdsFire(h, believed)) {
            return false;
        }
        // Aloft, fire only while flying toward the aim point.
        if (h.currentMode() == MoveMode.AIR) {
            Vec3 v = h.velocity();
            double speed = v.length();
            double line = point.subtract(h.bodyPosition()).lengthSqr();
            // With no gap to the aim point, the heading does not matter.
            double toward = line < 1.0e-6 ? 1.0 : speed > 1.0e-3 ? v.dot(point.subtract(h.bodyPosition()).normalize()) / speed : 1.0;
            if (toward < EngageTuning.AIR_FIRE_CLOSURE) {
                return false;
            }
        }
        // Enough fuel for a full shot.
        return arms.fuelTicks() >= EngageTuning.BURST_WORTH_STARTING;
    }

    /**
     * Holds fire while any visible creature regarded with more goodwill than the target's anger lies
     * within the blast around the aim point or along the path of the shot.
     */
    private boolean holdsFire(AnimalHandle h, Vec3 believed) {
        FaunaMind mind = h.faunaMind();
        // With no mind or no lock there is nobody to weigh, so fire is not held.
        if (mind == null || this.locked == null) {
            return false;
        }
        Knowledge kn = mind.knowledge();
        Representation target = kn.of(this.locked);
        // An unknown target counts as anger 0, so any visible creature with positive goodwill can
        // block the shot.
        float mine = target == null ? 0f : target.anger();
        Armament arms = Arms.of(h).armament();
        Vec3 eye = h.eyePosition();
        Vec3 aim = aimPoint(believed);
        for (Representation ally : kn.all()) {
            if (ally.id().equals(this.locked) || !ally.visible()) {
                continue;
            }
            if (kn.goodwill(ally) <= mine) {
                continue;
            }
            // Each creature is treated as a sphere at half its height, with half its width as
            // radius.
            Vec3 body = ally.lastKnownPos().add(0.0, ally.height() * 0.5, 0.0);
            double radius = ally.width() * 0.5;
            // Two fields: the blast sphere around the aim point, and the path cylinder along the line
            // from the eye to it.
            if (body.distanceTo(aim) <= arms.blast() + radius) {
                return true;
            }
            if (toLine(body, eye, aim) <= arms.path() + radius) {
                return true;
            }
        }
        return false;
    }

    /** Distance from {@code point} to the segment {@code a}-{@code b}: the bolt's cylinder, not an infinite line. */
    private static double toLine(Vec3 point, Vec3 a, Vec3 b) {
        Vec3 axis = b.subtract(a);
        double len2 = axis.lengthSqr();
        // A zero-length shot collapses to the distance from the eye.
        if (len2 < 1.0e-6) {
            return point.distanceTo(a);
        }
        // Clamping t to [0,1] measures creatures behind the eye or past the aim point to the
        // nearer end.
        double t = Mth.clamp(point.subtract(a).dot(axis) / len2, 0.0, 1.0);
        return point.distanceTo(a.add(axis.scale(t)));
    }

    private static boolean sees(AnimalHandle h, Vec3 believed) {
        return h.lineOfSight(h.eyePosition(), aimPoint(believed));
    }

    private static Vec3 aimPoint(Vec3 believed) {
        // The aim point is 1.5 above the believed position. The same point serves sight, aim and
        // both friendly-fire fields.
        return believed.add(0.0, 1.5, 0.0);
    }

    /**
     * The slowly-slewed commitment scalar in [0,1]. High end = commit to the contest and close; low
     * end = disengage.
     *
     * @param observed the observed difficulty, weighed by nerves.
     */
    public float commitment(float aggression, float bravery, float nerves, float health, float observed) {
        float temperament = (aggression + bravery) * 0.5f;
        float conditionModifier = 0.35f + 0.65f * Mth.clamp(health, 0f, 1f);
        // Example: aggression 0.8, bravery 0.6, health 0.5, observed 0.2 and nerves 0.5 give 0.7 *
        // 0.675 - 0.14 = 0.3325.
        float target = Mth.clamp(temperament * conditionModifier - observed * nerves * EngageTuning.OBSERVED_WEIGHT, 0f, 1f);
        if (Float.isNaN(this.commit)) {
            this.commit = target;
            return this.commit;
        }
        // Bravery 0.6 gives a rate of 0.08 per call.
        float rate = Mth.lerp(bravery, EngageTuning.COMMIT_RISE_MIN, EngageTuning.COMMIT_RISE_MAX);
        // Asymmetric: committing takes longer than refusing.
        if (target <= this.commit) {
            // Moving toward a lower target doubles the rate, so 0.08 becomes 0.16.
            rate *= EngageTuning.COMMIT_FALL_MULTIPLE;
        }
        this.commit += (target - this.commit) * rate;
        return this.commit;
    }

    /** Radial engagement band {@code {approxMin, approxMax}} as a function of commitment and weapon. */
    public double[] band(Weapon weapon, double combined, double halves, float commit) {
        if (this.breaking) {
            // Commit 0 puts the band at combined+8 to combined+12; commit 1 puts it at
            // combined+2.8 to combined+6.8.
            double lead = combined + Mth.lerp(commit, EngageTuning.BREAK_CLEARANCE,
                    EngageTuning.BREAK_CLEARANCE * EngageTuning.BREAK_CLEARANCE_COMMITTED_SHARE);
            return new double[]{lead, lead + EngageTuning.BREAK_BAND_WIDTH};
        }
        // Breath plays at standoff: band is a function of WHERE this body can breathe, not of size.
        // A close breather (close() true) falls through to the melee branch below.
        if (weapon == Weapon.BREATH && !this.closeBreath) {
            double standoffMin = EngageTuning.breathStandMin(combined);
            double standoffMax = EngageTuning.breathStandMax(combined);
            // The lerp runs from max at commit 0 to min at commit 1, so higher commitment stands
            // nearer. The clamp keeps commit values outside [0,1] within the span.
            double standoff = Mth.clamp(Mth.lerp(commit, standoffMax, standoffMin),
                    standoffMin, standoffMax);
            // The inner edge never falls below the seam.
            return new double[]{Math.max(EngageTuning.breathMin(combined), standoff),
                    standoff + EngageTuning.breathReach(combined)};
        }
        // Melee closes to reach; low commitment widens the outer edge.
        double reach = meleeReach(combined, halves);
        // Commit 0 widens the outer edge to 7 blocks. The max keeps the outer edge at or above
        // reach when reach exceeds 7.
        double caution = Mth.lerp(commit, EngageTuning.MELEE_WORKING_STANDOFF, reach);
        return new double[]{reach, Math.max(caution, reach)};
    }

    /**
     * Where a charge stops and the blow is thrown: a share of the clear-swing reach, so arrival lands
     * slightly short of it.
     */
    public static double meleeReach(double combined, double halves) {
        // Example: combined 3 and halves 1 give a clear reach of 2 and a charge stop of 1.4.
        return clearReach(combined, halves) * EngageTuning.MELEE_INNER_SHARE;
    }

    /** The distance a swing clears: the combined reach with the half-widths subtracted out. */
    public static double clearReach(double combined, double halves) {
        // Never negative, even when the half-widths exceed the combined reach.
        return Math.max(0.0, combined - halves);
    }

    /** Movement pace while engaged. */
    public float pace(float base) {
        return this.triggerHeld ? base * 1.0f : base;
    }

    public boolean breakingOff() {
        return this.breaking;
    }

    /** Reads and clears the pressure scalar. */
    public float takePressure() {
        // A second read before the next tick returns 0.
        float drawn = this.pressure;
        this.pressure = 0f;
        return drawn;
    }

    /**
     * Runs the engagement this tick: re-lock on target change, manage a held trigger, track closure and
     * pressure, advance the dwell rhythm, and the annoyance break-off gate.
     *
     * @param tid target id behind {@code believed}; a change resets every piece of state in the chain.
     */
    public void tick(AnimalHandle h, UUID tid, Vec3 believed, double combined,
                     Weapon weapon, boolean finishBlow, Fighter self, Bout bout, long now) {
        // Relock comes before anything else. reset drops or releases a trigger held on the old
        // target and clears the counters.
        if (!tid.equals(this.locked)) {
            this.reset(h);
            this.locked = tid;
        }
        // More than 10 ticks since the last engaged tick starts a new commitment.
        if (this.committedAt == Long.MIN_VALUE || now - this.committedAt > EngageTuning.COMMITMENT_LAPSE_TICKS) {
            this.committedSince = now;
        }
        this.committedAt = now;
        this.weapon = weapon;
        // Cleared before trigger handling, so only a release made during this tick blocks strike
        // from pressing again.
        this.justReleased = false;

        Armament arms = Arms.of(h).armament();
        double gap = believed.distanceTo(h.bodyPosition());

        if (this.triggerHeld) {
            boolean clinching = !this.closeBreath && gap < EngageTuning.breathMin(combined);
            // If none of the inner conditions is met, the trigger simply stays held.
            if (weapon == Weapon.BREATH && arms.present() && arms.ready()) {
                if (chargeAloft(h, arms)) {
                    if (this.pressedAt < 0L) {
                        this.pressedAt = now;
                    }
                    // Fire once fully charged and the shot is allowed.
                    boolean charged = now - this.pressedAt >= arms.chargeTicks();
                    if (charged && this.mayFire(h, believed, combined)) {
                        this.release(h);
                    }
                } else if (!Arms.of(h).canAimAt(aimPoint(believed))) {
                    // Lost aim: drop the shot when the target is inside the seam, else let it go.
                    if (clinching) {
                        this.drop(h);
                    } else {
                        this.release(h);
                    }
                } else if (!arms.stream()) {
                    // A charged shot is counted from the press.
                    if (this.pressedAt < 0L) {
                        this.pressedAt = now;
                    }
                    if (now - this.pressedAt >= arms.chargeTicks()
                            && !this.holdsFire(h, believed)) {
                        this.release(h);
                    }
                } else if (this.holdsFire(h, believed)) {
                    this.release(h);
                }
            } else if (!chargeAloft(h, arms) && !clinching) {
                this.release(h);
            } else {
                this.drop(h);
            }
        }

        // This 1.6 factor is the same one that bounds close breath.
        if (gap <= combined * EngageTuning.MELEE_SLACK) {
            // Close quarters: the body is holding its position on the target.
            this.beingOutrun = false;
            this.gapAtWindowStart = gap;
            this.closureTicks = 0;
            this.heldPosition = this.breaking ? 0 : this.heldPosition + 1;
        } else {
            // Every 30 ticks, check whether the gap closed by at least 0.75 blocks; if not, the body
            // is being outrun.
            this.heldPosition = 0;
            if (this.gapAtWindowStart < 0.0) {
                this.gapAtWindowStart = gap;
            }
            // Example: a window opening at 12 blocks that ends at 11.5 is outrun (11.5 > 11.25);
            // ending at 11 is not.
            if (++this.closureTicks >= EngageTuning.CLOSURE_WINDOW) {
                this.beingOutrun = gap > this.gapAtWindowStart - EngageTuning.CLOSURE_EPSILON;
                this.gapAtWindowStart = gap;
                this.closureTicks = 0;
            }
        }

        // The sum can reach 1.6 (0.9 + 0.35 + 0.35) before the clamp to 1.
        float p = 0f;
        if (this.heldPosition > 0) {
            p += EngageTuning.PRESS_CONTACT;
        }
        if (this.struckLast) {
            p += EngageTuning.PRESS_BLOW;
        }
        if (bout.hurtRecently()) {
            p += EngageTuning.PRESS_BLOW;
        }
        this.pressure = Mth.clamp(p, 0f, 1f);

        // Hits drain it, being hurt builds it, and otherwise it slowly fades.
        if (this.struckLast) {
            // A hit from full frustration leaves about 0.6. Being hurt adds 0.02 per tick, and the
            // idle fade from 1 takes 200 ticks.
            this.frustration = Math.max(0f, this.frustration - EngageTuning.FRUSTRATION_RELIEF_PER_BLOW);
        } else if (bout.hurtRecently()) {
            this.frustration = Math.min(1f, this.frustration + EngageTuning.FRUSTRATION_RISE_PER_THINK);
        } else {
            this.frustration = Math.max(0f, this.frustration - EngageTuning.FRUSTRATION_DECAY_PER_THINK);
        }

        if (this.struckLast || bout.hurtRecently()) {
            this.exchangedAt = now;
        }
        // Consumed once, so a hit from strike feeds exactly one tick's pressure and frustration.
        this.struckLast = false;

        if (this.breaking) {
            // Resume once annoyance has settled, or after the absurdity cap.
            this.breakElapsed += 2;
            if (bout.annoyance() <= resumeAt(self.aggression(), self.nervousness())
                    || this.breakElapsed >= EngageTuning.BREAK_ABSURDITY_TICKS) {
                this.breaking = false;
                this.breakElapsed = 0;
            }
            // While breaking off, the dwell countdown, the rhythm and the break gate do not run.
            return;
        }

        if (this.dwell > 0) {
            this.dwell--;
        }
        // Each dwell rhythm held in contact advances the weapon draw.
        int rhythm = Math.max(1, dwellTicks(self.energy()));
        // Example: energy 0.5 gives a 20-tick rhythm, so dwellIndex rises at held ticks 20, 40 and
        // 60.
        if (this.heldPosition > 0 && this.heldPosition % rhythm == 0) {
            this.dwellIndex++;
        }
        // A finishing blow is never interrupted by the break-off gate.
        if (!finishBlow && bout.annoyance() >= breakPatience(self.aggression(), self.nervousness())) {
            this.breaking = true;
            this.breakElapsed = 0;
            this.heldPosition = 0;
        }
    }

    /** Ticks between swings: 30 at no energy, down to 10 at full energy. */
    public static int dwellTicks(float energy) {
        // Example: energy 0.5 gives 20.
        return Math.round(Mth.lerp(Mth.clamp(energy, 0f, 1f), EngageTuning.DWELL_MAX_TICKS, EngageTuning.DWELL_MIN_TICKS));
    }

    /** Cooldown after a leap: three to eight swing intervals, by the draw. */
    public static int leapWaitTicks(float energy, float draw) {
        float multiplier = Mth.lerp(Mth.clamp(draw, 0f, 1f), EngageTuning.LEAP_WAIT_MIN_RHYTHMS, EngageTuning.LEAP_WAIT_MAX_RHYTHMS);
        // Example: energy 1 and draw 0.5 give 10 * 5.5 = 55 ticks.
        return Math.round(dwellTicks(energy) * multiplier);
    }

    /**
     * Continuous patience, per instance. Aggression raises it and nerves lower it, so two same-species
     * dispositions break off at different annoyance rather than sharing one.
     */
    public static float breakPatience(float aggression, float nerves) {
        float ag = Mth.clamp(aggression, 0f, 1f);
        float nv = Mth.clamp(nerves, 0f, 1f);
        // span is 0.5 when aggression equals nerves.
        float span = Mth.clamp(0.5f + 0.5f * (ag - nv), 0f, 1f);
        // Ranges from 0.375 (span 0) to 0.75 (span 1); equal aggression and nerves give 0.5625.
        return EngageTuning.BREAK_PATIENCE_MAX
                * (1f - EngageTuning.BREAK_PATIENCE_SPREAD * (1f - span));
    }

    public static float resumeAt(float aggression, float nerves) {
        // Resuming needs annoyance well under the break point, so the state does not flip every
        // tick. Example: a break at 0.5625 resumes at about 0.31.
        return breakPatience(aggression, nerves) * EngageTuning.BREAK_RESUME_SHARE;
    }

    /**
     * Uses the elected weapon. Melee swings in reach and leaps when out of it; breath presses the
     * trigger and keeps it held, the release being decided in {@link #tick}. Returns true only when a
     * melee strike lands.
     */
    public boolean strike(AnimalHandle h, UUID tid, Vec3 believed, Weapon weapon, double combined,
                          float energyCap) {
        // While breaking off, no strike of either kind happens.
        if (this.breaking) {
            return false;
        }
        if (weapon == Weapon.BREATH) {
            // One shot per press: no re-press on the tick of a release.
            if (this.justReleased) {
                return false;
            }
            if (!this.triggerHeld && !this.mayFire(h, believed, combined)
                    // A body that charges aloft may start winding up before the shot is allowed.
                    && !this.mayCharge(h, believed)) {
                return false;
            }
            if (!this.triggerHeld) {
                // The press counts as an exchange.
                this.exchangedAt = this.committedAt;
            }
            Arms.of(h).holdTrigger(true);
            this.triggerHeld = true;
            // A breath press never counts as a landed strike.
            return false;
        }
        if (this.dwell > 0) {
            return false;
        }
        double gap = believed.distanceTo(h.bodyPosition());
        // Measured against the combined reach, not meleeReach.
        if (gap > combined) {
            // Out of reach: leap from the ground, gated by a cooldown.
            if (h.bodyOnGround() && this.committedAt >= this.nextLeapAt
                    && h.leap(tid, believed)) {
                this.leaps++;
                // The wait is keyed on the leap count, so each leap gets its own draw.
                this.nextLeapAt = this.committedAt + leapWaitTicks(energyCap,
                        Seeds.unitPair(h.faunaId(), tid, this.leaps));
            }
            return false;
        }
        if (!this.sees(h, believed)) {
            return false;
        }
        if (!Arms.of(h).strike(tid)) {
            // Missed or not ready: retry later, no penalty.
            return false;
        }
        // The dwell is the flurry cap: between two swings there is always an observable gap.
        this.dwell = dwellTicks(energyCap);
        this.struckLast = true;
        return true;
    }

    /** Releases the projector. */
    private void release(AnimalHandle h) {
        // Unlike drop, release marks justReleased and counts as an exchange.
        Arms.of(h).holdTrigger(false);
        this.triggerHeld = false;
        this.pressedAt = -1L;
        this.justReleased = true;
        this.exchangedAt = this.committedAt;
    }

    /** Drops a held trigger without releasing it. */
    public void lose(AnimalHandle h) {
        if (this.triggerHeld) {
            this.drop(h);
        }
    }

    private void drop(AnimalHandle h) {
        // Abandons the shot: neither justReleased nor exchangedAt is touched.
        Arms.of(h).dropTrigger();
        this.triggerHeld = false;
        this.pressedAt = -1L;
    }

    /** Whether to start winding up a charge aloft at visible quarry. */
    private boolean mayCharge(AnimalHandle h, Vec3 believed) {
        Armament arms = Arms.of(h).armament();
        return chargeAloft(h, arms) && arms.ready() && this.sees(h, believed);
    }

    /** Flying with a charged, non-stream projector. */
    private static boolean chargeAloft(AnimalHandle h, Armament arms) {
        // chargeTicks > 0 excludes projectors that fire without a wind-up.
        return h.currentMode() == MoveMode.AIR
                && arms.present()
                && !arms.stream()
                && arms.chargeTicks() > 0;
    }

    public boolean sawTarget() {
        return this.sawTarget;
    }

    public Weapon weapon() {
        return this.weapon;
    }

    public boolean firing() {
        return this.triggerHeld;
    }

    public float frustration() {
        return this.frustration;
    }

    /** Backdates a live commitment by {@code ticks}. */
    public void commitFor(long now, int ticks) {
        if (this.committedAt == Long.MIN_VALUE || now - this.committedAt > EngageTuning.COMMITMENT_LAPSE_TICKS) {
            return;
        }
        // Only a live commitment is backdated, and the min ensures the start can only move
        // earlier.
        this.committedSince = Math.min(this.committedSince, now - ticks);
    }

    /** Raises frustration to at least {@code floor}. */
    public void frustrateTo(float floor) {
        this.frustration = Mth.clamp(Math.max(this.frustration, floor), 0f, 1f);
    }

    /** How long this contest has been committed, or 0 when it lapsed more than 10 ticks ago. */
    public int committedTicks(long now) {
        if (this.committedSince == Long.MIN_VALUE || now - this.committedAt > EngageTuning.COMMITMENT_LAPSE_TICKS) {
            return 0;
        }
        // The min caps the value at Integer.MAX_VALUE before the int cast.
        return (int) Math.min(Integer.MAX_VALUE, now - this.committedSince);
    }

    /** How long this contest has gone without an exchange, or 0 when it lapsed more than 10 ticks ago. */
    public int quietTicks(long now) {
        if (this.committedSince == Long.MIN_VALUE || now - this.committedAt > EngageTuning.COMMITMENT_LAPSE_TICKS) {
            return 0;
        }
        // With no exchange yet, exchangedAt stays Long.MIN_VALUE, so the count runs from the
        // commitment start.
        long since = Math.max(this.committedSince, this.exchangedAt);
        return (int) Math.min(Integer.MAX_VALUE, now - since);
    }

    public boolean tankSpent() {
        return this.spent;
    }

    public boolean beingOutrun() {
        return this.beingOutrun;
    }

    public void reset(AnimalHandle h) {
        if (this.triggerHeld) {
            // As in tick, a charge aloft is dropped and anything else is released.
            if (chargeAloft(h, Arms.of(h).armament())) {
                this.drop(h);
            } else {
                this.release(h);
            }
        }
        // dwellIndex, senseLostTicks and closeBreath are not cleared, so the weapon draw keeps its
        // sequence across targets.
        this.locked = null;
        this.weapon = Weapon.MELEE;
        this.spent = false;
        this.dwell = 0;
        this.nextLeapAt = Long.MIN_VALUE;
        this.leaps = 0;
        this.breaking = false;
        this.breakElapsed = 0;
        this.heldPosition = 0;
        this.struckLast = false;
        this.pressure = 0f;
        this.frustration = 0f;
        this.closureTicks = 0;
        this.gapAtWindowStart = -1.0;
        this.beingOutrun = false;
        this.committedSince = Long.MIN_VALUE;
        this.committedAt = Long.MIN_VALUE;
        this.exchangedAt = Long.MIN_VALUE;
        this.commit = Float.NaN;
    }
}
