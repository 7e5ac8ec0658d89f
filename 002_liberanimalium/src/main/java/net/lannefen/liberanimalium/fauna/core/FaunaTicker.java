package net.lannefen.liberanimalium.fauna.core;

import java.util.List;
import java.util.Locale;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.debug.DriveAutopsy;
import net.lannefen.liberanimalium.fauna.debug.FaunaDebug;
import net.lannefen.liberanimalium.fauna.drive.Drive;
import net.lannefen.liberanimalium.fauna.drive.PlayDrive;
import net.lannefen.liberanimalium.fauna.drive.SocialTuning;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.know.Wants;
import net.lannefen.liberanimalium.fauna.reservoir.Reservoirs;
import net.lannefen.liberanimalium.fauna.steer.Flock;
import net.lannefen.liberanimalium.fauna.steer.Steering;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.world.phys.Vec3;

/**
 * The orchestrator. Drives the organism pipeline
 * {@code know→drive→arbiter→behavior→maneuver→move→steer→actuate} for one {@link FaunaMind}.
 * Steering and actuation run every tick; sensing and reservoirs run on a slow cadence, and the
 * thinking phases on a faster one that coarsens far from players.
 */
public final class FaunaTicker {

    private FaunaTicker() {}

    /** The phases, in declaration order. */
    public static final List<Phase> ORDER = List.of(Phase.values());

    /** Run one tick for {@code mind}. */
    public static void tick(FaunaMind mind) {
        AnimalHandle mob = mind.handle();
        // Age advances before the pause and downed returns, so the phase clock keeps running while
        // the brain is inert.
        mind.advanceAge(mob.gameTime());

        // A per-animal offset spreads every animal's slow phases across the server ticks, so load is
        // smooth instead of peaking on multiples of the period.
        int stagger = Math.floorMod(mob.faunaId().hashCode(), 20);
        // floorMod keeps the stagger in 0..19 even for a negative hash, e.g. -7 gives 13. Twenty
        // matches the sense and reservoir periods, so each animal meets those on one fixed
        // residue.
        long clock = mind.age() + stagger;

        // Far from every player, the thinking phases run on a coarser cadence.
        double farLine = Math.max(FaunaTuning.FAR_THINK_DISTANCE,
                                  mob.simulationRange() * FaunaTuning.FAR_THINK_FRACTION);
        // farLine is the larger of the fixed line and half the simulation range, e.g. a range of
        // 128 gives 64 rather than 48. Only whether the distance exceeds farLine is used below.
        double playerDistance = mob.nearestPlayerDistance(farLine + 1.0);
        boolean far = playerDistance > farLine;
        mind.setFarThink(far);

        // Dev pause: a global flag freezes the brain — the animal settles once, as on
        // incapacitation, and stays inert while paused.
        if (FaunaDebug.paused()) {
            // Collapse only on the tick the pause begins; the stored flag tells a first paused
            // tick from later ones.
            if (!mind.paused()) {
                mind.collapse();
            }
            mind.setPaused(true);
            return;
        }
        mind.setPaused(false);

        // Incapacitation: an animal that is down leaves nothing running. It settles once on going
        // down and stays inert, resuming the tick it recovers.
        boolean wasDown = mind.downed();
        boolean isDown = mob.incapacitated();
        // Stored before returning, so the next tick can tell going down from staying down, and
        // recovery resumes every phase at once.
        mind.setDowned(isDown);
        if (isDown) {
            if (!wasDown) {
                mind.collapse();
            }
            return;
        }

        // Phase clock — a few fixed cadences, offset per animal by the stagger above.
        int thinkPeriod = far ? FaunaTuning.FAR_THINK_PERIOD : FaunaTuning.THINK_PERIOD;
        // Sense and reservoir share a period, so they always fall on the same tick. Of the think
        // periods only 2 divides 20, so near players every sense tick also thinks.
        boolean senseNow = clock % FaunaTuning.SENSE_PERIOD == 0;
        boolean reservoirNow = clock % FaunaTuning.RESERVOIR_PERIOD == 0;
        boolean thinkNow = clock % thinkPeriod == 0;

        // Runs in Phase declaration order; reordering the enum constants reorders the pipeline.
        for (Phase phase : ORDER) {
            // No default, so a new Phase constant will not compile until it is given a cadence
            // here.
            boolean due = switch (phase) {
                case IDENTITY -> true;
                case SENSE -> senseNow;
                case RESERVOIR -> reservoirNow;
                case KNOW, DRIVE, ARBITER, BEHAVIOR, MANEUVER, MOVE -> thinkNow;
                case STEER, ACTUATE -> true;                  // the mover is driven every tick
            };
            if (!due) {
                continue;
            }
            mind.notePhase(phase);
            // Indexed by ordinal; the array holds one section per constant.
            long phaseStart = PHASE_CLOCK[phase.ordinal()].start();
            try {
                // An exception escaping a phase skips the remaining phases of this tick.
                runPhase(phase, mind);
            } finally {
                // Measured even when a phase throws.
                PHASE_CLOCK[phase.ordinal()].end(phaseStart);
            }
        }
    }

    /** Built once — no per-tick {@code "fauna." + name} concatenation. */
    private static final PerfClock.Section[] PHASE_CLOCK = phaseClocks();

    private static PerfClock.Section[] phaseClocks() {
        Phase[] phases = Phase.values();
        PerfClock.Section[] clocks = new PerfClock.Section[phases.length];
        for (Phase phase : phases) {
            // The root locale keeps the lowercased name independent of the default locale, e.g.
            // "fauna.steer".
            clocks[phase.ordinal()] = PerfClock.server("fauna." + phase.name().toLowerCase(Locale.ROOT));
        }
        return clocks;
    }

    /** One phase, dispatched to its own substrate call. */
    private static void runPhase(Phase phase, FaunaMind mind) {
        switch (phase) {
            case IDENTITY -> mind.temper();
            case SENSE -> mind.perception().scan(mind.handle());
            case RESERVOIR -> {
                mind.reservoirs().refresh(mind.handle(), inCompany(mind), pastime(mind),
                        PlayDrive.appetite(mind.context()));
                mind.publishPlayful();
            }
            case KNOW -> know(mind);
            case DRIVE -> {
                mind.arbiter().score(mind.context());
                DriveAutopsy.watch(mind.handle(), mind);
            }
            case ARBITER -> {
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
            // Urgency reads as zero while nothing holds the animal.
            case STEER -> mind.setIntent(Steering.steer(mind.handle(), mind.ring(), mind.approach(),
                    mind.route().effectiveTarget(mind.handle()),
                    mind.holder() == null ? 0f : mind.urgency(), mind.running(),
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

    /** Integrates perception into knowledge, together with what the animal currently wants. */
    private static void know(FaunaMind mind) {
        long now = mind.handle().gameTime();
        PairSession.closeStale(now, SocialTuning.SESSION_STALE_TICKS,
                SocialTuning.SETTLED_KEEP_TICKS);    // age out stale pair sessions
        net.lannefen.liberanimalium.fauna.reservoir.Reservoirs stores = mind.reservoirs();
        Drive holder = mind.holder();
        Representation warned = holder == null ? null : holder.warns(mind.context());
        mind.knowledge().integrate(mind.handle(), mind.perception(), mind.age(),
                mind.temper(), mind.cornered(),
                new Wants(stores.level("company"), stores.level("boredom"), stores.level("annoyance"),
                        holder == null ? Wants.Want.NONE : holder.shows(), warned == null ? null : warned.id(),
                        stores.level("sleep"),
                        // Only a hungry holder names what it is engaged with.
                        holder != null && holder.shows() == Wants.Want.HUNGRY ? mind.engagedId() : null,
                        playWant(mind),
                        PlayDrive.playsRough(mind.context())));
        mind.integratePlaces();
        mind.publishStartle();
    }

    /** Whether a creature the animal cares about is estimated within its flock's cohesion radius. */
    static boolean inCompany(FaunaMind mind) {
        AnimalHandle mob = mind.handle();
        double ring = Flock.cohesionRadius(mob);
        Vec3 at = mob.bodyPosition();
        for (Representation rep : mind.knowledge().all()) {
            // Short-circuit: the position estimate is computed only for representations the animal
            // cares about, and the first one within the radius ends the scan.
            if (mind.knowledge().caresAbout(rep.id())
                    && mind.knowledge().estimate(rep, mind.age(), mob.species()).distanceTo(at) <= ring) {
                return true;
            }
        }
        return false;
    }

    /** How the animal is passing its time: romping, occupied by carrying or its holder, or idle. */
    static Reservoirs.Pastime pastime(FaunaMind mind) {
        if (mind.romping()) {
            return Reservoirs.Pastime.ROMPING;
        }
        Drive holder = mind.holder();
        // Carrying, or a holder that occupies, counts as occupied; only with neither is the animal
        // idle.
        return !mind.context().carrying() && (holder == null || !holder.occupies(mind.context()))
                ? Reservoirs.Pastime.IDLE : Reservoirs.Pastime.OCCUPIED;
    }

    /** PlayDrive's scored want — zero for a drive set without play. */
    static float playWant(FaunaMind mind) {
        // Matched by the id "play", scanning the arbiter's drives on every call.
        boolean plays = mind.arbiter().drives().stream()
                .anyMatch(d -> "play".equals(d.id()));
        return plays ? PlayDrive.want(mind.context()) : 0f;
    }
}
