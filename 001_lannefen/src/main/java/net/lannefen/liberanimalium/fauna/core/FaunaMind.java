package net.lannefen.liberanimalium.fauna.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Arms;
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
import net.lannefen.liberanimalium.fauna.api.Signals;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.api.Stance;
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
import net.lannefen.liberanimalium.fauna.debug.MindLog;
import net.lannefen.liberanimalium.fauna.drive.BidShape;
import net.lannefen.liberanimalium.fauna.drive.Drive;
import net.lannefen.liberanimalium.fauna.drive.DriveContext;
import net.lannefen.liberanimalium.fauna.drive.PlayDrive;
import net.lannefen.liberanimalium.fauna.drive.Stances;
import net.lannefen.liberanimalium.fauna.drive.ThreatDrive;
import net.lannefen.liberanimalium.fauna.identity.Temper;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Bedding;
import net.lannefen.liberanimalium.fauna.know.Company;
import net.lannefen.liberanimalium.fauna.know.Faculty;
import net.lannefen.liberanimalium.fauna.know.KnowTuning;
import net.lannefen.liberanimalium.fauna.know.Knowledge;
import net.lannefen.liberanimalium.fauna.know.Noises;
import net.lannefen.liberanimalium.fauna.know.Places;
import net.lannefen.liberanimalium.fauna.know.Representation;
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
import net.lannefen.liberanimalium.fauna.move.Pocket;
import net.lannefen.liberanimalium.fauna.move.RouteFollower;
import net.lannefen.liberanimalium.fauna.nature.HandoffContext;
import net.lannefen.liberanimalium.fauna.nature.Nature;
import net.lannefen.liberanimalium.fauna.nature.Natures;
import net.lannefen.liberanimalium.fauna.nature.Pursuit;
import net.lannefen.liberanimalium.fauna.reservoir.Reservoirs;
import net.lannefen.liberanimalium.fauna.sense.Perception;
import net.lannefen.liberanimalium.fauna.steer.Approach;
import net.lannefen.liberanimalium.fauna.steer.ContextRing;
import net.lannefen.liberanimalium.fauna.steer.Flock;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/**
 * One creature's mind: what it perceives and knows, the drives bidding for
 * the body, and the behaviour running for the drive that holds it.
 */
@SuppressWarnings({"PMD.AvoidFieldNameMatchingTypeName", "PMD.AvoidFieldNameMatchingMethodName"})
public final class FaunaMind {

    private final AnimalHandle handle;

    private final Map<Phase, Integer> phaseRuns = new EnumMap<>(Phase.class);
    private Phase lastPhase;

    private long age;
    private final MindClock clock = new MindClock();
    private MoveIntent intent;

    /** Whether this mind thinks on the far schedule. */
    private boolean farThink;

    @Nullable
    private Temper temper;

    /** The id the temper was rolled for; {@code null} until first read. */
    @Nullable
    private UUID temperId;

    /** The species the temper was rolled for. */
    @Nullable
    private SpeciesProfile temperSpecies;
    private final Perception perception = new Perception();
    private final Knowledge knowledge;

    /** Builds while routes fail and drains while they succeed; see {@link #stuckAfter}. */
    private float stuckPressure;
    private final Nature nature;
    private final List<Pursuit> pursuits;
    private final Map<String, Pursuit> pursuitsByDrive;
    private final Arbiter arbiter;

    @Nullable
    public Noises noises() {
        return knowledge.faculty(Noises.class).orElse(null);
    }

    /** The behaviour of the given drive as a concrete type, or {@code null} if it is another. */
    @Nullable
    private <T extends Behavior> T behavior(String driveId, Class<T> type) {
        Pursuit pursuit = pursuitsByDrive.get(driveId);
        // This is null for an unknown drive id and for a behaviour of another type alike.
        return pursuit != null && type.isInstance(pursuit.behavior()) ? type.cast(pursuit.behavior()) : null;
    }

    /** The creature has lost track of this one entirely. */
    public void forget(UUID id) {
        forget(id, false);
    }

    /**
     * Forget this one in perception, knowledge and every pursuit's handoff.
     * {@code mayReturn} is passed on to the knowledge.
     */
    public void forget(UUID id, boolean mayReturn) {
        perception.forget(id);
        knowledge.forget(id, mayReturn);
        for (Pursuit pursuit : pursuits) {
            pursuit.handoff().forget(id);
        }
    }

    private final RouteFollower route = new RouteFollower();

    /** The room the route is working in; see {@link Pocket}. */
    private final Pocket pocket;

    /** The steering context ring, sixteen slots around the body. */
    private final ContextRing ring = new ContextRing(16);

    /** The thing being walked up on, and how close to stand. */
    private final Approach approach = new Approach();

    public Approach approach() {
        return approach;
    }

    private final Reservoirs reservoirs = new Reservoirs();

    /** The movement verbs behaviours drive the body with. */
    private final Verbs verbs;

    /** A destination forced on the creature, or {@code null} when there is none. */
    @Nullable
    private BlockPos forcedDestination;

    /** The age at which the forced destination is dropped. */
    private long forcedUntil;

    private final ManeuverRunner maneuvers = new ManeuverRunner();
    private final Legs legs;

    /** The manoeuvre asked for this tick. Set and consumed within one tick. */
    @Nullable
    private Brief pendingBeat;

    /** Whether the running behaviour's route failed this think; handed to the pursuit. */
    private boolean routeFailedThisThink;

    /** Whether that failure was proved unreachable rather than merely tactical. */
    private boolean routeProvedThisThink;

    /** The pursuit whose behaviour is running, or {@code null}. */
    @Nullable
    private Pursuit runningPursuit;

    /** The view the drives read this mind through. */
    private final DriveContext context = new MindContext(this);

    /** Whether the creature was startled at the last publish. */
    private boolean wasStartled;

    public FaunaMind(AnimalHandle handle) {
        this(handle, Natures.shape(handle.nature(), handle.species().drives(), handle.species().toString()));
    }

    public FaunaMind(AnimalHandle handle, Nature nature) {
        // No pose starts forced. MIN_VALUE means that age < until is false at every age, including
        // age zero.
        Arrays.fill(poseForcedUntil, Long.MIN_VALUE);
        // The edge trackers start empty rather than null because publishEdges compares them with
        // equals and isEmpty.
        lastDrive = "";
        lastRung = "";
        lastRungDrive = "";
        lastBeat = "";
        // MIN_VALUE marks "never" for these ages. companyAt can never equal a real age, so the
        // first company() call always builds the field.
        lastActAt = Long.MIN_VALUE;
        abilityPressedAt = Long.MIN_VALUE;
        companyAt = Long.MIN_VALUE;
        companyField = List.of();
        cagedAt = Long.MIN_VALUE;
        gazeHold = new Gaze.Hold();
        // Must exist before nature.fitTo below, which reports what it leaves out through
        // omitted::add.
        omitted = new ArrayList<>();
        regard = this::companyRegard;
        // The anonymous context reads knowledge, age and the route flags through the outer
        // instance each time it is called, so it always sees current values. It must not be used
        // before the constructor has assigned knowledge.
        this.handoffContext = new HandoffContext() {
            @Override public AnimalHandle handle()         { return handle; }
            @Override public Knowledge knowledge()          { return knowledge; }
            @Override public DriveContext drives()          { return context; }
            @Override public long age()                     { return age; }
            @Override public boolean routeFailed()          { return routeFailedThisThink; }
            @Override public boolean routeProvedUnreachable() { return routeProvedThisThink; }
            @Override public Fighter fighter()              { return FaunaMind.this.fighter(); }
            @Override public Bout boutAgainst(@Nullable Representation target) {
                return FaunaMind.this.boutAgainst(target);
            }
            @Override @Nullable public Subject subjectOf(UUID id) {
                return FaunaMind.this.subjectOf(id);
            }
            @Override public ToDoubleFunction<Vec3> regard() { return FaunaMind.this.regard; }
            @Override public int ambientRange() { return FaunaMind.this.ambientRange(); }
            @Override public boolean aloft() { return FaunaMind.this.aloft(); }
            @Override @Nullable public Predicate<BlockPos> withinReach() { return FaunaMind.this.withinReach(); }
            @Override @Nullable public Vec3 patrolHeading(Vec3 home) { return FaunaMind.this.patrolHeading(home); }
            @Override public Ladder ladderFor() { return FaunaMind.this.ladderFor(); }
            @Override public double standoffFor(Representation holder) { return FaunaMind.this.standoffFor(holder); }
            @Override public Temper temper() { return FaunaMind.this.temper(); }
        };
        this.handle = handle;
        this.nature = nature.fitTo(handle, omitted::add);
        this.knowledge = new Knowledge(this.nature.faculties());
        this.pursuits = this.nature.pursuits();
        Map<String, Pursuit> byDrive = new LinkedHashMap<>();
        for (Pursuit pursuit : pursuits) {
            byDrive.put(pursuit.id(), pursuit);
        }
        // Map.copyOf gives an immutable map that does not keep the LinkedHashMap's order. If two
        // pursuits share an id, the later one replaces the earlier before the copy. Map.copyOf
        // throws on a null id.
        this.pursuitsByDrive = Map.copyOf(byDrive);
        // The arbiter's drive indices follow the pursuits' order. scoreOf(i) is matched against
        // arbiter.drives().get(i) elsewhere in this class.
        this.arbiter = new Arbiter(pursuits.stream().map(Pursuit::drive).toList());
        this.verbs = new Verbs(this, handle, route);
        this.legs = new Legs(verbs, route);

        // The route weighs learned danger, and dead ends it meets are marked back into places.
        this.knowledge.faculty(Places.class).ifPresent(places -> {
            // Danger is sampled at the node's block centre, with 0.5 added on x and z, and
            // weighted eight times. The lambda reads the age field when called, not the age at
            // construction.
            route.rememberDangerVia(node -> places.dangerAt(
                    new Vec3(node.x() + 0.5, node.y(), node.z() + 0.5), age) * 8.0F);
            // Each dead end is marked at its block centre with a fixed 0.5.
            route.reportUnreachableTo(at -> places.mark(
                    new Vec3(at.getX() + 0.5, at.getY(), at.getZ() + 0.5), 0.5F, age));
        });

        // May be null when the nature has no Places faculty. The reach callback below guards for
        // that, but the pocket is still told the searched radius.
        Places places = knowledge.faculty(Places.class).orElse(null);
        this.pocket = new Pocket(handle);
        this.pocket.onFreed(knowledge::freed);
        route.reportReachTo(reach -> {
            if (places != null) {
                places.fence(reach.centre(), reach.radius(), age);
            }
            pocket.searched(reach.radius());
        });

        for (Phase p : Phase.values()) phaseRuns.put(p, 0);
    }

    public Reservoirs reservoirs() { return reservoirs; }

    public Temper temper() {
        UUID id = handle.faunaId();
        SpeciesProfile species = handle.species();
        // The temper is re-rolled whenever the handle's id changes or its species changes. Species
        // is compared by reference, not equals. Otherwise the cached temper is returned.
        if (temper == null || !id.equals(temperId) || species != temperSpecies) {
            temper = Temper.of(id, species);
            temperId = id;
            temperSpecies = species;
        }
        return temper;
    }

    /** See {@link ThreatDrive#threatPoints}. */
    public List<Vec3> threatPoints() { return ThreatDrive.threatPoints(context); }

    /**
     * The remembered company the flock rules compare: every known body the
     * creature cares about, at its estimated position and last velocity.
     */
    public List<Flock.Mate> flock() {
        List<Flock.Mate> mates = new ArrayList<>();
        for (Representation rep : knowledge.all()) {
            if (!knowledge.caresAbout(rep.id())) continue;
            mates.add(new Flock.Mate(
                    knowledge.estimate(rep, age, handle.species()),
                    rep.lastVelocity()));
        }
        return mates;
    }

    /**
     * What the creature sees and can bump into.
     *
     * <p>Players and the body it is engaged with are left out.
     */
    public List<Flock.Neighbour> neighbours() {
        List<Flock.Neighbour> out = new ArrayList<>();
        Fighting fighting = runningFight();
        UUID engaged = fighting == null ? null : fighting.engagedWith();
        // Deter only from what is about our own size or larger.
        double wideEnough = handle.bounds().getXsize() * 0.75;
        for (Representation rep : knowledge.all()) {
            if (!rep.visible()) continue;
            if (rep.isPlayer()) continue;
            if (rep.id().equals(engaged)) continue;
            if (rep.width() < wideEnough) continue;
            out.add(new Flock.Neighbour(
                    rep.id(),
                    knowledge.estimate(rep, age, handle.species()),
                    rep.width(), rep.height()));
        }
        return out;
    }

    /** The share of the creature's pack that was startled recently, 0..1. */
    public float contagion() {
        int startled = 0;
        int total = 0;
        for (Representation rep : knowledge.all()) {
            if (rep.relation().type() != RelationType.PACK) continue;
            total++;
            if (rep.startledWithin(age, 30)) startled++;
        }
        // With no pack members the share is 0 rather than a division by zero. With 3 of 4 members
        // startled within 30 ticks it is 0.75.
        return total == 0 ? 0.0F : (float) startled / total;
    }

    /**
     * Publishes whether the creature is startled: the worst alarm spike among
     * the things it fears is at least half. A fresh startle also startles the
     * reservoirs.
     */
    void publishStartle() {
        float worst = worstAlarmSpike();
        boolean startled = worst >= 0.5F;
        handle.setPose(PoseFlag.STARTLED, startled);
        // Reservoirs are startled only on the rising edge. A startle that persists across
        // publishes counts once.
        if (startled && !wasStartled) reservoirs.startle();
        wasStartled = startled;
    }

    /**
     * Publishes whether the creature is at play: it has a play drive, is
     * awake, and the play drive finds it playful.
     */
    void publishPlayful() {
        // Only a drive whose id is exactly "play" enables the pose.
        boolean plays = arbiter.drives().stream().anyMatch(d -> "play".equals(d.id()));
        handle.setPose(PoseFlag.PLAYFUL, plays && !handle.asleep() && PlayDrive.playful(context()));
    }

    private float worstAlarmSpike() {
        float worst = 0.0F;
        for (Representation rep : knowledge.all()) {
            if (rep.relation().type() != RelationType.AFRAID) continue;
            worst = Math.max(worst, rep.alarmSpike());
        }
        return worst;
    }

    /** Publishes what the creature shows: stance, wariness, activity, temper, asking and regard. */
    void publishSignals() {
        Stance stance = outwardStance();
        float wary = wariness();
        handle.applySignals(new Signals(
                stance,
                wary,
                activity(),
                temper().readings(),
                asking(),
                Regard.read(this, stance, wary)));
    }

    /** Whether the beg behaviour is asking for something. */
    private boolean asking() {
        Solicit beg = behavior("beg", Solicit.class);
        return beg != null && beg.asking();
    }

    private Stance outwardStance() {
        Stance best = Stance.NONE;
        List<Drive> all = arbiter.drives();
        for (int i = 0; i < all.size(); i++) {
            // Drives scoring 0.02 or less show no stance. Among the rest, the highest-ranked
            // stance wins, not the highest-scoring drive.
            if (arbiter.scoreOf(i) <= ArbiterTuning.NOISE_FLOOR) continue;
            Stance shown = Stances.shownBy(all.get(i).id());
            if (shown.outranks(best)) best = shown;
        }
        return best;
    }

    private float wariness() {
        float worst = 0.0F;
        for (Representation rep : knowledge.all()) worst = Math.max(worst, rep.alarmEnvelope());
        return worst;
    }

    private String activity() {
        return holder == null ? "" : holder.id();
    }

    /**
     * Publishes whether the creature is stalking: concealing in a manoeuvre,
     * creeping with its owner, or prowling to ask, and not being steered.
     */
    void publishStalk() {
        setPoseWithOverride(PoseFlag.STALKING,
                (maneuvers.concealing() || Regard.creepingWithOwner(this) || prowlsToAsk())
                        && !Halter.of(handle).steered());
    }

    /** Whether the holding sniff or beg behaviour is prowling. */
    private boolean prowlsToAsk() {
        Drive drive = holder;
        if (drive == null) return false;
        String id = drive.id();
        if (!"sniff".equals(id) && !"beg".equals(id)) return false;
        Solicit solicit = behavior(id, Solicit.class);
        return solicit != null && solicit.prowling();
    }

    /** Publishes whether the creature is sprinting: a running, moving intent while not steered. */
    void publishSprint() {
        setPoseWithOverride(PoseFlag.SPRINTING, intent != null && intent.running() && intent.moving()
                && !Halter.of(handle).steered());
    }

    /**
     * Forces a {@link PoseFlag} on for 1536 ticks, or clears the force.
     *
     * @param on {@code true} to hold the flag, {@code false} to clear it.
     * @return The age at which the hold expires.
     */
    public long forcePose(PoseFlag flag, boolean on) {
        // Clearing writes MIN_VALUE, so forcedPose turns false at once and the pose is set off
        // here. Live state sets it again at the next publish.
        long until = on ? age + FaunaTuning.FORCED_POSE_TICKS : Long.MIN_VALUE;
        poseForcedUntil[flag.ordinal()] = until;
        handle.setPose(flag, on || forcedPose(flag));
        return until;
    }

    /**
     * Returns {@code true} while the given pose is held by {@link #forcePose}
     * and the timer has not yet expired.
     */
    public boolean forcedPose(PoseFlag flag) {
        // The hold expires once age reaches until. A force made at age 100 holds through age 1635.
        return age < poseForcedUntil[flag.ordinal()];
    }

    private void setPoseWithOverride(PoseFlag flag, boolean on) {
        handle.setPose(flag, on || forcedPose(flag));
    }

    /** The age each pose flag stays forced until. */
    private final long[] poseForcedUntil = new long[PoseFlag.values().length];

    private String lastDrive;
    private String lastRung;
    private String lastRungDrive;
    private boolean lastRungQuiet;
    private String lastBeat;

    @Nullable
    private MoveMode lastMode;

    private boolean downed;

    private boolean paused;

    @Nullable
    private Medium.Verdict medium;

    private long mediumSince;

    /** The reasoned verdict behind {@link #medium}. Null until the first election. */
    @Nullable
    private Medium.Choice mediumChoice;

    /** What the last beat was doing. Lets the medium election read the situation. */
    @Nullable
    private Brief lastAct;
    private long lastActAt;

    /** Whether the glide was shown last tick. */
    private boolean glideTold;

    /** A takeoff's hover, owed until {@link #pendingHoverUntil}. See {@link #keepFlying}. */
    private boolean pendingHover;
    private long pendingHoverUntil;

    /** When the ability was last pressed. */
    private long abilityPressedAt;

    /** The age the company field was last built at, and the field. */
    private long companyAt;
    private List<Company.Source> companyField;

    /** The medium the forced route is bound to, or {@code null}. */
    @Nullable
    private Medium.Verdict forcedMedium;

    /** How frightening the thing fled from was, for the flight to carry. */
    private float flightFear;

    /** The move mode the last manoeuvres were run in. */
    @Nullable
    private MoveMode lastBeatMode;

    /** The age the cage was last weighed at, or {@code MIN_VALUE} before the first. */
    private long cagedAt;

    /** The drive currently holding the body, or {@code null}. */
    @Nullable
    private Drive holder;

    /** The creature's stillness, held between a refused glance and another. */
    private final Gaze.Hold gazeHold;

    /** What was left out when the nature was fitted to the handle. */
    private final List<String> omitted;

    private final java.util.function.ToDoubleFunction<Vec3> regard;

    private final HandoffContext handoffContext;

    /**
     * Emits the edges that changed since the last publish: holder drive,
     * rung, manoeuvre beat and move mode, then any drained knowledge moments.
     */
    void publishEdges() {
        String drive = holder == null ? "" : holder.id();
        if (!drive.equals(lastDrive)) {
            if (!lastDrive.isEmpty()) emit(ExpressionKey.drive(lastDrive, ExpressionKey.Edge.END));
            if (!drive.isEmpty()) emit(ExpressionKey.drive(drive, ExpressionKey.Edge.BEGIN));
            lastDrive = drive;
        }

        // Rung names are lowercased with Locale.ROOT so the expression keys do not vary with the
        // default locale.
        String rung = rungName().toLowerCase(java.util.Locale.ROOT);
        // A rung only counts when a drive holds. Any change of rung or of drive closes the old
        // rung edge and opens the new one.
        String rungDrive = rung.isEmpty() ? "" : drive;
        if (!rung.equals(lastRung) || !rungDrive.equals(lastRungDrive)) {
            boolean quiet = runningBehavior() instanceof Laddered ladder && ladder.quietRung();
            // The previous rung's quiet flag is stored with it. A quiet rung emits neither an
            // enter nor an exit, so every emitted exit matches an emitted enter.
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
        String beat = choice == null ? "" : choice.primitive().name().toLowerCase(java.util.Locale.ROOT);
        if (!beat.equals(lastBeat)) {
            if (!lastBeat.isEmpty()) emit(ExpressionKey.beat(lastBeat, ExpressionKey.Edge.END));
            if (!beat.isEmpty()) emit(ExpressionKey.beat(beat, ExpressionKey.Edge.BEGIN));
            lastBeat = beat;
        }

        MoveMode mode = handle.currentMode();
        if (mode != lastMode) {
            // The first mode seen, and a change to or from null, update the tracker without
            // emitting a transition.
            if (lastMode != null && mode != null) emit(ExpressionKey.mode(lastMode.name(), mode.name()));
            lastMode = mode;
        }

        // Knowledge moments are emitted after the drive, rung, beat and mode edges on every
        // publish.
        for (ExpressionKey key : knowledge.drainMoments()) emit(key);
    }

    private void emit(ExpressionKey key) {
        handle.express(key, Warnings.subjectOf(this, key));
    }

    public void forceEvent(ExpressionKey key) { emit(key); }

    @Nullable
    Behavior runningBehavior() { return runningPursuit == null ? null : runningPursuit.behavior(); }

    public float urgency() { return verbs.urgency(); }

    public boolean running() { return verbs.running(); }

    @Nullable
    public UUID engagedId() {
        Fighting fight = runningFight();
        return fight == null ? null : fight.engagedWith();
    }

    @Nullable
    public UUID subjectId() {
        // A subject is reported only while the running pursuit's drive is still the holder.
        // Between a holder change and the next runBehavior it is null.
        return runningPursuit != null && runningPursuit.drive() == holder
                ? runningPursuit.handoff().subject()
                : null;
    }

    @Nullable
    private Fighting runningFight() {
        return runningBehavior() instanceof Fighting fight ? fight : null;
    }

    public String rungName() {
        return runningBehavior() instanceof Laddered ladder ? ladder.rungName() : "";
    }

    boolean romping() {
        Behavior running = runningBehavior();
        return running != null && running.romping();
    }

    /**
     * Keeps the running behaviour in step with the holder, ticks it, and then
     * elects the ability and the medium.
     */
    void runBehavior() {
        // The forced route is issued before any behaviour is started or ticked this think.
        issueForcedRoute();
        Pursuit next = holder == null ? null : pursuitsByDrive.get(holder.id());
        String switchedFrom = null;
        // Pursuits are compared by identity. A switch drops the old behaviour before the new one
        // starts, and the gait is reset to a walk before start so the new behaviour begins from a
        // known pace.
        if (next != runningPursuit) {
            switchedFrom = runningPursuit == null ? "none" : runningPursuit.drive().id();
            if (runningPursuit != null) dropBehavior();
            runningPursuit = next;
            if (runningPursuit != null) {
                verbs.gait(false);
                runningPursuit.behavior().start(handle, verbs, age);
            }
        }
        if (runningPursuit != null) {
            // The handoff must be briefed before the tick and debriefed after it. The debrief
            // reads what the tick left in the verbs and the fight.
            brief();
            runningPursuit.behavior().tick(handle, verbs, age);
            debrief();
        }
        // Logged after the switch so the entry names the new pursuit and the current subject.
        if (switchedFrom != null) logHolder(switchedFrom);
        // Elected after the behaviour has run this tick.
        electAbility();
        electMedium();
        keepFlying();
    }

    private void logHolder(String from) {
        if (!MindLog.on() || !personInSight()) return;
        List<Drive> drives = arbiter.drives();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < drives.size(); i++) order.add(i);
        order.sort((a, b) -> Float.compare(arbiter.scoreOf(b), arbiter.scoreOf(a)));
        StringBuilder bids = new StringBuilder();
        for (int k = 0; k < Math.min(3, order.size()); k++) {
            int i = order.get(k);
            bids.append(String.format("%s=%.3f ", drives.get(i).id(), arbiter.scoreOf(i)));
        }
        MindLog.holder(Knowledge.speciesName(handle), handle.faunaId(), from,
                runningPursuit == null ? "none" : runningPursuit.drive().id(),
                bids.toString().trim(),
                subjectId(), handle.gameTime());
    }

    private boolean personInSight() {
        for (Representation rep : context.known()) {
            if (rep.isPlayer() && rep.visible()) return true;
        }
        return false;
    }

    private void dropBehavior() {
        // The old behaviour stops, and FLEEING and the verbs are cleared, before any new behaviour
        // starts, so nothing from the dropped pursuit leaks into the next one.
        runningPursuit.behavior().stop(handle, verbs, age);
        handle.setPose(PoseFlag.FLEEING, false);
        verbs.stop();
        // The handoff collects its yield before the pursuit is let go.
        collectYield();
        runningPursuit = null;
    }

    /** Drops the running behaviour, manoeuvres, holder and intent, and holds the body still. */
    void collapse() {
        // The pending beat and intent are cleared with the behaviour, so nothing queued this tick
        // still runs afterwards.
        if (runningPursuit != null) dropBehavior();
        maneuvers.clear(handle, legs);
        pendingBeat = null;
        holder = null;
        intent = null;
        verbs.stop();
        // The body holds in its current mode, so a flying body is told to hold, not to land.
        handle.applyMove(MoveIntent.hold(handle.currentMode()));
    }

    public boolean downed() { return downed; }

    void setDowned(boolean value) { downed = value; }

    boolean paused() { return paused; }

    void setPaused(boolean value) { paused = value; }

    /**
     * Elects the medium to move in, from the last act's situation and the
     * current fear; a forced route with a medium overrides the election.
     */
    private void electMedium() {
        Situation situation = Situation.TRAVEL;
        Subject subject = null;
        float fear = ThreatDrive.fear(context);
        // The last act steers the election only if it happened within the last 8 ticks. After that
        // the situation reverts to TRAVEL with no subject.
        if (lastAct != null && age - lastActAt <= 8L) {
            situation = lastAct.situation();
            subject = lastAct.subject();
            // While fleeing, keep the fear that started the flight.
            if (situation == Situation.FLEE) fear = Math.max(fear, flightFear);
        }
        Medium.Choice choice = MoveStyles.medium(handle, situation, context::trait, subject,
                medium, age - mediumSince, fear);
        // A forced medium overrides the election only while a forced destination stands. Lifting
        // the route releases it.
        if (forcedDestination != null && forcedMedium != null) {
            choice = new Medium.Choice(forcedMedium, Medium.biasFor(forcedMedium), "forced");
        }
        // mediumSince is reset only on an actual change, so the dwell passed to the election keeps
        // growing while the verdict holds. The bias is reapplied every tick.
        if (choice.verdict() != medium) {
            medium = choice.verdict();
            mediumSince = age;
            verbs.mediumChanged(medium);
        }
        mediumChoice = choice;
        verbs.bias(choice.bias());
    }

    /** How far ahead is plotted, when nothing else says. */
    private static final int AMBIENT_FLOOR = 20;

    /** The plan reasons a margin beyond the air crossing distance. */
    private static final double PLANNING_MARGIN = 1.5;

    private int ambientRange() { return ambientRange(mediumChoice == null ? null : mediumChoice.verdict()); }

    private boolean aloft() { return mediumChoice != null && mediumChoice.verdict() == Medium.Verdict.AIR; }

    /**
     * How far ahead is plotted in the given medium, in blocks: the floor off
     * the air, and in the air the crossing distance with a margin, capped by
     * the navigation range.
     */
    private int ambientRange(@Nullable Medium.Verdict verdict) {
        // Off the air the plot range is always 20. In the air, for example, a crossing of 30 asks
        // for 45, which a nav range of 32 cuts to 32. A non-finite cost or crossing falls back to
        // 20.
        if (verdict != Medium.Verdict.AIR) return AMBIENT_FLOOR;
        Float airCost = handle.species().movement().cost().get(MoveMode.AIR);
        if (airCost == null || !Float.isFinite(airCost)) return AMBIENT_FLOOR;
        double crossing = MoveTuning.airCrossingDistance(airCost, 0.5F);
        if (!Double.isFinite(crossing)) return AMBIENT_FLOOR;
        double wanted = crossing * PLANNING_MARGIN;
        return (int) Math.min(handle.navRange(), Math.max(AMBIENT_FLOOR, wanted));
    }

    /**
     * The heading tangent to a circle around {@code home}, turned by
     * {@link #ownHand}, or {@code null} when standing on the centre.
     */
    @Nullable
    private Vec3 patrolHeading(Vec3 home) {
        Vec3 out = handle.bodyPosition().subtract(home);
        Vec3 flat = new Vec3(out.x, 0.0, out.z);
        // Within 0.01 blocks of the centre (squared length 1.0e-4) there is no usable radius, so
        // there is no tangent.
        if (flat.lengthSqr() < 1.0e-4) return null;
        Vec3 unit = flat.normalize();
        int hand = ownHand();
        // This is the outward direction turned a quarter circle, with its sign set by the hand.
        // Standing at +x from home with hand 1 gives a heading of +z, and hand -1 gives -z.
        return new Vec3(-unit.z * hand, 0.0, unit.x * hand);
    }

    /** Publishes whether the creature glides rather than flaps while flying. */
    void publishGlide() {
        double hover = Wings.of(handle).stallFraction();
        // Starting a glide needs a descent steeper than the stall fraction;
        // a glide already running holds on down to half of it.
        glideTold = handle.currentMode() == MoveMode.AIR
                && intent != null && intent.moving()
                && (intent.direction().y < -hover
                    || (glideTold && intent.direction().y < -hover * 0.5))
                && !Halter.of(handle).steered();
        setPoseWithOverride(PoseFlag.GLIDING, glideTold);
    }

    /** Asks the body to alight. */
    public void forceAlight() {
        verbs.alight(1.0F);
    }

    /** Circles the current position at the given radius. */
    public void forceLoiter(double radius) {
        route.orbit(handle.bodyPosition(), radius, ownHand());
    }

    /** Leaves the ground for the air and hovers for the medium dwell. */
    public void forceTakeoff() {
        handle.requestMoveMode(MoveMode.AIR);
        pendingHover = true;
        // The hover is owed for one medium dwell from now. keepFlying applies it only once the
        // body is actually in the air.
        pendingHoverUntil = age + MoveStyles.mediumDwell(handle);
    }

    /**
     * Forces an air route out along the patrol heading around the territory's
     * home, or the body when there is none. Returns the point aloft the route
     * aims at, and {@code null} (with nothing changed) when no landing site or
     * clear band is found.
     */
    @Nullable
    public BlockPos forcePatrol() {
        net.lannefen.liberanimalium.fauna.know.Territory territory =
                knowledge().faculty(net.lannefen.liberanimalium.fauna.know.Territory.class).orElse(null);
        Vec3 home = territory != null && territory.homeCenter() != null && territory.radius() > 0.0F
                ? territory.homeCenter() : handle.bodyPosition();
        Vec3 heading = patrolHeading(home);
        // When standing on the home centre, the flattened look direction is used, or +z when
        // looking straight up or down.
        if (heading == null) {
            Vec3 look = handle.lookDirection();
            Vec3 flat = new Vec3(look.x, 0.0, look.z);
            heading = flat.lengthSqr() < 1.0e-4 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
        }
        // As far as the air range reaches.
        int range = ambientRange(Medium.Verdict.AIR);
        Vec3 aim = handle.bodyPosition().add(heading.scale(range));
        var site = Wings.of(handle).landingSiteNear(BlockPos.containing(aim), (int) handle.navRange());
        // Either null returns before forceRoute, so an existing forced route is left untouched.
        if (site == null) return null;
        BlockPos aloft = liftIntoBand(site);
        if (aloft == null) return null;
        forceRoute(aloft, Medium.Verdict.AIR);
        return aloft;
    }

    /**
     * The block midway between the sky clearance and the cruise ceiling above
     * {@code site}, or {@code null} when that block is blocked.
     */
    @Nullable
    public BlockPos liftIntoBand(net.minecraft.core.BlockPos site) {
        double width = handle.bounds().getXsize();
        int floor = MoveTuning.skyClearance(width);
        int ceiling = MoveTuning.cruiseCeiling(width);
        // Integer halving: a clearance of 3 and a ceiling of 8 put the target 5 blocks above the
        // site.
        net.minecraft.core.BlockPos aloft = site.above((floor + ceiling) / 2);
        return handle.isBlockedAt(net.minecraft.world.phys.Vec3.atCenterOf(aloft)) ? null : aloft;
    }

    /** The structured medium reading, for a probe's one line. */
    public String mediumLine() {
        return mediumChoice == null ? "-" : mediumChoice.verdict() + " (" + mediumChoice.why() + ")";
    }

    /**
     * Keeps a flying body up, and settles it once it touches ground or the
     * beat it is flying for wants the ground.
     */
    private void keepFlying() {
        if (handle.currentMode() != MoveMode.AIR) return;
        // Landing is decided by the ground actually under the body.
        if (handle.bodyOnGround() && !Wings.of(handle).takingOff()) {
            touchDown();
            return;
        }
        // A takeoff's hover is held until it runs out.
        if (pendingHover) {
            pendingHover = false;
            if (age <= pendingHoverUntil) {
                route.hover(handle.bodyPosition());
                return;
            }
        }
        if (pendingBeat != null) {
            Situation situation = pendingBeat.situation();
            boolean grounded = Medium.grounded(situation);
            boolean electedGround = Medium.landsToward(situation)
                    && mediumChoice != null
                    && mediumChoice.verdict() == Medium.Verdict.GROUND;
            // Four manoeuvre failures in a row give up on the air for this beat.
            boolean spent = maneuvers.failedInARow() >= 4;
            if (grounded || electedGround || spent) {
                // When already landing, the beat is dropped but its urgency is kept as the pace,
                // so the descent is not restarted.
                if (route.landing(handle)) {
                    // Already landing: drop the beat and keep its pace.
                    float pace = pendingBeat.urgency();
                    maneuvers.clear(handle, legs);
                    pendingBeat = null;
                    verbs.pace(pace);
                    return;
                }
                Vec3 beside = pendingBeat.subject().estimate();
                float urgency = pendingBeat.urgency();
                var site = Medium.landsToward(situation) ? verbs.landingNear(beside) : verbs.landingHere();
                // If no landing site is found, the beat is kept and the body stays aloft. The
                // return below also skips the idle alight.
                if (site != null) {
                    maneuvers.clear(handle, legs);
                    pendingBeat = null;
                    verbs.goTo(site, urgency);
                }
            }
            return;
        }

        // Nothing asks for the air: once the route is idle, come down.
        if (!route.idle()) return;
        verbs.alight(1.0F);
    }

    private void touchDown() {
        route.touchedDown();
        handle.requestMoveMode(MoveMode.GROUND);
    }

    /** Asks the arms whether to press the held ability. See {@link AbilityElection}. */
    private void electAbility() {
        Fighting fight = runningFight();
        boolean pressed = Arms.of(handle).electAbility(
                AbilityElection.armedAgainst(fight),
                AbilityElection.spent(fight),
                AbilityElection.fleeing(runningBehavior()),
                AbilityElection.commitment(fight, age));
        // Only presses update the stamp. sinceAbilityPress returns -1 until the first one.
        if (pressed) abilityPressedAt = age;
    }

    /** Ticks since the ability was last pressed, or {@code -1} if never. */
    public long sinceAbilityPress() {
        // Never pressed reads -1 rather than an age difference, which avoids subtracting
        // MIN_VALUE.
        return abilityPressedAt == Long.MIN_VALUE ? -1L : age - abilityPressedAt;
    }

    /** The company sources the creature is drawn to, built at most once per age. */
    public List<Company.Source> company() {
        // Built at most once per age. forceCompany resets companyAt so the next read rebuilds.
        if (companyAt != age) {
            companyAt = age;
            companyField = Company.sources(knowledge.all(), knowledge.social(), age,
                    Company.pull(context.trait(Trait.SYMPATHY)), handle.senses().sightRadius(), context::tie);
        }
        return companyField;
    }

    /** Liked bodies draw it; straying from home repels it. */
    private double companyRegard(Vec3 point) {
        // A higher value means more pull: liked company adds to it, and distance strayed from the
        // halter's home subtracts from it.
        return Company.score(point, company()) - Ties.strayed(point, Halter.of(handle).home());
    }

    /** Forces a fondness for {@code other}, if it is known. */
    public boolean forceCompany(UUID other, float like) {
        if (knowledge.about(other) == null) return false;
        knowledge.social().stage(other, like);
        // Left as it is, the cached field would only rebuild at the next age.
        companyAt = Long.MIN_VALUE;  // the next reading must see it
        return true;
    }

    /** Forces a rival relation on {@code other} and breaks any truce between the two. */
    public boolean forceRival(UUID other) {
        if (!knowledge.forceRelation(other, RelationType.RIVAL, 1.0F)) return false;
        // The truce break only runs when the rival relation was accepted.
        PairSession.breakTruce(handle.faunaId(), other, "territory_contest");
        return true;
    }

    /** Forces an eat-relation on {@code other}. */
    public boolean forceStrike(UUID other) {
        return knowledge.forceRelation(other, RelationType.EATS, 1.0F);
    }

    /** Forces a fear of {@code other} at the given intensity. */
    public boolean forceWary(UUID other, float intensity) {
        return knowledge.forceRelation(other, RelationType.AFRAID, intensity);
    }

    /**
     * What the warning drive is reading right now: fear shadow, war shadow,
     * a fixed 0.2, act bid, threat theta, enmity theta and a fixed 0.6.
     */
    public float[] warnReading() {
        // Probes read this array by index. The two fixed entries sit in the third and seventh
        // places and must stay there.
        return new float[]{
                net.lannefen.liberanimalium.fauna.drive.WarnDrive.fearShadow(context),
                net.lannefen.liberanimalium.fauna.drive.WarnDrive.warShadow(context),
                0.2F,
                net.lannefen.liberanimalium.fauna.drive.WarnDrive.actBid(context),
                net.lannefen.liberanimalium.fauna.drive.ThreatDrive.theta(context),
                net.lannefen.liberanimalium.fauna.drive.EnmityDrive.theta(context),
                0.6F
        };
    }

    /** Which side the warning drive currently leans to. */
    public String warnSide() {
        return net.lannefen.liberanimalium.fauna.drive.WarnDrive.leadingSide(context);
    }

    /**
     * Forces an estrangement from its owner, as though {@code cost} had been
     * spent. Returns whether there was anyone to be estranged from.
     */
    public boolean forceEstrange(float cost) {
        UUID owner = Halter.of(handle).ownerId();
        if (owner == null) return false;
        knowledge.social().betrayed(owner, cost);
        return true;
    }

    /** Forces an attacks-relation on {@code other}. */
    public boolean forceEnemy(UUID other) {
        return knowledge.forceRelation(other, RelationType.ATTACKS, 1.0F);
    }

    /** Forces the manner toward {@code other}. See {@code Knowledge#forceManner}. */
    public float forceManner(UUID other, float level) {
        return knowledge.forceManner(other, level);
    }

    public boolean forceCrowd(UUID other, float level) {
        // The crowd force and the vouch force both last 1536 ticks from now, like the other forced
        // readings.
        return knowledge.forceCrowd(other, level, age + 1536L);
    }

    public boolean forceVouch(UUID other, float level) {
        return knowledge.forceWord(other, level, age + 1536L);
    }

    /**
     * The crowding reading toward {@code other}: the creature's space, the
     * crowding it feels, the space drive's threshold and its pressure; or
     * {@code null} when {@code other} is unknown.
     */
    @Nullable
    public float[] crowdingReading(UUID other) {
        net.lannefen.liberanimalium.fauna.know.Representation rep = knowledge.about(other);
        if (rep == null) return null;
        return new float[]{
                net.lannefen.liberanimalium.fauna.know.Crowding.space(handle.bounds().getXsize(),
                        context.trait(Trait.SYMPATHY), context.trait(Trait.NERVOUSNESS)),
                rep.crowding(),
                net.lannefen.liberanimalium.fauna.drive.SpaceDrive.threshold(context),
                net.lannefen.liberanimalium.fauna.drive.SpaceDrive.pressure(context)
        };
    }

    /** How far from {@code holder} the creature stands while soliciting. */
    private double standoffFor(net.lannefen.liberanimalium.fauna.know.Representation holder) {
        float sympathy = context.trait(Trait.SYMPATHY);
        float nervousness = context.trait(Trait.NERVOUSNESS);
        return net.lannefen.liberanimalium.fauna.know.Crowding.solicitStandoff(
                net.lannefen.liberanimalium.fauna.know.Crowding.space(
                        handle.bounds().getXsize(), sympathy, nervousness),
                handle.senses().sightRadius(),
                net.lannefen.liberanimalium.fauna.know.Crowding.guardedness(sympathy, nervousness),
                trustToward(holder));
    }

    private float trustToward(net.lannefen.liberanimalium.fauna.know.Representation holder) {
        return net.lannefen.liberanimalium.fauna.know.Crowding.trust(
                knowledge.social().of(holder.id()).like(), holder.alarm());
    }

    /** Whether the running beg behaviour is aimed at {@code candidate}. */
    public boolean beggingAt(java.util.UUID candidate) {
        return runningBehavior() instanceof Solicit beg && beg.beggingAt(candidate);
    }

    /**
     * Hand a feed: deliver {@code count} (1 to 16) kindness events from
     * {@code holder}, each sited at the creature, through {@link Perception#deliver}.
     */
    public boolean forceMeal(UUID holder, int count, Delivery delivery) {
        net.lannefen.liberanimalium.fauna.know.Representation about = knowledge.about(holder);
        if (about == null) return false;
        // The count is clamped to 1..16: 0 delivers one event, and 40 delivers sixteen.
        int meals = Math.min(Math.max(count, 1), 16);
        for (int n = 0; n < meals; n++) {
            perception.deliver(handle, new Kindness(holder,
                    new Kind(about.typeKey(), java.util.Set.of(), about.sameSpecies()),
                    handle.bodyPosition(), age, delivery));
        }
        return true;
    }

    /**
     * Forces {@code courter} to the given courtship rung. Returns whether
     * {@code courter} is known.
     */
    public boolean forceStage(UUID courter, int rung) {
        if (knowledge.about(courter) == null) return false;
        knowledge.courtship().forceRung(courter, rung,
                Halter.of(handle).rideable(), knowledge.ceremony(handle));
        return true;
    }

    /**
     * Passes {@code courter} one courtship step. Returns the rung reached, or
     * {@code 0} when the courter is unknown or the courtship is complete.
     */
    public int forceCheck(UUID courter) {
        // 0 is returned both for an unknown courter and for a complete courtship, so callers
        // cannot tell the two apart from the value.
        if (knowledge.about(courter) == null) return 0;
        boolean rideable = Halter.of(handle).rideable();
        var courtship = knowledge.courtship();
        if (courtship.complete(courter, rideable)) return 0;
        courtship.pass(courter, rideable, knowledge.ceremony(handle));
        return courtship.rung(courter);
    }

    /** The ladder this creature's halter offers. */
    public net.lannefen.liberanimalium.fauna.api.Ladder ladderFor() {
        return Halter.of(handle).stagePool();
    }

    /** Forces an offer from {@code holder} with the given craving. */
    public boolean forceBeg(UUID holder, float craving) {
        if (knowledge.about(holder) == null) return false;
        knowledge.forceOffer(holder, craving, age + 1536L);
        return true;
    }

    /**
     * The beg reading of {@code holder}: the standoff, the trust that feeds
     * it, the distance to it, and the creature's space. {@code null} when
     * {@code holder} is unknown.
     */
    @Nullable
    public double[] begReading(UUID holder) {
        net.lannefen.liberanimalium.fauna.know.Representation about = knowledge.about(holder);
        if (about == null) return null;
        float space = net.lannefen.liberanimalium.fauna.know.Crowding.space(
                handle.bounds().getXsize(), context.trait(Trait.SYMPATHY), context.trait(Trait.NERVOUSNESS));
        return new double[]{
                standoffFor(about),
                trustToward(about),
                knowledge.estimate(about, age, handle.species()).distanceTo(handle.bodyPosition()),
                space
        };
    }

    /** How many snubs the larder holds (0 when there is no larder). */
    public int snubbedCount() {
        return knowledge.faculty(net.lannefen.liberanimalium.fauna.know.Larder.class)
                .map(net.lannefen.liberanimalium.fauna.know.Larder::snubCount).orElse(0);
    }

    /**
     * The manner reading of {@code other}, or {@code null} when it is unknown:
     * manner, attribution, the manner's gain and pressure factors, armament and
     * armour fraction.
     */
    @Nullable
    public float[] mannerReading(UUID other) {
        net.lannefen.liberanimalium.fauna.know.Representation rep = knowledge.about(other);
        if (rep == null) return null;
        return new float[]{
                rep.manner(), rep.attribution(),
                net.lannefen.liberanimalium.fauna.know.Manner.gainFactor(rep.manner()),
                net.lannefen.liberanimalium.fauna.know.Manner.pressureFactor(rep.manner()),
                rep.armament(), rep.armorFraction()
        };
    }

    /** Sets the sleep debt to {@code level}. Returns the resulting debt. */
    public float forceSleep(float level) {
        reservoirs.sleepTo(level);
        return reservoirs.sleepDebt();
    }

    /**
     * Surveys every second roofed column within the bed search radius around
     * the home, or the body when there is none, then starts a bed search.
     *
     * @return one entry per roofed column, with its shelter score and whether it is standable.
     */
    public List<BedProbe> forceBed() {
        List<BedProbe> out = new ArrayList<>();
        net.lannefen.liberanimalium.fauna.api.Terrain terrain = handle.terrain();
        net.lannefen.liberanimalium.fauna.api.ShelterProbe.Body body =
                new net.lannefen.liberanimalium.fauna.api.ShelterProbe.Body(handle.bounds().getXsize(),
                        handle.eyePosition().y - handle.bodyPosition().y);
        double radius = Bedding.searchRadius(handle);
        Vec3 centre = knowledge.faculty(net.lannefen.liberanimalium.fauna.know.Territory.class)
                .map(net.lannefen.liberanimalium.fauna.know.Territory::homeCenter).orElse(null);
        if (centre == null) centre = handle.bodyPosition();
        // Offsets start at -span and step by two. With a radius of 5 they are -5, -3, -1, 1, 3 and
        // 5, and the disc test keeps only columns within the radius.
        int span = (int) Math.ceil(radius);
        for (int dx = -span; dx <= span; dx += 2) {
            for (int dz = -span; dz <= span; dz += 2) {
                if (dx * dx + dz * dz > radius * radius) continue;
                BlockPos at = BlockPos.containing(centre).offset(dx, 0, dz);
                if (!net.lannefen.liberanimalium.fauna.api.ShelterProbe.roofed(terrain, at)) continue;
                out.add(new BedProbe(at,
                        net.lannefen.liberanimalium.fauna.api.ShelterProbe.score(
                                terrain, body, net.minecraft.world.phys.Vec3.atBottomCenterOf(at)),
                        terrain.standable(at)));
            }
        }
        // The bed search starts after the survey, whether or not any roofed column was found.
        knowledge.searchBed(handle, age);
        return out;
    }

    /** One roofed column's shelter reading. */
    public record BedProbe(BlockPos at,
                           net.lannefen.liberanimalium.fauna.api.ShelterProbe.Reading reading,
                           boolean standable) {}

    /** Sets the startle level. Returns the resulting annoyance. */
    public float forceAnnoy(float level) {
        reservoirs.startleTo(level);
        return reservoirs.annoyance();
    }

    /**
     * Where the annoyance sits now, and the thresholds at which an attack
     * breaks off and resumes, derived from the temperament.
     *
     * @return {annoyance, breakAt, resumeAt}
     */
    public float[] annoyanceBand() {
        float aggression = context.trait(Trait.AGGRESSION);
        float nerves = context.trait(Trait.NERVOUSNESS);
        return new float[]{
                reservoirs.annoyance(),
                net.lannefen.liberanimalium.fauna.behavior.Engage.breakPatience(aggression, nerves),
                net.lannefen.liberanimalium.fauna.behavior.Engage.resumeAt(aggression, nerves)
        };
    }

    /**
     * The strike geometry against {@code other}, or {@code null} when it is
     * not in mind.
     *
     * @return {strikeRange, bodiesGap, contactGap, grip, dwellTicks}
     */
    @Nullable
    public double[] strikeGeometry(UUID other) {
        Subject subject = subjectOf(other);
        if (subject == null) return null;
        double gate = Arms.of(handle).strikeRange();
        double halves = handle.clearanceTo(subject.girth());
        float grip = Posture.of(Situation.HUNT, context::trait, context.healthFraction(),
                (float) subject.attentionOn(handle.bodyPosition())).grip();
        // The dwell is never under 7 ticks, whatever the energy trait gives.
        int dwell = Math.max(7, ManeuverTuning.dwellTicks(context.trait(Trait.ENERGY)));
        return new double[]{
                gate,
                halves,
                net.lannefen.liberanimalium.fauna.behavior.Engage.meleeReach(gate, halves) + halves,
                grip,
                dwell
        };
    }

    /** Forces a route to {@code destination} for 1536 ticks; {@code null} lifts it. */
    public void forceRoute(@Nullable BlockPos destination) {
        forceRoute(destination, null);
    }

    /**
     * {@link #forceRoute(BlockPos)}, bound to one medium for as long as the
     * forced route stands.
     */
    public void forceRoute(@Nullable BlockPos destination, @Nullable Medium.Verdict medium) {
        // The destination is stored through keepPlace and re-resolved with placeNow on every read.
        // A null argument lifts the route and its medium, and sets the deadline to now.
        forcedDestination = destination == null ? null
                : BlockPos.containing(handle.keepPlace(Vec3.atBottomCenterOf(destination)));
        forcedMedium = destination == null ? null : medium;
        forcedUntil = destination == null ? age : age + FaunaTuning.FORCED_ROUTE_TICKS;
    }

    /** The forced destination, re-resolved against the current place, or {@code null}. */
    @Nullable
    BlockPos forcedDestination() {
        if (forcedDestination == null) return null;
        Vec3 now = handle.placeNow(Vec3.atBottomCenterOf(forcedDestination));
        return now == null ? null : BlockPos.containing(now);
    }

    /**
     * Orders the body toward the forced destination, clearing it once it
     * expires, cannot be resolved, or has been reached.
     */
    private void issueForcedRoute() {
        if (forcedDestination == null) return;
        BlockPos pin = forcedDestination();
        // An expired route, or one whose place no longer resolves, is lifted before any order is
        // given.
        if (age >= forcedUntil || pin == null) {
            forceRoute(null);
            return;
        }
        // Only arrival at this very goal counts. Arriving at another goal the route was following
        // does not end the forced route.
        if (route.arrived() && pin.equals(route.debugGoal())) {
            // Arrived by air: come down.
            boolean aloft = forcedMedium == Medium.Verdict.AIR
                    && handle.currentMode() == net.lannefen.liberanimalium.fauna.api.MoveMode.AIR;
            // Whether to alight is read before lifting the route, because lifting clears
            // forcedMedium.
            forceRoute(null);
            if (aloft) verbs.alight(1.0F);
            return;
        }
        verbs.order(pin, 1.0F);
    }

    /** Builds the picture the running holder's handoff acts from. */
    private void brief() { runningPursuit.handoff().brief(handoffContext); }

    /**
     * Reads back what the behaviour's tick left: fight pressure, route
     * failures and stuck pressure, then lets the handoff debrief.
     */
    private void debrief() {
        Fighting fighting = runningFight();
        reservoirs.chafe(fighting == null ? 0.0F : fighting.engagement().takePressure());
        boolean failed = verbs.failed();
        boolean proved = verbs.lastFailureCertified();
        routeFailedThisThink = failed;
        // Proved only counts alongside a failure, so the handoff never sees a proved flag without
        // a failed one.
        routeProvedThisThink = failed && proved;
        if (failed && MindLog.on() && personInSight()) {
            MindLog.event(Knowledge.speciesName(handle), handle.faunaId(), null,
                    "ROUTE failed " + (proved ? "proved" : "tactical") + " in " + runningPursuit.drive().id(),
                    handle.gameTime());
        }
        // Updated once per think, after the failure flags above are set, so a single failed route
        // adds exactly one 0.2 step.
        stuckPressure = stuckAfter(stuckPressure, failed);
        // A proved failure against the foe marks it unreachable.
        if (proved && fighting != null && fighting.engagedWith() != null) {
            knowledge.noteUnreachable(fighting.engagedWith(), age);
        }
        // The handoff debriefs last, after the route flags, stuck pressure and unreachable mark
        // are in place, so it reads this think's outcome.
        runningPursuit.handoff().debrief(handoffContext);
    }

    private Fighter fighter() {
        return new Fighter(context.trait(Trait.BRAVERY), context.trait(Trait.AGGRESSION),
                context.trait(Trait.NERVOUSNESS), context.trait(Trait.ENERGY));
    }

    private Bout boutAgainst(@Nullable Representation target) {
        float observed = 0.0F;
        float girth = 0.0F;
        // Hurt counts within the last 45 ticks. Attention and girth stay 0 when the target is null
        // or has no subject.
        boolean hurtRecently = target != null && target.hurtWithin(age, 45);
        if (target != null) {
            Subject subject = subjectOf(target.id());
            if (subject != null) {
                observed = (float) subject.attentionOn(handle.bodyPosition());
                girth    = (float) subject.girth();
            }
        }
        return new Bout(reservoirs.annoyance(), hurtRecently, observed, girth);
    }

    /** Forces the frustration of every fight to {@code level}. Returns the running one's, or {@code level}. */
    public float forceFrustrate(float level) {
        // Across every fight behaviour, not just the running one.
        for (Fighting fight : fights()) fight.engagement().frustrateTo(level);
        // If no fight is running, or its frustration is not positive, the requested level is
        // returned instead of a reading.
        return engagement() != null && engagement().frustration() > 0 ? engagement().frustration() : level;
    }

    /** What the ability election reads, for a probe to see. */
    public record AbilityReading(@Nullable UUID target, boolean spent, boolean fleeing, int committed, long sincePress) { }

    /**
     * Commits every fight to its ability for {@code ticks}, counting from now.
     * Returns the resulting reading.
     */
    public AbilityReading forceAbility(int ticks) {
        for (Fighting fight : fights()) fight.engagement().commitFor(age, ticks);
        return abilityReading();
    }

    /** Every pursuit's behaviour that is a fight. */
    private List<Fighting> fights() {
        List<Fighting> out = new ArrayList<>();
        for (Pursuit pursuit : pursuits) {
            if (pursuit.behavior() instanceof Fighting fight) out.add(fight);
        }
        return out;
    }

    /** The inputs the ability election is reading. */
    public AbilityReading abilityReading() {
        Fighting fight = runningFight();
        return new AbilityReading(
                AbilityElection.armedAgainst(fight), AbilityElection.spent(fight),
                AbilityElection.fleeing(runningBehavior()),
                AbilityElection.commitment(fight, age), sinceAbilityPress());
    }

    /** Marks the creature fleeing from {@code from}, and records the flight as its last act. */
    void stateFlight(UUID from, float fear) {
        // The pose is set even when the threat is unknown, but the last act and flight fear are
        // recorded only with a subject.
        handle.setPose(PoseFlag.FLEEING, true);
        Subject subject = subjectOf(from);
        if (subject == null) return;
        // A fixed reach for the flight.
        double reach = 24.0;
        lastAct = new Brief(subject, Situation.FLEE, reach, reach, 1.0F,
                context.healthFraction(), 0.0F, handWith(from));
        lastActAt = age;
        flightFear = fear;
    }

    /** Whether the elected medium is the air. */
    boolean electedAir() { return medium == Medium.Verdict.AIR; }

    public long age() { return age; }

    Gaze.Hold gazeHold() { return gazeHold; }

    /**
     * Queues a beat against {@code id} for this tick's manoeuvre run, carrying
     * the side taken around it, and records it as the last act.
     */
    void requestBeat(UUID id, Situation situation, double reach, double ring, float urgency) {
        Subject subject = subjectOf(id);
        Engage fight = engagement();
        // With no subject, no beat is queued and the last act is left unchanged.
        pendingBeat = subject == null ? null
                : new Brief(subject, situation, reach, ring, urgency,
                        context.healthFraction(), fight == null ? 0.0F : fight.frustration(),
                        handWith(id), fight == null ? 0 : fight.quietTicks(age),
                        knowledge.about(id) == null ? 0.0F : knowledge.about(id).fear());
        // A beat that is not a flight resets flightFear, so an earlier flight's fear stops
        // propping up the medium election.
        if (pendingBeat != null) {
            lastAct = pendingBeat;
            lastActAt = age;
            if (situation != Situation.FLEE) flightFear = 0.0F;
        }
    }

    /**
     * Runs the pending beat, or clears the manoeuvres when none was asked.
     * Failures are reset whenever the move mode changes.
     */
    void runManeuvers() {
        // The legs are told of this think's route failure before the beat runs.
        legs.noteFailure(routeFailedThisThink);
        MoveMode mode = handle.currentMode();
        // The failure count resets whenever the move mode changes, so failures on the ground do
        // not count against the air, or the other way round.
        if (mode != lastBeatMode) {
            maneuvers.resetFailures();
            lastBeatMode = mode;
        }
        if (pendingBeat == null) {
            maneuvers.clear(handle, legs);
            return;
        }
        // Each primitive is weighted by the species' aptitude for its style.
        maneuvers.tick(handle, legs, pendingBeat, context::trait,
                primitive -> handle.species().movement().styleAptitude(primitive.id()));
        // The beat is consumed here. A beat is never run twice, and a tick without requestBeat
        // clears the manoeuvres.
        pendingBeat = null;
    }

    /**
     * The mind's belief about another body: its estimated position, last
     * velocity, facing and apparent size; {@code null} when nothing is known.
     */
    @Nullable
    private Subject subjectOf(UUID id) {
        Representation rep = knowledge.of(id);
        if (rep == null) return null;

        Vec3 estimate = knowledge.estimate(rep, age, handle.species());
        Vec3 velocity = rep.lastVelocity();
        return new Subject(id, estimate, velocity, facingOf(estimate, velocity), rep.apparentSize());
    }

    /** Facing along the horizontal velocity, or toward this body when standing still. */
    private Vec3 facingOf(Vec3 estimate, Vec3 velocity) {
        Vec3 drift = new Vec3(velocity.x, 0.0, velocity.z);
        // A speed below 0.001 blocks per tick, by squared length 1.0e-6, counts as standing still.
        // Facing is then taken toward this body, or +z when the two overlap.
        if (drift.lengthSqr() > 1.0e-6) return drift.normalize();
        Vec3 toUs = handle.bodyPosition().subtract(estimate);
        Vec3 flat = new Vec3(toUs.x, 0.0, toUs.z);
        return flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(0.0, 0.0, 1.0);
    }

    /**
     * The side this body takes around {@code other}, as a stable signed hand:
     * the pair session's when there is one, otherwise derived from the pair.
     */
    int handWith(UUID other) {
        PairSession session = PairSession.find(handle.faunaId(), other);
        // An existing pair session fixes the hand. Only without one is the hand derived from the
        // two ids.
        if (session != null) return session.hand();
        return Seeds.unitPair(handle.faunaId(), other, 0L) < 0.5F ? 1 : -1;
    }

    /** This body's own hand, derived from its id. */
    private int ownHand() {
        return Seeds.unit(handle.faunaId(), 0L) < 0.5F ? 1 : -1;
    }

    /** Where it believes something to be, or {@code null} when it is unknown. */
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

    public ManeuverRunner maneuvers() { return maneuvers; }

    /** Lets the running pursuit's handoff collect its yield. */
    private void collectYield() {
        runningPursuit.handoff().collectYield(handoffContext);
    }

    /**
     * One step of the stuck pressure: a failure adds 0.2 up to 1, otherwise
     * it decays and snaps to zero once negligible.
     */
    public static float stuckAfter(float current, boolean failed) {
        // A failure adds 0.2 and caps at 1.0, so five failures in a row from zero saturate it. A
        // success keeps 97% of the value, so 1.0 falls to about 0.5 after 23 successes. Values
        // below 0.001 snap to exactly zero so the pressure cannot linger as a float tail.
        if (failed) return Math.min(1.0F, current + 0.2F);
        float decayed = current * 0.97F;
        return decayed < 0.001F ? 0.0F : decayed;
    }

    @Nullable
    public Places places() {
        return knowledge.faculty(Places.class).orElse(null);
    }

    /** How much failed routing has built up. */
    public float stuckPressure() { return stuckPressure; }

    /** Whether the stuck pressure has reached half. */
    public boolean cornered() { return stuckPressure >= 0.5F; }

    /** Places upkeep: forgetting, fence leaving, and the fear of being caged. */
    void integratePlaces() {
        Places places = places();
        if (places == null) return;
        places.forget(age);
        places.leaveFence(handle.bodyPosition(), age);
        fearTheCage(places);
    }

    /**
     * While trapped in a pocket, marks its centre as dangerous in proportion
     * to the time passed, scaled down by sleep debt, hunger and the bond to an
     * owner.
     */
    private void fearTheCage(Places places) {
        // The first call only stamps the age. cagedAt is updated on every call, even when not
        // trapped, so the danger covers only time passed since the last upkeep.
        long elapsed = cagedAt == Long.MIN_VALUE ? 0L : Math.max(0L, age - cagedAt);
        cagedAt = age;
        Vec3 cell = pocket.centre();
        if (!pocket.trapped() || cell == null || elapsed == 0L) return;

        // A sleep debt of 0.5 and hunger of 0.2 give a strength of 0.4. Without an owner, calm is
        // 1. With one and a bond share of 0.75, calm is 0.25.
        float strength = (1.0F - reservoirs.sleepDebt()) * (1.0F - handle.hungerLevel());
        float calm = Halter.of(handle).ownerId() == null ? 1.0F : 1.0F - knowledge.bondShare(handle);
        // The mark grows with the elapsed ticks, so a far schedule with larger steps marks as much
        // over the same time as a near one.
        places.mark(cell, KnowTuning.TRAPPED_RISE_PER_TICK * strength * calm * elapsed, age);
    }

    /** The danger learned at the pocket's centre while trapped in it, else 0. */
    public float caged() {
        Places places = places();
        Vec3 cell = pocket.centre();
        // This is 0 whenever the body is not trapped, even if danger was learned at the pocket's
        // centre earlier.
        return pocket.trapped() && places != null && cell != null ? places.dangerAt(cell, age) : 0.0F;
    }

    public boolean ragesAtWalls() {
        float aggression = context.trait(Trait.AGGRESSION);
        float line = BidShape.threshold(aggression, 0.2F, 0.7F);
        // The learned cage danger, weighted by the fight share, is compared with a threshold set
        // by aggression between 0.2 and 0.7.
        return caged() * knowledge.fightShare(handle) >= line;
    }

    /**
     * Whether a position lies inside the learned fence, or {@code null} when
     * no fence has been learned.
     */
    @Nullable
    private Predicate<BlockPos> withinReach() {
        Places places = places();
        // A null predicate means no fence has been learned. It is distinct from a fence that
        // excludes everything.
        if (places == null || !places.fenced(age)) return null;
        return pos -> places.insideFence(Vec3.atBottomCenterOf(pos), age);
    }

    public Perception perception() { return perception; }
    public Knowledge knowledge()   { return knowledge; }

    public boolean obeys(Order order)        { return knowledge.obedience().obeys(order); }
    /** The threat fear the command drive weighs; probes read it. */
    public float threatFear()                { return ThreatDrive.fear(context); }
    public void noteObeyed(Order order, @Nullable Vec3 post) {
        // Stay anchors at the post, or where it stood; other orders anchor nowhere.
        knowledge.obedience().ordered(
                order == Order.STAY ? handle.keepPlace(post != null ? post : handle.bodyPosition()) : null);
    }
    /** Whether no drive holds the body, or the command drive does. */
    public boolean commandHolds()            { return holder == null || holder.id().equals("command"); }
    public float forceComply(float level)    { return knowledge.obedience().force(level); }
    public Arbiter arbiter()       { return arbiter; }
    public Pocket pocket()         { return pocket; }
    public RouteFollower route()   { return route; }
    public ContextRing ring()      { return ring; }
    /** The wander drive's behaviour, or null -- probes steer it. */
    @Nullable public Wander wander() { return behavior("wander", Wander.class); }
    public DriveContext context()  { return context; }
    @Nullable public Drive holder() { return holder; }
    void setHolder(@Nullable Drive value) { holder = value; }
    public AnimalHandle handle()   { return handle; }

    public float sleepPhase() {
        return net.lannefen.liberanimalium.fauna.api.DayCycle.phase(
                handle.dayTime(), handle.species().habit(),
                net.lannefen.liberanimalium.fauna.api.DayCycle.offset(handle.faunaId()));
    }

    public boolean farThink() { return farThink; }

    void setFarThink(boolean value) { farThink = value; }

    /** Advances the age by the clock's step to {@code now}. */
    void advanceAge(long now) {
        // One call may advance the age by more than one. Everything timed in ticks here is
        // measured against this age, not the game time.
        age += clock.step(now);
    }

    /** Tests move the clock themselves: they tick the mind without the world. */
    void advanceAgeForTest() { age += 1; }

    void notePhase(Phase phase) {
        lastPhase = phase;
        phaseRuns.merge(phase, 1, Integer::sum);
    }

    public Phase lastPhase() { return lastPhase; }

    public int runsOf(Phase phase) { return phaseRuns.getOrDefault(phase, 0); }

    public MoveIntent intent() { return intent; }

    public void setIntent(MoveIntent value) { intent = value; }

    public Nature nature() { return nature; }

    public List<String> omitted() { return Collections.unmodifiableList(omitted); }

    public List<Pursuit> pursuits() { return pursuits; }

    // Persistence: the clock, the reservoirs, every faculty, then the social,
    // obedience and courtship records.

    public void save(CompoundTag tag) {
        // save and load cover the same parts in the same order. A part added to one belongs in the
        // other.
        clock.save(tag, age);
        reservoirs.save(tag);
        for (Faculty f : knowledge.faculties()) f.save(tag);
        knowledge.social().save(tag);
        knowledge.obedience().save(tag);
        knowledge.courtship().save(tag);
    }

    public void load(CompoundTag tag) {
        // The age comes back from the clock, so ages stamped before saving stay comparable after
        // loading.
        age = clock.load(tag);
        reservoirs.load(tag);
        for (Faculty f : knowledge.faculties()) f.load(tag);
        knowledge.social().load(tag);
        knowledge.obedience().load(tag);
        knowledge.courtship().load(tag);
    }
}
