package net.lannefen.liberanimalium.fauna.behavior;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.api.Relation;
import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.lannefen.liberanimalium.fauna.core.PairSession;
import net.lannefen.liberanimalium.fauna.drive.SocialTuning;
import net.lannefen.liberanimalium.fauna.know.Bend;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A stepwise territory contest against one rival: <b>display → duel → submit or won</b>.
 *
 * <p>Each {@linkplain #tick tick} it opens or refreshes a {@link PairSession} with the rival;
 * once the session names a leader, the leader wins and the other side submits and withdraws.
 */
public final class Contest implements Behavior, Fighting, Laddered {

    /** The outcome of a conceded contest — see {@link #takeYield()}. */
    public record Yield(UUID rivalId, float fear, Reason reason) {
    }

    /**
     * Why a contest was conceded, carried in Yield.reason.
     */
    public enum Reason {
        /** Health fell below the yield floor during the duel. */
        MORALE,
        /** Backed down during the display, before any duel. */
        BACKDOWN,
        /** The duel ran past its time limit. */
        LAPSE,
        /** The contest was stopped mid-duel after losing health. */
        PREEMPTED
    }

    /**
     * WON never lasts between ticks: won() sets it and finish() at once resets it to IDLE. IDLE
     * means no contest is running.
     */
    public enum Rung {
        IDLE,
        DISPLAY,
        DUEL,
        SUBMIT,
        WON
    }

    /** Moves the animal away from the rival when it submits. */
    private final Flee withdrawal = new Flee();
    private Fighter self = Fighter.NONE;
    private Bout bout = Bout.NONE;
    private boolean rangedAllowed;
    private final Engage engage = new Engage();
    private Rung rung = Rung.IDLE;
    /**
     * Long.MIN_VALUE marks "no rung entered yet"; tick() then treats the dwell as 0 instead of
     * subtracting from it.
     */
    private long rungStart = Long.MIN_VALUE;
    /** Game time each rival was last shown the display; entries older than 6000 ticks are dropped. */
    private final Map<UUID, Long> shownAt = new HashMap<>();
    /** The current display is a repeat for a rival already shown recently. */
    private boolean quietDisplay;
    /** The pair session's hand, refreshed each tick. */
    private int hand = 1;
    /**
     * Pending until takeYield(); start() discards an unread one.
     */
    @Nullable
    private Yield yield;
    /** Rival of the last contest that finished; read once via {@link #takeSettled()}. */
    @Nullable
    private UUID settledWith;
    /** Health fraction when the contest, or its display, began. */
    private float healthAtStart = 1.0F;
    /** Contest inputs set by {@link #confront}. */
    private float domGap;
    private float exchangeDeficit;
    private float standing;
    /** Consecutive duel ticks without sight of the rival. */
    private int unseenTicks;
    /** Rival lost from sight during the duel; read once via {@link #takeLostSight()}. */
    @Nullable
    private UUID lostSightOf;
    /** Rival this animal won against; read once via {@link #takeWon()}. */
    @Nullable
    private UUID wonAgainst;

    /** Sets the rival and the inputs of the contest, with no standing toward the rival. */
    public void confront(@Nullable UUID id, @Nullable Vec3 believedPosition, float domGap, float exchangeDeficit, boolean rangedAllowed,
                         Fighter self, Bout bout) {
        confront(id, believedPosition, domGap, exchangeDeficit, rangedAllowed, self, bout, 0.0F);
    }

    /** Sets the rival and the inputs of the contest; the standing toward the rival weighs a defeat. */
    public void confront(@Nullable UUID id, @Nullable Vec3 believedPosition, float domGap, float exchangeDeficit, boolean rangedAllowed,
                         Fighter self, Bout bout, float standing) {
        this.rivalId = id;
        this.estimate = believedPosition;
        this.domGap = domGap;
        this.exchangeDeficit = exchangeDeficit;
        this.rangedAllowed = rangedAllowed;
        this.self = self;
        this.bout = bout;
        this.standing = standing;
    }

    /**
     * Null rivalId or estimate makes tick() idle; confront() is the only place that sets them
     * non-null.
     */
    @Nullable
    private UUID rivalId;
    @Nullable
    private Vec3 estimate;

    @Override
    public String rungName() { return rung.name(); }

    public Rung rung() { return rung; }

    /** The rival of the current contest, or null. */
    @Nullable
    public UUID rival() { return rivalId; }

    /** Read-once: the yield of the last conceded contest (null until then). */
    @Nullable
    public Yield takeYield() {
        Yield out = yield;
        yield = null;
        return out;
    }

    /** Read-once: the rival the duel was given up on after losing sight of him. */
    @Nullable
    public UUID takeLostSight() {
        UUID out = lostSightOf;
        lostSightOf = null;
        return out;
    }

    /** Read-once: the rival this animal last won a contest against. */
    @Nullable
    public UUID takeWon() {
        UUID out = wonAgainst;
        wonAgainst = null;
        return out;
    }

    /** Read-once: the rival of the last contest that finished. */
    @Nullable
    public UUID takeSettled() {
        UUID out = settledWith;
        settledWith = null;
        return out;
    }

    @Override
    public void start(AnimalHandle h, MoveVerbs move, long now) {
        engage.reset(h);
        withdrawal.stop(h, move, now);
        rung = Rung.IDLE;
        rungStart = Long.MIN_VALUE;
        healthAtStart = h.healthFraction();
        yield = null;
        settledWith = null;
    }

    @Override
    public void tick(AnimalHandle h, MoveVerbs move, long now) {
        if (rivalId == null || estimate == null) {
            idle(h, move);
            return;
        }
        long shared = h.gameTime();
        // The "territory_contest" key must match the one given to noteSettled and settledRecently,
        // or a settled contest is not recognised later.
        PairSession ps = PairSession.open(h.faunaId(), rivalId, "territory_contest", shared);
        ps.noteProgress(shared);
        hand = ps.hand();
        if (rung == Rung.IDLE) enter(Rung.DISPLAY, now, h); // first claim is shown, never struck cold
        UUID lead = ps.leader();
        // Once in SUBMIT the leader is not rechecked. After concede() hands the lead to the rival,
        // re-entering SUBMIT each tick would keep resetting rungStart, and the submit timeout
        // would never run out.
        if (lead != null && rung != Rung.SUBMIT) {
            if (lead.equals(h.faunaId())) { won(h, move, now); return; }
            enter(Rung.SUBMIT, now, h); // the other side leads: we withdraw
        }
        // Example: with rungStart 100 and now 160, dwell is 60, which ends the display.
        long dwell = rungStart == Long.MIN_VALUE ? 0L : now - rungStart;
        switch (rung) {
            case DISPLAY -> display(h, move, now, dwell);
            case DUEL -> duel(h, move, now, dwell);
            case SUBMIT -> submit(h, move, now, dwell);
            default -> idle(h, move);
        }
    }

    private void display(AnimalHandle h, MoveVerbs move, long now, long dwell) {
        // Back down before any blow when the dominance gap is too far against us.
        if (Duel.backsDown(domGap)) {
            concede(h, move, now, Reason.BACKDOWN);
            return;
        }
        // After 60 ticks of display the contest becomes a duel.
        if (dwell >= SocialTuning.DISPLAY_DWELL_TICKS) {
            enter(Rung.DUEL, now, h);
            // The duel starts on the same tick with a dwell of 0, so no tick is spent in DUEL
            // without acting.
            duel(h, move, now, 0L);
            return;
        }
        h.setPose(PoseFlag.POSTURING, true);
        h.applyLook(estimate);
        // The healthier the animal, the closer it stands off.
        double show = confidence(h);
        // Health 1.0 stands off at 4, 0.5 at 6 and 0.0 at 8. For fractions in [0, 1] the outer
        // bound below stays 8.
        double standoff = Mth.lerp(show, SocialTuning.HOLD_FAR, SocialTuning.HOLD_NEAR);
        move.display(rivalId, standoff, Math.max(SocialTuning.HOLD_FAR, standoff), 1.0F);
    }

    private void duel(AnimalHandle h, MoveVerbs move, long now, long dwell) {
        h.setPose(PoseFlag.POSTURING, false);
        // Yield once health falls below the floor set by bravery and exchange deficit.
        if (Duel.yields(h.healthFraction(), self.bravery(), exchangeDeficit)) {
            concede(h, move, now, Reason.MORALE);
            return;
        }
        // After 6000 ticks the side behind in the exchange concedes; otherwise the duel lapses 40 ticks later.
        if (dwell >= SocialTuning.MAX_DUEL_TICKS) {
            if (exchangeDeficit > 0.0F) {
                concede(h, move, now, Reason.LAPSE);
                return;
            }
            if (dwell >= SocialTuning.MAX_DUEL_TICKS + SocialTuning.CONCEDE_GRACE_TICKS) {
                lapse(h, move, now);
                return;
            }
        }
        h.applyLook(estimate);
        // Give up the duel after more than 30 ticks without seeing the rival.
        unseenTicks = engage.sawTarget() ? 0 : unseenTicks + 1;
        if (unseenTicks > 30) {
            lostSightOf = rivalId;
            idle(h, move);
            // Clearing the rival sends later ticks down the idle path until confront() names a new
            // one.
            rivalId = null;
            estimate = null;
            unseenTicks = 0;
            return;
        }
        double reach = Arms.of(h).strikeRange();
        double armsLen = h.clearanceTo(bout.girth());
        Engage.Weapon w = engage.electWeapon(h, rivalId, estimate, reach, false, rangedAllowed, self.bravery(), self.nervousness());
        float commitment = engage.commitment(self.aggression(), self.bravery(), self.nervousness(), h.healthFraction(), bout.observed());
        engage.tick(h, rivalId, estimate, reach, w, false, self, bout, now);
        engage.strike(h, rivalId, estimate, w, reach, self.energy());
        double[] band = engage.band(w, reach, armsLen, commitment);
        move.engage(rivalId, band[0], band[1], engage.pace(1.0F));
    }

    private void submit(AnimalHandle h, MoveVerbs move, long now, long dwell) {
        h.setPose(PoseFlag.POSTURING, false);
        withdraw(h, move, now);
        // Distance is measured from the believed position set by confront(), not a live one. The
        // 6000-tick cap ends a submission that never gets far enough.
        if (estimate.distanceTo(h.bodyPosition()) >= SocialTuning.withdrawDistance() || dwell >= 6000L) {
            finish(h, move, now);
        }
    }

    private void won(AnimalHandle h, MoveVerbs move, long now) {
        rung = Rung.WON;
        wonAgainst = rivalId;
        move.stop();
        finish(h, move, now);
    }

    private void lapse(AnimalHandle h, MoveVerbs move, long now) {
        // With no rival there is nothing to concede or claim, so the contest just closes.
        if (rivalId == null) { finish(h, move, now); return; }
        // The side behind in dominance concedes.
        if (domGap < 0.0F) {
            concede(h, move, now, Reason.LAPSE);
            return;
        }
        // Otherwise claim the lead, or win outright if the session is already gone.
        PairSession ps = PairSession.find(h.faunaId(), rivalId);
        if (ps == null) { won(h, move, now); return; }
        // Taking the lead here makes the next tick's leader check call won().
        ps.setLeader(h.faunaId());
    }

    private void concede(AnimalHandle h, MoveVerbs move, long now, Reason reason) {
        if (rivalId == null) return;
        PairSession ps = PairSession.find(h.faunaId(), rivalId);
        if (ps != null) ps.setLeader(rivalId); // the rival takes the lead
        // Fear is the health lost since the display began. Example: 0.9 at the start and 0.6 now
        // gives 0.3; a gain clamps to 0.
        yield = new Yield(rivalId, Mth.clamp(healthAtStart - h.healthFraction(), 0.0F, 1.0F), reason);
        withdraw(h, move, now);
        // Entering SUBMIT restarts rungStart, so the submit timeout counts from the concession.
        enter(Rung.SUBMIT, now, h);
    }

    /** Flees from the rival's believed position. */
    private void withdraw(AnimalHandle h, MoveVerbs move, long now) {
        // List.of rejects null, so estimate must be non-null here; every caller runs only after
        // tick() has checked it.
        withdrawal.avoid(List.of(estimate), rivalId, defeat(h));
        withdrawal.tick(h, move, now);
    }

    /** Intensity of the withdrawal, from the health lost since the contest began. */
    private float defeat(AnimalHandle h) {
        float f = Mth.clamp(healthAtStart - h.healthFraction(), 0.0F, 1.0F);
        // Standing is 0 unless confront() was given one.
        return Bend.afterLostFight(new Relation(RelationType.RIVAL, standing), f).intensity();
    }

    private void idle(AnimalHandle h, MoveVerbs move) {
        if (rung != Rung.IDLE) {
            h.setPose(PoseFlag.POSTURING, false);
            rung = Rung.IDLE;
        }
    }

    /**
     * Keeps domGap, exchangeDeficit and standing; only stop() clears them.
     */
    private void finish(AnimalHandle h, MoveVerbs move, long now) {
        engage.reset(h);
        withdrawal.stop(h, move, now);
        if (rivalId != null) {
            settledWith = rivalId;
            // Record the settled contest before closing the session.
            PairSession.noteSettled(h.faunaId(), rivalId, "territory_contest", h.gameTime());
            PairSession.close(h.faunaId(), rivalId);
        }
        h.setPose(PoseFlag.POSTURING, false);
        rivalId = null;
        estimate = null;
        rung = Rung.IDLE;
        rungStart = Long.MIN_VALUE;
    }

    /**
     * Only DISPLAY resets healthAtStart, so fear and defeat intensity cover the display and the
     * duel together.
     */
    private void enter(Rung next, long now, AnimalHandle h) {
        rung = next;
        rungStart = now;
        if (next == Rung.DISPLAY) {
            healthAtStart = h.healthFraction();
            long gt = h.gameTime();
            // Pruning comes before the lookup, so a rival last shown 6000 or more ticks ago counts
            // as new. Example: shown at 1000, a display at 6500 is quiet, but one at 7000 is not.
            shownAt.values().removeIf(t -> gt - t >= SocialTuning.DISPLAY_CRY_REST_TICKS);
            quietDisplay = shownAt.containsKey(rivalId); // a rival already shown within the window
            shownAt.put(rivalId, gt);
        }
    }

    @Override
    public boolean quietRung() {
        return rung == Rung.DISPLAY && quietDisplay;
    }

    /** Stops the contest; a duel cut short after losing health counts as a preempted yield. */
    @Override
    public void stop(AnimalHandle h, MoveVerbs move, long now) {
        engage.reset(h);
        withdrawal.stop(h, move, now);
        if (rivalId != null) {
            float f = Mth.clamp(healthAtStart - h.healthFraction(), 0.0F, 1.0F);
            // A contest settled within the last 1200 ticks is not treated as preempted.
            boolean accepted = PairSession.settledRecently(h.faunaId(), rivalId, "territory_contest",
                    h.gameTime(), SocialTuning.SETTLED_COOLDOWN_TICKS);
            // Only a duel that cost health counts. A display interrupted or a duel stopped unhurt
            // yields nothing.
            if (rung == Rung.DUEL && f > 0.0F && !accepted) {
                // Interrupted mid-duel after losing health: yield and hand the lead to the rival.
                yield = new Yield(rivalId, f, Reason.PREEMPTED);
                PairSession open = PairSession.find(h.faunaId(), rivalId);
                if (open != null) open.setLeader(rivalId);
            }
            // The session closes on every stop with a rival, whatever the outcome.
            PairSession.close(h.faunaId(), rivalId);
        }
        h.setPose(PoseFlag.POSTURING, false);
        rivalId = null;
        estimate = null;
        rung = Rung.IDLE;
        rungStart = Long.MIN_VALUE;
        // Unlike finish(), stop() also clears the contest inputs, so a new contest needs a fresh
        // confront().
        domGap = 0.0F;
        exchangeDeficit = 0.0F;
        standing = 0.0F;
        unseenTicks = 0;
    }

    @Override
    public Engage engagement() { return engage; }

    @Override
    @Nullable
    public UUID engagedWith() { return rivalId; }

    @Override
    public boolean armed() { return rangedAllowed; }

    /** The pair session's hand. */
    public int hand() { return hand; }

    /** Display confidence: the current health fraction. */
    private static float confidence(AnimalHandle h) {
        return h.healthFraction();
    }
}
