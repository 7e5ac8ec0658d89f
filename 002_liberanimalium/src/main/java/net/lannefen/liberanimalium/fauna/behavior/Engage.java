/*
 * Holds one animal's combat state against a single locked target and decides, on each update,
 * between melee blows and a breath weapon. Callers use electWeapon to pick the weapon, commitment
 * and band to get the distance ring to hold, tick to advance timers and break-off logic, and
 * strike to act. The calls share state: electWeapon caches closeBreath for band and tick, strike
 * sets struckLast for the next tick, and release sets justReleased to block strike. Fuel, trigger,
 * break-off and the commitment streak are latched across calls, so one update's reading does not
 * flip the choice.
 */
package net.lannefen.liberanimalium.fauna.behavior;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Armament;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.core.Seeds;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class Engage {

    public enum Weapon { MELEE, BREATH }

    private Weapon weapon = Weapon.MELEE;
    /**
     * Fuel latch set by fuelOk when fuel falls to BURST_SPENT or below, and cleared only once fuel
     * refills to BURST_WORTH_STARTING; tankSpent reports it.
     */
    private boolean spent;
    private boolean triggerHeld;
    /**
     * Game time the current charge began, or -1 when no charge is being timed; release and drop
     * restore -1.
     */
    private long pressedAt = -1L;
    /**
     * Consecutive held-trigger elections without sight of the target.
     */
    private int senseLostTicks;
    private int dwell;
    /**
     * Counts completed dwell rhythms while holding position, and is passed to the seeded weapon
     * roll alongside the animal and target ids.
     */
    private int dwellIndex;
    private boolean breaking;
    private int breakElapsed;
    /**
     * Consecutive tick calls spent within melee slack of the target; forced to zero while breaking
     * off.
     */
    private int heldPosition;
    /**
     * Set by a landed melee strike and consumed by the next tick for pressure, frustration and
     * exchangedAt.
     */
    private boolean struckLast;
    private float frustration;
    private float pressure;
    /**
     * Target this state belongs to; a different target passed to tick wipes everything through
     * reset.
     */
    private @Nullable UUID locked;
    private int closureTicks;
    /**
     * Gap recorded at the start of the current closure window, or -1 until the first out-of-range
     * tick records one.
     */
    private double gapAtWindowStart = -1.0;
    private boolean beingOutrun;
    /**
     * Smoothed commitment; NaN means no sample yet, so the first commitment call snaps straight to
     * its target.
     */
    private float commit = Float.NaN;
    /**
     * committedSince marks the start of the current commitment streak and committedAt the latest
     * tick; a gap longer than COMMITMENT_LAPSE_TICKS between ticks ends the streak.
     */
    private long committedSince = Long.MIN_VALUE;
    private long committedAt = Long.MIN_VALUE;
    private long nextLeapAt = Long.MIN_VALUE;
    private int leaps;
    /**
     * Last time blows landed, hurt was taken or a breath was pressed or released; quietTicks
     * counts from it.
     */
    private long exchangedAt = Long.MIN_VALUE;
    /**
     * Cached by electWeapon for band and tick: true when the breath weapon's reach fits inside
     * melee distance.
     */
    private boolean closeBreath;
    /**
     * Set by release and cleared at the top of tick, so strike cannot press the trigger again
     * until the next tick.
     */
    private boolean justReleased;
    private boolean sawTarget;

    /**
     * Picks the weapon for this update and records sawTarget before any early return. While the
     * trigger is held, breath sticks unless the target closed inside half the breath minimum, fell
     * more than 3.0 beyond range, fuel ran dry, or sight was lost for more than SENSE_LOSS_GRACE
     * elections; a charge aloft ignores the two distance tests. Otherwise breath needs fuel, and
     * fuelOk may change the spent latch as a side effect.
     */
    public Weapon electWeapon(AnimalHandle animal, UUID target, Vec3 estimate, double contact,
                              boolean tenant, boolean rangedAllowed, float bravery, float nerves) {
        final double gap = estimate.distanceTo(animal.bodyPosition());
        final double breathMin = EngageTuning.breathMin(contact);
        final Armament arms = Arms.of(animal).armament();
        final boolean sees = sees(animal, estimate);
        sawTarget = sees;
        if (tenant || !rangedAllowed) return Weapon.MELEE;
        // Refreshed only after the melee-only early return, so band and tick keep the previous
        // value for tenants.
        closeBreath = close(arms, contact);
        if (triggerHeld) {
            senseLostTicks = sees ? 0 : senseLostTicks + 1;
            final boolean closedOn = !closeBreath && gap < breathMin * 0.5;
            final boolean gone = gap > (closeBreath ? arms.reach() : EngageTuning.BREATH_MAX_RANGE) + 3.0;
            final boolean dry = !fuelOk(arms);
            final boolean lost = senseLostTicks > EngageTuning.SENSE_LOSS_GRACE;
            if (chargeAloft(animal, arms)) return dry || lost ? Weapon.MELEE : Weapon.BREATH;
            return closedOn || gone || dry || lost ? Weapon.MELEE : Weapon.BREATH;
        }
        senseLostTicks = 0;
        if (!arms.present() || !fuelOk(arms)) return Weapon.MELEE;
        if (closeBreath) {
            if (gap > arms.reach()) return Weapon.MELEE;
            return Seeds.unitPair(animal.faunaId(), target, dwellIndex) < lean(bravery, nerves)
                    ? Weapon.BREATH : Weapon.MELEE;
        }
        // Example: contact 2 gives breathReach 3, breathMin 6 and melee slack 3.2, so any gap of 6
        // or less is melee.
        if (gap <= Math.max(contact * EngageTuning.MELEE_SLACK, breathMin)) return Weapon.MELEE;
        // A target that kept its distance over the last closure window is chased with breath
        // rather than rolled for.
        if (beingOutrun) return Weapon.BREATH;
        return Seeds.unitPair(animal.faunaId(), target, dwellIndex) < lean(bravery, nerves)
                ? Weapon.BREATH : Weapon.MELEE;
    }

    /**
     * Chance of choosing breath: the average of nerves and lack of bravery. Bravery 0.8 with
     * nerves 0.4 gives (0.4 + 0.2) / 2 = 0.3.
     */
    private static float lean(float bravery, float nerves) {
        return Mth.clamp((nerves + (1f - bravery)) * 0.5f, 0f, 1f);
    }

    /**
     * True when the weapon's reach is within the melee threshold; with contact 2 that means reach
     * 6 or less, so that breath is used at melee range instead of from a stand-off.
     */
    static boolean close(Armament arms, double contact) {
        return arms.present() && arms.reach() <= Math.max(contact * EngageTuning.MELEE_SLACK, EngageTuning.breathMin(contact));
    }

    /**
     * Fuel check with hysteresis through spent: dropping to 4 latches it off until fuel is back to
     * 25, so a tank at 10 after running dry still reads false. Integer.MAX_VALUE fuel counts as
     * unlimited and leaves the latch untouched.
     */
    private boolean fuelOk(Armament arms) {
        if (!arms.present()) return false;
        final int ticks = arms.fuelTicks();
        if (ticks == Integer.MAX_VALUE) return true;
        if (spent) {
            if (ticks >= EngageTuning.BURST_WORTH_STARTING) spent = false;
            return !spent;
        }
        if (ticks <= EngageTuning.BURST_SPENT) { spent = true; return false; }
        return true;
    }

    /**
     * Release test: the weapon must be present and ready, and the target inside the band (within
     * reach for close breath, between breathMin and BREATH_MAX_RANGE otherwise), in sight, aimable
     * at the raised aim point, with at least 25 fuel.
     */
    private boolean mayFire(AnimalHandle animal, Vec3 estimate, double contact) {
        final Armament arms = Arms.of(animal).armament();
        if (!arms.present() || !arms.ready()) return false;
        final double gap = estimate.distanceTo(animal.bodyPosition());
        final boolean inBand = close(arms, contact)
                ? !(gap > arms.reach())
                : !(gap < EngageTuning.breathMin(contact)) && !(gap > EngageTuning.BREATH_MAX_RANGE);
        if (!inBand) return false;
        final Vec3 at = aimPoint(estimate);
        if (!sees(animal, estimate) || !Arms.of(animal).canAimAt(at)) return false;
        if (animal.currentMode() == MoveMode.AIR) {
            final Vec3 velocity = animal.velocity();
            final double speed = velocity.length();
            // In flight, firing also needs the velocity pointing toward the aim point with a
            // cosine of at least AIR_FIRE_CLOSURE, roughly within 60 degrees. Near-zero speed
            // skips the test, and a zero-length line counts as fully closing.
            if (speed > 1e-3) {
                final Vec3 line = at.subtract(animal.bodyPosition());
                final double closing = line.lengthSqr() < 1e-6 ? 1.0 : velocity.dot(line.normalize()) / speed;
                if (closing < EngageTuning.AIR_FIRE_CLOSURE) return false;
            }
        }
        return arms.fuelTicks() >= EngageTuning.BURST_WORTH_STARTING;
    }

    private static boolean sees(AnimalHandle animal, Vec3 estimate) {
        return animal.lineOfSight(animal.eyePosition(), aimPoint(estimate));
    }

    /**
     * Sight and aim are taken 1.5 above the estimated position.
     */
    private static Vec3 aimPoint(Vec3 estimate) {
        return estimate.add(0.0, 1.5, 0.0);
    }

    /**
     * Target is the mean of aggression and bravery, scaled from 0.35 at zero health to 1 at full
     * health, less observed × nerves × 1.4, clamped to 0..1. The stored value then eases toward it
     * at a rate between 0.02 and 0.12 set by bravery, and falls twice as fast. Example: commit
     * 0.5, bravery 0.5 (rate 0.07) and target 0.8 give 0.521; target 0.2 gives 0.5 − 0.3 × 0.14 =
     * 0.458.
     */
    public float commitment(float aggression, float bravery, float nerves,
                            float health, float observed) {
        float willing = (aggression + bravery) * 0.5f;
        willing *= 0.35f + 0.65f * Mth.clamp(health, 0f, 1f);
        final float target = Mth.clamp(
                willing - observed * nerves * EngageTuning.OBSERVED_WEIGHT, 0f, 1f);
        if (Float.isNaN(commit)) { commit = target; return commit; }
        final float rise = Mth.lerp(bravery,
                EngageTuning.COMMIT_RISE_MIN, EngageTuning.COMMIT_RISE_MAX);
        final float rate = target > commit ? rise : rise * EngageTuning.COMMIT_FALL_MULTIPLE;
        commit += (target - commit) * rate;
        return commit;
    }

    /**
     * Returns the [near, far] distance ring to hold; for breath, call it after electWeapon so
     * closeBreath is current.
     */
    public double[] band(Weapon elected, double contact, double halves, float commitment) {
        if (breaking) {
            // Break-off clearance shrinks from 8.0 at zero commitment to 2.8 at full commitment.
            // Contact 2 at commitment 0 gives [10, 14].
            final double out = contact + Mth.lerp(commitment,
                    EngageTuning.BREAK_CLEARANCE,
                    EngageTuning.BREAK_CLEARANCE * EngageTuning.BREAK_CLEARANCE_COMMITTED_SHARE);
            return new double[]{out, out + EngageTuning.BREAK_BAND_WIDTH};
        }
        if (elected == Weapon.BREATH && !closeBreath) {
            final double standMin = EngageTuning.breathStandMin(contact);
            final double standMax = EngageTuning.breathStandMax(contact);
            // Higher commitment stands closer. Contact 2 gives a stand range of 9 to 14;
            // commitment 0.5 prefers 11.5, so the ring is [11.5, 14.5].
            final double preferred = Mth.clamp(Mth.lerp(commitment, standMax, standMin), standMin, standMax);
            return new double[]{Math.max(EngageTuning.breathMin(contact), preferred),
                    preferred + EngageTuning.breathReach(contact)};
        }
        final double reach = meleeReach(contact, halves);
        // The far edge moves from the 7.0 standoff at commitment 0 to the melee reach at 1.
        // Contact 4 with halves 1 gives reach 2.1, and commitment 0.5 gives [2.1, 4.55].
        final double ring = Mth.lerp(commitment, EngageTuning.MELEE_WORKING_STANDOFF, reach);
        return new double[]{reach, Math.max(ring, reach)};
    }

    /**
     * 0.7 of the clear gap; contact 4 with halves 1 gives (4 − 1) × 0.7 = 2.1, and it is never
     * negative.
     */
    public static double meleeReach(double contact, double halves) {
        return clearReach(contact, halves) * EngageTuning.MELEE_INNER_SHARE;
    }

    public static double clearReach(double contact, double halves) {
        return Math.max(0.0, contact - halves);
    }

    /**
     * Movement multiplier while the trigger is held; with FIRING_PACE at 1.0 the result equals
     * base.
     */
    public float pace(float base) {
        return triggerHeld ? base * EngageTuning.FIRING_PACE : base;
    }

    public boolean breakingOff() {
        return breaking;
    }

    /**
     * Read-and-clear: tick recomputes pressure on every call, and taking it zeroes it so each
     * value is consumed once.
     */
    public float takePressure() {
        final float taken = pressure;
        pressure = 0f;
        return taken;
    }

    /**
     * Per-update bookkeeping: relocks on a target change, runs the held-trigger state machine,
     * tracks closure and held position, derives pressure and frustration, then either advances a
     * break-off or counts dwell and checks whether to start one.
     */
    public void tick(AnimalHandle animal, UUID target, Vec3 estimate, double contact,
                     Weapon elected, boolean tenant, Fighter fighter, Bout bout, long gameTime) {
        if (!target.equals(locked)) {
            reset(animal);
            locked = target;
        }
        // A gap of more than 10 ticks since the last call starts a new commitment streak.
        if (committedAt == Long.MIN_VALUE || gameTime - committedAt > EngageTuning.COMMITMENT_LAPSE_TICKS) {
            committedSince = gameTime;
        }
        committedAt = gameTime;
        weapon = elected;
        justReleased = false;
        final Armament arms = Arms.of(animal).armament();
        final double gap = estimate.distanceTo(animal.bodyPosition());
        if (triggerHeld) {
            final boolean inside = !closeBreath && gap < EngageTuning.breathMin(contact);
            if (elected == Weapon.BREATH && arms.present() && arms.ready()) {
                // Charged breath in flight: the charge is timed from the first press and released
                // only once full and mayFire passes; otherwise the trigger stays held.
                if (chargeAloft(animal, arms)) {
                    if (pressedAt < 0) pressedAt = gameTime;
                    final boolean full = gameTime - pressedAt >= arms.chargeTicks();
                    if (full && mayFire(animal, estimate, contact)) release(animal);
                } else if (!Arms.of(animal).canAimAt(aimPoint(estimate))) {
                    if (inside) drop(animal); else release(animal);
                } else if (!arms.stream()) {
                    if (pressedAt < 0) pressedAt = gameTime;
                    if (gameTime - pressedAt >= arms.chargeTicks()) release(animal);
                }
            } else if (chargeAloft(animal, arms) || inside) drop(animal);
            else release(animal);
        }
        // Within 1.6 × contact the closure window restarts. Outside it, every 30 calls the target
        // counts as outrunning unless the gap shrank by at least 0.75, e.g. from 10 to 9.5 is
        // outrunning and to 9.2 is not.
        if (gap <= contact * EngageTuning.MELEE_SLACK) {
            beingOutrun = false;
            gapAtWindowStart = gap;
            closureTicks = 0;
            heldPosition = breaking ? 0 : heldPosition + 1;
        } else {
            heldPosition = 0;
            if (gapAtWindowStart < 0) gapAtWindowStart = gap;
            if (++closureTicks >= EngageTuning.CLOSURE_WINDOW) {
                beingOutrun = gap > gapAtWindowStart - EngageTuning.CLOSURE_EPSILON;
                gapAtWindowStart = gap;
                closureTicks = 0;
            }
        }
        // Holding position adds 0.9, and a landed blow and recent hurt add 0.35 each; all three
        // together give 1.6, clamped to 1.
        float press = 0f;
        if (heldPosition > 0) press += EngageTuning.PRESS_CONTACT;
        if (struckLast) press += EngageTuning.PRESS_BLOW;
        if (bout.hurtRecently()) press += EngageTuning.PRESS_BLOW;
        pressure = Mth.clamp(press, 0f, 1f);
        // A landed blow relieves 0.4, being hurt raises frustration 0.02, and a quiet update
        // decays it 0.005, all within 0..1.
        if (struckLast) frustration = Math.max(0f, frustration - EngageTuning.FRUSTRATION_RELIEF_PER_BLOW);
        else if (bout.hurtRecently()) frustration = Math.min(1f, frustration + EngageTuning.FRUSTRATION_RISE_PER_THINK);
        else frustration = Math.max(0f, frustration - EngageTuning.FRUSTRATION_DECAY_PER_THINK);
        if (struckLast || bout.hurtRecently()) exchangedAt = gameTime;
        struckLast = false;
        // Break-off advances 2 per call and ends once annoyance falls to resumeAt or the elapsed
        // count reaches BREAK_ABSURDITY_TICKS; the early return skips dwell counting and the
        // break-start test.
        if (breaking) {
            breakElapsed += 2;
            if (bout.annoyance() <= resumeAt(fighter.aggression(), fighter.nervousness())
                    || breakElapsed >= EngageTuning.BREAK_ABSURDITY_TICKS) {
                breaking = false;
                breakElapsed = 0;
            }
            return;
        }
        if (dwell > 0) dwell--;
        final int rhythm = Math.max(1, dwellTicks(fighter.energy()));
        // dwellIndex advances once per full dwell rhythm of held position, e.g. every 20 calls at
        // energy 0.5.
        if (heldPosition > 0 && heldPosition % rhythm == 0) dwellIndex++;
        // Tenants never break off.
        if (!tenant && bout.annoyance()
                >= breakPatience(fighter.aggression(), fighter.nervousness())) {
            breaking = true;
            breakElapsed = 0;
            heldPosition = 0;
        }
    }

    /**
     * 30 ticks at energy 0 down to 10 at energy 1; energy 0.5 gives 20.
     */
    public static int dwellTicks(float energy) {
        return Math.round(Mth.lerp(Mth.clamp(energy, 0f, 1f),
                EngageTuning.DWELL_MAX_TICKS, EngageTuning.DWELL_MIN_TICKS));
    }

    /**
     * Between 3 and 8 dwell rhythms chosen by draw; energy 0.5 with draw 0.5 gives 20 × 5.5 = 110.
     */
    public static int leapWaitTicks(float energy, float draw) {
        final float rhythms = Mth.lerp(Mth.clamp(draw, 0f, 1f),
                EngageTuning.LEAP_WAIT_MIN_RHYTHMS, EngageTuning.LEAP_WAIT_MAX_RHYTHMS);
        return Math.round(dwellTicks(energy) * rhythms);
    }

    /**
     * Tenacity is 0.5 + half of aggression minus nerves. Aggression 1 with nerves 0 gives 0.75,
     * and aggression 0 with nerves 1 gives 0.375.
     */
    public static float breakPatience(float aggression, float nerves) {
        final float tenacity = Mth.clamp(0.5f + 0.5f
                * (Mth.clamp(aggression, 0f, 1f) - Mth.clamp(nerves, 0f, 1f)), 0f, 1f);
        return EngageTuning.BREAK_PATIENCE_MAX * (1f - EngageTuning.BREAK_PATIENCE_SPREAD * (1f - tenacity));
    }

    /**
     * 0.55 of patience, e.g. 0.4125 for the most tenacious animal, so annoyance must fall well
     * below the break threshold before it re-engages.
     */
    public static float resumeAt(float aggression, float nerves) {
        return breakPatience(aggression, nerves) * EngageTuning.BREAK_RESUME_SHARE;
    }

    /**
     * Acts on the elected weapon. It returns true only for a landed melee blow; breath presses the
     * trigger and leaves release to tick. Out of contact it may leap instead, at most once per
     * wait that leapWaitTicks derives from a seeded draw keyed by the leap count.
     */
    public boolean strike(AnimalHandle animal, UUID target, Vec3 estimate,
                          Weapon elected, double contact, float energy) {
        if (breaking) return false;
        if (elected == Weapon.BREATH) {
            if (justReleased) return false;
            // A press needs the target either in the firing band or chargeable aloft; starting a
            // press counts as an exchange.
            if (!triggerHeld && !mayFire(animal, estimate, contact) && !mayCharge(animal, estimate)) return false;
            if (!triggerHeld) exchangedAt = committedAt;
            Arms.of(animal).holdTrigger(true);
            triggerHeld = true;
            return false;
        }
        if (dwell > 0) return false;
        final double gap = estimate.distanceTo(animal.bodyPosition());
        if (gap > contact) {
            if (animal.bodyOnGround() && committedAt >= nextLeapAt
                    && animal.leap(target, estimate)) {
                leaps++;
                nextLeapAt = committedAt + leapWaitTicks(energy,
                        Seeds.unitPair(animal.faunaId(), target, leaps));
            }
            return false;
        }
        // Sight is checked only after the range test, so out-of-range updates can still leap
        // without line of sight.
        if (!sees(animal, estimate)) return false;
        if (!Arms.of(animal).strike(target)) return false;
        dwell = dwellTicks(energy);
        struckLast = true;
        return true;
    }

    /**
     * Release fires the weapon and counts as an exchange; drop cancels through dropTrigger and
     * does not.
     */
    private void release(AnimalHandle animal) {
        Arms.of(animal).holdTrigger(false);
        triggerHeld = false;
        pressedAt = -1;
        justReleased = true;
        exchangedAt = committedAt;
    }

    /**
     * Cancels a held trigger without firing.
     */
    public void lose(AnimalHandle animal) {
        if (triggerHeld) drop(animal);
    }

    private void drop(AnimalHandle animal) {
        Arms.of(animal).dropTrigger();
        triggerHeld = false;
        pressedAt = -1;
    }

    /**
     * Lets a charged weapon start charging in flight before the target is in the firing band.
     */
    private boolean mayCharge(AnimalHandle animal, Vec3 estimate) {
        final Armament arms = Arms.of(animal).armament();
        return chargeAloft(animal, arms) && arms.ready() && sees(animal, estimate);
    }

    /**
     * True only for a flying animal with a present, non-stream weapon that has a positive charge
     * time.
     */
    private static boolean chargeAloft(AnimalHandle animal, Armament arms) {
        return animal.currentMode() == MoveMode.AIR && arms.present()
                && !arms.stream() && arms.chargeTicks() > 0;
    }

    public boolean sawTarget() {
        return sawTarget;
    }

    public Weapon weapon() {
        return weapon;
    }

    public boolean firing() {
        return triggerHeld;
    }

    public float frustration() {
        return frustration;
    }

    /**
     * Backdates the streak start by ticks, only while a streak is live; min keeps it from ever
     * moving later.
     */
    public void commitFor(long gameTime, int ticks) {
        if (committedAt == Long.MIN_VALUE || gameTime - committedAt > EngageTuning.COMMITMENT_LAPSE_TICKS) return;
        committedSince = Math.min(committedSince, gameTime - ticks);
    }

    /**
     * Only raises frustration, capped at 1.
     */
    public void frustrateTo(float level) {
        frustration = Mth.clamp(Math.max(frustration, level), 0f, 1f);
    }

    /**
     * Zero when no streak exists or the last tick is more than 10 ticks old; the result is capped
     * at Integer.MAX_VALUE.
     */
    public int committedTicks(long gameTime) {
        if (committedSince == Long.MIN_VALUE || gameTime - committedAt > EngageTuning.COMMITMENT_LAPSE_TICKS) return 0;
        return (int) Math.min(Integer.MAX_VALUE, gameTime - committedSince);
    }

    public int quietTicks(long gameTime) {
        if (committedSince == Long.MIN_VALUE || gameTime - committedAt > EngageTuning.COMMITMENT_LAPSE_TICKS) return 0;
        // Counts from whichever is later, the streak start or the last exchange.
        final long since = Math.max(committedSince, exchangedAt);
        return (int) Math.min(Integer.MAX_VALUE, gameTime - since);
    }

    public boolean tankSpent() {
        return spent;
    }

    public boolean beingOutrun() {
        return beingOutrun;
    }

    /**
     * Releases a held trigger, cancelling a charge aloft, and clears per-target state; dwellIndex,
     * closeBreath and sawTarget are left as they are.
     */
    public void reset(AnimalHandle animal) {
        if (triggerHeld) {
            if (chargeAloft(animal, Arms.of(animal).armament())) drop(animal); else release(animal);
        }
        locked = null;
        weapon = Weapon.MELEE;
        spent = false;
        dwell = 0;
        nextLeapAt = Long.MIN_VALUE;
        leaps = 0;
        breaking = false;
        breakElapsed = 0;
        heldPosition = 0;
        struckLast = false;
        pressure = 0f;
        frustration = 0f;
        closureTicks = 0;
        gapAtWindowStart = -1.0;
        beingOutrun = false;
        committedSince = Long.MIN_VALUE;
        committedAt = Long.MIN_VALUE;
        exchangedAt = Long.MIN_VALUE;
        commit = Float.NaN;
    }
}
