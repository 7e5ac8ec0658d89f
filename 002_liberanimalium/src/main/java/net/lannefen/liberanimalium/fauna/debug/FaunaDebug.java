package net.lannefen.liberanimalium.fauna.debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.Order;
import net.lannefen.liberanimalium.fauna.api.Relation;
import net.lannefen.liberanimalium.fauna.api.SensedBody;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.arbiter.Arbiter;
import net.lannefen.liberanimalium.fauna.behavior.Engage;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.core.Phase;
import net.lannefen.liberanimalium.fauna.drive.BidShape;
import net.lannefen.liberanimalium.fauna.drive.ComfortTuning;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Bend;
import net.lannefen.liberanimalium.fauna.know.Courtship;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.know.Territory;
import net.lannefen.liberanimalium.fauna.maneuver.MoveStyles;
import net.lannefen.liberanimalium.fauna.maneuver.Posture;
import net.lannefen.liberanimalium.fauna.maneuver.pattern.TargetedManeuver;
import net.lannefen.liberanimalium.fauna.move.NavPath;
import net.lannefen.liberanimalium.fauna.sense.Perception;
import net.lannefen.liberanimalium.fauna.steer.ContextRing;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Server-side state of the behaviour inspector: which players are watching,
 *  a paused flag, and the per-animal snapshot builder. */
public final class FaunaDebug {
    private FaunaDebug() {}

    /** Full-scan range in blocks. */
    private static final double RANGE = 96.0;

    /**
     * A concurrent key set lets toggles and the per-tick anyoneWatching reads happen on different
     * threads without a lock.
     */
    private static final Set<UUID> ENABLED = ConcurrentHashMap.newKeySet();

    /** Global freeze flag for the inspector. */
    private static volatile boolean paused;

    /** Returns the NEW state: true = now watching. */
    public static boolean toggle(final UUID playerId) {
        // remove returns false when the player was not watching, so this branch is the switch-on
        // path.
        if (!ENABLED.remove(playerId)) {
            ENABLED.add(playerId);
            return true;
        }
        // Only switching off can leave nobody watching, so only this path clears the stimulus
        // history.
        forgetIfUnwatched();
        return false;
    }

    /** Force a specific watch state for one player. Idempotent against the
     *  current state. */
    public static void setEnabled(final UUID playerId, final boolean on) {
        // Enabling never clears anything. Only the off path checks for the last watcher.
        if (on) {
            ENABLED.add(playerId);
            return;
        }
        ENABLED.remove(playerId);
        forgetIfUnwatched();
    }

    public static boolean paused() {
        return paused;
    }

    public static void pause(final boolean on) {
        // volatile, so a pause set on one thread is seen by readers on others.
        paused = on;
    }

    /** Nobody is watching -> forget the stimulus ping history. */
    private static void forgetIfUnwatched() {
        // DriveAutopsy drops its own cache separately, on its next watch call after the last
        // watcher leaves.
        if (!anyoneWatching()) {
            StimulusLog.clearAll();
        }
    }

    public static boolean anyoneWatching() {
        return !ENABLED.isEmpty();
    }

    public static boolean isWatching(final UUID playerId) {
        return ENABLED.contains(playerId);
    }

    public static double range() {
        return RANGE;
    }

    /** Flatten one animal's brain into a wire snapshot, reading only
     *  accessors the mind already exposes. */
    public static FaunaSnapshot snapshot(final AnimalHandle handle, final FaunaMind mind) {
        // The committed route: node positions and their movement modes.
        final List<NavPath.Step> steps
                = mind.route().debugSteps();
        // nodes and modes are parallel lists: entry i of each describes route step i.
        final List<BlockPos> nodes = new ArrayList<>(steps.size());
        final List<Byte> modes = new ArrayList<>(steps.size());
        for (final NavPath.Step s : steps) {
            nodes.add(s.node().pos());
            // The mode goes out as its enum ordinal cast to byte. The reader must use the same
            // enum order, and an ordinal above 127 would wrap negative.
            modes.add((byte) s.node().mode().ordinal());
        }

        final Arbiter arb = mind.arbiter();
        final List<String> drives = new ArrayList<>(arb.drives().size());
        final List<Float> scores = new ArrayList<>(arb.drives().size());
        // Stays -1 when no drive in the list is the holder. The match is by identity, not equals.
        int holder = -1;
        for (int i = 0; i < arb.drives().size(); i++) {
            drives.add(arb.drives().get(i).id());
            scores.add(arb.scoreOf(i));
            if (arb.drives().get(i) == arb.holder()) {
                holder = i;
            }
        }

        // Known reps by find, each with its scanned body's record when it is
        // currently visible.
        final List<FaunaSnapshot.Known> known = new ArrayList<>();
        // Kept in byFind order. Each rep is matched against the visible list by id, and the first
        // match wins.
        for (final Representation r
                : mind.knowledge().byFind(mind.age())) {
            SensedBody sensed = null;
            for (final Perception.Seen v
                    : mind.perception().visible()) {
                if (v.body().id().equals(r.id())) {
                    sensed = v.body();
                    break;
                }
            }
            // A rep with no visible body reports light -1 and false for sneaking and in-water.
            known.add(new FaunaSnapshot.Known(r.id(), r.typeKey(), standing(mind, handle, r),
                    r.visible(), r.find(mind.age()), r.lastSightScore(),
                    r.age(mind.age()),
                    BlockPos.containing(r.lastKnownPos()),
                    BlockPos.containing(mind.knowledge()
                            .estimate(r, mind.age(), handle.species())),
                    sensed == null ? -1 : sensed.lightLevel(),
                    sensed != null && sensed.sneaking(),
                    sensed != null && sensed.inWater(),
                    r.manner(),
                    r.attribution(),
                    r.crowding()));
        }

        // Territory is optional. Every territory field below falls back to null or zero when it is
        // absent.
        final Territory terr = mind.knowledge()
                .faculty(Territory.class).orElse(null);
        final ContextRing ring = mind.ring();
        final float[] interest = new float[ring.slots()];
        final float[] danger = new float[ring.slots()];
        for (int i = 0; i < ring.slots(); i++) {
            interest[i] = ring.interestAt(i);
            danger[i] = ring.dangerAt(i);
        }
        // Stays null when there is no intent. Otherwise it holds four values: direction x, y, z,
        // then speed.
        float[] desired = null;
        if (mind.intent() != null) {
            final Vec3 d = mind.intent().direction();
            desired = new float[]{(float) d.x, (float) d.y, (float) d.z, mind.intent().speed()};
        }
        // The species' senses as this body has them; facing is the sight
        // direction, eyeOffset the eye position relative to the body.
        final SpeciesProfile.Senses senses = handle.species().senses();
        final Vec3 facing = handle.sightDirection();
        // For example, eyes at y 65.6 over a body at y 64 give an offset of (0, 1.6, 0).
        final Vec3 eyeOffset = handle.eyePosition().subtract(handle.bodyPosition());
        // The constructor is positional and many neighbouring arguments are plain floats or
        // booleans. A swap still compiles, so the order must match FaunaSnapshot's.
        return new FaunaSnapshot(handle.faunaId(),
                handle.entity().getType().getDescription().getString(),
                mind.age(), mind.farThink(), handle.currentMode().name(),
                handle.health(), handle.maxHealth(),
                mind.route().debugGoal(), nodes, modes,
                mind.route().debugIndex(),
                routeState(mind), mind.route().lastFailure(),
                drives, scores, holder,
                mind.reservoirs().level("hunger"),
                mind.arbiter().releaseLevel(),
                mind.reservoirs().level("energy"),
                mind.reservoirs().level("annoyance"),
                mind.knowledge().obedience().compliance(),
                mind.knowledge().obedience().equilibrium(),
                Halter.of(handle).order().name(),
                mind.knowledge().obedience().fightClaim(),
                mind.knowledge().obedience().demand(Order.STAY),
                mind.knowledge().obedience().demand(Order.FOLLOW),
                beatOf(mind),
                mind.rungName(),
                beatTicksOf(mind),
                runnerUpOf(mind),
                marginOf(mind),
                postureOf(mind),
                weaponOf(mind),
                firingOf(mind), outrunOf(mind), tankSpentOf(mind), breakingOffOf(mind),
                mind.noises() == null ? 0F : mind.noises().count(),
                mind.context().freshGround(),
                terr != null && terr.homeCenter() != null
                        ? BlockPos.containing(terr.homeCenter()) : null,
                terr == null ? 0F : terr.radius(),
                terr == null ? null : terr.roostAnchor(),
                terr != null && terr.avoidedCenter() != null
                        ? BlockPos.containing(terr.avoidedCenter()) : null,
                terr == null ? 0F : terr.avoidedRadius(),
                terr == null ? 0L : terr.exileRemaining(mind.age()),
                known,
                mind.company(),
                StimulusLog.pings(handle.faunaId(), mind.age()),
                interest, danger, desired,
                new float[]{(float) facing.x, (float) facing.y, (float) facing.z},
                new float[]{(float) eyeOffset.x, (float) eyeOffset.y, (float) eyeOffset.z},
                (float) handle.velocity().length(),
                senses.sightRadius(), senses.perfectVisionDeg(),
                senses.peripheralDeg(), senses.blindSpotDeg(),
                senses.nightVision(), senses.hearingSkill(),
                mind.places() == null ? 0 : mind.places().markCount(),
                mind.stuckPressure(),
                mind.temper().readings(),
                mind.runsOf(Phase.SENSE),
                mind.runsOf(Phase.DRIVE),
                mind.runsOf(Phase.STEER),
                mind.reservoirs().sleepDebt(),
                mind.sleepPhase(),
                sleepThetaOf(mind),
                mind.handle().asleep(),
                mind.knowledge().bed() == null ? null : mind.knowledge().bed().at(),
                mind.knowledge().bed() == null ? 0F : mind.knowledge().bed().score(),
                mind.knowledge().bed() == null ? ""
                        : mind.knowledge().bed().source().name());
    }

    /** The current sleep threshold: the active and inactive thresholds of
     *  the animal's languor, blended by its sleep phase. */
    private static float sleepThetaOf(final FaunaMind mind) {
        // The trait is inverted: an ENERGY trait of 0.8 gives 0.2 here.
        final float languor = 1.0F - mind.temper().get(Trait.ENERGY);
        // Mth.lerp returns the first threshold at sleep phase 0, the second at phase 1, and their
        // midpoint at 0.5.
        return Mth.lerp(mind.sleepPhase(),
                BidShape.threshold(languor, ComfortTuning.REST_THETA_ACTIVE_LANGUID, ComfortTuning.REST_THETA_ACTIVE_TIRELESS),
                BidShape.threshold(languor, ComfortTuning.REST_THETA_INACTIVE_LANGUID, ComfortTuning.REST_THETA_INACTIVE_TIRELESS));
    }

    /** The beat in flight, "name/phase" (empty when none). */
    private static String beatOf(final FaunaMind mind) {
        final TargetedManeuver m
                = mind.maneuvers().active();
        // No beat gives "". A beat with an empty phase gives its name alone, without a trailing
        // slash.
        return m == null ? ""
                : m.phase().isEmpty() ? m.name() : m.name() + "/" + m.phase();
    }

    /** The active beat's ticks run: 0 = between beats. */
    private static int beatTicksOf(final FaunaMind mind) {
        final TargetedManeuver m
                = mind.maneuvers().active();
        return m == null ? 0 : m.ticksRun();
    }

    /** The runner-up style of the committed choice; empty when there is none. */
    private static String runnerUpOf(final FaunaMind mind) {
        final MoveStyles.Choice c
                = mind.maneuvers().choice();
        // A choice can exist without a runner-up. Both cases read as "".
        return c == null || c.runnerUp() == null ? "" : c.runnerUp().name();
    }

    /** The committed choice's margin; 0 when there is no choice. */
    private static float marginOf(final FaunaMind mind) {
        final MoveStyles.Choice c
                = mind.maneuvers().choice();
        return c == null ? 0F : c.margin();
    }

    /** The current posture's four axes: radial, tangential, covert, grip. */
    private static float[] postureOf(final FaunaMind mind) {
        final Posture p
                = mind.maneuvers().posture();
        // The axis order is fixed, and the snapshot reader relies on it.
        return new float[] {p.radial(), p.tangential(), p.covert(), p.grip()};
    }

    /** The engagement's weapon: name alone while it is not quiet,
     *  "name quiet Nt" once it has gone quiet. */
    private static String weaponOf(final FaunaMind mind) {
        final Engage e = mind.engagement();
        if (e == null) {
            return "";
        }
        final int quiet = e.quietTicks(mind.age());
        // For example, a weapon quiet for 12 ticks reads "name quiet 12t". Zero or less shows the
        // bare name.
        return quiet > 0 ? e.weapon().name() + " quiet " + quiet + "t"
                : e.weapon().name();
    }

    /** Actually firing right now, per the engagement. */
    private static boolean firingOf(final FaunaMind mind) {
        final Engage e = mind.engagement();
        return e != null && e.firing();
    }

    /** Whether the engagement reports being outrun. */
    private static boolean outrunOf(final FaunaMind mind) {
        final Engage e = mind.engagement();
        return e != null && e.beingOutrun();
    }

    /** Whether the engagement reports its tank as spent. */
    private static boolean tankSpentOf(final FaunaMind mind) {
        final Engage e = mind.engagement();
        return e != null && e.tankSpent();
    }

    /** Whether the engagement is breaking off. */
    private static boolean breakingOffOf(final FaunaMind mind) {
        final Engage e = mind.engagement();
        return e != null && e.breakingOff();
    }

    /** Route progress while moving; otherwise the wait until the next
     *  wander leg, or "ready". */
    private static String routeState(final FaunaMind mind) {
        // While a route is active its own progress text is shown, and the wander wait is ignored.
        if (!mind.route().idle()) {
            return mind.route().progress();
        }
        final long wait = mind.wander().waitRemaining(mind.age());
        // For example, 40 ticks left reads "next leg 40t". Zero or less reads "ready".
        return wait > 0 ? "next leg " + wait + "t" : "ready";
    }

    /** Live relation and bond line, plus the remembered relation when it
     *  differs and any vouching. An animal with no opinion at all reads
     *  {@code -}. */
    private static String standing(final FaunaMind mind, final AnimalHandle self,
            final Representation r) {
        final Relation eff = r.relation();
        final Relation base
                = mind.knowledge().standings().of(r.id());
        // When no standing is stored for this id, the rep's static relation is the reference.
        final Relation ref = base != null ? base
                : r.staticRelation();
        // like still marks an animal that has no relation that matters
        final float like = mind.knowledge().social().of(r.id()).like();
        if (!eff.matters() && !Bend.isNegative(ref.type()) && like == 0F) {
            return "-";
        }
        // an owned rep of an owned animal prices the pack line with the
        // animal's comfort
        final boolean mutualOwned = r.owned() && Halter.of(self).ownerId() != null;
        // Comfort feeds the pack line only when the rep is owned and this animal has an owner.
        // Otherwise 0 is passed.
        final float line = Bend.packLine(ref,
                mutualOwned
                        ? Courtship.comfort(
                                mind.temper()) : 0F);
        String s = String.format("%s %.2f  bond %.2f/%.2f",
                eff.type(), eff.intensity(), like, line);
        // The "over" part appears only when the live type differs from the reference type.
        if (eff.type() != ref.type()) {
            s += String.format("  over %s %.2f", ref.type(), ref.intensity());
        }
        // Vouching is printed only when it is positive.
        if (r.vouched() > 0F) {
            s += String.format("  vouched %.2f", r.vouched());
        }
        return s;
    }
}
