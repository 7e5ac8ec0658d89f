package net.lannefen.liberanimalium.fauna.debug;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.lannefen.liberanimalium.fauna.arbiter.Arbiter;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.drive.Drive;
import net.lannefen.liberanimalium.fauna.drive.DriveContext;
import net.lannefen.liberanimalium.fauna.drive.EnmityDrive;
import net.lannefen.liberanimalium.fauna.drive.PlayDrive;
import net.lannefen.liberanimalium.fauna.drive.RivalDrive;
import net.lannefen.liberanimalium.fauna.know.Representation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Raw-score collapse detector.
 *  Watches per-drive RAW scores across ticks; when a watched
 *  drive's raw score collapses from at least ALIVE to at most
 *  DEAD, logs the parent facts that fed it, so a dead social
 *  drive is visible rather than silent. A drive that is not the
 *  current holder only counts when it fell from 0.25 or more.
 *
 *  Call {@link #watch} on every tick where a drive is being
 *  tracked.
 *
 *  Watched ids: play, rival, enmity, prey. */
public final class DriveAutopsy {
    /**
     * Static-only holder; never instantiated.
     */
    private DriveAutopsy() {}

    private static final Logger LOGGER =
            LoggerFactory.getLogger("FaunaAutopsy");

    /** Raw-score threshold at or above which the drive is "alive". A
     *  drive that was alive in the previous tick and is dead in
     *  this tick is an autopsy candidate. */
    private static final float ALIVE = 0.10F;

    /** Raw-score threshold at or below which the drive is "dead". */
    private static final float DEAD = 0.02F;

    /** The drives whose collapse gets reported. */
    private static final Set<String> WATCHED =
            Set.of("play", "rival", "enmity", "prey");

    /** Per-animal last-tick raw scores, keyed by animal id and
     *  indexed like {@code Arbiter.drives()}. */
    private static final Map<UUID, float[]> LAST_RAW = new HashMap<>();

    /** Sample raw scores for every registered drive and compare
     *  against the last tick's values; fire the autopsy log on
     *  any watched-drive collapse. */
    public static void watch(final AnimalHandle handle, final FaunaMind mind) {
        // Nobody is watching: drop any cached scores and skip the
        // per-tick work entirely.
        if (!FaunaDebug.anyoneWatching()) {
            // Clearing here means a watch that resumes later starts every drive back at -1,
            // instead of comparing against a score from the last tick someone was watching.
            if (!LAST_RAW.isEmpty()) {
                LAST_RAW.clear();
            }
            return;
        }
        final Arbiter arb = mind.arbiter();
        final List<Drive> drives = arb.drives();
        // Cache is keyed positionally to the Arbiter.drives()
        // index; -1 marks a drive not yet observed.
        final float[] last = LAST_RAW.computeIfAbsent(handle.faunaId(),
                k -> { final float[] a = new float[drives.size()];
                       // -1 is below ALIVE, so a drive's first sampled tick can never be reported
                       // as a collapse.
                       Arrays.fill(a, -1F);
                       return a; });
        for (int i = 0; i < drives.size(); i++) {
            final Drive d = drives.get(i);
            final float raw = arb.rawOf(i);
            final float prev = last[i];
            // The slot is updated before the WATCHED filter and before any report, so prev is
            // always the immediately preceding tick's raw score, even right after a logged
            // collapse.
            last[i] = raw;
            if (!WATCHED.contains(d.id())) continue;
            // Negated comparisons mean a NaN prev counts as alive and a NaN raw as dead.
            final boolean wasAlive = !(prev < ALIVE);
            final boolean isDead = !(raw > DEAD);
            // The holder is always reported; any other drive only
            // when it fell from 0.25 or more.
            final boolean holderNow = arb.holder() == d;
            // For example, prev 0.30 to raw 0.01 is reported for any watched drive, while prev
            // 0.15 to raw 0.00 is reported only when that drive is the current holder.
            final boolean suspicious = holderNow || !(prev < 0.25F);
            // All three must hold: alive last tick, dead now, and either holding or fallen from
            // 0.25 or more.
            if (!wasAlive || !isDead || !suspicious) continue;
            // Watched collapse -- log the parent terms that feed
            // this drive so the designer can find the broken link.
            LOGGER.debug("[FAUNA-AUTOPSY] {} t={} {} collapsed raw {}->{} "
                    + "(smoothed {} holder={} released={}) | {}",
                    shortId(handle.faunaId()), mind.context().age(), d.id(),
                    fmt(prev), fmt(raw),
                    fmt(arb.scoreOf(i)), holderNow,
                    arb.released(),
                    terms(d.id(), mind.context()));
        }
    }

    /** Per-watched-drive parent facts. Each branch chases the
     *  inputs the drive's election reads, so the designer sees
     *  the upstream fact that broke. */
    private static String terms(final String drive, final DriveContext ctx) {
        // One age read serves every find() and unreachableAt() call below, so all terms in the
        // line describe the same tick.
        final long now = ctx.age();
        return switch (drive) {
            case "enmity" -> {
                // Elect the enemy fresh for this tick, and say so when
                // nobody is elected at all.
                final Representation worst = EnmityDrive.worstEnemy(ctx, null);
                // worstEnemy returned nobody, so there is no rep to read terms from.
                if (worst == null) {
                    yield "no enemy elected (evicted, or relation no longer ATTACKS)";
                }
                // Distance is taken from the knowledge estimate of the rep, not its last seen
                // position.
                final double dist = ctx.estimate(worst).distanceTo(ctx.position());
                yield "rep=" + shortId(worst.id())
                        + " menace=" + fmt(EnmityDrive.menace(ctx, worst))
                        + " intensity=" + fmt(worst.relation().intensity())
                        + " presence=" + fmt(worst.presence())
                        + " find=" + fmt(worst.find(now))
                        + " alarm=" + fmt(worst.alarm())
                        + " dist=" + fmt((float) dist)
                        + " unreachable=" + worst.unreachableAt(now, 200);
            }
            // Prey carries no parent terms here, only a pointer to the panel.
            case "prey" -> {
                yield "hunger-side collapse; see the prey election on the panel";
            }
            case "rival" -> {
                final Representation worst = RivalDrive.worstRival(ctx);
                if (worst == null) {
                    yield "no rival elected: " + whyNoCandidate(ctx, RelationType.RIVAL);
                }
                final double dist = ctx.estimate(worst).distanceTo(ctx.position());
                yield "rep=" + shortId(worst.id())
                        + " held=" + fmt(RivalDrive.held(ctx, worst))
                        + " alarm=" + fmt(worst.alarm())
                        + " find=" + fmt(worst.find(now))
                        + " gradient=" + fmt(RivalDrive.gradientOf(ctx, worst))
                        + " dist=" + fmt((float) dist)
                        + " settled=" + ctx.settledWith(worst.id())
                        + " dispute=" + ctx.disputeOpenWith(worst.id());
            }
            case "play" -> {
                final Representation play = PlayDrive.partner(ctx);
                if (play == null) {
                    yield "no partner: " + whyNoPartner(ctx);
                }
                final double dist = ctx.estimate(play).distanceTo(ctx.position());
                yield "rep=" + shortId(play.id())
                        + " find=" + fmt(play.find(now))
                        + " dist=" + fmt((float) dist)
                        + " playing=" + ctx.playingWith(play.id())
                        + " played=" + ctx.playedWith(play.id());
            }
            // watch only calls this for ids in WATCHED, and each of those has a case. The empty
            // default covers any other id.
            default -> "";
        };
    }

    /** Why no candidate of the given type was elected: every known rep of
     *  that type with the facts that score it, or that none holds the type. */
    private static String whyNoCandidate(final DriveContext ctx, final RelationType type) {
        // Lists every known rep of the type, even though none was elected, so a rep scoring zero
        // still shows the facts behind that score.
        final StringBuilder out = new StringBuilder();
        for (final Representation r : ctx.known()) {
            if (r.relation().type() != type) continue;
            // The separator goes only between entries, never before the first.
            if (out.length() > 0) out.append(", ");
            out.append(shortId(r.id()))
                    .append("[alarm=").append(fmt(r.alarm()))
                    .append(" settled=").append(ctx.settledWith(r.id()))
                    .append(" dispute=").append(ctx.disputeOpenWith(r.id()))
                    .append(" find=").append(fmt(r.find(ctx.age()))).append(']');
        }
        // An empty builder means no known rep has this relation type at all, which is a different
        // failure from candidates that all score zero.
        return out.length() > 0 ? "candidates all score 0: " + out
                : "NO rep holds type " + type + " (flipped away, or evicted)";
    }

    /** Why the play drive has no partner: every known rep with its
     *  who-is-playing-whom facts. */
    private static String whyNoPartner(final DriveContext ctx) {
        // Unlike whyNoCandidate there is no type filter: every known rep is listed with its type.
        final StringBuilder out = new StringBuilder();
        for (final Representation r : ctx.known()) {
            if (out.length() > 0) out.append(", ");
            out.append(shortId(r.id()))
                    .append("[played=").append(ctx.playedWith(r.id()))
                    .append(" playing=").append(ctx.playingWith(r.id()))
                    .append(" type=").append(r.relation().type())
                    .append(" find=").append(fmt(r.find(ctx.age()))).append(']');
        }
        // An empty knowledge list gets its own message instead of an empty tail.
        return out.length() > 0 ? out.toString() : "nothing is known at all";
    }

    private static String shortId(final UUID id) {
        final String s = id.toString();
        // UUID.toString is always 36 characters, so this never throws and keeps the first
        // hyphen-free group, e.g. "1a2b3c4d-..." becomes "1a2b3c4d".
        return s.substring(0, 8);
    }

    private static String fmt(final float f) {
        // Locale.ROOT keeps '.' as the decimal mark whatever the server locale; 0.1F prints
        // "0.100".
        return String.format(Locale.ROOT, "%.3f", f);
    }
}
