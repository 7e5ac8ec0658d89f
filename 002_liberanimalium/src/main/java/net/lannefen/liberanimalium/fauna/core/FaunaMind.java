package net.lannefen.liberanimalium.fauna.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.DayCycle;
import net.lannefen.liberanimalium.fauna.api.Delivery;
import net.lannefen.liberanimalium.fauna.api.ExpressionKey;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.Kind;
import net.lannefen.liberanimalium.fauna.api.Kindness;
import net.lannefen.liberanimalium.fauna.api.Ladder;
import net.lannefen.liberanimalium.fauna.api.MoveIntent;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.api.Order;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.lannefen.liberanimalium.fauna.api.ShelterProbe;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.api.Terrain;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.fauna.arbiter.Arbiter;
import net.lannefen.liberanimalium.fauna.arbiter.ArbiterTuning;
import net.lannefen.liberanimalium.fauna.behavior.AbilityElection;
import net.lannefen.liberanimalium.fauna.behavior.Behavior;
import net.lannefen.liberanimalium.fauna.behavior.Bout;
import net.lannefen.liberanimalium.fauna.behavior.Engage;
import net.lannefen.liberanimalium.fauna.behavior.Fighter;
import net.lannefen.liberanimalium.fauna.behavior.Fighting;
import net.lannefen.liberanimalium.fauna.behavior.Laddered;
import net.lannefen.liberanimalium.fauna.behavior.Solicit;
import net.lannefen.liberanimalium.fauna.behavior.Wander;
import net.lannefen.liberanimalium.fauna.drive.Drive;
import net.lannefen.liberanimalium.fauna.drive.DriveContext;
import net.lannefen.liberanimalium.fauna.drive.EnmityDrive;
import net.lannefen.liberanimalium.fauna.drive.SpaceDrive;
import net.lannefen.liberanimalium.fauna.drive.ThreatDrive;
import net.lannefen.liberanimalium.fauna.drive.WarnDrive;
import net.lannefen.liberanimalium.fauna.identity.Temper;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Bedding;
import net.lannefen.liberanimalium.fauna.know.Company;
import net.lannefen.liberanimalium.fauna.know.Courtship;
import net.lannefen.liberanimalium.fauna.know.Crowding;
import net.lannefen.liberanimalium.fauna.know.Faculty;
import net.lannefen.liberanimalium.fauna.know.Knowledge;
import net.lannefen.liberanimalium.fauna.know.Larder;
import net.lannefen.liberanimalium.fauna.know.Manner;
import net.lannefen.liberanimalium.fauna.know.Places;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.know.Territory;
import net.lannefen.liberanimalium.fauna.know.Ties;
import net.lannefen.liberanimalium.fauna.maneuver.Brief;
import net.lannefen.liberanimalium.fauna.maneuver.ManeuverRunner;
import net.lannefen.liberanimalium.fauna.maneuver.ManeuverTuning;
import net.lannefen.liberanimalium.fauna.maneuver.Medium;
import net.lannefen.liberanimalium.fauna.maneuver.MoveStyles;
import net.lannefen.liberanimalium.fauna.maneuver.Posture;
import net.lannefen.liberanimalium.fauna.maneuver.Situation;
import net.lannefen.liberanimalium.fauna.maneuver.Subject;
import net.lannefen.liberanimalium.fauna.move.MoveTuning;
import net.lannefen.liberanimalium.fauna.move.RouteFollower;
import net.lannefen.liberanimalium.fauna.nature.HandoffContext;
import net.lannefen.liberanimalium.fauna.nature.Nature;
import net.lannefen.liberanimalium.fauna.nature.Natures;
import net.lannefen.liberanimalium.fauna.nature.Pursuit;
import net.lannefen.liberanimalium.fauna.reservoir.Reservoirs;
import net.lannefen.liberanimalium.fauna.sense.Perception;
import net.lannefen.liberanimalium.fauna.steer.ContextRing;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/**
 * The AI brain of one animal. The species names the nature, the temper seasons it, the arbiter picks a
 * drive from it, and the pursuit's handoff carries the result out to the body.
 */
public final class FaunaMind {
    /** How many times each phase has run over this brain's life (see {@link #runsOf}). */
    private final java.util.Map<Phase, Integer> phaseRuns = new java.util.EnumMap<>(Phase.class);
    /** The phase the dispatcher last ran this brain on. */
    private Phase lastPhase;
    /** Ticks this brain has computed, advanced by the dispatcher. */
    private long age;
    /** The think/body cadence. See {@link MindClock}. */
    private final MindClock clock = new MindClock();

    /** The animal's link to the world. */
    private final AnimalHandle handle;
    /** The current move request. */
    private MoveIntent intent;
    /**
     * Set through setFarThink and read through farThink().
     */
    private boolean farThink;
    /** The temper seeded from id and species; see {@link Temper}. */
    @Nullable
    private Temper temper;
    /** Which id and species {@link #temper} was seeded from, so a change of either reseeds it. */
    @Nullable
    private UUID temperId;
    /**
     * Compared by identity in temper().
     */
    @Nullable
    private SpeciesProfile temperSpecies;
    /** Sense machinery. See {@link Perception}. */
    private final Perception perception = new Perception();
    /** Things this animal has perceived and what it makes of them. */
    private final Knowledge knowledge;
    /** Route failure memory: rises on each failed think and decays otherwise ({@link #stuckAfter}). */
    private float stuckPressure;

    /** The noise faculty, or null when the nature carries none. */
    @Nullable
    public net.lannefen.liberanimalium.fauna.know.Noises noises() {
        return knowledge.faculty(net.lannefen.liberanimalium.fauna.know.Noises.class).orElse(null);
    }

    /** The behavior of the pursuit held under {@code driveId}, if it is of the asked type; else null. */
    @Nullable
    private <T extends Behavior> T behavior(String driveId, Class<T> type) {
        // This is null when no pursuit holds the id or its behavior is of another type.
        Pursuit pursuit = pursuitsByDrive.get(driveId);
        return pursuit != null && type.isInstance(pursuit.behavior()) ? type.cast(pursuit.behavior()) : null;
    }

    /** Forget every memory of a thing: perception, knowledge, and each pursuit's handoff state. */
    public void forget(java.util.UUID id) {
        forget(id, false);
    }

    /** {@link #forget(java.util.UUID)} with whether the thing may return. */
    public void forget(java.util.UUID id, boolean mayReturn) {
        // Perception, knowledge and every pursuit's handoff all drop the id, whichever pursuit is
        // running.
        perception.forget(id);
        knowledge.forget(id, mayReturn);
        for (net.lannefen.liberanimalium.fauna.nature.Pursuit pursuit : pursuits) {
            pursuit.handoff().forget(id);
        }
    }

    /**
     * Shared with verbs and legs, and wired to Places in the constructor.
     */
    private final RouteFollower route = new RouteFollower();
    /** See {@link ContextRing}. */
    private final ContextRing ring = new ContextRing(16);
    private final net.lannefen.liberanimalium.fauna.steer.Approach approach = new net.lannefen.liberanimalium.fauna.steer.Approach();

    public net.lannefen.liberanimalium.fauna.steer.Approach approach() {
        return approach;
    }
    /** See {@link Reservoirs}. */
    private final Reservoirs reservoirs = new Reservoirs();
    /** The verbs behaviors act through. See {@link Verbs}. */
    private final Verbs verbs;
    /** A controller-forced destination and the age it expires at. */
    @Nullable
    private BlockPos forcedDestination;
    /**
     * The age at which the forced route expires; a release sets it to the current age.
     */
    private long forcedUntil;
    /** See {@link ManeuverRunner}. */
    private final ManeuverRunner maneuvers = new ManeuverRunner();
    private final Legs legs;
    /** The beat requested this think for the maneuvers; null clears the maneuver. */
    @Nullable
    private Brief pendingBeat;
    /** Whether this think's route attempt failed. */
    private boolean routeFailedThisThink;
    /** The pursuit whose behavior is currently running. */
    @Nullable
    private Pursuit runningPursuit;
    /**
     * This is built during field initialisation, before the constructor body assigns handle,
     * knowledge or pursuits.
     */
    private final DriveContext context = new MindContext(this);
    /**
     * The previous think's startle, used to detect its rising edge.
     */
    private boolean wasStartled;

    public FaunaMind(AnimalHandle handle) {
        this(handle, Natures.shape(handle.nature(), handle.species().drives(), handle.species().toString()));
    }

    /** Fits the nature to the live body it rides. */
    public FaunaMind(AnimalHandle handle, net.lannefen.liberanimalium.fauna.nature.Nature nature) {
        // With MIN_VALUE, age < poseForcedUntil is false for every flag, so no pose starts out
        // forced.
        Arrays.fill(poseForcedUntil, Long.MIN_VALUE);
        lastDrive = "";
        lastRung = "";
        lastRungDrive = "";
        lastBeat = "";
        // The Long.MIN_VALUE sentinels mean "never". age - lastActAt wraps around while lastActAt
        // is still MIN_VALUE, so electMedium relies on its lastAct != null check.
        // sinceAbilityPress tests its sentinel explicitly. companyAt never equals a real age, so
        // the first company() call always computes.
        lastActAt = Long.MIN_VALUE;
        abilityPressedAt = Long.MIN_VALUE;
        companyAt = Long.MIN_VALUE;
        companyField = List.of();
        gazeHold = new Gaze.Hold();
        omitted = new ArrayList<>();
        // Built once; each call reads the company field and home as they stand.
        regard = this::companyRegard;
        // Every method reads the live field, so age and route failure are current at each call.
        handoffContext = new HandoffContext() {
            @Override
            public AnimalHandle handle() {
                return FaunaMind.this.handle;
            }

            @Override
            public Knowledge knowledge() {
                return FaunaMind.this.knowledge;
            }

            @Override
            public DriveContext drives() {
                return FaunaMind.this.context;
            }

            @Override
            public long age() {
                return FaunaMind.this.age;
            }

            @Override
            public boolean routeFailed() {
                return FaunaMind.this.routeFailedThisThink;
            }

            @Override
            public Fighter fighter() {
                return FaunaMind.this.fighter();
            }

            @Override
            public Bout boutAgainst(@Nullable Representation target) {
                return FaunaMind.this.boutAgainst(target);
            }

            @Override
            @Nullable
            public Subject subjectOf(UUID id) {
                return FaunaMind.this.subjectOf(id);
            }

            @Override
            public ToDoubleFunction<Vec3> regard() {
                return FaunaMind.this.regard;
            }

            @Override
            public int ambientRange() {
                return FaunaMind.this.ambientRange();
            }

            @Override
            public boolean aloft() {
                return FaunaMind.this.aloft();
            }

            @Override
            @Nullable
            public Predicate<BlockPos> withinReach() {
                return FaunaMind.this.withinReach();
            }

            @Override
            @Nullable
            public Vec3 patrolHeading(Vec3 home) {
                return FaunaMind.this.patrolHeading(home);
            }

            @Override
            public Ladder ladderFor() {
                return FaunaMind.this.ladderFor();
            }

            @Override
            public double standoffFor(Representation holder) {
                return FaunaMind.this.standoffFor(holder);
            }
        };
        this.handle = handle;
        // The fitted nature replaces the given one. Anything fitting leaves out is collected in
        // omitted.
        this.nature = nature.fitTo(handle, omitted::add);
        this.knowledge = new Knowledge(this.nature.faculties());
        this.pursuits = this.nature.pursuits();
        java.util.Map<String, Pursuit> byDrive = new java.util.LinkedHashMap<>();
        for (Pursuit pursuit : pursuits) {
            byDrive.put(pursuit.id(), pursuit);
        }
        // Pursuits sharing an id collapse to the last one put. Map.copyOf makes the map
        // unmodifiable and throws on a null id.
        this.pursuitsByDrive = java.util.Map.copyOf(byDrive);
        // Drives keep pursuit order, so arbiter.scoreOf(i) lines up with arbiter.drives().get(i).
        this.arbiter = new Arbiter(pursuits.stream().map(Pursuit::drive).toList());
        // verbs needs the route, and legs needs verbs, so these two are built in this order.
        this.verbs = new Verbs(this, handle, route);
        this.legs = new Legs(verbs, route);
        // Places feeds the route its danger memory and learns unreachable spots and reach fences back
        // from it; absent Places, the route gets none of these.
        knowledge.faculty(Places.class).ifPresent(places -> {
            // age is read when the route calls back, not when the callback is built. Danger is
            // sampled at the node's block centre and scaled by 8.
            route.rememberDangerVia(node -> places.dangerAt(
                    new net.minecraft.world.phys.Vec3(node.x() + 0.5, node.y(), node.z() + 0.5), age) * 8f);
            // Unreachable spots are marked at the block centre with weight 0.5, at the age of the
            // report.
            route.reportUnreachableTo(at -> places.mark(
                    new net.minecraft.world.phys.Vec3(at.getX() + 0.5, at.getY(), at.getZ() + 0.5), 0.5f, age));
            route.reportReachTo(reach -> places.fence(reach.centre(), reach.radius(), age));
        });
        // Every phase is seeded with 0, so phaseRuns holds an entry for each phase from the start.
        for (Phase p : Phase.values()) {
            phaseRuns.put(p, 0);
        }
    }

    /** This animal's nature, fitted to its body; see {@link Natures#shape}. */
    private final net.lannefen.liberanimalium.fauna.nature.Nature nature;
    /** The nature's pursuits, each a drive with its behavior and handoff. */
    private final List<net.lannefen.liberanimalium.fauna.nature.Pursuit> pursuits;
    /** The same pursuits keyed by drive id. */
    private final java.util.Map<String, net.lannefen.liberanimalium.fauna.nature.Pursuit> pursuitsByDrive;
    private final Arbiter arbiter;

    public Reservoirs reservoirs() {
        return reservoirs;
    }

    /** This animal's temperament, seeded from its id and species and reseeded when either changes. */
    public Temper temper() {
        UUID id = handle.faunaId();
        var species = handle.species();
        // The species is compared by identity, so a different profile instance reseeds even if it
        // is equal in value.
        if (temper == null || !id.equals(temperId) || species != temperSpecies) {
            temper = Temper.of(id, species);
            temperId = id;
            temperSpecies = species;
        }
        return temper;
    }

    /** The threat points the threat drive reads off the context. */
    public List<net.minecraft.world.phys.Vec3> threatPoints() {
        return net.lannefen.liberanimalium.fauna.drive.ThreatDrive.threatPoints(context);
    }

    /** The known others this animal cares about, with estimated positions and last velocities. */
    public List<net.lannefen.liberanimalium.fauna.steer.Flock.Mate> flock() {
        List<net.lannefen.liberanimalium.fauna.steer.Flock.Mate> mates = new java.util.ArrayList<>();
        for (Representation rep : knowledge.all()) {
            // Only others that knowledge cares about join the flock.
            if (!knowledge.caresAbout(rep.id())) {
                continue;
            }
            mates.add(new net.lannefen.liberanimalium.fauna.steer.Flock.Mate(
                    knowledge.estimate(rep, age, handle.species()), rep.lastVelocity()));
        }
        return mates;
    }

    /** Visible non-player bodies wide enough to steer around; the engaged target is excluded. */
    public List<net.lannefen.liberanimalium.fauna.steer.Flock.Neighbour> neighbours() {
        List<net.lannefen.liberanimalium.fauna.steer.Flock.Neighbour> out = new java.util.ArrayList<>();
        net.lannefen.liberanimalium.fauna.behavior.Fighting fighting = runningFight();
        java.util.UUID engaged = fighting == null ? null : fighting.engagedWith();
        // Only bodies at least three quarters of our own width count as obstacles.
        double wideEnough = handle.bounds().getXsize() * 0.75;
        for (Representation rep : knowledge.all()) {
            // Hidden bodies, players, the engaged target and bodies that are too narrow are all
            // skipped.
            if (!rep.visible() || rep.isPlayer() || rep.id().equals(engaged) || rep.width() < wideEnough) {
                continue;
            }
            out.add(new net.lannefen.liberanimalium.fauna.steer.Flock.Neighbour(
                    rep.id(), knowledge.estimate(rep, age, handle.species()), rep.width(), rep.height()));
        }
        return out;
    }

    /** The fraction of PACK peers startled within the last 30 ticks. */
    public float contagion() {
        int startled = 0;
        int total = 0;
        for (Representation rep : knowledge.all()) {
            if (rep.relation().type() != RelationType.PACK) {
                continue;
            }
            total++;
            // Only PACK peers count. With none known the result is 0; two of five startled within
            // 30 ticks gives 0.4.
            if (rep.startledWithin(age, 30)) {
                startled++;
            }
        }
        return total == 0 ? 0f : (float) startled / total;
    }

    /** Raise the STARTLED pose from the worst alarm spike; a fresh startle also jolts the reservoirs. */
    void publishStartle() {
        float worst = worstAlarmSpike();
        // The reservoirs are jolted only on the rising edge. A startle that continues does not
        // jolt them again.
        boolean startled = worst >= 0.5f;
        handle.setPose(PoseFlag.STARTLED, startled);
        if (startled && !wasStartled) {
            reservoirs.startle();
        }
        wasStartled = startled;
    }

    /** Raise the PLAYFUL pose when the nature has a play drive, the animal is awake and the drive reads playful. */
    void publishPlayful() {
        // The play drive is found by its id "play".
        boolean plays = arbiter.drives().stream().anyMatch(d -> "play".equals(d.id()));
        handle.setPose(PoseFlag.PLAYFUL, plays && !handle.asleep()
                && net.lannefen.liberanimalium.fauna.drive.PlayDrive.playful(context));
    }

    /** The strongest alarm spike among the things this animal is afraid of. */
    private float worstAlarmSpike() {
        float worst = 0f;
        for (Representation rep : knowledge.all()) {
            if (rep.relation().type() != RelationType.AFRAID) {
                continue;
            }
            worst = Math.max(worst, rep.alarmSpike());
        }
        return worst;
    }

    /** Send the readable state out as one signal frame. */
    void publishSignals() {
        // One stance reading feeds both the signal frame and Regard.read, so the two agree.
        net.lannefen.liberanimalium.fauna.api.Stance stance = outwardStance();
        float wary = wariness();
        handle.applySignals(new net.lannefen.liberanimalium.fauna.api.Signals(
                stance,
                wary,
                activity(),
                temper().readings(),
                asking(),
                net.lannefen.liberanimalium.fauna.core.Regard.read(this, stance, wary)));
    }

    /** True while the beg drive is asking. */
    private boolean asking() {
        net.lannefen.liberanimalium.fauna.behavior.Solicit beg =
                behavior("beg", net.lannefen.liberanimalium.fauna.behavior.Solicit.class);
        return beg != null && beg.asking();
    }

    /** The highest-ranked stance shown by any drive scoring above 0.02. */
    private net.lannefen.liberanimalium.fauna.api.Stance outwardStance() {
        net.lannefen.liberanimalium.fauna.api.Stance best = net.lannefen.liberanimalium.fauna.api.Stance.NONE;
        List<Drive> all = arbiter.drives();
        for (int i = 0; i < all.size(); i++) {
            // Drives scoring 0.02 or less show no stance.
            if (arbiter.scoreOf(i) <= ArbiterTuning.NOISE_FLOOR) {
                continue;
            }
            net.lannefen.liberanimalium.fauna.api.Stance shown =
                    net.lannefen.liberanimalium.fauna.drive.Stances.shownBy(all.get(i).id());
            // Only a strictly higher rank replaces the best, so on a tie the earlier drive's
            // stance stays.
            if (shown.outranks(best)) {
                best = shown;
            }
        }
        return best;
    }

    /** The strongest alarm envelope over everything known. */
    private float wariness() {
        float worst = 0f;
        for (Representation rep : knowledge.all()) {
            worst = Math.max(worst, rep.alarmEnvelope());
        }
        return worst;
    }

    /** The holding drive's id, empty if none. */
    private String activity() {
        return holder == null ? "" : holder.id();
    }

    /** Raise the STALKING pose while concealing or creeping with the owner, unless steered. */
    void publishStalk() {
        setPoseWithOverride(PoseFlag.STALKING, (maneuvers.concealing() || net.lannefen.liberanimalium.fauna.core.Regard.creepingWithOwner(this))
                && !Halter.of(handle).steered());
    }

    /** Raise the SPRINTING pose while the intent runs and moves, unless steered. */
    void publishSprint() {
        setPoseWithOverride(PoseFlag.SPRINTING, intent != null && intent.running() && intent.moving()
                && !Halter.of(handle).steered());
    }

    /** Per-pose forced-until ages. */
    private final long[] poseForcedUntil = new long[PoseFlag.values().length];
    private String lastDrive;
    private String lastRung;
    private String lastRungDrive;
    private boolean lastRungQuiet;
    private String lastBeat;
    @Nullable
    private MoveMode lastMode;
    @Nullable
    private Medium.Verdict medium;
    private long mediumSince;
    @Nullable
    private Medium.Choice mediumChoice;
    @Nullable
    private Brief lastAct;
    private long lastActAt;
    private boolean glideTold;
    private boolean pendingHover;
    private long pendingHoverUntil;
    private long abilityPressedAt;
    private long companyAt;
    private List<Company.Source> companyField;
    @Nullable
    private Medium.Verdict forcedMedium;
    private float flightFear;
    @Nullable
    private MoveMode lastBeatMode;
    @Nullable
    private Drive holder;
    private final Gaze.Hold gazeHold;
    private final List<String> omitted;
    private final ToDoubleFunction<Vec3> regard;
    private final HandoffContext handoffContext;

    /** Force {@code flag} on for 1536 ticks, or release it; returns the new deadline. */
    public long forcePose(PoseFlag flag, boolean on) {
        // A release writes MIN_VALUE, so forcedPose is false at once and the pose drops this call.
        // Forcing at age 100 holds the pose until age 1636.
        long until = on ? age + FaunaTuning.FORCED_POSE_TICKS : Long.MIN_VALUE;
        poseForcedUntil[flag.ordinal()] = until;
        handle.setPose(flag, on || forcedPose(flag));
        return until;
    }

    /** Whether {@code flag} is under a live pose override. */
    public boolean forcedPose(PoseFlag flag) {
        // The comparison is strict, so the override has lapsed on the deadline tick itself.
        return age < poseForcedUntil[flag.ordinal()];
    }

    /** Set a pose bit, keeping it raised while an override holds. */
    private void setPoseWithOverride(PoseFlag flag, boolean on) {
        handle.setPose(flag, on || forcedPose(flag));
    }

    /** Emit expression keys for drive, rung, beat and move-mode edges, then the moments knowledge
     *  collected. Quiet rungs emit no rung edges. */
    void publishEdges() {
        String drive = holder == null ? "" : holder.id();
        if (!drive.equals(lastDrive)) {
            // END is emitted before BEGIN. Empty strings stand for "none" and never emit.
            if (!lastDrive.isEmpty()) {
                emit(ExpressionKey.drive(lastDrive, ExpressionKey.Edge.END));
            }
            if (!drive.isEmpty()) {
                emit(ExpressionKey.drive(drive, ExpressionKey.Edge.BEGIN));
            }
            lastDrive = drive;
        }
        String rung = rungName().toLowerCase(Locale.ROOT);
        // A drive with no rung records an empty rung drive, so a later rung under the same drive
        // still counts as a change.
        String rungDrive = rung.isEmpty() ? "" : drive;
        // Rung edges fire when either the rung or the drive that owns it changes. Entering a rung
        // under a new drive therefore exits the old pair first.
        if (!rung.equals(lastRung) || !rungDrive.equals(lastRungDrive)) {
            boolean quiet = runningBehavior() instanceof Laddered ladder && ladder.quietRung();
            // lastRungQuiet remembers whether the previous rung was quiet. A quiet rung emits
            // neither its ENTER nor its EXIT.
            if (!lastRung.isEmpty() && !lastRungDrive.isEmpty() && !lastRungQuiet) {
                emit(ExpressionKey.rung(lastRungDrive, lastRung, ExpressionKey.Edge.EXIT));
            }
            if (!rung.isEmpty() && !rungDrive.isEmpty() && !quiet) {
                emit(ExpressionKey.rung(rungDrive, rung, ExpressionKey.Edge.ENTER));
            }
            lastRung = rung;
            lastRungDrive = rungDrive;
            lastRungQuiet = quiet;
        }
        MoveStyles.Choice choice = maneuvers.active() == null ? null : maneuvers.choice();
        String beat = choice == null ? "" : choice.primitive().name().toLowerCase(Locale.ROOT);
        if (!beat.equals(lastBeat)) {
            if (!lastBeat.isEmpty()) {
                emit(ExpressionKey.beat(lastBeat, ExpressionKey.Edge.END));
            }
            if (!beat.isEmpty()) {
                emit(ExpressionKey.beat(beat, ExpressionKey.Edge.BEGIN));
            }
            lastBeat = beat;
        }
        MoveMode mode = handle.currentMode();
        if (mode != lastMode) {
            // The first mode seen is only recorded, so a mode edge always has both ends.
            if (lastMode != null && mode != null) {
                emit(ExpressionKey.mode(lastMode.name(), mode.name()));
            }
            lastMode = mode;
        }
        // Knowledge moments are drained after the edge keys, so they follow them in order.
        for (ExpressionKey key : knowledge.drainMoments()) {
            emit(key);
        }
    }

    /** Emit one key with the subject {@link Warnings#subjectOf} assigns it. */
    private void emit(ExpressionKey key) {
        handle.express(key, Warnings.subjectOf(this, key));
    }

    /** Emit one key on demand. */
    public void forceEvent(ExpressionKey key) {
        emit(key);
    }

    /** The behavior of the running pursuit, if any. */
    @Nullable
    Behavior runningBehavior() {
        return runningPursuit == null ? null : runningPursuit.behavior();
    }

    public float urgency() {
        return verbs.urgency();
    }

    public boolean running() {
        return verbs.running();
    }

    /** The target of the running fight, if any. */
    @Nullable
    public UUID engagedId() {
        net.lannefen.liberanimalium.fauna.behavior.Fighting fight = runningFight();
        return fight == null ? null : fight.engagedWith();
    }

    /** The running behavior if it is a fight. */
    @Nullable
    private net.lannefen.liberanimalium.fauna.behavior.Fighting runningFight() {
        return runningBehavior() instanceof net.lannefen.liberanimalium.fauna.behavior.Fighting fight ? fight : null;
    }

    /** The running behavior's rung, empty when it has none. */
    public String rungName() {
        return runningBehavior() instanceof Laddered ladder ? ladder.rungName() : "";
    }

    boolean romping() {
        Behavior running = runningBehavior();
        return running != null && running.romping();
    }

    /** Switch to the holding drive's pursuit when the holder changed, tick it, then elect ability and
     *  medium and keep any flight going. */
    void runBehavior() {
        // A forced route is ordered before the pursuit runs.
        issueForcedRoute();
        Pursuit next = holder == null ? null : pursuitsByDrive.get(holder.id());
        // Pursuits are compared by identity, so a holder that stays the same never restarts its
        // behavior. On a switch, the old behavior stops before the new one starts, and the new one
        // begins with the gait reset to false.
        if (next != runningPursuit) {
            if (runningPursuit != null) {
                dropBehavior();
            }
            runningPursuit = next;
            if (runningPursuit != null) {
                verbs.gait(false);
                runningPursuit.behavior().start(handle, verbs, age);
            }
        }
        if (runningPursuit != null) {
            // The handoff is briefed before the tick and debriefed after it, so the behavior sees
            // this think's context and its result goes out the same think.
            brief();
            runningPursuit.behavior().tick(handle, verbs, age);
            debrief();
        }
        // Order matters. The behavior may have set lastAct or pendingBeat this think; the medium
        // election reads lastAct; keepFlying then reads the mediumChoice just elected.
        electAbility();
        electMedium();
        keepFlying();
    }

    /** Stop the running pursuit, stop the verbs and collect its yield. */
    private void dropBehavior() {
        // The behavior stops first, then the verbs, then the yield is collected. collectYield
        // dereferences runningPursuit, so the field is cleared last.
        runningPursuit.behavior().stop(handle, verbs, age);
        verbs.stop();
        collectYield();
        runningPursuit = null;
    }

    /** Drop the running pursuit, clear maneuvers, holder and intent, and hold the body still. */
    void collapse() {
        if (runningPursuit != null) {
            dropBehavior();
        }
        maneuvers.clear(handle, legs);
        pendingBeat = null;
        holder = null;
        intent = null;
        verbs.stop();
        handle.applyMove(MoveIntent.hold(handle.currentMode()));
    }

    private boolean downed;

    private boolean paused;

    public boolean downed() {
        return downed;
    }

    void setDowned(boolean value) {
        downed = value;
    }

    boolean paused() {
        return paused;
    }

    void setPaused(boolean value) {
        paused = value;
    }

    /** Elect the movement medium from the last act (if recent) and fear; a forced route with a medium
     *  overrides the election. */
    private void electMedium() {
        Situation situation = Situation.TRAVEL;
        Subject subject = null;
        float fear = net.lannefen.liberanimalium.fauna.drive.ThreatDrive.fear(context);
        // The last act steers the medium only for 8 ticks after it was made.
        if (lastAct != null && age - lastActAt <= 8) {
            situation = lastAct.situation();
            subject = lastAct.subject();
            if (situation == Situation.FLEE) {
                // A flight keeps the fear at least as high as the fear given to stateFlight.
                fear = Math.max(fear, flightFear);
            }
        }
        Medium.Choice choice = MoveStyles.medium(handle, situation, context::trait, subject,
                medium, age - mediumSince, fear);
        // A forced route with a medium decides the medium while it runs.
        if (forcedDestination != null && forcedMedium != null) {
            choice = new Medium.Choice(forcedMedium, Medium.biasFor(forcedMedium), "forced");
        }
        // mediumSince moves only on a change, so age - mediumSince is how long the current verdict
        // has held.
        if (choice.verdict() != medium) {
            medium = choice.verdict();
            mediumSince = age;
            verbs.mediumChanged(medium);
        }
        mediumChoice = choice;
        // The bias is re-applied every think, even when the verdict is unchanged.
        verbs.bias(choice.bias());
    }

    /** The ambient range for the currently elected medium. */
    private int ambientRange() {
        return ambientRange(mediumChoice == null ? null : mediumChoice.verdict());
    }

    private boolean aloft() {
        return mediumChoice != null && mediumChoice.verdict() == Medium.Verdict.AIR;
    }

    /** The ambient range: 20 on the ground; in the air one and a half air crossings, capped at the
     *  nav range. */
    private int ambientRange(@Nullable Medium.Verdict verdict) {
        int base = 20;
        if (verdict != Medium.Verdict.AIR) {
            return base;
        }
        Float airCost = handle.species().movement().cost().get(MoveMode.AIR);
        // An unknown or non-finite air cost falls back to the ground range.
        if (airCost == null || !Float.isFinite(airCost)) {
            return base;
        }
        double crossing = net.lannefen.liberanimalium.fauna.move.MoveTuning.airCrossingDistance(airCost, 0.5f);
        if (!Double.isFinite(crossing)) {
            return base;
        }
        // Worked example: a crossing of 10 gives 15, raised to the base of 20. A crossing of 40
        // gives 60, which a nav range of 48 caps at 48. The cap applies even when the nav range is
        // below 20.
        double wanted = crossing * 1.5;
        return (int) Math.min(handle.navRange(), Math.max(base, wanted));
    }

    /** The horizontal tangent around {@code home} at the body's bearing, turned by this animal's hand;
     *  null when the body stands on home. */
    @Nullable
    private Vec3 patrolHeading(Vec3 home) {
        Vec3 out = handle.bodyPosition().subtract(home);
        Vec3 flat = new Vec3(out.x, 0.0, out.z);
        // Within 0.01 blocks of home horizontally, there is no bearing to turn from.
        if (flat.lengthSqr() < 0.0001) {
            return null;
        }
        Vec3 unit = flat.normalize();
        int hand = ownHand();
        // This is the horizontal perpendicular (-z, x), signed by the hand. A unit of (1, 0, 0)
        // with hand 1 gives (0, 0, 1).
        return new Vec3(-unit.z * hand, 0.0, unit.x * hand);
    }

    /** Raise the GLIDING pose while flying downward steeply enough, with hysteresis once gliding. */
    void publishGlide() {
        double hover = Wings.of(handle).stallFraction();
        // Gliding has hysteresis. It starts when the downward direction exceeds the stall fraction
        // and continues while it exceeds half of it. With stallFraction 0.2, it starts below y =
        // -0.2 and ends at y >= -0.1.
        glideTold = handle.currentMode() == MoveMode.AIR && intent != null && intent.moving()
                && (intent.direction().y < -hover || glideTold && intent.direction().y < -hover * 0.5)
                && !Halter.of(handle).steered();
        setPoseWithOverride(PoseFlag.GLIDING, glideTold);
    }

    public void forceAlight() {
        verbs.alight(1.0F);
    }

    public void forceLoiter(double radius) {
        route.orbit(handle.bodyPosition(), radius, ownHand());
    }

    public void forceTakeoff() {
        handle.requestMoveMode(MoveMode.AIR);
        // keepFlying consumes this on the next airborne think; it holds only up to the medium
        // dwell.
        pendingHover = true;
        pendingHoverUntil = age + MoveStyles.mediumDwell(handle);
    }

    /** Force an air patrol toward a landing site along the patrol heading around home; returns the
     *  lifted destination, or null when none is found. */
    @Nullable
    public BlockPos forcePatrol() {
        Territory territory = knowledge().faculty(Territory.class).orElse(null);
        Vec3 home = territory != null && territory.homeCenter() != null && territory.radius() > 0.0F
                ? territory.homeCenter() : handle.bodyPosition();
        Vec3 heading = patrolHeading(home);
        if (heading == null) {
            Vec3 look = handle.lookDirection();
            Vec3 flat = new Vec3(look.x, 0.0, look.z);
            // A level look falls back to the look direction; a vertical or zero look falls back to
            // +Z.
            heading = flat.lengthSqr() < 0.0001 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
        }
        int range = ambientRange(Medium.Verdict.AIR);
        Vec3 aim = handle.bodyPosition().add(heading.scale(range));
        BlockPos site = Wings.of(handle).landingSiteNear(BlockPos.containing(aim), (int) handle.navRange());
        if (site == null) {
            return null;
        }
        BlockPos aloft = liftIntoBand(site);
        if (aloft == null) {
            return null;
        }
        forceRoute(aloft, Medium.Verdict.AIR);
        return aloft;
    }

    /** {@code site} raised to the middle of the flight band, or null when that spot is blocked. */
    @Nullable
    public BlockPos liftIntoBand(BlockPos site) {
        double width = handle.bounds().getXsize();
        int floor = MoveTuning.skyClearance(width);
        int ceiling = MoveTuning.cruiseCeiling(width);
        // The midpoint uses integer division. A floor of 3 and a ceiling of 8 lift the site by 5.
        BlockPos aloft = site.above((floor + ceiling) / 2);
        return handle.isBlockedAt(Vec3.atCenterOf(aloft)) ? null : aloft;
    }

    public String mediumLine() {
        return mediumChoice == null ? "-" : mediumChoice.verdict() + " (" + mediumChoice.why() + ")";
    }

    /** While flying: touch down on the ground, hover after a forced takeoff, land when the beat wants
     *  the ground or keeps failing, and alight once the route is idle. */
    private void keepFlying() {
        if (handle.currentMode() != MoveMode.AIR) {
            return;
        }
        // Touching the ground ends flight, except while the wings are still taking off.
        if (handle.bodyOnGround() && !Wings.of(handle).takingOff()) {
            touchDown();
            return;
        }
        if (pendingHover) {
            // The hover request is consumed on the first airborne think, even when it has already
            // expired.
            pendingHover = false;
            if (age <= pendingHoverUntil) {
                route.hover(handle.bodyPosition());
                return;
            }
        }
        if (pendingBeat != null) {
            Situation situation = pendingBeat.situation();
            boolean grounded = Medium.grounded(situation);
            boolean electedGround = Medium.landsToward(situation) && mediumChoice != null
                    && mediumChoice.verdict() == Medium.Verdict.GROUND;
            // Four maneuver failures in a row also send the animal down.
            boolean spent = maneuvers.failedInARow() >= 4;
            if (grounded || electedGround || spent) {
                // A landing already underway ends the beat and keeps its pace instead of picking a
                // new site.
                if (route.landing(handle)) {
                    float pace = pendingBeat.urgency();
                    maneuvers.clear(handle, legs);
                    pendingBeat = null;
                    verbs.pace(pace);
                    return;
                }
                Vec3 beside = pendingBeat.subject().estimate();
                float urgency = pendingBeat.urgency();
                // Situations that land toward something look for a site near the subject; the rest
                // look for one beside the body.
                BlockPos site = Medium.landsToward(situation) ? verbs.landingNear(beside) : verbs.landingHere();
                if (site != null) {
                    maneuvers.clear(handle, legs);
                    pendingBeat = null;
                    verbs.goTo(site, urgency);
                }
            }
            // While a beat is pending, the animal never alights on its own, even when no site was
            // found.
            return;
        }
        if (!route.idle()) {
            return;
        }
        verbs.alight(1.0F);
    }

    private void touchDown() {
        route.touchedDown();
        handle.requestMoveMode(MoveMode.GROUND);
    }

    private void electAbility() {
        Fighting fight = runningFight();
        boolean pressed = Arms.of(handle)
                .electAbility(AbilityElection.armedAgainst(fight), AbilityElection.spent(fight),
                AbilityElection.fleeing(runningBehavior()), AbilityElection.commitment(fight, age));
        if (pressed) {
            abilityPressedAt = age;
        }
    }

    /** Ticks since the last ability press, or -1 if none. */
    public long sinceAbilityPress() {
        return abilityPressedAt == Long.MIN_VALUE ? -1L : age - abilityPressedAt;
    }

    /** The company field, recomputed at most once per age. */
    public List<Company.Source> company() {
        // The field is computed at most once per age; forceCompany resets companyAt to force a
        // fresh computation.
        if (companyAt != age) {
            companyAt = age;
            companyField = Company.sources(knowledge.all(), knowledge.social(), age,
                    Company.pull(context.trait(Trait.SYMPATHY)), handle.senses().sightRadius(), context::tie);
        }
        return companyField;
    }

    private double companyRegard(Vec3 point) {
        return Company.score(point, company()) - Ties.strayed(point, Halter.of(handle).home());
    }

    public boolean forceCompany(UUID other, float like) {
        if (knowledge.about(other) == null) {
            return false;
        }
        knowledge.social().stage(other, like);
        // MIN_VALUE never equals an age, so the next company() call recomputes.
        companyAt = Long.MIN_VALUE;
        return true;
    }

    public boolean forceRival(UUID other) {
        if (!knowledge.forceRelation(other, RelationType.RIVAL, 1.0F)) {
            return false;
        }
        PairSession.breakTruce(handle.faunaId(), other, "territory_contest");
        return true;
    }

    public boolean forceStrike(UUID other) {
        return knowledge.forceRelation(other, RelationType.EATS, 1.0F);
    }

    public boolean forceWary(UUID other, float intensity) {
        return knowledge.forceRelation(other, RelationType.AFRAID, intensity);
    }

    public float[] warnReading() {
        return new float[]{WarnDrive.fearShadow(context), WarnDrive.warShadow(context), 0.2F, WarnDrive.actBid(context),
                ThreatDrive.theta(context), EnmityDrive.theta(context), 0.6F};
    }

    public String warnSide() {
        return WarnDrive.leadingSide(context);
    }

    public boolean forceEstrange(float cost) {
        UUID owner = Halter.of(handle).ownerId();
        if (owner == null) {
            return false;
        }
        knowledge.social().betrayed(owner, cost);
        return true;
    }

    public boolean forceEnemy(UUID other) {
        return knowledge.forceRelation(other, RelationType.ATTACKS, 1.0F);
    }

    public float forceManner(UUID other, float level) {
        return knowledge.forceManner(other, level);
    }

    public boolean forceCrowd(UUID other, float level) {
        return knowledge.forceCrowd(other, level, age + 1536L);
    }

    @Nullable
    public float[] crowdingReading(UUID other) {
        Representation rep = knowledge.about(other);
        if (rep == null) {
            return null;
        }
        return new float[]{Crowding.space(handle.bounds().getXsize(), context.trait(Trait.SYMPATHY),
                context.trait(Trait.NERVOUSNESS)), rep.crowding(), SpaceDrive.threshold(context),
                SpaceDrive.pressure(context)};
    }

    private double standoffFor(Representation holder) {
        float sympathy = context.trait(Trait.SYMPATHY);
        float nervousness = context.trait(Trait.NERVOUSNESS);
        return Crowding.solicitStandoff(Crowding.space(handle.bounds().getXsize(), sympathy, nervousness),
                handle.senses().sightRadius(), Crowding.guardedness(sympathy, nervousness), trustToward(holder));
    }

    private float trustToward(Representation holder) {
        return Crowding.trust(knowledge.social().of(holder.id()).like(), holder.alarm());
    }

    public boolean beggingAt(UUID candidate) {
        return runningBehavior() instanceof Solicit beg && beg.beggingAt(candidate);
    }

    /** Deliver between 1 and 16 meals from {@code holder}. */
    public boolean forceMeal(UUID holder, int count, Delivery delivery) {
        Representation about = knowledge.about(holder);
        if (about == null) {
            return false;
        }
        // The count is clamped: 0 becomes 1, and 40 becomes 16.
        int meals = Math.min(Math.max(count, 1), 16);
        for (int n = 0; n < meals; n++) {
            perception.deliver(handle,
                    new Kindness(holder, new Kind(about.typeKey(), Set.of(), about.sameSpecies()),
                    handle.bodyPosition(), age, delivery));
        }
        return true;
    }

    public boolean forceStage(UUID courter, int rung) {
        if (knowledge.about(courter) == null) {
            return false;
        }
        knowledge.courtship().forceRung(courter, rung, Halter.of(handle).rideable(), knowledge.ceremony(handle));
        return true;
    }

    /** Pass one courtship check for {@code courter}; returns the new rung, or 0 if unknown or complete. */
    public int forceCheck(UUID courter) {
        if (knowledge.about(courter) == null) {
            return 0;
        }
        boolean rideable = Halter.of(handle).rideable();
        Courtship courtship = knowledge.courtship();
        // A complete courtship is not passed again, and 0 is returned.
        if (courtship.complete(courter, rideable)) {
            return 0;
        }
        courtship.pass(courter, rideable, knowledge.ceremony(handle));
        return courtship.rung(courter);
    }

    public Ladder ladderFor() {
        return Halter.of(handle).stagePool();
    }

    public boolean forceBeg(UUID holder, float craving) {
        if (knowledge.about(holder) == null) {
            return false;
        }
        knowledge.forceOffer(holder, craving, age + 1536L);
        return true;
    }

    @Nullable
    public double[] begReading(UUID holder) {
        Representation rep = knowledge.about(holder);
        if (rep == null) {
            return null;
        }
        float space = Crowding.space(handle.bounds().getXsize(), context.trait(Trait.SYMPATHY),
                context.trait(Trait.NERVOUSNESS));
        return new double[]{standoffFor(rep), trustToward(rep),
                knowledge.estimate(rep, age, handle.species()).distanceTo(handle.bodyPosition()), space};
    }

    public int snubbedCount() {
        return knowledge.faculty(Larder.class).map(Larder::snubCount).orElse(0);
    }

    @Nullable
    public float[] mannerReading(UUID other) {
        Representation rep = knowledge.about(other);
        if (rep == null) {
            return null;
        }
        return new float[]{rep.manner(), rep.attribution(), Manner.gainFactor(rep.manner()),
                Manner.pressureFactor(rep.manner()), rep.armament(), rep.armorFraction()};
    }

    public float forceSleep(float level) {
        reservoirs.sleepTo(level);
        return reservoirs.sleepDebt();
    }

    /** Probe roofed spots on a two-block grid around home (or the body) and start a bed search. */
    public List<BedProbe> forceBed() {
        List<BedProbe> out = new ArrayList<>();
        Terrain terrain = handle.terrain();
        ShelterProbe.Body body = new ShelterProbe.Body(handle.bounds().getXsize(),
                handle.eyePosition().y - handle.bodyPosition().y);
        double radius = Bedding.searchRadius(handle);
        Vec3 centre = knowledge.faculty(Territory.class).map(Territory::homeCenter).orElse(null);
        if (centre == null) {
            centre = handle.bodyPosition();
        }
        int span = (int) Math.ceil(radius);
        for (int dx = -span; dx <= span; dx += 2) {
            for (int dz = -span; dz <= span; dz += 2) {
                // Probes sit on a two-block grid inside the radius circle. A radius of 5 gives
                // span 5 and offsets -5, -3, ... 5.
                if (!(dx * dx + dz * dz > radius * radius)) {
                    BlockPos at = BlockPos.containing(centre).offset(dx, 0, dz);
                    if (ShelterProbe.roofed(terrain, at)) {
                        out.add(new BedProbe(at, ShelterProbe.score(terrain, body, Vec3.atBottomCenterOf(at)),
                                terrain.standable(at)));
                    }
                }
            }
        }
        // The bed search starts after probing, whatever the probes found.
        knowledge.searchBed(handle, age);
        return out;
    }

    public record BedProbe(BlockPos at, ShelterProbe.Reading reading, boolean standable) {}

    public float forceAnnoy(float level) {
        reservoirs.startleTo(level);
        return reservoirs.annoyance();
    }

    public float[] annoyanceBand() {
        float aggression = context.trait(Trait.AGGRESSION);
        float nerves = context.trait(Trait.NERVOUSNESS);
        return new float[]{reservoirs.annoyance(), Engage.breakPatience(aggression, nerves),
                Engage.resumeAt(aggression, nerves)};
    }

    @Nullable
    public double[] strikeGeometry(UUID other) {
        Subject subject = subjectOf(other);
        if (subject == null) {
            return null;
        }
        double gate = Arms.of(handle).strikeRange();
        double halves = handle.clearanceTo(subject.girth());
        float grip = Posture.of(Situation.HUNT, context::trait, context.healthFraction(),
                (float) subject.attentionOn(handle.bodyPosition())).grip();
        // The dwell never drops below 7 ticks.
        int dwell = Math.max(7, ManeuverTuning.dwellTicks(context.trait(Trait.ENERGY)));
        return new double[]{gate, halves, Engage.meleeReach(gate, halves) + halves, grip, dwell};
    }

    public void forceRoute(@Nullable BlockPos destination) {
        forceRoute(destination, null);
    }

    /** Force a route to {@code destination} for 1536 ticks, optionally in a given medium; null releases. */
    public void forceRoute(@Nullable BlockPos destination, @Nullable Medium.Verdict medium) {
        // The destination is pinned through keepPlace and resolved again through placeNow on each
        // read.
        forcedDestination = destination == null ? null
                : BlockPos.containing(handle.keepPlace(Vec3.atBottomCenterOf(destination)));
        forcedMedium = destination == null ? null : medium;
        // A release sets the deadline to now, so nothing is left held.
        forcedUntil = destination == null ? age : age + FaunaTuning.FORCED_ROUTE_TICKS;
    }

    /** The forced destination resolved to its current place, or null. */
    @Nullable
    BlockPos forcedDestination() {
        if (forcedDestination == null) {
            return null;
        }
        Vec3 now = handle.placeNow(Vec3.atBottomCenterOf(forcedDestination));
        // When the place no longer resolves, issueForcedRoute releases the forced route.
        return now == null ? null : BlockPos.containing(now);
    }

    /** Order the forced route while it holds; release it on arrival or expiry, alighting after a forced
     *  air route. */
    private void issueForcedRoute() {
        if (forcedDestination == null) {
            return;
        }
        BlockPos pin = forcedDestination();
        if (age < forcedUntil && pin != null) {
            // Arrival only counts when the route's goal is this pin. While the route is chasing
            // anything else, the pin is ordered again each think.
            if (route.arrived() && pin.equals(route.debugGoal())) {
                // Read before forceRoute(null) clears forcedMedium; otherwise an arrived forced
                // air route would never alight.
                boolean aloft = forcedMedium == Medium.Verdict.AIR && handle.currentMode() == MoveMode.AIR;
                forceRoute(null);
                if (aloft) {
                    // This only happens after a forced air route that is still airborne on
                    // arrival.
                    verbs.alight(1.0F);
                }
                return;
            }
            verbs.order(pin, 1.0F);
            return;
        }
        forceRoute(null);
    }

    private void brief() {
        runningPursuit.handoff().brief(handoffContext);
    }

    /** Take the fight's pressure into annoyance, update the stuck memory, note an unreachable target and
     *  hand the result to the pursuit. */
    private void debrief() {
        Fighting fighting = runningFight();
        // The fight's pressure is taken, so each amount reaches annoyance once.
        reservoirs.chafe(fighting == null ? 0.0F : fighting.engagement().takePressure());
        boolean failed = verbs.failed();
        boolean proved = verbs.lastFailureCertified();
        routeFailedThisThink = failed;
        // The stuck memory updates on every debriefed think, whether or not the route failed.
        stuckPressure = stuckAfter(stuckPressure, failed);
        // Only a certified route failure marks the fight's target as unreachable.
        if (proved && fighting != null && fighting.engagedWith() != null) {
            knowledge.noteUnreachable(fighting.engagedWith(), age);
        }
        runningPursuit.handoff().debrief(handoffContext);
    }

    private Fighter fighter() {
        return new Fighter(context.trait(Trait.BRAVERY), context.trait(Trait.AGGRESSION),
                context.trait(Trait.NERVOUSNESS), context.trait(Trait.ENERGY));
    }

    private Bout boutAgainst(@Nullable Representation target) {
        float observed = 0.0F;
        float girth = 0.0F;
        // A target hurt within the last 45 ticks counts as hurt recently.
        boolean hurtRecently = target != null && target.hurtWithin(age, 45);
        if (target != null) {
            Subject subject = subjectOf(target.id());
            if (subject != null) {
                observed = (float) subject.attentionOn(handle.bodyPosition());
                girth = (float) subject.girth();
            }
        }
        return new Bout(reservoirs.annoyance(), hurtRecently, observed, girth);
    }

    public float forceFrustrate(float level) {
        for (Fighting fight : fights()) {
            fight.engagement().frustrateTo(level);
        }
        Engage running = engagement();
        // The given level is returned when no engagement is running or its frustration reads zero.
        return running != null && running.frustration() > 0.0F ? running.frustration() : level;
    }

    public record AbilityReading(@Nullable UUID target, boolean spent, boolean fleeing, int committed, long sincePress) {}

    public AbilityReading forceAbility(int ticks) {
        for (Fighting fight : fights()) {
            fight.engagement().commitFor(age, ticks);
        }
        return abilityReading();
    }

    /** Every pursuit behavior that is a fight. */
    private List<Fighting> fights() {
        List<Fighting> out = new ArrayList<>();
        for (Pursuit pursuit : pursuits) {
            if (pursuit.behavior() instanceof Fighting fight) {
                out.add(fight);
            }
        }
        return out;
    }

    public AbilityReading abilityReading() {
        Fighting fight = runningFight();
        return new AbilityReading(AbilityElection.armedAgainst(fight), AbilityElection.spent(fight),
                AbilityElection.fleeing(runningBehavior()), AbilityElection.commitment(fight, age), sinceAbilityPress());
    }

    /** Record a flight from {@code from} as the last act, so the medium election sees it. */
    void stateFlight(UUID from, float fear) {
        Subject subject = subjectOf(from);
        if (subject == null) {
            return;
        }
        // A flight records 24 as both reach and ring.
        double reach = 24.0;
        lastAct = new Brief(subject, Situation.FLEE, reach, reach, 1.0F, context.healthFraction(), 0.0F, handWith(from));
        lastActAt = age;
        flightFear = fear;
    }

    boolean electedAir() {
        return medium == Medium.Verdict.AIR;
    }

    /** Request a maneuver beat against {@code id} for this think; null subject clears it. */
    void requestBeat(UUID id, Situation situation, double reach, double ring, float urgency) {
        Subject subject = subjectOf(id);
        Engage fight = engagement();
        // An unknown id clears the pending beat and leaves the last act as it was.
        pendingBeat = subject == null ? null
                : new Brief(subject, situation, reach, ring, urgency, context.healthFraction(),
                fight == null ? 0.0F : fight.frustration(), handWith(id), fight == null ? 0 : fight.quietTicks(age));
        // A new beat becomes the last act and clears the flight fear, so an old flight no longer
        // lifts fear.
        if (pendingBeat != null) {
            lastAct = pendingBeat;
            lastActAt = age;
            flightFear = 0.0F;
        }
    }

    /** Run the pending beat through the maneuvers, or clear them when none; failures reset on a mode change. */
    void runManeuvers() {
        // The legs learn this think's route failure before the maneuvers run.
        legs.noteFailure(routeFailedThisThink);
        MoveMode mode = handle.currentMode();
        // Failures counted in one move mode do not carry over into another.
        if (mode != lastBeatMode) {
            maneuvers.resetFailures();
            lastBeatMode = mode;
        }
        if (pendingBeat == null) {
            maneuvers.clear(handle, legs);
            return;
        }
        maneuvers.tick(handle, legs, pendingBeat, context::trait,
                primitive -> handle.species().movement().styleAptitude(primitive.id()));
        // A beat lasts one think; the behavior must request it again each think.
        pendingBeat = null;
    }

    @Nullable
    private Subject subjectOf(UUID id) {
        Representation rep = knowledge.of(id);
        if (rep == null) {
            return null;
        }
        Vec3 estimate = knowledge.estimate(rep, age, handle.species());
        Vec3 velocity = rep.lastVelocity();
        return new Subject(id, estimate, velocity, facingOf(estimate, velocity), rep.apparentSize());
    }

    /** The horizontal direction of travel, else the direction toward us, else +Z. */
    private Vec3 facingOf(Vec3 estimate, Vec3 velocity) {
        Vec3 drift = new Vec3(velocity.x, 0.0, velocity.z);
        if (drift.lengthSqr() > 1e-06) {
            return drift.normalize();
        }
        Vec3 toUs = handle.bodyPosition().subtract(estimate);
        Vec3 flat = new Vec3(toUs.x, 0.0, toUs.z);
        return flat.lengthSqr() > 1e-06 ? flat.normalize() : new Vec3(0.0, 0.0, 1.0);
    }

    /** The circling hand shared with {@code other}: the pair session's if one exists, else seeded from both ids. */
    int handWith(UUID other) {
        PairSession session = PairSession.find(handle.faunaId(), other);
        if (session != null) {
            return session.hand();
        }
        // Without a pair session, the hand is derived from both ids with seed 0.
        return Seeds.unitPair(handle.faunaId(), other, 0L) < 0.5F ? 1 : -1;
    }

    private int ownHand() {
        // The animal's own hand depends only on its id, so it stays fixed across thinks.
        return Seeds.unit(handle.faunaId(), 0L) < 0.5F ? 1 : -1;
    }

    @Nullable
    Vec3 beliefAbout(UUID id) {
        Representation rep = knowledge.of(id);
        return rep == null ? null : knowledge.estimate(rep, age, handle.species());
    }

    @Nullable
    public Engage engagement() {
        Fighting fight = runningFight();
        return fight == null ? null : fight.engagement();
    }

    public ManeuverRunner maneuvers() {
        return maneuvers;
    }

    private void collectYield() {
        runningPursuit.handoff().collectYield(handoffContext);
    }

    /** Stuck pressure after one think: +0.2 on failure up to 1, else decays by 3% and snaps to 0 below 0.001. */
    public static float stuckAfter(float current, boolean failed) {
        // Worked example: from 0, three failures reach 0.6, at or past the cornered mark of 0.5,
        // and five reach the cap of 1. Without further failures, 1.0 decays below 0.5 after 23
        // thinks. Values under 0.001 snap to 0.
        if (failed) {
            return Math.min(1.0F, current + 0.2F);
        }
        float decayed = current * 0.97F;
        return decayed < 0.001F ? 0.0F : decayed;
    }

    @Nullable
    public Places places() {
        return knowledge.faculty(Places.class).orElse(null);
    }

    public float stuckPressure() {
        return stuckPressure;
    }

    public boolean cornered() {
        // Three failed thinks in a row from zero are enough.
        return stuckPressure >= 0.5F;
    }

    void integratePlaces() {
        Places places = places();
        if (places == null) {
            return;
        }
        // Stale place memory is forgotten before the fence is checked against the body.
        places.forget(age);
        places.leaveFence(handle.bodyPosition(), age);
    }

    /** A test for positions inside the current reach fence, or null when no fence holds. */
    @Nullable
    private java.util.function.Predicate<BlockPos> withinReach() {
        Places places = places();
        if (places == null || !places.fenced(age)) {
            return null;
        }
        // The predicate reads age when it is tested, so it follows the fence as it ages.
        return pos -> places.insideFence(net.minecraft.world.phys.Vec3.atBottomCenterOf(pos), age);
    }

    public Perception perception() {
        return perception;
    }

    public Knowledge knowledge() {
        return knowledge;
    }

    public boolean obeys(Order order) {
        return knowledge.obedience().obeys(order);
    }

    public float threatFear() {
        return ThreatDrive.fear(context);
    }

    /** Record an obeyed order; STAY also records the post to keep. */
    public void noteObeyed(Order order, @Nullable Vec3 post) {
        knowledge.obedience().obeyed();
        knowledge.obedience()
                .ordered(order == Order.STAY ? handle.keepPlace(post != null ? post : handle.bodyPosition()) : null);
    }

    public boolean commandHolds() {
        // With no holder, a command is considered to hold.
        return holder == null || holder.id().equals("command");
    }

    public float forceComply(float level) {
        return knowledge.obedience().force(level);
    }

    public Arbiter arbiter() {
        return arbiter;
    }

    public RouteFollower route() {
        return route;
    }

    public ContextRing ring() {
        return ring;
    }

    @Nullable
    public Wander wander() {
        return behavior("wander", Wander.class);
    }

    public DriveContext context() {
        return context;
    }

    @Nullable
    public Drive holder() {
        return holder;
    }

    void setHolder(@Nullable Drive value) {
        holder = value;
    }

    public AnimalHandle handle() {
        return handle;
    }

    public long age() {
        return age;
    }

    Gaze.Hold gazeHold() {
        return gazeHold;
    }

    public float sleepPhase() {
        return DayCycle.phase(handle.dayTime(), handle.species().habit(), DayCycle.offset(handle.faunaId()));
    }

    public boolean farThink() {
        return farThink;
    }

    void setFarThink(boolean value) {
        farThink = value;
    }

    void advanceAge(long now) {
        // The clock decides how many ticks each call adds.
        age += clock.step(now);
    }

    void advanceAgeForTest() {
        age += 1L;
    }

    void notePhase(Phase phase) {
        lastPhase = phase;
        // merge counts the run; every phase already starts at 0.
        phaseRuns.merge(phase, 1, Integer::sum);
    }

    public Phase lastPhase() {
        return lastPhase;
    }

    public int runsOf(Phase phase) {
        return phaseRuns.getOrDefault(phase, 0);
    }

    public MoveIntent intent() {
        return intent;
    }

    public void setIntent(MoveIntent value) {
        intent = value;
    }

    public Nature nature() {
        return nature;
    }

    public List<String> omitted() {
        // This is a read-only view, so later omissions still show through it.
        return Collections.unmodifiableList(omitted);
    }

    public List<Pursuit> pursuits() {
        return pursuits;
    }

    public void save(CompoundTag tag) {
        // load must read the same parts in the same order as save writes them.
        clock.save(tag, age);
        reservoirs.save(tag);
        for (Faculty faculty : knowledge.faculties()) {
            faculty.save(tag);
        }
        knowledge.standings().save(tag);
        knowledge.social().save(tag);
        knowledge.obedience().save(tag);
        knowledge.courtship().save(tag);
    }

    public void load(CompoundTag tag) {
        // The age comes back from the clock, the same place save wrote it.
        age = clock.load(tag);
        reservoirs.load(tag);
        for (Faculty faculty : knowledge.faculties()) {
            faculty.load(tag);
        }
        knowledge.standings().load(tag);
        knowledge.social().load(tag);
        knowledge.obedience().load(tag);
        knowledge.courtship().load(tag);
    }
}
