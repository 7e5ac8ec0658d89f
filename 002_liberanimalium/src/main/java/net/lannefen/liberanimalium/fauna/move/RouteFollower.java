package net.lannefen.liberanimalium.fauna.move;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.util.NavStats;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Follows an asynchronously solved {@link NavPath}: steps through it one node at a time and actuates
 * mode transitions on the way. Every solve reply carries a generation, so replies to a cancelled or
 * superseded request are dropped, and a timeout catches a solve that never replies.
 *
 * <p>Orbits and hovers are held here too, as non-path states ({@link #orbit}/{@link #hover}) that drive
 * the same steering point a routed journey uses.
 */
public final class RouteFollower {

    /** The route being followed, or {@code null} when idle or mid-solve. */
    @Nullable private NavPath path;
    /** Index of the step currently being steered toward. */
    private int index;
    /** The most recently requested goal, retained so the route can be re-solved (e.g. on stuck). */
    @Nullable private BlockPos goal;
    /** The medium the caller asked to arrive in, reused by every re-solve of the same goal. */
    private MoveMode goalMode = MoveMode.GROUND;
    /** The generation of the in-flight solve, or {@code 0} when none is in flight. */
    private volatile long pendingGeneration;
    /** Game time (ticks) the in-flight solve was issued - for the timeout guard. */
    private long requestedAt;
    /** {@code true} once the goal has been reached. */
    private boolean arrived;

    /** Body position at the last stuck sample. */
    @Nullable private Vec3 stuckAnchor;
    /** Game time of the last stuck sample. */
    private long stuckSince;
    /** How many landing attempts have stalled. */
    private int landingAttempts;

    /** Replans spent on the current goal - stuck recovery budget. */
    private int replans;
    /** Chained re-solves for the current goal; capped so an unreachable far goal fails instead of looping. */
    private int segments;
    /** A reported change may have touched the route; replace it before it can steer again. */
    private boolean invalidated;
    /** The ground spot on the deck actually solved for, or {@code null} when not on a deck. */
    @Nullable private BlockPos deckGoal;
    /** Maps a point to where it is now on the deck; identity when there is no deck. */
    private UnaryOperator<Vec3> frame = UnaryOperator.identity();
    /** Ticks spent on the ground while in a mode other than ground or water. */
    private int groundBreakTicks;
    /** The current goal's solve has already been resubmitted once after timing out. */
    private boolean resubmitted;

    /** Per-mode cost multipliers for the current goal, retained for re-solves. */
    private Map<MoveMode, Float> mediumBias = Map.of();
    /** The danger field every solve of this follower is made with. */
    private NavSolver.DangerField danger = NavSolver.DangerField.NONE;

    /** Remember the danger field for every plan this follower makes. */
    public void rememberDangerVia(NavSolver.DangerField field) {
        // A null field is stored as NONE.
        this.danger = field == null ? NavSolver.DangerField.NONE : field;
    }
    /** Why the last request produced no route, or {@code null} when it did. */
    @Nullable private String lastFailure;
    /** The class of {@link #lastFailure}. */
    @Nullable private Failure failureKind;
    /** Where to report the reach of an exhausted solve, if anywhere. */
    @Nullable private Consumer<Reach> reachSink;
    /** Where to report certified-unreachable goals, if anywhere. */
    @Nullable private Consumer<BlockPos> unreachableSink;
    /** The radius an exhausted solve reached around its start. */
    public record Reach(Vec3 centre, double radius) {}

    /** The circle being flown, or {@code null} when not orbiting. While set it out-prioritises a route. */
    @Nullable private Vec3 orbitCentre;
    /** Orbit radius around {@link #orbitCentre}. */
    private double orbitRadius;
    /** Orbit direction: {@code +1} or {@code -1}. */
    private int orbitHand = 1;

    /** The route's node points as a polyline, steered along while airborne. */
    @Nullable private List<Vec3> poly;
    /** Position along {@link #poly}. */
    private Ribbon.Cursor cursor = Ribbon.Cursor.START;
    /** Corner cuts frozen per vertex once the corner is entered; {@code NaN} while still live. */
    private double[] cuts = new double[0];
    /** The held position, or {@code null} when not hovering. */
    @Nullable private Vec3 hoverPoint;
    /** Hover over the end of an air route instead of passing through it. */
    private boolean holdAtEnd;

    /**
     * Each mode's cost is multiplied by its bias, and 1 is used when the bias map omits a mode.
     * For example, cost 2.0 with bias 1.5 gives 3.0. Modes absent from the handle's costs stay
     * absent. With no bias, the handle's map is returned as is.
     */
    private Map<MoveMode, Float> biasedModeCost(AnimalHandle handle) {
        Map<MoveMode, Float> base = handle.effectiveModeCost();
        if (mediumBias.isEmpty()) {
            return base;
        }
        EnumMap<MoveMode, Float> out = new EnumMap<>(MoveMode.class);
        for (Map.Entry<MoveMode, Float> e : base.entrySet()) {
            float bias = mediumBias.getOrDefault(e.getKey(), 1f);
            out.put(e.getKey(), e.getValue() * bias);
        }
        return out;
    }

    /** A node's centre, carried along with the deck when the route is on one. */
    private Vec3 at(NavNode node) {
        Vec3 centre = node.center();
        if (deckGoal == null) {
            return centre;
        }
        // If the frame has nowhere to put the point, the stored centre is used.
        Vec3 now = frame.apply(centre);
        return now == null ? centre : now;
    }

    /** Why a request produced nothing. */
    public enum Failure {
        /** Failed for now; another attempt may succeed. */
        TACTICAL,
        /** The frontier closed exhausted: no plan can succeed. */
        CERTIFIED
    }

    /** What the last request failed on, consumed once. */
    @Nullable
    public Failure takeFailure() {
        // Reading also resets, so each failure is reported once.
        Failure out = failureKind;
        failureKind = null;
        return out;
    }

    /** A one-token view of route progress for the debug readout. */
    public String progress() {
        if (path == null) {
            return solving() ? "solving" : "idle";
        }
        // For example, "3/10" for a route that reaches its goal, or "3/10 ->exhausted seg2" for a
        // second partial segment.
        String head = index + "/" + path.size();
        return path.reachesGoal()
                ? head
                : head + " ->" + path.outcome().name().toLowerCase() + (segments > 1 ? " seg" + segments : "");
    }

    /** The current route's outcome, or {@code null} when there is no route. */
    @Nullable
    public NavPath.Outcome outcome() {
        return path == null ? null : path.outcome();
    }

    /** Segments spent on the current goal — including the first solve. */
    public int segments() {
        return segments;
    }

    /**
     * Ask to path to {@code goal} on the ground.
     *
     * @return whether a solve was submitted
     */
    public boolean requestRoute(AnimalHandle handle, BlockPos goal, long now) {
        return requestRoute(handle, goal, MoveMode.GROUND, now);
    }

    /** Ask to reach {@code goal} in the given medium. */
    public boolean requestRoute(AnimalHandle handle, BlockPos goal, MoveMode mode, long now) {
        return requestRoute(handle, goal, mode, Map.of(), now);
    }

    /**
     * Ask to reach {@code goal} in the given medium, with per-mode cost multipliers.
     *
     * @return whether a solve was submitted
     */
    public boolean requestRoute(AnimalHandle handle, BlockPos goal, MoveMode mode, Map<MoveMode, Float> mediumBias, long now) {
        return requestRoute(handle, goal, mode, mediumBias, now, true);
    }

    /**
     * @param holdAtEnd hover over an air goal instead of passing through it (ignored for non-air goals)
     * @return whether a solve was submitted
     */
    public boolean requestRoute(AnimalHandle handle, BlockPos goal, MoveMode mode, Map<MoveMode, Float> mediumBias, long now, boolean holdAtEnd) {
        // The same goal already routed, routing or arrived - never re-ask.
        if (goal.equals(this.goal) && (hasRoute() || solving())) {
            return false;
        }
        // Arrival counts only while the body still stands at the goal; having wandered off allows
        // a fresh solve.
        if (arrived && goal.equals(this.goal) && standingAt(handle, goal)) {
            return false;
        }
        // A solve for another goal is in flight, so a new goal is refused rather than superseding
        // it. The caller has to clear() first to switch goals mid-solve.
        if (solving()) {
            return false;
        }
        // On a deck, solve for a ground spot the deck offers for this goal.
        BlockPos surfaceGoal = null;
        if (mode == MoveMode.GROUND && handle.onDeck()) {
            surfaceGoal = handle.deckGoal(goal);
            if (surfaceGoal == null) {
                lastFailure = "no ground on the deck there";
                failureKind = Failure.TACTICAL;
                return false;
            }
            // A deck spot within Manhattan distance 1 of the one already routed, or already stood
            // at, only renames the goal. For example, a goal whose deck spot is one block from the
            // current deck goal triggers no new solve.
            if (deckGoal != null
                    && surfaceGoal.distManhattan(deckGoal) <= 1
                    && (hasRoute() || (arrived && standingAt(handle, this.goal)))) {
                this.goal = goal;
                return false;
            }
        }
        NavSolver.NeighborSource src =
                handle.navSource(surfaceGoal != null ? surfaceGoal : goal);
        // Nothing has been changed yet, so a failed start leaves any current route in place.
        if (src == null) {
            lastFailure = "no start node";
            failureKind = Failure.TACTICAL;
            return false;
        }
        lastFailure = null;
        failureKind = null;
        arrived = false;
        this.goal = goal;
        this.goalMode = mode;
        this.deckGoal = surfaceGoal;
        this.frame =
                surfaceGoal != null ? handle::placeNow : UnaryOperator.identity();
        this.orbitCentre = null; // a real destination supersedes any loiter
        this.hoverPoint = null;  // and any held position
        // Holding at the end applies only to air goals; a ground or water goal always just
        // arrives.
        this.holdAtEnd = holdAtEnd && mode == MoveMode.AIR;
        // Copied so that later changes to the caller's map cannot alter the bias used by
        // re-solves.
        this.mediumBias = Map.copyOf(mediumBias);
        this.replans = 0;
        // segments counts the first solve as 1; finishSegment allows follow-ons while it is below
        // 6.
        this.segments = 1;
        this.invalidated = false;
        this.requestedAt = now;
        // The generation is stored before submit, and the reply and cancel lambdas compare against
        // the captured gen. Any later request or clear() that changes pendingGeneration makes this
        // solve's reply stale and its cancel check true.
        this.pendingGeneration = AsyncSolver.nextGeneration();
        long gen = this.pendingGeneration;
        AsyncSolver.submit(
                new SolveRequest(src, surfaceGoal != null ? surfaceGoal : goal, mode, biasedModeCost(handle), handle.navRange(), gen, this.danger),
                result -> accept(result, gen),
                () -> this.pendingGeneration == gen);
        return true;
    }

    private void accept(AsyncSolver.Result result, long generation) {
        if (generation != pendingGeneration) {
            // A cancelled solve finishing late: the newer request owns pendingGeneration.
            NavStats.stale();
            return;
        }
        // Reset before any clear() below so that solving() is false whether the reply is kept or
        // rejected.
        pendingGeneration = 0L;
        NavPath accepted = null;
        if (result.path() != null && !result.path().isEmpty()) {
            NavPath candidate = result.path();
            if (candidate.outcome() == NavPath.Outcome.EXHAUSTED
                    && reachSink != null
                    && Double.isFinite(candidate.reach())) {
                // Reach is reported before the span check below, so an exhausted route that gets
                // rejected as too short still reports how far the frontier got. The centre is the
                // first node's stored centre, not a deck projection.
                reachSink.accept(new Reach(candidate.first().center(), candidate.reach()));
            }
            // A partial route too short to make progress is a failure, not a route.
            if (!candidate.reachesGoal() && candidate.span() < MoveTuning.MIN_SEGMENT) {
                lastFailure = "no way forward (" + candidate.outcome().name().toLowerCase() + ")";
                failureKind = verdictOn(candidate.outcome());
                clear();
                return;
            }
            accepted = candidate;
        }
        if (accepted == null) {
            lastFailure = "unsolvable";
            failureKind = Failure.TACTICAL;
            clear();
            return;
        }
        path = accepted;
        searched = true;
        stuckAnchor = null;
        index = 0;
        landingAttempts = 0;
        groundBreakTicks = 0;
        resubmitted = false;
        buildRibbon();
        lastFailure = null;
    }

    /** Only an exhausted frontier proves the goal unreachable, and is reported; anything else is tactical. */
    private Failure verdictOn(NavPath.Outcome outcome) {
        if (outcome != NavPath.Outcome.EXHAUSTED) {
            return Failure.TACTICAL;
        }
        BlockPos proven = deckGoal != null ? deckGoal : goal;
        if (proven != null && unreachableSink != null) {
            unreachableSink.accept(proven);
        }
        return Failure.CERTIFIED;
    }

    /** Say what an exhausted frontier proved reachable, for whoever holds the dimension's map. */
    public void reportReachTo(@Nullable Consumer<Reach> sink) {
        this.reachSink = sink;
    }

    /**
     * The body met the ground: held circles, hovers and air goals end here, and a ground route is
     * re-solved from where the body stands.
     */
    public void touchedDown() {
        if (orbiting() || hovering()) {
            // A held circle or hover ends on touching down.
            clear();
            return;
        }
        if (goal == null) {
            return; // no journey
        }
        if (goalMode == MoveMode.AIR) {
            // An air goal ends on landing.
            clear();
            return;
        }
        if (hasRoute()) {
            // Re-solve the rest of the way from the ground.
            invalidated = true;
            lastFailure = "touched down short of the site - walking the rest";
            return;
        }
        if (solving()) {
            // This solve started while airborne; drop it.
            pendingGeneration = 0L;
            lastFailure = "touched down mid-solve - asking again on foot";
        }
    }

    /** Where to report goals proven unreachable. */
    public void reportUnreachableTo(@Nullable Consumer<BlockPos> sink) {
        this.unreachableSink = sink;
    }

    /** What a tick concluded. */
    public enum Status {
        /** No route: arrived, lost, or simply idle — the caller repicks. */
        IDLE,
        /** A solve is in flight — wait, do not repick. */
        SOLVING,
        /** The route, an orbit or a hover is driving the animal. */
        FOLLOWING
    }

    /**
     * Advance the follow: resubmit a solve that timed out, re-solve an invalidated route, steer the
     * current step, and handle mode transitions. Safe to call when idle.
     */
    public Status tick(AnimalHandle handle, long now) {
        // Checked before anything else: once the body leaves the deck, or the deck spot no longer
        // places, every deck-relative point is meaningless.
        if (deckGoal != null
                && (!handle.onDeck() || handle.placeNow(Vec3.atBottomCenterOf(deckGoal)) == null)) {
            lastFailure = "left the deck";
            failureKind = Failure.TACTICAL;
            clear();
            return Status.IDLE;
        }
        if (deckGoal != null && path != null) {
            // The deck moves: re-project the ribbon onto where it is now.
            projectRibbon();
        }
        if (solving()) {
            // A solve older than 60 ticks counts as unanswered.
            if (now - requestedAt > MoveTuning.SOLVE_BUDGET_TICKS) {
                // A solve that never replied gets exactly one resubmit before it becomes a failure.
                if (!resubmitted) {
                    resubmitted = true;
                    lastFailure = "solve timed out - resubmitting";
                    resolveSameGoal(handle, now);
                    return Status.SOLVING;
                }
                // Only the solve is abandoned here; goal and counters stay, so a later
                // requestRoute for the same goal is not short-circuited.
                pendingGeneration = 0L; // abandon a solve that never replied
                lastFailure = "solve timed out";
                failureKind = Failure.TACTICAL;
                return Status.IDLE;
            }
            return Status.SOLVING;
        }
        if (orbiting() || hovering()) {
            return Status.FOLLOWING; // a held position / circle: nothing to route
        }
        if (!hasRoute()) {
            return Status.IDLE;
        }
        // The take-off stall check comes before the invalidated re-solve, so a body that cannot
        // leave the ground drops the route instead of re-solving it.
        if (isGroundBreakStalled(handle)) {
            return Status.IDLE;
        }
        if (invalidated) {
            resolveSameGoal(handle, now);
            return Status.SOLVING;
        }
        // The transition is requested before advancing, because advanceIfArrived waits while a
        // pending transition's mode is not yet taken.
        actuatePendingTransition(handle);
        advanceIfArrived(handle);
        // Advancing may have consumed the last step; finishSegment then decides between a
        // follow-on solve, a hover and arrival.
        if (!hasRoute()) {
            return finishSegment(handle, now);
        }
        passDoorsAhead(handle);
        hopLedgeAhead(handle);
        return isStuck(handle, now) ? Status.IDLE : Status.FOLLOWING;
    }

    /** Hop onto a ground step ahead that is taller than a plain step, once the body is next to it. */
    private void hopLedgeAhead(AnimalHandle handle) {
        if (path == null || index >= path.size() || handle.hopHeight() <= 0) {
            return;
        }
        if (handle.currentMode() != MoveMode.GROUND || !handle.bodyOnGround()) {
            return; // only from standing on the ground
        }
        NavPath.Step step = path.step(index);
        if (step.transitionBefore() != null || step.node().mode() != MoveMode.GROUND) {
            return;
        }
        Vec3 now = handle.bodyPosition();
        Vec3 next = at(step.node());
        if (!aboveStep(handle, now, next)) {
            return;
        }
        // Only a ledge within about a body width.
        double edgeLength = Math.max(MoveTuning.HOP_REACH, handle.bounds().getXsize());
        double sq = (next.x - now.x) * (next.x - now.x) + (next.z - now.z) * (next.z - now.z);
        if (sq > edgeLength * edgeLength) {
            return;
        }
        handle.hop(next.y - now.y);
    }

    /** The node rises higher than a plain step and the body can hop. */
    private static boolean aboveStep(AnimalHandle handle, Vec3 at, Vec3 node) {
        return handle.hopHeight() > 0.0 && node.y - at.y > handle.stepHeight();
    }

    /**
     * Have the handle pass doors on the next few ground steps, and commit a lane through the first
     * door found.
     */
    private void passDoorsAhead(AnimalHandle handle) {
        if (path == null || handle.currentMode() != MoveMode.GROUND) {
            return;
        }
        // At most 4 steps from the current one are looked at, and the scan stops at the first
        // non-ground step.
        int horizon = Math.min(path.size(), index + MoveTuning.DOOR_LOOKAHEAD_NODES);
        boolean keep = false;
        for (int i = index; i < horizon; i++) {
            NavNode step = path.step(i).node();
            if (step.mode() != MoveMode.GROUND) {
                break;
            }
            // passDoor is called for every ground step in the window, but only the first door
            // found commits the lane.
            Vec3 pressSpot = handle.passDoor(step.pos());
            if (pressSpot != null && deckGoal != null) {
                pressSpot = frame.apply(pressSpot);
            }
            if (pressSpot != null && !keep) {
                // The nearest door by route order commits the lane.
                keep = true;
                doorwayPath = path;
                doorwayStep = i;
                doorwayPoint = pressSpot;
            }
        }
        // The lane is retired only two steps past the door, and then only once the body is more
        // than 1 block beyond it along the axis.
        if (!keep && doorwayPath == path && doorwayStep < index - 1) {
            // Once the route and the body are past the door, the lane is spent.
            Vec3 axis = doorAxis();
            if (axis == null || along(handle.bodyPosition(), axis) > 1.0) {
                doorwayPoint = null;
            }
        }
    }

    /** A door is committed ahead on the current route. */
    public boolean doorAhead() {
        return path != null && doorwayPath == path && doorwayPoint != null;
    }

    /** Committed doorway state: route identity prevents an old path from retiring a new lane. */
    @Nullable
    private NavPath doorwayPath;
    private int doorwayStep;
    @Nullable
    private Vec3 doorwayPoint;

    /**
     * The lookahead target along the door's axis while a door lane is committed ahead, or {@code null}
     * to fall through to general cornering.
     */
    @Nullable
    private Vec3 alongDoorway(Vec3 pos, double lookahead, double width) {
        if (doorwayPoint == null || doorwayPath != path || path == null || doorwayStep >= path.size()) {
            return null;
        }
        Vec3 axis = doorAxis();
        if (axis == null) {
            return null;
        }
        Vec3 rel = new Vec3(pos.x - doorwayPoint.x, 0, pos.z - doorwayPoint.z);
        // Sideways distance from the door's axis line.
        double side = rel.subtract(axis.scale(along(pos, axis))).length();
        double progress = along(pos, axis);
        if (progress > 1.0) {
            // Through the door: the lane is done.
            doorwayPoint = null;
            return null;
        }
        // The lane spans from 3 blocks before the door to 1 block past it, and at most 1 block to
        // either side.
        if (progress < -MoveTuning.DOOR_THREAD_BLOCKS || side > MoveTuning.DOOR_THREAD_LATERAL) {
            return null; // too far before the door or off to the side - not in the lane
        }
        // Off the axis, a shorter lookahead lines the body up with the door first.
        double window = MoveTuning.doorAlignLookahead(width);
        // For example, 2 blocks before the door with lookahead 3, the target is 1 block past the
        // door along the axis.
        double target = (progress + (side > MoveTuning.DOOR_LINE_TOLERANCE ? Math.min(lookahead, window) : lookahead));
        return doorwayPoint.add(axis.scale(target));
    }

    /** The horizontal direction the route crosses the door in, or {@code null}. */
    @Nullable
    private Vec3 doorAxis() {
        if (doorwayPoint == null || doorwayPath != path || path == null || doorwayStep >= path.size()) {
            return null;
        }
        Vec3 door = at(path.step(doorwayStep).node());
        // The axis runs from the step before the door. A door at step 0 uses the step after, and a
        // one-step route has none.
        Vec3 axis = doorwayStep > 0
                ? door.subtract(at(path.step(doorwayStep - 1).node()))
                : (doorwayStep + 1 < path.size()
                        ? at(path.step(doorwayStep + 1).node()).subtract(door)
                        : Vec3.ZERO);
        axis = new Vec3(axis.x, 0, axis.z);
        if (axis.lengthSqr() < 1.0e-6) {
            return null;
        }
        return axis.normalize();
    }

    /** Distance along {@code axis} from the door point to {@code pos}, both on the ground plane. */
    private double along(Vec3 pos, Vec3 axis) {
        // doorwayPoint must be non-null; every caller checks it first.
        double fx = pos.x - doorwayPoint.x;
        double fz = pos.z - doorwayPoint.z;
        return fx * axis.x + fz * axis.z;
    }

    /**
     * The route ran out of steps. A route worth continuing is re-solved toward the same goal while
     * segments are left, and given up otherwise; any other route has arrived.
     * @return {@code SOLVING} when a follow-on solve was issued, {@code FOLLOWING} when holding over an
     *     air goal, else {@code IDLE}
     */
    private Status finishSegment(AnimalHandle handle, long now) {
        // path is nulled before buildRibbon so that the ribbon and frozen cuts are dropped along
        // with the route.
        NavPath done = path;
        path = null;
        index = 0;
        buildRibbon();
        if (done != null && done.worthContinuing()) {
            // At most 6 solves per goal, the first included. With segments at 6, a route still
            // worth continuing gives up.
            if (goal != null && segments < MoveTuning.MAX_SEGMENTS) {
                segments++;
                lastFailure = null;
                resolveSameGoal(handle, now);
                return Status.SOLVING;
            }
            // Segments spent and the goal is still out.
            lastFailure = "gave up after " + segments + " segments (" + done.outcome().name().toLowerCase() + ")";
            failureKind = Failure.TACTICAL;
            clear();
            return Status.IDLE;
        }
        // arrived is set only for a route that did not need continuing.
        arrived = true;
        // A held air goal turns into a hover over its last node.
        if (holdAtEnd && done != null && done.last().mode() == MoveMode.AIR) {
            hoverPoint = at(done.last());
            return Status.FOLLOWING;
        }
        return Status.IDLE;
    }

    /**
     * Distance from {@code pos} to this plan's endpoint. {@link Double#MAX_VALUE} when there is none
     * to measure.
     */
    public double distanceToEnd(Vec3 pos) {
        if (hovering()) {
            return pos.distanceTo(hoverPoint); // the held point is the endpoint
        }
        // An air goal that is passed through rather than held has no fixed endpoint.
        boolean intercept = hasRoute() && goalMode == MoveMode.AIR && !holdAtEnd && nextTransitionAfter(index - 1) < 0;
        if (intercept) {
            return Double.MAX_VALUE;
        }
        if (!hasRoute()) {
            // Without a route, measure to the goal itself until it is reached.
            return goal != null && !arrived ? pos.distanceTo(Vec3.atCenterOf(goal)) : Double.MAX_VALUE;
        }
        // The endpoint is the next transition out of the air ahead or, with none, the route's last node.
        for (int j = Math.max(0, index); j < path.size(); j++) {
            NavPath.Step step = path.step(j);
            // A transition into a non-air mode ends the air leg, and that node is the measurable
            // endpoint.
            if (step.transitionBefore() != null && step.node().mode() != MoveMode.AIR) {
                return pos.distanceTo(at(step.node()));
            }
        }
        return pos.distanceTo(at(path.last()));
    }

    /** The body already stands at {@code goal} - at its deck spot when on a deck. */
    private boolean standingAt(AnimalHandle handle, BlockPos goal) {
        // The deck spot belongs only to the routed goal; any other goal is measured at its own
        // block.
        if (deckGoal != null && goal.equals(this.goal)) {
            Vec3 standing = frame.apply(Vec3.atBottomCenterOf(deckGoal));
            return standing != null && arrivedAt(handle, standing);
        }
        return arrivedAt(handle, Vec3.atBottomCenterOf(goal));
    }

    /** The goal has been reached and nothing is left to follow or solve. */
    public boolean arrived() {
        return arrived && !hasRoute() && !solving();
    }

    /** No route, no solve pending, no orbit and no hover. */
    public boolean idle() {
        return !hasRoute() && !solving() && !orbiting() && !hovering();
    }

    /** The route's steps. Empty when idle. */
    public List<NavPath.Step> debugSteps() {
        return path == null ? List.of() : path.steps();
    }

    /** The ribbon's vertices, as steered along while airborne. Empty without a route. */
    public List<Vec3> debugRibbon() {
        return poly == null ? List.of() : poly;
    }

    /** Current ribbon position. */
    public Ribbon.Cursor debugCursor() {
        return cursor;
    }

    /** The corner cut at ribbon vertex {@code vertex}: the frozen one once entered, live otherwise. */
    public double debugCut(AnimalHandle handle, int vertex) {
        if (vertex >= 0 && vertex < cuts.length && !Double.isNaN(cuts[vertex])) {
            return cuts[vertex]; // frozen when the corner was entered
        }
        return cutAt(handle, vertex);
    }

    /**
     * Adopt a list of air points as the active route, so the pursuit machinery steers it. Returns
     * {@code false}, leaving the current plan untouched, if any leg runs through a block.
     */
    public boolean followRibbon(AnimalHandle handle, List<Vec3> route) {
        if (route.size() < 2) {
            return false;
        }
        // Every leg is checked before the body is ever steered along it.
        double step = MoveTuning.airLatticeStep(handle.bounds().getXsize());
        // Every leg is checked before clear() below, so a rejected ribbon leaves the current plan,
        // goal and counters untouched.
        for (int i = 0; i + 1 < route.size(); i++) {
            if (!chordClear(handle, route.get(i), route.get(i + 1), step)) {
                return false;
            }
        }
        List<NavPath.Step> steps = new ArrayList<>(route.size());
        for (Vec3 p : route) {
            // Each point becomes the node of the block containing it, with no transition between
            // steps.
            steps.add(new NavPath.Step(NavNode.of(BlockPos.containing(p), MoveMode.AIR), null));
        }
        clear();
        path = new NavPath(List.copyOf(steps), NavPath.Outcome.REACHED);
        index = 0;
        arrived = false;
        // The goal is the last point's block, so distanceToEnd and re-solves aim at that block.
        goal = path.last().pos();
        goalMode = MoveMode.AIR;
        holdAtEnd = false;
        segments = 1;
        buildRibbon();
        return true;
    }

    /**
     * Steer only to a target the body can fly to in a clear straight line: halve the chord toward the
     * body up to three times, else fall back to the current node.
     */
    private Vec3 flyable(AnimalHandle handle, Vec3 proposal) {
        Vec3 pos = handle.bodyPosition();
        double step = MoveTuning.airLatticeStep(handle.bounds().getXsize());
        if (chordClear(handle, pos, proposal, step)) {
            return proposal;
        }
        Vec3 scaled = proposal;
        // Each pass halves the remaining chord. An 8-block proposal is tried at 4, 2 and 1 blocks
        // from the body.
        for (int i = 0; i < RibbonTuning.AIM_BISECTIONS; i++) {
            scaled = pos.add(scaled.subtract(pos).scale(0.5));
            if (chordClear(handle, pos, scaled, step)) {
                return scaled;
            }
        }
        Vec3 node = currentNodePoint();
        // With no current node the unchecked proposal is returned as is.
        return node != null ? node : proposal;
    }

    private boolean chordClear(AnimalHandle handle, Vec3 from, Vec3 to, double step) {
        double len = from.distanceTo(to);
        // A step under 1 is treated as 1, and both ends are probed. For example, a 5-block chord
        // with step 1 probes 6 points at t = 0, 0.2, and so on up to 1. A zero-length chord probes
        // only its start.
        int probes = (int) Math.ceil(len / Math.max(1, step));
        for (int i = 0; i <= probes; i++) {
            double t = (double) i / Math.max(1, probes);
            Vec3 p = from.add(to.subtract(from).scale(t));
            if (handle.isBlockedAt(p)) {
                return false;
            }
        }
        return true;
    }

    /** Index of the step currently being steered toward — exposed for debug. */
    public int debugIndex() {
        return index;
    }

    /** The goal this animal is steering toward, or {@code null} — exposed for the debug overlay. */
    @Nullable
    public BlockPos debugGoal() {
        return goal;
    }

    /** The current step's point, or {@code null} when there is none. */
    @Nullable
    public Vec3 currentNodePoint() {
        if (path == null || index >= path.size()) {
            return null;
        }
        return at(path.step(index).node());
    }

    /**
     * Where the body steers now. Airborne, a point ahead on the ribbon (or the node itself while a
     * transition into another mode is pending there). Otherwise a lookahead point along the current
     * run of same-mode nodes, which cuts a corner only where the cut stays close, clear and in sight.
     * {@code null} when there is no route.
     */
    @Nullable
    public Vec3 pursuitTarget(AnimalHandle handle) {
        if (path == null || index >= path.size()) {
            return null;
        }
        if (handle.currentMode() == MoveMode.AIR && poly != null && poly.size() >= 2) {
            // A transition into another mode pending at the next node: steer to the node itself.
            MoveMode targetMode = targetMode();
            if (pendingTransition() != null && targetMode != null && targetMode != handle.currentMode()) {
                Vec3 node = currentNodePoint();
                if (node != null) {
                    return node;
                }
            }
            Vec3 reference = Ribbon.reference(poly, cursor, lookahead(handle),
                    v -> cutAt(handle, v));
            return flyable(handle, reference);
        }
        double bodyWidth = handle.bounds().getXsize();
        double lookAt = MoveTuning.lookahead(bodyWidth);
        double close = MoveTuning.cornerClearance(bodyWidth);
        Vec3 pos = handle.bodyPosition();
        MoveMode run = path.step(index).node().mode();
        Vec3 lane = alongDoorway(pos, lookAt, bodyWidth);
        if (lane != null) {
            return lane;
        }

        // Far from the current node: aim straight at it.
        Vec3 near = at(path.step(index).node());
        // Beyond cornering distance, lookahead would cut across ground between the body and the
        // node, so the node itself is the target.
        if (pos.distanceTo(near) > close + lookAt) {
            return near;
        }

        double budget = lookAt;
        Vec3 cur = pos;
        // budget is the lookahead left after walking node to node. For example, with lookAt 3 and
        // the first node 1 block away, 2 blocks remain for the next leg.
        for (int k = index; k < path.size(); k++) {
            NavPath.Step s = path.step(k);
            if (k > index && (s.transitionBefore() != null || s.node().mode() != run)) {
                // The run ends at the next transition: aim for it, not past it.
                return cur;
            }
            Vec3 v = at(s.node());
            double dist = cur.distanceTo(v);
            // Coincident nodes have no direction and are skipped.
            if (dist < 1e-6) {
                continue;
            }
            if (dist >= budget) {
                return cur.add(v.subtract(cur).scale(budget / dist));
            }
            if (k + 1 < path.size()) {
                NavPath.Step following = path.step(k + 1);
                boolean sameRun = following.transitionBefore() == null && following.node().mode() == run;
                if (sameRun) {
                    Vec3 next = at(following.node());
                    Vec3 inDir = v.subtract(cur);
                    Vec3 outDir = next.subtract(v);
                    if (inDir.lengthSqr() > 1e-6 && outDir.lengthSqr() > 1e-6) {
                        Vec3 inH = new Vec3(inDir.x, 0.0, inDir.z).normalize();
                        Vec3 outH = new Vec3(outDir.x, 0.0, outDir.z).normalize();
                        // dot is the cosine of the horizontal turn. Below 0.35 the turn is sharper
                        // than about 70 degrees. Below 0.85 it is sharper than about 32 degrees
                        // and is held only when the next node is out of sight.
                        double dot = inH.dot(outH);
                        // Hold the corner on a sharp turn, or on a moderate one the body cannot see past.
                        if (dot < MoveTuning.SHARP_CORNER_DOT || dot < MoveTuning.STRAIGHT_SEGMENT_DOT
                                && !handle.lineOfSight(pos.add(0, MoveTuning.LOS_RAY_ELEVATION, 0), next.add(0, MoveTuning.LOS_RAY_ELEVATION, 0))) {
                            return v;
                        }
                    }
                    if (outDir.lengthSqr() > 1e-9) {
                        // Cut the corner only where the cut stays close to it, clear and in sight.
                        Vec3 candidate = v.add(outDir.normalize().scale(budget - dist));
                        // offsetFromChord(v, pos, candidate) is how far the straight line from the
                        // body to the candidate passes from the corner. More than the clearance
                        // means the cut strays too far.
                        if (offsetFromChord(v, pos, candidate) > close || handle.isBlockedAt(candidate)
                                || !handle.lineOfSight(pos.add(0, MoveTuning.LOS_RAY_ELEVATION, 0), candidate.add(0, MoveTuning.LOS_RAY_ELEVATION, 0))) {
                            return v;
                        }
                    }
                }
            }
            budget -= dist;
            cur = v;
        }
        return cur; // every remaining node lies inside the budget: settle at the last one
    }

    /**
     * Lookahead along the ribbon: the distance the body needs to turn at its current speed, never
     * below the size-based floor.
     */
    private double lookahead(AnimalHandle handle) {
        double base = MoveTuning.lookahead(handle.bounds().getXsize());
        double speed = handle.velocity().length();
        double turnRate = handle.turnRateDegrees(speed);
        if (turnRate <= 0) {
            return base; // no steering response - the floor is all there is
        }
        // The distance covered while turning 90 degrees at the current rate. For example, speed
        // 0.5 with 15 degrees per time unit gives 6 units and 3 blocks.
        double fromTurn = speed * 90.0 / turnRate;
        return Math.max(base, fromTurn);
    }

    /**
     * The corner cut at interior ribbon vertex {@code vertex}: none next to a transition or where the
     * turning arc would touch a block, the frozen value once the corner was entered.
     */
    private double cutAt(AnimalHandle handle, int vertex) {
        // The first and last vertices, and any beyond the route, have no corner to cut.
        if (path == null || poly == null || vertex <= 0 || vertex >= path.size() - 1) {
            return 0.0;
        }
        // No cut next to a transition, so the body meets the transition node itself.
        if (path.step(vertex).transitionBefore() != null || path.step(vertex + 1).transitionBefore() != null) {
            return 0.0;
        }
        if (vertex < cuts.length && !Double.isNaN(cuts[vertex])) {
            return cuts[vertex];
        }
        Vec3 a = poly.get(vertex - 1);
        Vec3 b = poly.get(vertex);
        Vec3 c = poly.get(vertex + 1);
        double speed = handle.velocity().length();
        double anticipation = Ribbon.anticipation(Ribbon.radius(speed, handle.turnRateDegrees(speed)),
                Ribbon.turnAngle(a, b, c));
        if (!Double.isFinite(anticipation) || anticipation <= 0.0) {
            return 0.0;
        }
        // Half the shorter adjacent leg caps the cut, so neighbouring corners' cuts cannot
        // overlap. For example, legs of 4 and 6 with anticipation 3 give 2.
        double share = 0.5;
        double certified = Math.min(anticipation, Math.min(a.distanceTo(b), b.distanceTo(c)) * share);
        for (Vec3 sample : Ribbon.arcSamples(a, b, c, certified)) {
            if (handle.isBlockedAt(sample)) {
                return 0.0;
            }
        }
        return certified;
    }

    /** Freeze the cut of the corner ahead once the body is within it. */
    private void freezeEnteredCorner(AnimalHandle handle) {
        if (path == null || poly == null) {
            return;
        }
        // The vertex at the end of the cursor's segment is the corner being approached.
        int vertex = cursor.segment() + 1;
        if (vertex <= 0 || vertex >= cuts.length || !Double.isNaN(cuts[vertex])) {
            return;
        }
        double anticipation = cutAt(handle, vertex);
        double remaining = Ribbon.at(poly, cursor).distanceTo(poly.get(vertex));
        // Frozen once the remaining distance to the corner is within its cut, so a change of speed
        // mid-corner cannot change the arc being flown.
        if (remaining <= anticipation) {
            cuts[vertex] = anticipation;
        }
    }

    /** Move the ribbon cursor to the body and advance the step index with it, stopping at transitions. */
    private void advanceAlongRibbon(AnimalHandle handle) {
        if (path == null || poly == null || poly.size() < 2) {
            return;
        }
        Ribbon.Cursor next = Ribbon.project(poly, handle.bodyPosition(), cursor);
        int limit = cursorLimit(handle);
        // The cursor stops at the end of the segment before an unmade transition, whatever the
        // body's projection says.
        if (next.segment() > limit) {
            next = new Ribbon.Cursor(limit, 1.0);
        }
        cursor = next;
        freezeEnteredCorner(handle);
        int wanted = Math.min(cursor.segment() + 1, path.size() - 1);
        int settling = nextTransitionAfter(index);
        if (settling >= 0) {
            // Never step past a transition until the body reaches the node before it or its column.
            index = Math.min(Math.max(index, wanted), settling);
            if (index == settling - 1 && (arrivedAt(handle, at(path.step(index).node()))
                    || overColumnOf(handle, at(path.step(settling).node())))) {
                index = settling;
            }
            return;
        }
        if (wanted > index) {
            index = wanted;
        }
        // A cursor at the end of the last segment counts as past the end even when arrivedAt
        // disagrees.
        boolean past = cursor.segment() >= poly.size() - 2 && cursor.t() >= 0.999;
        if (arrivedAt(handle, at(path.last())) || past) {
            // path.size() marks the route done, so hasRoute() turns false and tick() finishes the
            // segment.
            index = path.size();
        }
    }

    /** Index of the first step after {@code from} with a transition before it, or {@code -1}. */
    private int nextTransitionAfter(int from) {
        if (path == null) {
            return -1;
        }
        for (int i = from + 1; i < path.size(); i++) {
            if (path.step(i).transitionBefore() != null) {
                return i;
            }
        }
        return -1;
    }

    /** The last ribbon segment the cursor may reach before a transition not yet made. */
    private int cursorLimit(AnimalHandle handle) {
        int last = path.size() - 2;
        // Starting at 1 because step 0 has no segment before it. A transition at the current index
        // counts only while the body is not yet in that step's mode. For example, a transition at
        // step 4 with index 2 limits the cursor to segment 3, which ends at node 4.
        for (int i = Math.max(1, index); i < path.size(); i++) {
            if (path.step(i).transitionBefore() != null
                    && (i != index || handle.currentMode() != path.step(i).node().mode())) {
                return Math.max(0, Math.min(last, i - 1));
            }
        }
        return Math.max(0, last);
    }

    /** Recompute the ribbon's points, keeping cursor and frozen cuts. */
    private void projectRibbon() {
        // Only the points are recomputed. The cursor and frozen cuts stay, because the deck moves
        // the route without changing its shape.
        List<Vec3> points = new ArrayList<>(path.size());
        for (NavPath.Step step : path.steps()) {
            points.add(at(step.node()));
        }
        poly = List.copyOf(points);
    }

    /** Build a fresh ribbon for the current route, or none without one. */
    private void buildRibbon() {
        if (path == null) {
            poly = null;
            cuts = new double[0];
            return;
        }
        List<Vec3> points = new ArrayList<>(path.size());
        for (NavPath.Step step : path.steps()) {
            points.add(at(step.node()));
        }
        poly = List.copyOf(points);
        cuts = new double[path.size()];
        // NaN marks each corner as live until freezeEnteredCorner fixes it.
        Arrays.fill(cuts, Double.NaN);
        cursor = Ribbon.Cursor.START;
    }

    /** Circle {@code centre} at {@code radius} (at least 1), direction given by the sign of {@code hand}. */
    public void orbit(Vec3 centre, double radius, int hand) {
        clear();
        orbitCentre = centre;
        orbitRadius = Math.max(1.0, radius);
        // A hand of 0 counts as +1.
        orbitHand = hand < 0 ? -1 : 1;
    }

    public boolean orbiting() {
        return orbitCentre != null;
    }

    /** Hold position at {@code point}; an existing hover is kept. */
    public void hover(Vec3 point) {
        // A second hover request, even at another point, keeps the first one.
        if (hovering()) {
            return;
        }
        clear();
        hoverPoint = point;
    }

    public boolean hovering() {
        return hoverPoint != null;
    }

    @Nullable
    public Vec3 hoverPoint() {
        return hoverPoint;
    }

    /** The hover point; once there, only its height is held. */
    private Vec3 hoverTarget(AnimalHandle handle) {
        Vec3 at = handle.bodyPosition();
        // Once at the hover point only its height is held, so the target follows the body
        // horizontally.
        return arrivedAt(handle, hoverPoint) ? new Vec3(at.x, hoverPoint.y, at.z) : hoverPoint;
    }

    @Nullable
    public Vec3 orbitCentre() {
        return orbitCentre;
    }

    public double orbitRadius() {
        return orbitRadius;
    }

    public int orbitHand() {
        return orbitHand;
    }

    /** A point ahead on the circle; ends the orbit when that point is blocked. */
    @Nullable
    private Vec3 orbitTarget(AnimalHandle handle) {
        if (orbitCentre == null) {
            return null;
        }
        Vec3 at = handle.bodyPosition();
        double dx = at.x - orbitCentre.x;
        double dz = at.z - orbitCentre.z;
        // The bearing is measured from +z, which is why sin goes with x and cos with z below. A
        // body at the centre is given bearing 0.
        double bearing = dx * dx + dz * dz < 1e-06 ? 0.0 : Math.atan2(dx, dz);
        // Arc length over radius gives the angle ahead. For example, lookahead 4 at radius 8 is
        // 0.5 radians.
        double ahead = bearing + orbitHand * (lookahead(handle) / orbitRadius);
        Vec3 point = new Vec3(orbitCentre.x + Math.sin(ahead) * orbitRadius, orbitCentre.y,
                orbitCentre.z + Math.cos(ahead) * orbitRadius);
        if (handle.isBlockedAt(point)) {
            // A blocked point ends the orbit on the spot; orbiting() is false from the next call
            // on.
            orbitCentre = null;
            lastFailure = "nowhere to circle";
            failureKind = Failure.TACTICAL;
            return null;
        }
        return point;
    }

    /** Distance from {@code p} to the segment {@code a}-{@code b}. */
    private static double offsetFromChord(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 chord = b.subtract(a);
        double len2 = chord.lengthSqr();
        if (len2 < 1e-9) {
            return p.distanceTo(a);
        }
        double t = Mth.clamp(p.subtract(a).dot(chord) / len2, 0.0, 1.0);
        return p.distanceTo(a.add(chord.scale(t)));
    }

    /** The mode of the step currently being steered toward, or {@code null} when idle. */
    @Nullable
    public MoveMode targetMode() {
        return path != null && index < path.size() ? path.step(index).node().mode() : null;
    }

    /** The transition before the step currently being steered toward, or {@code null}. */
    @Nullable
    public ModeTransition pendingTransition() {
        return path != null && index < path.size() ? path.step(index).transitionBefore() : null;
    }

    /** {@code true} when there is a route with steps remaining. */
    public boolean hasRoute() {
        return path != null && index < path.size();
    }

    /** A solve has answered with a route that still has steps remaining. */
    public boolean planned() {
        // searched is set only by an accepted solve, so a ribbon adopted through followRibbon
        // never counts as planned.
        return searched && hasRoute();
    }

    /** A solve has answered with a route since the last clear. */
    private boolean searched;

    /** A solve is in flight. */
    public boolean solving() {
        return pendingGeneration != 0L;
    }

    /** Why the last request produced nothing ({@code null} when it succeeded). */
    @Nullable
    public String lastFailure() {
        return lastFailure;
    }

    /** When it is the body's turn to move to the next step's mode, ask for it. */
    private void actuatePendingTransition(AnimalHandle handle) {
        if (pendingTransition() == null) {
            return;
        }
        MoveMode wanted = targetMode();
        if (wanted == null || handle.currentMode() == wanted) {
            return;
        }
        Vec3 target = currentNodePoint();
        if (target == null) {
            return;
        }
        // && binds tighter than ||. The transition is ready over the node's column, or on the
        // ground within aerial arrival reach.
        boolean ready = overColumnOf(handle, target) || handle.bodyOnGround() && settledOver(handle, target);
        if (ready) {
            handle.requestMoveMode(wanted);
        }
    }

    /** Airborne on the way to a ground goal. */
    public boolean landing(AnimalHandle handle) {
        // Also true while the solve is still in flight, before any route exists.
        return handle.currentMode() == MoveMode.AIR && goalMode == MoveMode.GROUND && (hasRoute() || solving());
    }

    /** Horizontally within the aerial arrival reach of {@code target}. */
    private boolean settledOver(AnimalHandle handle, Vec3 target) {
        Vec3 at = handle.bodyPosition();
        double reach = MoveTuning.aerialArrivalReach(handle.bounds().getXsize());
        double dx = at.x - target.x;
        double dz = at.z - target.z;
        return dx * dx + dz * dz <= reach * reach;
    }

    /** Horizontally within half a body width plus half a block of {@code target}. */
    private boolean overColumnOf(AnimalHandle handle, Vec3 target) {
        Vec3 at = handle.bodyPosition();
        double reach = handle.bounds().getXsize() * 0.5 + 0.5;
        double dx = at.x - target.x;
        double dz = at.z - target.z;
        return dx * dx + dz * dz <= reach * reach;
    }

    /** The body has reached {@code target}, by reach and height tolerance of its current mode. */
    private boolean arrivedAt(AnimalHandle handle, Vec3 target) {
        Vec3 at = handle.bodyPosition();
        double width = handle.bounds().getXsize();
        MoveMode moving = handle.currentMode();
        // Horizontal reach depends on the current mode. For example, a ground body 0.6 wide
        // reaches 0.8.
        double reach = moving == MoveMode.AIR ? MoveTuning.aerialArrivalReach(width) : width * 0.5 + MoveTuning.ARRIVAL_MARGIN;
        double dx = at.x - target.x;
        double dz = at.z - target.z;
        if (dx * dx + dz * dz > reach * reach) {
            return false;
        }
        switch (moving) {
            case AIR:
                return Math.abs(at.y - target.y) <= MoveTuning.aerialArrivalReach(width);
            case WATER:
                return Math.abs(at.y - target.y) <= 2.0;
            default:
                // Ground arrival allows the target from 2 below the feet up to the body height
                // plus 1 above them. A node that needs a hop is not arrived at.
                return at.y - target.y > -MoveTuning.STEP_DOWN_TOLERANCE && at.y - target.y < handle.bounds().getYsize() + 1.0
                        && !aboveStep(handle, at, target);
        }
    }

    /** Step past every node of the current run the body has reached. */
    private void advanceIfArrived(AnimalHandle handle) {
        if (path == null || index >= path.size()) {
            return;
        }
        if (pendingTransition() != null && handle.currentMode() != targetMode()) {
            return; // wait for the transition
        }
        if (handle.currentMode() == MoveMode.AIR && poly != null) {
            advanceAlongRibbon(handle);
            return;
        }
        int reached = -1;
        // The current step is always checked even if it has a transition. Beyond it the scan stops
        // at the next transition and takes the furthest node reached, so several steps can be
        // passed at once.
        for (int i = index; i < path.size() && (i <= index || path.step(i).transitionBefore() == null); i++) {
            if (arrivedAt(handle, at(path.step(i).node()))) {
                reached = i;
            }
        }
        if (reached >= 0) {
            index = reached + 1;
        }
    }

    /**
     * A body in a mode other than ground or water that stays on the ground for 40 ticks could not take
     * off: go back to the ground and drop the route.
     */
    private boolean isGroundBreakStalled(AnimalHandle handle) {
        if (handle.currentMode() == MoveMode.GROUND
                || handle.currentMode() == MoveMode.WATER
                || !handle.bodyOnGround()) {
            // Any grounded or water mode, or being off the ground, resets the count; only 40
            // consecutive ticks stall.
            groundBreakTicks = 0;
            return false;
        }
        if (++groundBreakTicks < MoveTuning.GROUND_BREAK_BUDGET_TICKS) {
            return false;
        }
        lastFailure = "could not leave the ground";
        failureKind = Failure.TACTICAL;
        handle.requestMoveMode(MoveMode.GROUND);
        clear();
        return true;
    }

    /** The goal's centre while a solve is in flight, to move toward meanwhile. */
    @Nullable
    public Vec3 coastTarget() {
        return solving() && goal != null ? Vec3.atCenterOf(goal) : null;
    }

    /**
     * The live steering point. Unlike {@link #pursuitTarget} this first advances the route past the
     * steps the body has already reached.
     */
    @Nullable
    public Vec3 effectiveTarget(AnimalHandle handle) {
        if (orbiting()) {
            return orbitTarget(handle);
        }
        if (hovering()) {
            return hoverTarget(handle);
        }
        // Reached steps are passed first, so the steering point is never one the body already
        // stands at.
        if (hasRoute()) {
            advanceIfArrived(handle);
        }
        Vec3 target = pursuitTarget(handle);
        if (target != null) {
            return target;
        }
        return coastTarget();
    }

    /**
     * Every 80 ticks, check whether the body moved at least 2.5 blocks. If not, retry a stalled
     * landing, then replan, and finally give up.
     */
    private boolean isStuck(AnimalHandle handle, long now) {
        // On a deck the position goes through keepPlace before it is compared.
        Vec3 pos =
                deckGoal != null ? handle.keepPlace(handle.bodyPosition()) : handle.bodyPosition();
        // A body that is stood on or held is not moving on its own. Sampling it then would charge
        // its stillness to the route.
        if (stuckAnchor == null || handle.stoodOn() || handle.held()) {
            // New route, or the body is not moving on its own: restart the sample from here.
            stuckAnchor = pos;
            stuckSince = now;
            return false;
        }
        if (now - stuckSince < MoveTuning.STUCK_WINDOW_TICKS) {
            return false;
        }
        double moved = pos.distanceTo(stuckAnchor);
        // The anchor restarts at every sample, so each 80-tick window is judged on its own. For
        // example, 2.0 blocks in one window and 2.0 in the next count as two stalls, not 4.0
        // blocks of progress.
        stuckAnchor = pos;
        stuckSince = now;
        if (moved >= MoveTuning.STUCK_MIN_DISPLACEMENT) {
            return false;
        }
        // The increment comes before the compare, so the first two stalled landings each step back
        // one node and retry. The third stall falls through to the give-up below, with
        // landingAttempts already at 3.
        if (pendingTransition() == ModeTransition.LAND && ++landingAttempts < MoveTuning.LANDING_ATTEMPTS) {
            // Step back and approach the landing again.
            index = Math.max(0, index - 1);
            return false;
        }
        if (pendingTransition() == ModeTransition.LAND) {
            lastFailure = "nowhere to land";
            failureKind = Failure.TACTICAL;
            clear();
            return true;
        }
        // replans is reset only by requestRoute and clear, never by resolveSameGoal. The budget
        // therefore covers every re-solve of one goal: stalls 1 and 2 replan, and stall 3 gives
        // up.
        if (++replans <= MoveTuning.STUCK_REPLANS) {
            lastFailure = "stuck - replanning " + replans + "/" + MoveTuning.STUCK_REPLANS;
            resolveSameGoal(handle, now);
            return false;
        }
        lastFailure = "stuck";
        failureKind = Failure.TACTICAL;
        clear();
        return true;
    }

    /** Mark the route invalidated when {@code changed} lies within 8 blocks of what is left of it. */
    public void onBlockChanged(BlockPos changed, long now) {
        // Once invalidated, further changes add nothing until the re-solve resets the flag.
        if (path == null || invalidated) {
            return;
        }
        double range = MoveTuning.INVALIDATE_RANGE;
        double rangeSq = range * range;
        Vec3 spot = Vec3.atCenterOf(changed);
        // A change counts when the block is within 8 of a remaining node, or within 8 of the
        // ribbon segment leaving it. For example, a change 7 blocks from the next node
        // invalidates.
        for (int i = index; i < path.size(); i++) {
            if (path.step(i).node().pos().distSqr(changed) <= rangeSq
                    || (poly != null
                            && i + 1 < poly.size()
                            && Ribbon.distanceToSegment(spot, poly.get(i), poly.get(i + 1)) <= range)) {
                invalidated = true;
                lastFailure = "route invalidated by block change";
                return;
            }
        }
    }

    public boolean invalidated() {
        return invalidated;
    }

    /**
     * Re-solve from where the body is now toward the goal it already has. Clears the follower when
     * there is no goal or no start node.
     */
    private void resolveSameGoal(AnimalHandle handle, long now) {
        // On a deck the re-solve targets the deck spot, the same site the first solve used.
        BlockPos site = deckGoal != null ? deckGoal : goal;
        if (site == null) {
            clear();
            return;
        }
        NavSolver.NeighborSource src =
                handle.navSource(site);
        if (src == null) {
            // No start node: drop the stale route so the follower stops steering toward it.
            clear();
            return;
        }
        // The old route and ribbon go first, so nothing steers along them while the new solve is
        // out. Resetting stuckAnchor restarts the stuck sample once a new route arrives.
        path = null;
        index = 0;
        buildRibbon();
        invalidated = false;
        stuckAnchor = null;
        // A fresh generation supersedes any earlier one, whose late reply accept() then counts as
        // stale and drops.
        this.requestedAt = now;
        this.pendingGeneration = AsyncSolver.nextGeneration();
        long gen = this.pendingGeneration;
        AsyncSolver.submit(
                new SolveRequest(src, site, goalMode, biasedModeCost(handle), handle.navRange(), gen, danger),
                result -> accept(result, gen),
                () -> this.pendingGeneration == gen);
    }

    /** Drop the route, the pending solve, and any orbit or hover. */
    public void clear() {
        this.path = null;
        this.searched = false;
        this.index = 0;
        this.poly = null;
        this.cuts = new double[0];
        this.cursor = Ribbon.Cursor.START;
        this.orbitCentre = null;
        this.hoverPoint = null;
        this.holdAtEnd = false;
        // clear() leaves lastFailure and failureKind as they are. That is why every failing path
        // sets them first and then calls clear(), and why the reason outlives the route.
        this.pendingGeneration = 0L; // abandon any in-flight solve - its stale reply will be dropped
        goal = null;
        deckGoal = null;
        frame = UnaryOperator.identity();
        arrived = false;
        stuckAnchor = null;
        landingAttempts = 0;
        replans = 0;
        // 0 means no goal; requestRoute sets it to 1.
        segments = 0;
        invalidated = false;
        groundBreakTicks = 0;
        resubmitted = false;
    }

}
