package net.lannefen.liberanimalium.fauna.nature;

import java.util.UUID;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.behavior.Contest;
import net.lannefen.liberanimalium.fauna.behavior.Duel;
import net.lannefen.liberanimalium.fauna.core.PairSession;
import net.lannefen.liberanimalium.fauna.drive.DriveContext;
import net.lannefen.liberanimalium.fauna.drive.RivalDrive;
import net.lannefen.liberanimalium.fauna.drive.SocialTuning;
import net.lannefen.liberanimalium.fauna.drive.ThreatDrive;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Knowledge;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.know.Territory;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Hands a {@link Contest} the worst rival and the circumstances of the bout, and writes its outcome back into knowledge.
 */
public final class ContestHandoff implements Handoff {

    private final Contest contest;

    /** The rival seen on the previous brief, so a refereed bout is reported to the owner only once. */
    private UUID told;

    public ContestHandoff(Contest contest) { this.contest = contest; }

    @Override
    public void brief(HandoffContext ctx) {
        Knowledge knownFaunaId = ctx.knowledge();
        AnimalHandle self = ctx.handle();
        long gameTime = ctx.age();
        // May be null. Every argument below guards for a null rival, so the contest is briefed
        // even with no rival.
        var rival = RivalDrive.worstRival(ctx.drives());
        // A bout between housemates is refereed only while the owner is close by.
        boolean judged = rival != null && Knowledge.household(self, rival);
        // This is true only when judged is true, so a rival is present. Line 67 relies on that
        // when it reads rival.id() with no null check.
        boolean controlled = judged && ownerAtHand(ctx);
        contest.refereed(controlled);
        // Frightened only when the rival is also the lead threat.
        contest.frightened(rival != null && rival.id().equals(ThreatDrive.leadThreat(ctx.drives())));
        contest.rivalRunning(rival != null && rival.fleeing());
        // Only one of the two housemates reports a new bout to the owner.
        if (controlled && !rival.id().equals(told) && self.faunaId().compareTo(rival.id()) < 0) Halter.of(self).tellBout(rival.id(), true);
        // Cleared to null when no rival is present, so the same rival returning after a gap is
        // reported as a new bout.
        told = rival == null ? null : rival.id();
        contest.confront(
                rival == null ? null : rival.id(),
                rival == null ? null : knownFaunaId.estimate(rival, gameTime, self.species()),
                rival == null ? 0.0f : dominanceGap(ctx, rival),
                rival == null ? 0.0f : exchangeDeficit(),
                rival != null && rival.provoked(),
                ctx.fighter(),
                ctx.boutAgainst(rival),
                // Animosity counts only against rivals outside the household.
                rival != null && !judged ? rival.relation().intensity() : 0.0f);
    }

    /**
     * Whether the owner is visible and within 32 blocks.
     */
    private static boolean ownerAtHand(HandoffContext ctx) {
        // With no owner, or an owner not in knowledge, the owner is not at hand.
        java.util.UUID ownerId = Halter.of(ctx.handle()).ownerId();
        Representation owner = ownerId == null ? null : ctx.knowledge().of(ownerId);
        return owner != null && owner.visible()
               && owner.lastKnownPos().distanceTo(ctx.handle().bodyPosition()) <= 32.0;
    }

    @Override
    public void debrief(HandoffContext ctx) {
        Knowledge knownFaunaId = ctx.knowledge();
        long gameTime = ctx.age();
        // A rival the contest lost sight of is recorded as unreachable at the current age.
        UUID unreachable = contest.takeLostSight();
        if (unreachable != null) {
            knownFaunaId.noteUnreachable(unreachable, gameTime);
        }
    }

    @Override
    public void collectYield(HandoffContext ctx) {
        Knowledge knownFaunaId = ctx.knowledge();
        AnimalHandle self = ctx.handle();
        DriveContext drives = ctx.drives();
        long gameTime = ctx.age();
        Contest.Yield yield = contest.takeYield();
        // A loss is noted only against a rival that knowledge still holds.
        if (yield != null && knownFaunaId.of(yield.rivalId()) != null) {
            knownFaunaId.noteLostFight(yield.rivalId(), yield.fear());
        }
        // Losing to an outsider exiles us from the winner's ground for a while; the braver the animal, the shorter the exile.
        if (yield != null && knownFaunaId.of(yield.rivalId()) != null && !Knowledge.household(self, knownFaunaId.of(yield.rivalId()))) {
            Vec3 winnerPos;
            Representation winnerRep = knownFaunaId.of(yield.rivalId());
            if (winnerRep != null) {
                winnerPos = knownFaunaId.estimate(winnerRep, gameTime, self.species());
            } else {
                winnerPos = self.bodyPosition();
            }
            // The radius comes from our own species' social tuning, not from the winner's.
            float winnerRadius = self.species().social().territoryRadius();
            float bravery = drives.trait(Trait.BRAVERY);
            // With bravery 0 the exile is 168000 ticks, with 0.5 it is 120000, and with 1 it is
            // 72000.
            long duration = (long) Mth.lerp(bravery, 168000.0f, 72000.0f);
            knownFaunaId.faculty(Territory.class).ifPresent(t -> t.setExile(winnerPos, winnerRadius, gameTime + duration));
        }
        UUID beaten = contest.takeWon();
        if (beaten != null) {
            Halter.of(self).wonAgainst(beaten);
            knownFaunaId.noteWon(beaten);
            // A won bout against a housemate is reported to an owner at hand.
            Representation rep = knownFaunaId.of(beaten);
            if (rep != null && Knowledge.household(self, rep) && ownerAtHand(ctx)) Halter.of(self).tellBout(beaten, false);
        }
        UUID settled = contest.takeSettled();
        if (settled != null) knownFaunaId.noteSettledWith(settled);
    }

    /**
     * Our dominance score minus the rival's, from body size ratio, our dominance trait and health, plus a per-pair jitter.
     */
    private static float dominanceGap(HandoffContext ctx, Representation rival) {
        AnimalHandle self = ctx.handle();
        DriveContext drives = ctx.drives();
        float ourScale = (float) (self.bounds().getXsize() * self.bounds().getYsize());
        float theirScale = rival.apparentSize();
        // Ratio of our bounds area (width times height) to the rival's apparent size. A zero or
        // negative apparent size counts as equal size, 1.0.
        float size = theirScale <= 0 ? 1.0f : ourScale / theirScale;
        float mine = SocialTuning.dominanceScore(drives.trait(Trait.DOMINANCE), size, drives.healthFraction());
        // The rival is scored with a neutral 0.5 for dominance and health and with the inverse
        // size ratio. With a ratio of 2.0, the rival is scored at size 0.5.
        float theirs = SocialTuning.dominanceScore(0.5f, size <= 0 ? 1.0f : 1.0f / size, 0.5f);
        var session = PairSession.find(self.faunaId(), rival.id());
        // Seeded from the session start so the jitter stays the same for the whole encounter.
        long seed = session == null ? self.gameTime() : session.startedTick();
        return mine - theirs + Duel.orientedJitter(self.faunaId(), rival.id(), seed);
    }

    private float exchangeDeficit() { return contest.engagement().frustration(); }
}
