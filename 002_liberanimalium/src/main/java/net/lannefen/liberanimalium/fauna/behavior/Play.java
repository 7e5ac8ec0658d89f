package net.lannefen.liberanimalium.fauna.behavior;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.core.PairSession;
import net.lannefen.liberanimalium.fauna.drive.SocialTuning;
import net.minecraft.world.phys.Vec3;

/**
 * Play with a partner: an invite phase, then a romp. Three shapes share the machinery: a dyad chase with a
 * swappable leader, a tag game driven by outside catch and game counts, and a one-sided bat at a toy. Each
 * pair shares one {@link PairSession}; finished bouts are recorded via {@link PairSession#noteSettled}.
 */
public final class Play implements Behavior {

    private @Nullable UUID partnerId;
    private @Nullable Vec3 estimate;
    private float partnerGirth;
    private Phase phase = Phase.IDLE;
    /**
     * Long.MIN_VALUE marks "unset" for all the tick fields here.
     */
    private long phaseStart = Long.MIN_VALUE;
    private long boutStart = Long.MIN_VALUE;
    private boolean tagArmed;
    private boolean person;
    private boolean personArmed;
    private boolean wasLeader;
    private boolean oneSided;
    private boolean shoves;
    private boolean backing;
    private long swungAt = Long.MIN_VALUE;
    private boolean batted;
    private boolean tagGame;
    private int catches;
    private int seenCatches;
    private int games;
    private int seenGames;
    private long waitSince = Long.MIN_VALUE;
    private int teaseHops;
    private double hopTarget = Double.NaN;
    private long lookUntil = Long.MIN_VALUE;
    private boolean legging;
    /** Set when a catch was seen during this bout. */
    private boolean caughtHere;
    /** Set once the tag game has ticked during this bout. */
    private boolean tagBout;
    /** The partner of the last finished bout; read once via {@link #takeFinished()}. */
    private @Nullable UUID finishedWith;
    private boolean finishedPlayed;

    /** Dyad play with default shape. */
    public void romp(@Nullable UUID id, @Nullable Vec3 believedPosition, float girth, boolean tag, int catches) {
        romp(id, believedPosition, girth, tag, catches, false);
    }

    /** Play with a shape. {@code person}: while following, this side counts a round when the partner
     * closes back in after separating. */
    public void romp(@Nullable UUID id, @Nullable Vec3 believedPosition, float girth,
            boolean tag, int catches, boolean person) {
        romp(id, believedPosition, girth, tag, catches, person, false, false);
    }

    /** Play with a shape. {@code oneSided}: bat at the toy {@code id}, leading alone and counting a round per
     * landed shove. {@code shoves}: a dyad leader shoves {@code id} ({@link Arms#shove}) at contact. Keeps the
     * current game count. */
    public void romp(@Nullable UUID id, @Nullable Vec3 believedPosition, float girth,
            boolean tag, int catches, boolean person, boolean oneSided, boolean shoves) {
        // Passing the current games count keeps it unchanged, so this overload never ends a
        // running tag bout.
        romp(id, believedPosition, girth, tag, catches, games, person, oneSided, shoves);
    }

    /** The full play setup; a change of {@code games} ends a running tag bout. */
    public void romp(@Nullable UUID id, @Nullable Vec3 believedPosition, float girth,
            boolean tag, int catches, int games, boolean person, boolean oneSided, boolean shoves) {
        // Only stores the setup; the phase is left alone. tagTick notices a games change by
        // comparing against seenGames.
        this.games = games;
        this.oneSided = oneSided;
        this.shoves = shoves;
        this.person = person;
        this.partnerId = id;
        this.estimate = believedPosition;
        this.partnerGirth = girth;
        this.tagGame = tag;
        this.catches = catches;
    }

    public Phase phase() {
        return phase;
    }

    /** In the romp phase; for a one-sided bat only after a landed touch. */
    @Override
    public boolean romping() {
        return phase == Phase.ROMP && (!oneSided || batted);
    }

    public @Nullable UUID partner() {
        return partnerId;
    }

    /** Returns and clears the partner of the last finished bout. */
    public @Nullable UUID takeFinished() {
        UUID out = finishedWith;
        finishedWith = null;
        return out;
    }

    /** Paired with {@link #takeFinished()}: whether the finished bout counted as played. */
    public boolean finishedPlayed() {
        return finishedPlayed;
    }

    @Override
    public void start(AnimalHandle handle, MoveVerbs move, long now) {
        idle();
        boutStart = Long.MIN_VALUE;
        finishedWith = null;
        finishedPlayed = false;
        resetTag();
    }

    @Override
    public void tick(AnimalHandle handle, MoveVerbs move, long now) {
        if (partnerId == null || estimate == null) {
            idle();
            return;
        }
        PairSession s = livePlay(handle, partnerId);
        // With no session and an IDLE phase, the code falls through and opens a fresh one.
        if (s == null && phase != Phase.IDLE) {
            // The session ended underneath the bout: finish it, counting it as played if romping.
            end(handle, move, now, phase == Phase.ROMP);
            return;
        }
        long t = handle.gameTime();
        if (s == null) {
            // It is opened with kind "play", the kind livePlay() accepts on later ticks.
            s = PairSession.open(handle.faunaId(), partnerId, "play", t);
        }
        s.noteProgress(t);
        s.join(handle.faunaId());
        // Joining is repeated every tick.
        if (oneSided) {
            // The toy never joins on its own, so join it on its behalf.
            s.join(partnerId);
        }
        if (phase == Phase.IDLE) {
            begin(now);
        }
        // Dyad romps are timeboxed; tag games and one-sided bats end on their own terms.
        if (!tagGame && !oneSided && now - boutStart > SocialTuning.MAX_BOUT_TICKS) {
            end(handle, move, now, true);
            return;
        }
        // Elapsed is 0 while phaseStart is unset.
        long elapsed = phaseStart == Long.MIN_VALUE ? 0L : now - phaseStart;
        // Face the partner.
        handle.applyLook(estimate);
        switch (phase) {
            case INVITE -> invite(handle, move, now, elapsed, s);
            case ROMP -> romp(handle, move, now, s);
            default -> idle();
        }
    }

    // ── invite: wait until the partner is close and joined, then start the romp ──────

    private void invite(AnimalHandle handle, MoveVerbs move, long now, long elapsed, PairSession s) {
        if (tagGame) {
            tease(handle, move, now, s);
            return;
        }
        if (oneSided) {
            // Nothing to invite: claim the lead and bat.
            s.setLeader(handle.faunaId());
            enter(Phase.ROMP, now);
            romp(handle, move, now, s);
            return;
        }
        // Invite lasts at least 60 ticks and at most 240 before the bout ends unplayed.
        if (elapsed >= SocialTuning.MAX_INVITE_TICKS) {
            end(handle, move, now, false); // the partner never came; the bout is not counted as played
            return;
        }
        double tag = tagDistance(handle);
        // The partner must have joined the session and be within 2.5 tag distances.
        if (elapsed >= SocialTuning.INVITE_DWELL_TICKS && s.joined(partnerId)
                && estimate.distanceTo(handle.bodyPosition()) <= tag * SocialTuning.INVITE_FAR_MULTIPLE) {
            if (s.leader() == null) {
                s.setLeader(handle.faunaId()); // first to start leads
            }
            enter(Phase.ROMP, now);
            romp(handle, move, now, s);
            return;
        }
        // Keep near the partner while inviting.
        move.escort(partnerId, tag * SocialTuning.INVITE_NEAR_MULTIPLE, tag * SocialTuning.INVITE_FAR_MULTIPLE, 1.0F);
    }

    private void romp(AnimalHandle handle, MoveVerbs move, long now, PairSession s) {
        double tag = tagDistance(handle);
        double gap = estimate.distanceTo(handle.bodyPosition());
        if (tagGame) {
            tagTick(handle, move, now, tag, gap);
            return;
        }
        // A bout that was a tag game has no dyad semantics once the tag flag drops: end it.
        if (tagBout) {
            end(handle, move, now, caughtHere);
            return;
        }
        // One-sided: bat at the toy.
        if (oneSided) {
            bat(handle, move, now, s, tag, gap);
            return;
        }
        boolean leading = s.isLeader(handle.faunaId());
        if (leading != wasLeader) {
            wasLeader = leading;
            tagArmed = false; // a new leader must open the gap before its next contact counts
        }
        if (leading) {
            move.chase(partnerId, 0.0, tag, 1.0F);
            // Arming needs 3.75 tag distances of separation. A clearance of 1 gives tag 4.75, so
            // it arms at about 17.8 and counts contact at 4.75.
            if (!tagArmed && gap >= tag * SocialTuning.TAG_REARM_MULTIPLE) {
                tagArmed = true; // separated far enough: the next contact counts
            }
            if (tagArmed && gap <= tag) {
                // Contact completes a round and swaps the lead.
                tagArmed = false;
                if (shoves) {
                    Arms.of(handle).shove(partnerId);
                }
                s.completeRound(handle.gameTime());
                s.swapLeader();
                // The target is re-read after every round, so the session's current draw applies.
                if (s.rounds() >= roundTarget(s)) {
                    end(handle, move, now, true);
                }
            }
            return;
        }
        // Following a person partner: count a round when they close back in after separating.
        if (person) {
            if (!personArmed && gap >= tag * SocialTuning.TAG_REARM_MULTIPLE) {
                personArmed = true;
            }
            if (personArmed && gap <= tag) {
                personArmed = false;
                s.completeRound(handle.gameTime());
                s.swapLeader();
                if (s.rounds() >= roundTarget(s)) {
                    end(handle, move, now, true);
                    return;
                }
            }
        }
        // Following: hold a display distance from the partner.
        move.display(partnerId, tag * 3.75, tag * 3.75 * 1.25, 1.0F);
    }

    // ── bat: chase, touch, back off, repeat ──────

    private void bat(AnimalHandle handle, MoveVerbs move, long now, PairSession s, double tag, double gap) {
        // Ends after a quiet spell without a landed touch.
        if (now - Math.max(swungAt, boutStart) > 240L) {
            end(handle, move, now, batted);
            return;
        }
        double ring = tag * 1.25;
        if (backing) {
            // For 20 ticks after a swing it keeps chasing, then backs off until outside 1.25 tag
            // distances.
            if (now - swungAt <= 20L) { // right after a swing, keep chasing briefly
                move.chase(partnerId, 0.0, tag, 1.0F);
                return;
            }
            if (gap < ring) {
                move.back(partnerId, ring, ring * 1.25, 1.0F);
                return;
            }
            backing = false;
        }
        move.chase(partnerId, 0.0, tag, 1.0F);
        // A round counts only when the shove reports success.
        if (gap <= tag && Arms.of(handle).shove(partnerId)) {
            s.completeRound(handle.gameTime());
            backing = true;
            batted = true;
            swungAt = now;
        }
    }

    // ── tag game ──────

    private void tagTick(AnimalHandle handle, MoveVerbs move, long now, double tag, double gap) {
        tagBout = true;   // marks this bout as a tag bout
        if (games != seenGames) {
            // The game changed: end the bout.
            end(handle, move, now, true);
            return;
        }
        // A changed catch count returns to INVITE to tease again. The tag flag and caughtHere stay
        // set.
        if (catches != seenCatches) {
            seenCatches = catches;
            caughtHere = true;
            beginTease(now);   // a catch happened: tease again
            return;
        }
        double ring = tag * 3.75; // the safe distance
        // After a tease the animal first backs out to the safe ring, and only then starts the wait
        // clock.
        if (legging && gap < ring) {
            move.back(partnerId, ring, ring * 1.25, 1.0F);
            return;                   // back off to the safe distance first
        }
        legging = false;
        if (waitSince == Long.MIN_VALUE) {
            waitSince = now;
        }
        // Waiting too long without a catch ends the bout.
        if (now - waitSince > SocialTuning.TAG_IDLE_TICKS) {
            end(handle, move, now, true);
            return;
        }
        move.display(partnerId, ring, ring * 1.25, 1.0F); // wait at the safe distance
    }

    /** The tease: back off a hop and pause to look, twice, then start the tag leg. */
    private void tease(AnimalHandle handle, MoveVerbs move, long now, PairSession s) {
        double tag = tagDistance(handle);
        double gap = estimate.distanceTo(handle.bodyPosition());
        // Each hop ends in a 20-tick look. The hop is counted once the look expires.
        if (lookUntil != Long.MIN_VALUE) {
            if (now < lookUntil) {
                move.stop(); // hold the look
                return;
            }
            lookUntil = Long.MIN_VALUE;
            teaseHops++;
        }
        if (teaseHops >= SocialTuning.TAG_TEASE_HOPS) {
            s.setLeader(partnerId); // the partner now leads
            legging = true;
            waitSince = Long.MIN_VALUE; // restart the wait clock
            enter(Phase.ROMP, now);
            tagTick(handle, move, now, tag, gap);
            return;
        }
        if (Double.isNaN(hopTarget)) {
            // NaN means no hop target yet. It is fixed once per hop, one tag distance beyond the
            // current gap.
            hopTarget = gap + tag; // one tag distance further than where we stand
        }
        if (gap >= hopTarget) {
            hopTarget = Double.NaN;
            lookUntil = now + SocialTuning.TAG_TEASE_PAUSE_TICKS; // arrived: pause and look
            move.stop();
            return;
        }
        move.back(partnerId, hopTarget, hopTarget * 1.25, 1.0F);
    }

    private void beginTease(long now) {
        teaseHops = 0;
        hopTarget = Double.NaN;
        lookUntil = Long.MIN_VALUE;
        legging = false;
        waitSince = Long.MIN_VALUE;
        enter(Phase.INVITE, now);
    }

    private double tagDistance(AnimalHandle handle) {
        double halves = handle.clearanceTo(partnerGirth);
        // A clearance of 1.0 gives a tag distance of 4.75.
        return halves + 3.75; // clearance plus a fixed margin
    }

    /** Rounds to play: two, plus the session's draw scaled by two. */
    private static int roundTarget(PairSession s) {
        float draw = s.draw();
        // The cast truncates, so a draw of 0.7 gives 3 rounds and 1.0 gives 4.
        return SocialTuning.MIN_ROUNDS + (int) (draw * 2.0F);
    }

    // ── the shared session and phase bookkeeping ──────

    private static @Nullable PairSession livePlay(AnimalHandle handle, UUID other) {
        PairSession s = PairSession.find(handle.faunaId(), other);
        // A session of any other kind between the pair is treated as absent.
        return s != null && "play".equals(s.kind()) ? s : null;
    }

    private void begin(long now) {
        boutStart = now;
        tagArmed = false;
        personArmed = false;
        wasLeader = false;
        resetTag();
        enter(Phase.INVITE, now);
    }

    private void resetTag() {
        tagBout = false;
        caughtHere = false;
        legging = false;
        waitSince = Long.MIN_VALUE;
        teaseHops = 0;
        hopTarget = Double.NaN;
        lookUntil = Long.MIN_VALUE;
        // Catch and game counts are taken as the baseline, so values set before the bout do not
        // read as a catch or a game change.
        seenCatches = catches;
        seenGames = games;
        backing = false;
        batted = false;
        swungAt = Long.MIN_VALUE;
    }

    private void enter(Phase next, long now) {
        phase = next;
        phaseStart = now;
    }

    private void end(AnimalHandle handle, MoveVerbs move, long now, boolean played) {
        if (partnerId != null) {
            // Record the finished bout for the caller, cool the pair and close the session.
            finishedWith = partnerId;
            finishedPlayed = played;
            PairSession.noteSettled(handle.faunaId(), partnerId, "play", handle.gameTime());
            PairSession.close(handle.faunaId(), partnerId);
        }
        partnerId = null;
        estimate = null;
        boutStart = Long.MIN_VALUE;
        resetTag();
        idle();
    }

    private void idle() {
        phase = Phase.IDLE;
        phaseStart = Long.MIN_VALUE;
    }

    @Override
    public void stop(AnimalHandle handle, MoveVerbs move, long now) {
        if (partnerId != null) {
            // Credit a dyad romp that completed at least one round or saw a catch.
            PairSession s = livePlay(handle, partnerId);
            // Credit goes only to a non-one-sided romp with a live session.
            if (!oneSided && phase == Phase.ROMP && s != null && (s.rounds() >= 1 || caughtHere)) {
                finishedWith = partnerId;
                finishedPlayed = true;
                PairSession.noteSettled(handle.faunaId(), partnerId, "play", handle.gameTime());
            }
            // A one-sided bat is not recorded as finished here.
            PairSession.close(handle.faunaId(), partnerId);
        }
        partnerId = null;
        estimate = null;
        // Only stop clears the girth; end() keeps it.
        partnerGirth = 0f;
        boutStart = Long.MIN_VALUE;
        resetTag();
        idle();
    }

    public enum Phase { IDLE, INVITE, ROMP }
}
