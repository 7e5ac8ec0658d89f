/*
 * Turns the play drive's chosen partner into one Play.romp call, and afterwards records whoever
 * the finished romp was played with. brief reads the partner from the drives and, from knowledge,
 * its courtship counts and an estimate of it. debrief and collectYield both go through
 * collectRomp, so a romp is noted however the pursuit ends.
 */
package net.lannefen.liberanimalium.fauna.nature;

import java.util.UUID;

import net.lannefen.liberanimalium.fauna.api.Check;
import net.lannefen.liberanimalium.fauna.behavior.Play;
import net.lannefen.liberanimalium.fauna.drive.PlayDrive;
import net.lannefen.liberanimalium.fauna.know.Knowledge;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.maneuver.Subject;

public final class PlayHandoff implements Handoff {
    private final Play play;

    public PlayHandoff(Play play) {
        this.play = play;
    }

    @Override
    public void brief(HandoffContext ctx) {
        Knowledge know = ctx.knowledge();
        Representation mate = PlayDrive.partner(ctx.drives());
        Subject mateSubject = mate == null ? null : ctx.subjectOf(mate.id());
        // Tag needs all three of these: a partner already being courted, courtship marking it as
        // playing, and a ladder that recognises the TAG engagement. If any one fails, the game
        // falls back to an ordinary romp.
        boolean tag = mate != null
                && know.courting(ctx.handle(), mate)
                && know.courtship().playing(mate.id())
                && ctx.ladderFor().recognises(Check.Engagement.TAG);
        boolean rough = PlayDrive.playsRough(ctx.drives());
        boolean thing = mate != null && !mate.answers();            // a thing to nose about, slap and push
        // A tag game is never one-sided; otherwise the game is one-sided with a partner that does
        // not answer, or with a player while playing rough.
        boolean oneSided = !tag && (thing || (mate != null && mate.isPlayer() && rough));
        play.romp(mate == null ? null : mate.id(),
                mate == null ? null : know.estimate(mate, ctx.age(), ctx.handle().species()),
                mateSubject == null ? 0f : (float) mateSubject.girth(),
                tag,
                mate == null ? 0 : know.courtship().catchesBy(mate.id()),
                mate == null ? 0 : know.courtship().gamesBy(mate.id()),
                mate != null && mate.isPlayer(),
                oneSided,
                !tag && (thing || rough));
    }

    @Override
    public void debrief(HandoffContext ctx) {
        collectRomp(ctx);
    }

    @Override
    public void collectYield(HandoffContext ctx) {
        collectRomp(ctx);
    }

    private void collectRomp(HandoffContext ctx) {
        UUID played = play.takeFinished();
        if (played != null && play.finishedPlayed()) ctx.knowledge().notePlayedWith(played);
    }
}
