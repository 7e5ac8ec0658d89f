package net.lannefen.liberanimalium.fauna.core;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.debug.DriveAutopsy;
import net.lannefen.liberanimalium.fauna.debug.FaunaDebug;
import net.lannefen.liberanimalium.fauna.drive.BegDrive;
import net.lannefen.liberanimalium.fauna.drive.Drive;
import net.lannefen.liberanimalium.fauna.drive.PlayDrive;
import net.lannefen.liberanimalium.fauna.drive.SocialTuning;
import net.lannefen.liberanimalium.fauna.know.Larder;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.know.Wants;
import net.lannefen.liberanimalium.fauna.reservoir.Reservoirs;
import net.lannefen.liberanimalium.fauna.steer.Flock;
import net.lannefen.liberanimalium.fauna.steer.Steering;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.world.phys.Vec3;

/**
 * One thinking step — the fixed phase order, run against a {@link FaunaMind}.
 *
 * <p>It keeps no animal state of its own; everything lives in the mind it is handed.
 */
public final class FaunaTicker {

    // ------------------------------------------------------------------------- the two questions

    /** Whether this animal has a cared-about neighbour within its flock's cohesion radius. */
    static boolean inCompany(FaunaMind mind) {
        // Only neighbours the knowledge cares about count, placed where the knowledge estimates
        // them at this age rather than where they stand; empty knowledge means no company.
        AnimalHandle self = mind.handle();
        double slack = Flock.cohesionRadius(self);
        Vec3 here = self.bodyPosition();
        for (Representation known : mind.knowledge().all()) {
            if (!mind.knowledge().caresAbout(known.id())) {
                continue;
            }
            if (mind.knowledge().estimate(known, mind.age(), self.species()).distanceTo(here) <= slack) {
                return true;
            }
        }
        return false;
    }

    /** What the animal is doing with its body: romping, occupied by its drive or carrying, or idle. */
    static Reservoirs.Pastime pastime(FaunaMind mind) {
        // Romping wins over every other pastime, so a romping animal that also carries is still
        // ROMPING.
        if (mind.romping()) {
            return Reservoirs.Pastime.ROMPING;
        }
        Drive held = mind.holder();
        // Carrying alone counts as OCCUPIED even with no drive holding; the && binds before the
        // ||.
        return mind.context().carrying() || held != null && held.occupies(mind.context())
                ? Reservoirs.Pastime.OCCUPIED
                : Reservoirs.Pastime.IDLE;
    }

    /** Who is being begged from — only while the beg drive holds the animal and the offer is edible. */
    private static UUID begging(FaunaMind mind) {
        Drive held = mind.holder();
        // Drives are matched by their id string, so this only fires while the drive with id "beg"
        // holds.
        if (held == null || !"beg".equals(held.id())) {
            return null;
        }
        Larder.Offer ask = BegDrive.bestOffer(mind.context(), mind.engagedId());
        // No offer, or an inedible one, means nobody is being begged from.
        return ask == null || !ask.edible() ? null : ask.holder();
    }

    /** Who this animal is headed for while begging or sniffing, or {@code null}. */
    private static UUID approaching(FaunaMind mind) {
        Drive held = mind.holder();
        if (held == null) {
            return null;
        }
        return "beg".equals(held.id()) || "sniff".equals(held.id()) ? mind.subjectId() : null;
    }

    /** Who this animal is sniffing, or {@code null}. */
    private static UUID sniffing(FaunaMind mind) {
        Drive held = mind.holder();
        return held != null && "sniff".equals(held.id()) ? mind.subjectId() : null;
    }

    /** What this body would pay to play — zero for a species that never plays. */
    static float playWant(FaunaMind mind) {
        // A species whose roster lacks a "play" drive reports zero, whatever PlayDrive.want would
        // say.
        boolean plays = mind.arbiter().drives().stream().anyMatch(drive -> "play".equals(drive.id()));
        return plays ? PlayDrive.want(mind.context()) : 0;
    }

    private FaunaTicker() {
    }

    // ------------------------------------------------------------------------- the loop

    /** The fixed phase order. */
    public static final List<Phase> ORDER = List.of(Phase.values());

    /** Thinks one click of the brain: paused collapses, downed holds, and active phases run in order. */
    public static void tick(FaunaMind mind) {
        AnimalHandle self = mind.handle();
        // Age advances first so the cadence clock below is built from this click's age.
        mind.advanceAge(self.gameTime());

        // Cadence: an id-derived stagger spreads the colony's thinking across the tick window;
        // far animals think on a coarser clock.
        int stagger = Math.floorMod(self.faunaId().hashCode(), 20);
        long clock = mind.age() + stagger;
        // The far line is never under 48; a simulation range of 128 puts it at 64. The lookup is
        // capped just past it, since only the comparison matters.
        double farLine = Math.max(FaunaTuning.FAR_THINK_DISTANCE, self.simulationRange() * FaunaTuning.FAR_THINK_FRACTION);
        double nearest = self.nearestPlayerDistance(farLine + 1);
        boolean far = nearest > farLine;
        // The far flag is stored before the pause and downed exits, so it stays current while no
        // phase runs.
        mind.setFarThink(far);

        // The animal-PAUSE toggle: a paused mind collapses once and then skips every phase.
        if (FaunaDebug.paused()) {
            // Collapse only on the click the pause begins, not on every paused click.
            if (!mind.paused()) {
                mind.collapse();
            }
            mind.setPaused(true);
            return;
        }
        // Clearing the flag lets the next pause collapse again.
        mind.setPaused(false);

        // Downed: the mind collapses once when the hold begins and then skips every phase.
        boolean wasDown = mind.downed();
        boolean incapacitated = self.incapacitated();
        mind.setDowned(incapacitated);
        if (incapacitated) {
            if (!wasDown) {
                mind.collapse();
            }
            return;
        }

        // Sense and reservoir share one beat, every 20th clock value. Thinking runs every 2nd
        // value when near and every 8th when far. With age 100 and stagger 13 the clock is 113, so
        // only the every-click phases run.
        boolean senseBeat = clock % FaunaTuning.SENSE_PERIOD == 0;
        boolean reservoirBeat = clock % FaunaTuning.RESERVOIR_PERIOD == 0;
        boolean thinkBeat = clock % (far ? FaunaTuning.FAR_THINK_PERIOD : FaunaTuning.THINK_PERIOD) == 0;
        for (Phase phase : ORDER) {
            // A switch expression over the enum must cover every constant, so a new Phase will not
            // compile until its cadence is chosen here.
            boolean due = switch (phase) {
                case IDENTITY -> true;
                case SENSE -> senseBeat;
                case RESERVOIR -> reservoirBeat;
                case KNOW, DRIVE, ARBITER, BEHAVIOR, MANEUVER, MOVE -> thinkBeat;
                // Steering and actuation run every click, so the body keeps moving on the last
                // plan between think beats.
                case STEER, ACTUATE -> true;
            };
            if (!due) {
                continue;
            }
            // The phase is noted before it runs, so a phase that throws is the one last noted.
            mind.notePhase(phase);
            long slice = PHASE_CLOCK[phase.ordinal()].start();
            try {
                runPhase(phase, mind);
            } finally {
                PHASE_CLOCK[phase.ordinal()].end(slice);
            }
        }
    }

    /** One probe per phase, named for it. */
    private static final PerfClock.Section[] PHASE_CLOCK = phaseClocks();

    private static PerfClock.Section[] phaseClocks() {
        Phase[] phases = Phase.values();
        PerfClock.Section[] out = new PerfClock.Section[phases.length];
        for (Phase phase : phases) {
            // Locale.ROOT keeps probe names the same under any default locale, e.g.
            // "fauna.identity".
            out[phase.ordinal()] = PerfClock.server("fauna." + phase.name().toLowerCase(Locale.ROOT));
        }
        return out;
    }

    private static void runPhase(Phase phase, FaunaMind mind) {
        switch (phase) {
            case IDENTITY -> mind.temper();
            case SENSE -> mind.perception().scan(mind.handle());
            case RESERVOIR -> {
                // Reservoirs refresh from company, pastime and play appetite.
                mind.reservoirs().refresh(mind.handle(), inCompany(mind), pastime(mind),
                        PlayDrive.appetite(mind.context()));
                mind.publishPlayful();
            }
            case KNOW -> {
                // Stale pair sessions close before the knowledge integrates.
                PairSession.closeStale(mind.handle().gameTime(), SocialTuning.SESSION_STALE_TICKS,
                        SocialTuning.SETTLED_KEEP_TICKS);
                Reservoirs stores = mind.reservoirs();
                Drive held = mind.holder();
                // Only a holding drive can warn; with nothing held there is no warned id.
                Representation warned = held == null ? null : held.warns(mind.context());
                // Wants is built positionally from many floats and ids. Swapping two arguments of
                // the same type still compiles, so keep this order matched to the constructor.
                mind.knowledge().integrate(mind.handle(), mind.perception(), mind.age(), mind.temper(),
                        mind.cornered(), new Wants(stores.level("company"), stores.level("boredom"),
                                stores.level("annoyance"), held == null ? Wants.Want.NONE : held.shows(),
                                warned == null ? null : warned.id(), stores.level("sleep"),
                                held != null && held.shows() == Wants.Want.HUNGRY ? mind.engagedId() : null,
                                playWant(mind), PlayDrive.playsRough(mind.context()),
                                begging(mind), mind.context().carriesGift(), approaching(mind), sniffing(mind)));
                mind.integratePlaces();
                mind.pocket().stand(mind.handle().bodyPosition());
                // An animal raging at its walls breaks out of its halter.
                if (mind.ragesAtWalls()) {
                    Halter.of(mind.handle()).breakOut();
                }
                mind.publishStartle();
            }
            case DRIVE -> {
                mind.arbiter().score(mind.context());
                // Debug watch over what the roster makes of the body.
                DriveAutopsy.watch(mind.handle(), mind);
            }
            case ARBITER -> {
                // The holder is replaced on every think beat and may become null.
                mind.setHolder(mind.arbiter().pick(mind.context()));
                mind.publishSignals();
            }
            case BEHAVIOR -> {
                mind.runBehavior();
                Gaze.tick(mind);
            }
            case MANEUVER -> {
                mind.runManeuvers();
                mind.publishStalk();
            }
            case MOVE -> mind.route().tick(mind.handle(), mind.age());
            case STEER -> mind.setIntent(Steering.steer(
                    mind.handle(), mind.ring(), mind.approach(), mind.route().effectiveTarget(mind.handle()),
                    mind.holder() == null ? 0 : mind.urgency(), mind.running(),
                    mind.route().distanceToEnd(mind.handle().bodyPosition()), mind.threatPoints(),
                    mind.flock(), mind.neighbours(), mind.route().planned(), mind.temper()));
            case ACTUATE -> {
                mind.handle().applyMove(mind.intent());
                mind.publishSprint();
                mind.publishGlide();
                mind.publishEdges();
            }
        }
    }
}
