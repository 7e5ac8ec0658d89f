/*
 * Connects one animal's drives and knowledge to its Contest behavior. brief picks the worst rival
 * from the drives and hands Contest the rival's id, its estimated position, a jittered dominance
 * gap, the engagement's frustration, its bent flag and its relation intensity. With no rival,
 * every one of those inputs is null, zero or false. debrief and collectYield read the take*
 * results from Contest (a rival lost from sight, a yield, a win, a settlement) and turn each
 * non-null one into a knowledge, territory or halter update.
 */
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
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Knowledge;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.know.Territory;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Briefs {@link Contest} with the worst rival and its estimated position, notes a rival lost from
 * sight as unreachable, and afterwards records the outcome: a lost fight (with an exile from the
 * winner's territory unless it is a housemate), a win via {@link Halter#wonAgainst}, or a
 * settlement.
 */
public final class ContestHandoff implements Handoff {
    private final Contest contest;

    public ContestHandoff(Contest contest) {
        this.contest = contest;
    }

    @Override
    public void brief(HandoffContext ctx) {
        Knowledge knowledge = ctx.knowledge();
        AnimalHandle handle = ctx.handle();
        long age = ctx.age();
        Representation rival = RivalDrive.worstRival(ctx.drives());
        // Only evaluated when a rival exists; a housemate is sent to Contest with zero relation
        // intensity.
        boolean housemate = rival != null && Knowledge.household(handle, rival);
        // The last argument is zero both for no rival and for a housemate, so household members
        // never carry relation intensity into the contest.
        contest.confront(
                rival == null ? null : rival.id(),
                rival == null ? null : knowledge.estimate(rival, age, handle.species()),
                rival == null ? 0F : dominanceGap(ctx, rival),
                rival == null ? 0F : exchangeDeficit(),
                rival != null && rival.bent(),
                ctx.fighter(),
                ctx.boutAgainst(rival),
                rival == null || housemate ? 0F : rival.relation().intensity());
    }

    @Override
    public void debrief(HandoffContext ctx) {
        Knowledge knowledge = ctx.knowledge();
        long age = ctx.age();
        // A non-null id is a rival Contest lost from sight; it is recorded as unreachable at the
        // current age.
        UUID gone = contest.takeLostSight();
        if (gone != null) {
            knowledge.noteUnreachable(gone, age);
        }
    }

    @Override
    public void collectYield(HandoffContext ctx) {
        Knowledge knowledge = ctx.knowledge();
        AnimalHandle handle = ctx.handle();
        DriveContext context = ctx.drives();
        long age = ctx.age();

        // One yield feeds both checks below; a lost fight is noted even against a housemate, but
        // only a non-housemate winner imposes an exile.
        Contest.Yield yield = contest.takeYield();
        if (yield != null && knowledge.of(yield.rivalId()) != null) {
            knowledge.noteLostFight(yield.rivalId(), yield.fear());
        }
        if (yield != null && knowledge.of(yield.rivalId()) != null
                && !Knowledge.household(handle, knowledge.of(yield.rivalId()))) {
            Representation winnerRep = knowledge.of(yield.rivalId());
            // The exile is centred on the winner's estimated position, and its radius comes from
            // this animal's own species settings.
            Vec3 winnerCenter = winnerRep != null ? knowledge.estimate(winnerRep, age, handle.species()) : handle.bodyPosition();
            float winnerRadius = handle.species().social().territoryRadius();
            float bravery = context.trait(Trait.BRAVERY);
            // Braver animals are exiled for less time: bravery 0 gives 168000 ticks, 0.5 gives
            // 120000, and 1 gives 72000.
            long duration = (long) Mth.lerp(bravery, 168000F, 72000F);
            // The expiry is absolute (current age plus duration), and nothing is set if the animal
            // has no Territory faculty.
            knowledge.faculty(Territory.class)
                    .ifPresent(t -> t.setExile(winnerCenter, winnerRadius, age + duration));
        }
        UUID beaten = contest.takeWon();
        if (beaten != null) {
            // A beaten rival's id goes to the halter.
            Halter.of(handle).wonAgainst(beaten);
        }
        UUID settled = contest.takeSettled();
        if (settled != null) {
            knowledge.noteSettledWith(settled);
        }
    }

    /**
     * Own score minus a rival score that assumes neutral dominance and health of 0.5, with each
     * side using the size ratio from its own point of view. For example, own area 2 against an
     * apparent size of 1 gives a ratio of 2 for this side and 0.5 for the rival.
     */
    private static float dominanceGap(HandoffContext ctx, Representation rival) {
        AnimalHandle handle = ctx.handle();
        DriveContext context = ctx.drives();
        float ownSize = (float) (handle.bounds().getXsize() * handle.bounds().getYsize());
        float theirSize = rival.apparentSize();
        // A zero or negative apparent size falls back to a ratio of 1 instead of dividing by zero.
        float ratio = theirSize <= 0F ? 1F : ownSize / theirSize;
        float mine = SocialTuning.dominanceScore(context.trait(Trait.DOMINANCE), ratio, context.healthFraction());
        // The ratio is 0 when own size is 0; this guard keeps the inverted ratio finite by using
        // 1.
        float theirs = SocialTuning.dominanceScore(0.5F, ratio <= 0F ? 1F : 1F / ratio, 0.5F);
        // The jitter is seeded from the pair session's start tick when there is one, else from
        // the current game time.
        PairSession session = PairSession.find(handle.faunaId(), rival.id());
        long seed = session == null ? handle.gameTime() : session.startedTick();
        // Since the seed is the session's start tick, it stays fixed for the whole session; with
        // no session it changes with game time.
        return mine - theirs + Duel.orientedJitter(handle.faunaId(), rival.id(), seed);
    }

    /**
     * Passed as the fourth confrontation input only when a rival exists.
     */
    private float exchangeDeficit() {
        return contest.engagement().frustration();
    }
}
