package net.lannefen.liberanimalium.fauna.behavior;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.core.PairSession;
import net.lannefen.liberanimalium.fauna.drive.SocialTuning;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Holds ground against one rival by climbing a ladder: a display, then a duel, ending in a win or in a
 * submission that withdraws from the rival. The verdict is shared through the pair's session, and the
 * outcomes are left for callers to drain through the take methods.
 */
public final class Contest implements Behavior, Fighting, Laddered {
    private final Flee withdrawal = new Flee();
    private Fighter self = Fighter.NONE;
    private Bout bout = Bout.NONE;
    @Nullable private UUID rivalId;
    @Nullable private Vec3 estimate;
    private float domGap;
    private float exchangeDeficit;
    private boolean rangedAllowed;
    // Added to the health lost when scaling the withdrawal.
    private float standing;
    // Chooses the weapon and strikes during the duel.
    private final Engage engage = new Engage();

    public enum Rung { IDLE, DISPLAY, DUEL, SUBMIT, WON }
    private Rung rung = Rung.IDLE;
    private long rungStart = Long.MIN_VALUE;
    // The game time each rival was last displayed to, and whether the current display re-met a rival
    // seen within the last 6000 ticks.
    private final Map<UUID, Long> shownAt = new HashMap<>();
    private boolean quietDisplay;
    // Handedness taken from the pair session.
    private int hand = 1;
    // Outcomes left for callers to drain.
    @Nullable private Yield yield;
    /** {@link #takeYield}'s record: the rival yielded to, the health lost, and why. */
    public record Yield(UUID rivalId, float fear, Reason reason) {}

    public enum Reason { MORALE, BACKDOWN, LAPSE, PREEMPTED }
    // The rival the last contest settled with.
    @Nullable private UUID settledWith;
    private float healthAtStart = 1f;

    // Whether the standoff is watched; a refereed display holds longer before it turns into a duel.
    private boolean refereed;
    // Set by the caller; cleared when the contest stops.
    private boolean rivalRunning;
    private boolean frightened;
    /** Marks whether this standoff is watched. */
    public void refereed(boolean on) { this.refereed = on; }

    /** Sets the rival, its believed position and the terms of the fight. */
    public void confront(@Nullable UUID rival, @Nullable Vec3 believedPosition,
                 float domGap, float exchangeDeficit, boolean rangedAllowed, Fighter self, Bout bout) {
        confront(rival, believedPosition, domGap, exchangeDeficit, rangedAllowed, self, bout, 0f);
    }

    /**
     * As {@link #confront(UUID, Vec3, float, float, boolean, Fighter, Bout)}, with a standing that adds to
     * the strength of the withdrawal.
     */
    public void confront(@Nullable UUID rival, @Nullable Vec3 believedPosition,
                 float domGap, float exchangeDeficit, boolean rangedAllowed, Fighter self, Bout bout,
                 float standing) {
        this.rivalId = rival;
        this.estimate = believedPosition;
        this.domGap = domGap;
        this.exchangeDeficit = exchangeDeficit;
        this.rangedAllowed = rangedAllowed;
        this.self = self;
        this.bout = bout;
        this.standing = standing;
    }

    @Override
    public String rungName() { return this.rung.name(); }

    public Rung rung() { return this.rung; }

    /** The rival being confronted, if any. */
    @Nullable public UUID rival() { return this.rivalId; }

    /** Whether the rival is running; a running rival counts as a win. */
    public void rivalRunning(boolean running) { this.rivalRunning = running; }

    /** Whether something frightening interrupted; a frightened stop during the duel yields. */
    public void frightened(boolean frightened) { this.frightened = frightened; }

    /** Drains the yield this contest conceded, if any. */
    @Nullable
    public Yield takeYield() {
        Yield out = this.yield;
        this.yield = null;
        return out;
    }

    /** The rival lost from sight during the duel. */
    @Nullable
    private UUID lostSightOf;

    /** Drains the rival lost from sight, if any. */
    @Nullable
    public UUID takeLostSight() {
        UUID out = this.lostSightOf;
        this.lostSightOf = null;
        return out;
    }

    /** The rival this contest was won against. */
    @Nullable
    private UUID wonAgainst;

    /** Drains the rival this contest was won against, if any. */
    @Nullable
    public UUID takeWon() {
        UUID out = this.wonAgainst;
        this.wonAgainst = null;
        return out;
    }

    /** Drains the rival this contest settled with, if any. */
    @Nullable
    public UUID takeSettled() {
        UUID out = this.settledWith;
        this.settledWith = null;
        return out;
    }

    @Override
    public void start(AnimalHandle animal, MoveVerbs move, long gameTime) {
        this.engage.reset(animal);
        this.withdrawal.stop(animal, move, gameTime);
        this.rung = Rung.IDLE;
        this.rungStart = Long.MIN_VALUE;
        this.healthAtStart = animal.healthFraction();
        this.yield = null;
        this.settledWith = null;
    }

    @Override
    public void tick(AnimalHandle animal, MoveVerbs move, long gameTime) {
        if (this.rivalId == null || this.estimate == null) {
            idle(animal, move);
            return;
        }
        // A submitting animal keeps withdrawing.
        if (this.rung == Rung.SUBMIT) {
            submit(animal, move, gameTime, gameTime - this.rungStart);
            return;
        }
        // A running rival ends the contest as a win before any session is opened.
        if (this.rivalRunning) {
            won(animal, move, gameTime);
            return;
        }
        // The session shared with the rival.
        long now = animal.gameTime();
        PairSession session = PairSession.open(animal.faunaId(), this.rivalId,
                "territory_contest", now);
        session.noteProgress(now);
        this.hand = session.hand();
        // Entering the display also resets the health baseline for this contest.
        if (this.rung == Rung.IDLE) enter(Rung.DISPLAY, gameTime, animal);
        // Once the session has a leader, the leader wins and the other submits.
        UUID leader = session.leader();
        if (leader != null) {
            if (leader.equals(animal.faunaId())) {
                won(animal, move, gameTime);
                return;
            }
            // This runs once; from the next tick the submit branch above returns early.
            enter(Rung.SUBMIT, gameTime, animal);
        }
        // The MIN_VALUE guard keeps the subtraction from overflowing before any rung has started.
        long rungTicks = this.rungStart == Long.MIN_VALUE ? 0L : gameTime - this.rungStart;
        switch (this.rung) {
            case DISPLAY -> display(animal, move, gameTime, rungTicks);
            case DUEL -> duel(animal, move, gameTime, rungTicks);
            case SUBMIT -> submit(animal, move, gameTime, rungTicks);
            default -> idle(animal, move);
        }
    }

    // The display: backs down or yields when outmatched, turns into the duel after a hold (longer when
    // refereed), and otherwise postures at the rival.
    private void display(AnimalHandle animal, MoveVerbs move, long gameTime, long rungTicks) {
        if (Duel.backsDown(this.domGap)
                || Duel.yields(animal.healthFraction(), this.self.bravery(), 0f)) {
            concede(animal, move, gameTime, Reason.BACKDOWN);
            return;
        }
        // Refereed standoffs hold 200 ticks before the duel, others 60.
        if (rungTicks >= (this.refereed ? 200 : SocialTuning.DISPLAY_DWELL_TICKS)) {
            enter(Rung.DUEL, gameTime, animal);
            // The duel starts on this same tick, with zero rung ticks.
            duel(animal, move, gameTime, 0L);
            return;
        }
        animal.setPose(PoseFlag.POSTURING, true);
        animal.applyLook(this.estimate);
        // The display ring tightens as confidence rises.
        double band = Mth.lerp(confidence(animal), SocialTuning.HOLD_FAR, SocialTuning.HOLD_NEAR);
        move.display(rivalId, band, Math.max(SocialTuning.HOLD_FAR, band), 1f);
    }

    // The duel: concedes on morale or, once long, with a deficit; lapses past that; drops a rival unseen
    // for more than 30 ticks; otherwise fights.
    private void duel(AnimalHandle animal, MoveVerbs move, long gameTime, long rungTicks) {
        animal.setPose(PoseFlag.POSTURING, false);
        if (Duel.yields(animal.healthFraction(), this.self.bravery(), this.exchangeDeficit)) {
            concede(animal, move, gameTime, Reason.MORALE);
            return;
        }
        // After 6000 duel ticks, a deficit concedes at once; otherwise the duel lapses 40 ticks
        // later.
        if (rungTicks >= SocialTuning.MAX_DUEL_TICKS) {
            if (this.exchangeDeficit > 0f) {
                concede(animal, move, gameTime, Reason.LAPSE);
                return;
            }
            if (rungTicks >= SocialTuning.MAX_DUEL_TICKS + SocialTuning.CONCEDE_GRACE_TICKS) {
                lapse(animal, move, gameTime);
                return;
            }
        }
        animal.applyLook(this.estimate);
        if (this.engage.sawTarget()) {
            this.unseenTicks = 0;
        } else {
            this.unseenTicks++;
            // A single missed scan is noise; a rival gone from sight long enough is gone.
            if (this.unseenTicks > 30) {
                this.lostSightOf = this.rivalId;
                idle(animal, move);
                this.rivalId = null;
                this.estimate = null;
                this.unseenTicks = 0;
                return;
            }
        }
        double reach = Arms.of(animal).strikeRange();
        double clear = animal.clearanceTo(this.bout.girth());
        Engage.Weapon weapon = this.engage.electWeapon(animal, this.rivalId, this.estimate,
                reach, false, this.rangedAllowed, this.self.bravery(), this.self.nervousness());
        float bold = this.engage.commitment(this.self.aggression(), this.self.bravery(),
                this.self.nervousness(), animal.healthFraction(), this.bout.observed());
        this.engage.tick(animal, this.rivalId, this.estimate, reach, weapon, false,
                this.self, this.bout, gameTime);
        this.engage.strike(animal, this.rivalId, this.estimate, weapon, reach, this.self.energy());
        double[] band = this.engage.band(weapon, reach, clear, bold);
        move.engage(this.rivalId, band[0], band[1], this.engage.pace(1f));
    }

    // Withdraws until far enough from the rival or the rung has run long, then finishes.
    private void submit(AnimalHandle animal, MoveVerbs move, long gameTime, long rungTicks) {
        animal.setPose(PoseFlag.POSTURING, false);
        withdraw(animal, move, gameTime);
        // The estimate is non-null here because tick returns before reaching this when it is null.
        if (this.estimate.distanceTo(animal.bodyPosition()) >= SocialTuning.withdrawDistance()
                || rungTicks >= 6000L) {
            finish(animal, move, gameTime);
        }
    }

    // The rival has given way: record the win and finish.
    private void won(AnimalHandle animal, MoveVerbs move, long gameTime) {
        this.rung = Rung.WON;
        this.wonAgainst = this.rivalId;
        move.stop();
        finish(animal, move, gameTime);
    }

    // A duel that ran out: concede when outranked, win outright without a session, otherwise claim the lead.
    private void lapse(AnimalHandle animal, MoveVerbs move, long gameTime) {
        if (this.rivalId == null) {
            finish(animal, move, gameTime);
            return;
        }
        // A negative gap means this animal is outranked.
        if (this.domGap < 0f) {
            concede(animal, move, gameTime, Reason.LAPSE);
            return;
        }
        PairSession session = PairSession.find(animal.faunaId(), this.rivalId);
        if (session == null) {
            won(animal, move, gameTime);
            return;
        }
        // Leading the session makes the next tick's leader check call won.
        session.setLeader(animal.faunaId());
    }

    /** Yields: hands the leader to the rival, records the yield, and backs off until the boundary clears. */
    private void concede(AnimalHandle animal, MoveVerbs move, long gameTime, Reason reason) {
        // Without a rival there is nobody to yield to.
        if (this.rivalId == null) return;
        PairSession session = PairSession.find(animal.faunaId(), this.rivalId);
        if (session != null) {
            session.setLeader(this.rivalId);
        }
        // The fear spent is the health lost during this contest.
        this.yield = new Yield(this.rivalId,
                Mth.clamp(this.healthAtStart - animal.healthFraction(), 0f, 1f), reason);
        withdraw(animal, move, gameTime);
        enter(Rung.SUBMIT, gameTime, animal);
    }

    // Flees from the rival's believed position.
    private void withdraw(AnimalHandle animal, MoveVerbs move, long gameTime) {
        this.withdrawal.avoid(List.of(this.estimate), this.rivalId, defeat(animal));
        this.withdrawal.tick(animal, move, gameTime);
    }

    // The health lost this contest on top of the standing, as the strength of the withdrawal.
    private float defeat(AnimalHandle animal) {
        float lossThisContest = Mth.clamp(this.healthAtStart - animal.healthFraction(), 0f, 1f);
        // E.g. standing 0.5 plus a loss of 0.3 gives 0.8; the sum is capped at 1.
        return Mth.clamp(this.standing + lossThisContest, 0f, 1f);
    }

    private void idle(AnimalHandle animal, MoveVerbs move) {
        if (this.rung != Rung.IDLE) {
            animal.setPose(PoseFlag.POSTURING, false);
            this.rung = Rung.IDLE;
        }
    }

    private void finish(AnimalHandle animal, MoveVerbs move, long gameTime) {
        this.engage.reset(animal);
        this.withdrawal.stop(animal, move, gameTime);
        if (this.rivalId != null) {
            // Records the settlement and closes the session.
            this.settledWith = this.rivalId;
            PairSession.noteSettled(animal.faunaId(), this.rivalId, "territory_contest",
                    animal.gameTime());
            PairSession.close(animal.faunaId(), this.rivalId);
        }
        animal.setPose(PoseFlag.POSTURING, false);
        this.rivalId = null;
        this.estimate = null;
        this.rung = Rung.IDLE;
        this.rungStart = Long.MIN_VALUE;
    }

    // Opening a display notes whether this rival was displayed to recently.
    private void enter(Rung next, long gameTime, AnimalHandle animal) {
        this.rung = next;
        this.rungStart = gameTime;
        if (next == Rung.DISPLAY) {
            this.healthAtStart = animal.healthFraction();
            long now = animal.gameTime();
            // Forget displays 6000 or more ticks old.
            this.shownAt.values().removeIf(t -> now - t >= SocialTuning.DISPLAY_CRY_REST_TICKS);
            this.quietDisplay = this.shownAt.containsKey(this.rivalId);
            this.shownAt.put(this.rivalId, now);
        }
    }

    @Override
    public boolean quietRung() {
        return this.rung == Rung.DISPLAY && this.quietDisplay;
    }

    @Override
    public void stop(AnimalHandle animal, MoveVerbs move, long gameTime) {
        this.engage.reset(animal);
        this.withdrawal.stop(animal, move, gameTime);
        // Without a rival there is no session to settle, so only the fields are reset.
        if (this.rivalId != null) {
            float compromise = Mth.clamp(this.healthAtStart - animal.healthFraction(), 0f, 1f);
            // A duel broken off after being hurt or frightened counts as a yield, unless the session is
            // gone or was settled recently.
            boolean settled = PairSession.find(animal.faunaId(), this.rivalId) == null
                    || PairSession.settledRecently(animal.faunaId(), this.rivalId,
                            "territory_contest", animal.gameTime(), SocialTuning.SETTLED_COOLDOWN_TICKS);
            if (this.rung == Rung.DUEL && (compromise > 0f || this.frightened) && !settled) {
                this.yield = new Yield(this.rivalId, compromise, Reason.PREEMPTED);
                PairSession record = PairSession.find(animal.faunaId(), this.rivalId);
                if (record != null) {
                    record.setLeader(this.rivalId);
                }
            }
            // Looked up again because the block above may have just handed the lead to the rival.
            PairSession form = PairSession.find(animal.faunaId(), this.rivalId);
            UUID verdict = form == null ? null : form.leader();
            // The session stays open while the rival leads; otherwise it closes, noting a settlement
            // when this animal leads.
            if (verdict == null || verdict.equals(animal.faunaId())) {
                if (verdict != null) {
                    this.settledWith = this.rivalId;
                    PairSession.noteSettled(animal.faunaId(), this.rivalId, "territory_contest",
                            animal.gameTime());
                }
                PairSession.close(animal.faunaId(), this.rivalId);
            }
        }
        animal.setPose(PoseFlag.POSTURING, false);
        this.rivalId = null;
        this.estimate = null;
        this.rung = Rung.IDLE;
        this.rungStart = Long.MIN_VALUE;
        // Terms are cleared so a later contest starts from zero unless confront sets them again.
        this.domGap = 0f;
        this.exchangeDeficit = 0f;
        this.standing = 0f;
        this.unseenTicks = 0;
        this.frightened = false;
        this.rivalRunning = false;
    }

    @Override
    public Engage engagement() { return this.engage; }

    @Override
    @Nullable
    public UUID engagedWith() { return this.rivalId; }

    @Override
    public boolean armed() { return this.rangedAllowed; }

    /** The handedness taken from the pair session. */
    public int hand() { return this.hand; }

    /** Confidence is the current health fraction. */
    private static float confidence(AnimalHandle animal) {
        return animal.healthFraction();
    }

    // Consecutive duel ticks without sight of the rival.
    private int unseenTicks;
}
