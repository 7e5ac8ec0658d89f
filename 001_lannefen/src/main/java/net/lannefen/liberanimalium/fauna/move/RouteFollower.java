package net.lannefen.liberanimalium.fauna.move;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.body.nav.pathfinding.BodyFit;
import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.util.NavStats;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Pursuit of computed routes, with replanning and a direct-line short-circuit.
 *
 * <p>The follower chooses the steering target itself: a lookahead point slid along
 * the planned waypoints, or - in the air - along a ribbon through them. Routes are
 * solved off-thread by {@link AsyncSolver}.
 */
public final class RouteFollower {

	@Nullable
	private NavPath path;
	private int index;
	@Nullable
	private BlockPos goal;
	private MoveMode goalMode = MoveMode.GROUND;
	/**
	 * Whether an air goal holds station at the end of the route ({@code true}) or
	 * is flown through ({@code false}).
	 */
	private boolean holdAtEnd;
	/**
	 * The aimed points of the route's nodes, parallel to the path. The cursor is
	 * how far down this ribbon the body has come.
	 */
	@Nullable
	private List<Vec3> poly;
	private Ribbon.Cursor cursor = Ribbon.Cursor.START;
	/**
	 * Corner cuts, frozen once decided so the corner geometry does not shift under
	 * the body. Parallel to the poly, keyed by vertex, NaN = not yet decided.
	 */
	private double[] cuts = new double[0];
	/**
	 * Non-null while circling a point: the solver is bypassed and
	 * {@link #orbitTarget} synthesizes a sliding target on a ring around the centre.
	 */
	@Nullable
	private Vec3 orbitCentre;
	private double orbitRadius;
	/**
	 * +1 or -1: which way the body laps. Fixed at the orbit() call, so the circling
	 * direction is stable across ticks.
	 */
	private int orbitHand = 1;
	/**
	 * The medium cost bias this move plans with, remembered so a re-solve honours
	 * the same bias.
	 */
	private Map<MoveMode, Float> mediumBias = Map.of();

	/**
	 * Horizontal offset of a node's aimed point within its cell, fitted to the
	 * body's footprint (see
	 * {@link net.lannefen.liberanimalium.body.nav.pathfinding.BodyFit}).
	 */
	private double aim = 0.5;

	/**
	 * Where a path node sits in world space: the aimed point of its cell, mapped
	 * through the deck frame while riding a deck.
	 */
	private Vec3 at(NavNode node) {
		Vec3 centre = new Vec3(node.x() + this.aim, node.y(), node.z() + this.aim);
		if (this.deckGoal == null) return centre;
		var now = this.frame.apply(centre);
		// The frame can fail to place the point; the unmapped cell point is used then.
		return now == null ? centre : now;
	}

	private Map<MoveMode, Float> biasedModeCost(AnimalHandle handle) {
		Map<MoveMode, Float> base = handle.effectiveModeCost();
		if (mediumBias.isEmpty()) return base;
		EnumMap<MoveMode, Float> out = new EnumMap<>(MoveMode.class);
		for (Map.Entry<MoveMode, Float> entry : base.entrySet()) {
			// Modes absent from the bias keep their base cost. Example: base AIR 2.0 with bias 0.5
			// plans AIR at 1.0.
			float bias = mediumBias.getOrDefault(entry.getKey(), 1.0F);
			out.put(entry.getKey(), entry.getValue() * bias);
		}
		return out;
	}

	@Nullable
	public Vec3 currentNodePoint() {
		if (path != null && index < path.size()) return at(path.step(index).node());
		return null;
	}

	/**
	 * Where to steer this tick: a point ahead along the route, or nothing.
	 *
	 * <p>On the ground the target slides forward along the waypoints by a
	 * body-relative lookahead, stopping at corners that cannot be cut and at mode
	 * boundaries. In the air it follows the ribbon, except that a leg which must
	 * change mode is flown to its site first.
	 */
	@Nullable
	public Vec3 pursuitTarget(AnimalHandle handle) {
		if (path == null || index >= path.size()) return null;
		if (handle.currentMode() == MoveMode.AIR && poly != null && poly.size() >= 2) {
			MoveMode wanted = targetMode();
			// A leg that must change mode is flown to its transition site first, not along the
			// ribbon.
			if (pendingTransition() != null && wanted != null && wanted != handle.currentMode()) {
				Vec3 site = currentNodePoint();
				if (site != null) return site;
			}
			return flyable(handle, Ribbon.reference(poly, cursor, lookahead(handle), v -> cutAt(handle, v)));
		}
		double width = handle.bounds().getXsize();
		double lookahead = MoveTuning.lookahead(width);
		double clearance = MoveTuning.cornerClearance(width);
		Vec3 at = handle.bodyPosition();
		MoveMode mode = path.step(index).node().mode();
		Vec3 doorway = alongDoorway(at, lookahead, width);
		if (doorway != null) return doorway;
		Vec3 nextNode = at(path.step(index).node());
		// A next node farther than clearance plus lookahead is steered at directly.
		if (at.distanceTo(nextNode) > clearance + lookahead) return nextNode;
		double remaining = lookahead;
		Vec3 from = at;
		for (int i = index; i < path.size(); i++) {
			NavPath.Step step = path.step(i);
			// The lookahead never slides past a mode boundary.
			if (i > index && (step.transitionBefore() != null || step.node().mode() != mode)) return from;
			Vec3 corner = at(step.node());
			double leg = from.distanceTo(corner);
			// Coincident nodes are skipped, so they neither consume lookahead nor end the slide.
			if (leg < 1.0e-6) continue;
			// Example: 3 blocks of lookahead left on a 5-block leg aims 3/5 of the way along it.
			if (leg >= remaining) return from.add(corner.subtract(from).scale(remaining / leg));
			if (i + 1 < path.size()) {
				NavPath.Step next = path.step(i + 1);
				boolean sameRun = next.transitionBefore() == null && next.node().mode() == mode;
				if (sameRun) {
					Vec3 inDir = corner.subtract(from);
					Vec3 outDir = at(next.node()).subtract(corner);
					if (inDir.lengthSqr() > 1.0e-6 && outDir.lengthSqr() > 1.0e-6) {
						Vec3 inH = new Vec3(inDir.x, 0.0, inDir.z).normalize();
						Vec3 outH = new Vec3(outDir.x, 0.0, outDir.z).normalize();
						double dot = inH.dot(outH);
						Vec3 fromRay = at.add(0.0, MoveTuning.LOS_RAY_ELEVATION, 0.0);
						Vec3 cornerRay = at(next.node()).add(0.0, MoveTuning.LOS_RAY_ELEVATION, 0.0);
						// Sharp turns, and moderate ones without sight past them, stop at the corner.
						if (dot < MoveTuning.SHARP_CORNER_DOT || dot < MoveTuning.STRAIGHT_SEGMENT_DOT && !handle.lineOfSight(fromRay, cornerRay)) return corner;
					}
					Vec3 out = at(next.node()).subtract(corner);
					if (out.lengthSqr() > 1.0e-9) {
						// The target would continue remaining - leg past the corner; it is refused
						// if the corner would sit more than the clearance off the body-to-target
						// line.
						Vec3 candidate = corner.add(out.normalize().scale(remaining - leg));
						Vec3 fromRay = at.add(0.0, MoveTuning.LOS_RAY_ELEVATION, 0.0);
						Vec3 toRay = candidate.add(0.0, MoveTuning.LOS_RAY_ELEVATION, 0.0);
						if (offsetFromChord(corner, at, candidate) > clearance || handle.isBlockedAt(candidate)
								|| !handle.lineOfSight(fromRay, toRay)) return corner;
					}
				}
			}
			remaining -= leg;
			from = corner;
		}
		return from;
	}

	/**
	 * The air lookahead: never shorter than the body's ground lookahead, and
	 * widening with speed relative to the turn rate.
	 */
	private double lookahead(AnimalHandle handle) {
		double floor = MoveTuning.lookahead(handle.bounds().getXsize());
		double speed = handle.velocity().length();
		double turn = handle.turnRateDegrees(speed);
		if (turn <= 0) return floor;
		// Distance flown while turning 90 degrees at the current rate. Example: speed 0.6 and a
		// turn rate of 10 give 0.6 * 90 / 10 = 5.4, if wider than the ground floor.
		return Math.max(floor, speed * 90.0 / turn);
	}

	/**
	 * The vertex's corner cut. Mode changes at the vertex force {@code 0}; a frozen
	 * cut is returned as is. Otherwise the arc is checked against the world and the
	 * whole corner collapses to {@code 0} if any sample is blocked.
	 */
	private double cutAt(AnimalHandle handle, int vertex) {
		if (path == null || poly == null) return 0;
		if (vertex <= 0 || vertex >= path.size() - 1) return 0;
		if (path.step(vertex).transitionBefore() != null) return 0;
		if (path.step(vertex + 1).transitionBefore() != null) return 0;
		// NaN means undecided; once frozen, the same value is returned for the rest of the route,
		// so the corner cannot flip under the body.
		if (vertex < cuts.length && !Double.isNaN(cuts[vertex])) return cuts[vertex];
		Vec3 a = poly.get(vertex - 1);
		Vec3 b = poly.get(vertex);
		Vec3 c = poly.get(vertex + 1);
		double speed = handle.velocity().length();
		double anticipation = Ribbon.anticipation(Ribbon.radius(speed, handle.turnRateDegrees(speed)),
				Ribbon.turnAngle(a, b, c));
		if (!Double.isFinite(anticipation) || anticipation <= 0) return 0;
		// Stay well short of the arm length when checking the arc.
		double share = 0.5;
		double certified = Math.min(anticipation,
				Math.min(a.distanceTo(b), b.distanceTo(c)) * share);
		for (Vec3 sample : Ribbon.arcSamples(a, b, c, certified))
			if (handle.isBlockedAt(sample)) return 0;
		return certified;
	}

	/**
	 * Freeze the entered corner's cut once the cursor is within its anticipation.
	 * A frozen cut is never re-decided.
	 */
	private void freezeEnteredCorner(AnimalHandle handle) {
		if (path == null || poly == null) return;
		int vertex = cursor.segment() + 1;
		if (vertex <= 0 || vertex >= cuts.length) return;
		if (!Double.isNaN(cuts[vertex])) return;
		double anticipation = cutAt(handle, vertex);
		double remaining = Ribbon.at(poly, cursor).distanceTo(poly.get(vertex));
		// A clear corner freezes once the cursor is within its cut of the vertex; a 0 cut freezes
		// only once the cursor stands on the vertex.
		if (remaining <= anticipation) cuts[vertex] = anticipation;
	}

	/**
	 * Move the cursor to where the body actually is along the ribbon, never past
	 * a pending mode boundary, and keep the waypoint index in step with it.
	 */
	private void advanceAlongRibbon(AnimalHandle handle) {
		if (path == null || poly == null || poly.size() < 2) return;
		Ribbon.Cursor next = Ribbon.project(poly, handle.bodyPosition(), cursor);
		int limit = cursorLimit(handle);
		// Cursor(limit, 1) is the far end of segment limit, which is the transition node itself;
		// the cursor may reach it but never run past it.
		if (next.segment() > limit) next = new Ribbon.Cursor(limit, 1);
		cursor = next;
		freezeEnteredCorner(handle);
		// Keep the waypoint index coherent for the handlers reading it: the
		// node the cursor last crossed is passed.
		int wanted = Math.min(cursor.segment() + 1, path.size() - 1);
		int settling = nextTransitionAfter(index);
		if (settling >= 0) {
			// The index may not skip the boundary step, so it is held at settling at most.
			index = Math.min(Math.max(index, wanted), settling);
			// True once the cursor has run to the end of a segment at or beyond the one ending at
			// the node before the boundary (segment settling - 2).
			boolean past = cursor.segment() >= settling - 2 && cursor.t() >= 0.999;
			// Stepping onto the boundary makes pendingTransition() non-null, so actuation takes
			// over from the ribbon.
			if (index == settling - 1 && (past
					|| arrivedAt(handle, at(path.step(index).node()))
					|| overColumnOf(handle, at(path.step(settling).node()))))
				index = settling;
			return;
		}
		if (wanted > index) index = wanted;
		boolean past = cursor.segment() >= poly.size() - 2 && cursor.t() >= 0.999;
		// Setting index to size ends the route: hasRoute() turns false and tick() finishes the
		// segment.
		if (arrivedAt(handle, at(path.last())) || past) index = path.size();
	}

	/**
	 * The first vertex after {@code from} whose arriving step carries a
	 * transition, or -1 when there is none.
	 */
	private int nextTransitionAfter(int from) {
		if (path == null) return -1;
		for (int i = from + 1; i < path.size(); i++)
			if (path.step(i).transitionBefore() != null) return i;
		return -1;
	}

	/** The last ribbon segment the cursor may reach: short of the next pending boundary. */
	private int cursorLimit(AnimalHandle handle) {
		// Precondition: path is non-null. For a one-node path this is -1, so the result is clamped
		// to 0 at the return.
		int last = path.size() - 2;
		for (int i = Math.max(1, index); i < path.size(); i++)
			if (path.step(i).transitionBefore() != null) {
				// A ready boundary is consumed by actuation; a pending one stays stationary.
				if (i == index && handle.currentMode() == path.step(i).node().mode()) continue;
				return Math.max(0, Math.min(last, i - 1));
			}
		return Math.max(0, last);
	}

	/** Re-evaluate the ribbon's points through the live deck frame. */
	private void projectRibbon() {
		var points = new ArrayList<Vec3>(path.size());
		for (var step : path.steps()) points.add(at(step.node()));
		poly = List.copyOf(points);
	}

	private void buildRibbon() {
		if (path == null) {
			poly = null;
			cuts = new double[0];
			return;
		}
		var points = new ArrayList<Vec3>(path.size());
		for (var step : path.steps()) points.add(at(step.node()));
		poly = List.copyOf(points);
		cuts = new double[path.size()];
		Arrays.fill(cuts, Double.NaN);
		cursor = Ribbon.Cursor.START;
	}

	/**
	 * Target the body continuously on a ring around a focal point, until
	 * {@link #clear} or another move pre-empts it.
	 */
	public void orbit(Vec3 centre, double radius, int hand) {
		clear();
		orbitCentre = centre;
		// A radius of at least 1 also keeps the division in orbitTarget finite.
		orbitRadius = Math.max(1, radius);
		// Any negative hand laps one way; zero or positive laps the other.
		orbitHand = hand < 0 ? -1 : 1;
	}

	public boolean orbiting() {
		return orbitCentre != null;
	}

	@Nullable private Vec3 hoverPoint;

	/**
	 * Hold a fixed point. A hover already in progress is kept as it is.
	 */
	public void hover(Vec3 point) {
		// A second hover request is ignored, so the first point is held.
		if (hovering()) return;
		clear();
		hoverPoint = point;
	}

	public boolean hovering() {
		return hoverPoint != null;
	}

	@Nullable public Vec3 hoverPoint() {
		return hoverPoint;
	}

	/**
	 * Position-keeping: the horizontal position is recaptured first, then the
	 * altitude is corrected in place.
	 */
	private Vec3 hoverTarget(AnimalHandle handle) {
		var at = handle.bodyPosition();
		// Once horizontally arrived, only the altitude is corrected, so small drifts do not pull
		// the body back sideways.
		return arrivedAt(handle, hoverPoint)
				? new Vec3(at.x, hoverPoint.y, at.z)
				: hoverPoint;
	}

	@Nullable public Vec3 orbitCentre() { return orbitCentre; }
	public double orbitRadius() { return orbitRadius; }
	public int orbitHand() { return orbitHand; }

	/**
	 * A point on the orbit ring ahead of the body, or {@code null} if that point
	 * is blocked, which ends the orbit.
	 */
	@Nullable
	private Vec3 orbitTarget(AnimalHandle handle) {
		if (this.orbitCentre == null) return null;
		var at = handle.bodyPosition();
		double dx = at.x - this.orbitCentre.x, dz = at.z - this.orbitCentre.z;
		// atan2(dx, dz) pairs with sin for x and cos for z below; a body on the centre takes
		// bearing 0.
		double bearing = dx * dx + dz * dz < 1.0e-6 ? 0 : Math.atan2(dx, dz);
		// The lookahead is taken as arc length, so the angle ahead is lookahead / radius radians.
		// Example: lookahead 4 on radius 8 leads the body by 0.5 rad, about 29 degrees.
		double ahead = bearing + this.orbitHand * (lookahead(handle) / this.orbitRadius);
		var point = new Vec3(this.orbitCentre.x + Math.sin(ahead) * this.orbitRadius, this.orbitCentre.y,
				this.orbitCentre.z + Math.cos(ahead) * this.orbitRadius);
		if (handle.isBlockedAt(point)) {
			this.orbitCentre = null;
			this.lastFailure = "nowhere to circle";
			failureKind = Failure.TACTICAL;
			return null;
		}
		return point;
	}

	private static Vec3 closestPointOnSegment(Vec3 p, Vec3 a, Vec3 b) {
		var ab = b.subtract(a);
		double lengthSq = ab.lengthSqr();
		if (lengthSq < 1.0e-9) return a;
		double t = Mth.clamp(p.subtract(a).dot(ab) / lengthSq, 0.0, 1.0);
		return a.add(ab.scale(t));
	}

	private static double offsetFromChord(Vec3 p, Vec3 a, Vec3 b) {
		return p.distanceTo(closestPointOnSegment(p, a, b));
	}

	/** The mode the body should be in to follow the next waypoint (drives transitions). */
	@Nullable
	public MoveMode targetMode() {
		return this.path != null && this.index < this.path.size() ? this.path.step(this.index).node().mode() : null;
	}

	/**
	 * The transition the next step crosses, or {@code null} for a same-mode step.
	 * Only transitions are actuated in {@link #actuatePendingTransition}.
	 */
	@Nullable
	public ModeTransition pendingTransition() {
		return this.path != null && this.index < this.path.size() ? this.path.step(this.index).transitionBefore() : null;
	}

	/** Whether a route target exists (solved and still ahead of the cursor). */
	public boolean hasRoute() {
		return this.path != null && this.index < this.path.size();
	}

	/**
	 * Whether a solved route is in hand, distinct from {@link #hasRoute()}, which is
	 * only "is a route still being followed". Cleared by {@link #clear}.
	 */
	private boolean searched;
	private int failures;
	@Nullable private Failure failureKind;
	@Nullable private BlockPos closedGoal;
	@Nullable private AnimalHandle activeHandle;
	private boolean lineTried;
	private long closedAt;
	@Nullable private Consumer<Reach> reachSink;
	@Nullable private Consumer<BlockPos> unreachableSink;
	@Nullable private NavPath doorwayPath;
	private int doorwayStep;
	@Nullable private Vec3 doorwayPoint;

	public enum Failure {
		TACTICAL,
		/** The solver exhausted its search; nearby requests stay quiet for a while. */
		CERTIFIED
	}

	@Nullable
	public Failure takeFailure() {
		var out = failureKind;
		failureKind = null;
		return out;
	}

	public boolean planned() {
		return this.searched && this.hasRoute();
	}

	public boolean solving() {
		return this.pendingGeneration != 0L;
	}

	@Nullable public int failures() { return failures; }
	public String lastFailure() { return lastFailure; }

	public String progress() {
		if (this.path == null) {
			return this.solving() ? "solving" : "idle";
		}

		String state = this.index + "/" + this.path.size();
		if (this.path.reachesGoal()) {
			return state;
		}

		if (this.segments > 1) {
			return state + " ->" + this.path.outcome().name().toLowerCase() + " seg" + this.segments;
		}
		return state + " ->" + this.path.outcome().name().toLowerCase();
	}

	@Nullable
	public NavPath.Outcome outcome() {
		return this.path == null ? null : this.path.outcome();
	}

	/** Which leg of a chained request this is (1 for a fresh request). */
	public int segments() {
		return this.segments;
	}

	@Nullable private BlockPos deckGoal;
	/** Maps deck-relative points onto the live deck; the identity when not on a deck. */
	private UnaryOperator<Vec3> frame = UnaryOperator.identity();
	/**
	 * The liveness check handed to AsyncSolver reads this field from the solving side, hence
	 * volatile; 0 is reserved to mean no solve in flight, which solving() relies on.
	 */
	private volatile long pendingGeneration;
	private long requestedAt;
	private boolean arrived;
	@Nullable private Vec3 stuckAnchor;
	private long stuckSince;
	private int segments;
	private int landingAttempts;
	private int replans;
	private boolean invalidated;
	private int groundBreakTicks;
	private boolean resubmitted;

	/** The solver's danger field for the next submit; {@code NONE} admits everything. */
	private NavSolver.DangerField danger = NavSolver.DangerField.NONE;

	public void rememberDangerVia(NavSolver.DangerField field) {
		this.danger = field == null ? NavSolver.DangerField.NONE : field;
	}
	/** Why the last plan failed or the last move was abandoned. */
	@Nullable private String lastFailure;

	public boolean requestRoute(AnimalHandle handle, BlockPos destination, long now) {
		return this.requestRoute(handle, destination, MoveMode.GROUND, now);
	}

	public boolean requestRoute(AnimalHandle handle, BlockPos destination, MoveMode destinationMode, long now) {
		return this.requestRoute(handle, destination, destinationMode, Map.of(), now);
	}

	/**
	 * Plan a route to {@code destination}. {@code true} when a route is in hand or
	 * a solve for it was started; {@code false} when the request was a no-op or was
	 * refused ({@link #lastFailure} says why when refused).
	 */
	public boolean requestRoute(AnimalHandle handle, BlockPos destination, MoveMode destinationMode,
								Map<MoveMode, Float> cost, long now) {
		return this.requestRoute(handle, destination, destinationMode, cost, now, true);
	}

	public boolean requestRoute(AnimalHandle handle, BlockPos destination, MoveMode destinationMode,
								Map<MoveMode, Float> cost, long now,
								boolean hold) {
		if (destination.equals(this.goal) && (this.hasRoute() || this.solving())) {
			return false;
		}

		if (this.arrived && destination.equals(this.goal) && this.standingAt(handle, destination)) {
			return false;
		}

		if (this.solving()) {
			return false;
		}

		// The window runs from the failed request's time, not from when the failure arrived.
		// Example: closed at (10, 64, 10), a request for (12, 64, 11) is 3 away and is refused for
		// 40 ticks.
		if (this.closedGoal != null && now - this.closedAt < MoveTuning.CLOSED_GOAL_TICKS && destination.distManhattan(this.closedGoal) <= MoveTuning.CLOSED_GOAL_SLOP) {
			return false;
		}

		if (this.flyLine(handle, destination, destinationMode, hold, cost, now)) {
			return true;
		}

		// On a deck, the deck picks the ground site to solve for.
		BlockPos deck = null;
		if (destinationMode == MoveMode.GROUND && handle.onDeck()) {
			deck = handle.deckGoal(destination);
			if (deck == null) {
				this.lastFailure = "no ground on the deck there";
				failureKind = Failure.TACTICAL;
				return false;
			}

			// Latest destination wins while the deck route already heads the same way.
			if (deckGoal != null && deck.distManhattan(deckGoal) <= 1
					&& (this.hasRoute() || this.arrived && this.standingAt(handle, goal))) {
				this.goal = destination;
				return false;
			}
		}

		var solveFor = deck != null ? deck : destination;
		var source = handle.navSource(solveFor);
		// Recorded even if the request is refused below; accept() uses it to fit a landing
		// approach.
		activeHandle = handle;
		if (source == null) {
			this.lastFailure = "no start node";
			failureKind = Failure.TACTICAL;
			return false;
		}

		this.lastFailure = null;
		failureKind = null;
		this.arrived = false;
		this.goal = destination;
		this.goalMode = destinationMode;
		deckGoal = deck;
		// The frame is bound to this handle, so deck-relative nodes follow the deck as it moves.
		frame = deck == null ? UnaryOperator.identity() : handle::placeNow;
		this.orbitCentre = null;
		hoverPoint = null;
		this.holdAtEnd = hold && destinationMode == MoveMode.AIR;
		this.mediumBias = Map.copyOf(cost);
		this.replans = 0;
		this.segments = 1;
		this.invalidated = false;
		this.requestedAt = now;
		// A fresh request invalidates any in-flight solve by bumping the generation.
		this.pendingGeneration = AsyncSolver.nextGeneration();
		// Captured in a final local so each callback compares against its own request, not
		// whatever the field holds later.
		final long generation = this.pendingGeneration;
		AsyncSolver.submit(
				new SolveRequest(source, solveFor, destinationMode, this.biasedModeCost(handle),
						handle.navRange(), generation, danger),
				result -> this.accept(result, generation),
				() -> this.pendingGeneration == generation
		);

		return true;
	}

	/**
	 * The direct-line offer for an airborne body: a straight air line to an air
	 * goal, or a clear approach line ending in a landing for a ground goal. Returns
	 * whether such a route is now in hand.
	 */
	private boolean flyLine(AnimalHandle handle, BlockPos destination, MoveMode destinationMode,
							boolean hold, Map<MoveMode, Float> cost, long now) {
		if (handle.currentMode() != MoveMode.AIR || handle.onDeck()) return false;
		if (destinationMode != MoveMode.AIR && destinationMode != MoveMode.GROUND) return false;
		Vec3 from = handle.bodyPosition();
		List<Vec3> polyline = destinationMode == MoveMode.AIR
				? List.of(from, Vec3.atCenterOf(destination))
				: clearApproach(handle, from, heading(handle), Vec3.atBottomCenterOf(destination));
		if (polyline == null || !lineClear(handle, polyline)) return false;
		var steps = new ArrayList<NavPath.Step>(polyline.size() + 1);
		for (Vec3 point : polyline)
			steps.add(new NavPath.Step(NavNode.of(BlockPos.containing(point), MoveMode.AIR), null));
		// A ground goal gets a final landing step onto the destination cell after the air run.
		if (destinationMode == MoveMode.GROUND) steps.add(new NavPath.Step(
				NavNode.of(destination, MoveMode.GROUND), ModeTransition.LAND));
		// clear() also zeroes the generation, so a solve still in flight is discarded when it
		// completes; the fields below are set after it for that reason.
		clear();
		lastFailure = null;
		failureKind = null;
		this.path = new NavPath(List.copyOf(steps), NavPath.Outcome.REACHED);
		this.index = 0; this.searched = true;
		this.goal = destination;
		this.goalMode = destinationMode;
		this.holdAtEnd = hold && destinationMode == MoveMode.AIR;
		this.mediumBias = Map.copyOf(cost);
		this.segments = 1;
		this.requestedAt = now;
		// The direct line counts as offered, so tick() will not offer it again for this route.
		this.lineTried = true; this.buildRibbon();
		return true;
	}

	/** The first approach line to {@code site}, over the tried bearings, that is clear. */
	@Nullable
	private List<Vec3> clearApproach(AnimalHandle handle, Vec3 from, Vec3 heading, Vec3 site) {
		for (double turn : RibbonTuning.APPROACH_BEARINGS) {
			List<Vec3> line = Glide.approach(from, heading.yRot((float) turn), site);
			if (lineClear(handle, line)) return line;
		}
		return null;
	}

	private boolean lineClear(AnimalHandle handle, List<Vec3> line) {
		double stride = stride(handle);
		for (int i = 0; i + 1 < line.size(); i++)
			if (!chordClear(handle, line.get(i), line.get(i + 1), stride)) return false;
		return true;
	}

	/** The horizontal travel direction, or the look direction when barely moving. */
	private static Vec3 heading(AnimalHandle handle) {
		Vec3 velocity = handle.velocity();
		return velocity.horizontalDistanceSqr() > 0.0001 ? velocity : handle.lookDirection();
	}

	/**
	 * Replace the air run before a final landing with a clear approach line from
	 * the earliest air node that has one.
	 */
	private NavPath withApproach(AnimalHandle handle, NavPath solved) {
		int last = solved.size() - 1;
		NavPath.Step land = solved.step(last);
		if (land.transitionBefore() != ModeTransition.LAND) return solved;
		Vec3 site = at(land.node());
		for (int k = 0; k < last; k++) {
			if (solved.step(k).node().mode() != MoveMode.AIR) continue;
			Vec3 from = at(solved.step(k).node());
			// The inbound direction into node k, or the body's own heading at the start.
			Vec3 heading = k > 0 ? from.subtract(at(solved.step(k - 1).node())) : heading(handle);
			List<Vec3> line = clearApproach(handle, from, heading, site);
			if (line == null) continue;
			// Keeps steps 0..k; the line's first point is node k itself and is skipped. The
			// earliest air node with a clear line is taken, so the most of the air run is
			// replaced.
			var steps = new ArrayList<NavPath.Step>(solved.steps().subList(0, k + 1));
			for (Vec3 point : line.subList(1, line.size()))
				steps.add(new NavPath.Step(NavNode.of(BlockPos.containing(point), MoveMode.AIR), null));
			steps.add(land);
			return new NavPath(List.copyOf(steps), solved.outcome(), solved.reach());
		}
		return solved;
	}

	private void accept(AsyncSolver.Result result, long generation) {
		// A result whose generation is no longer pending belongs to a superseded or cleared
		// request and must not replace the route.
		if (generation != pendingGeneration) {
			NavStats.stale();
			return;
		}
		pendingGeneration = 0L;
		if (result.path() == null || result.path().isEmpty()) {
			lastFailure = "unsolvable";
			failureKind = Failure.TACTICAL;
			clear();
			return;
		}
		NavPath solved = result.path();
		// Only a route that reaches its goal ends in a landing worth fitting an approach to.
		if (activeHandle != null && solved.reachesGoal()) solved = withApproach(activeHandle, solved);
		if (solved.outcome() == NavPath.Outcome.EXHAUSTED && reachSink != null && Double.isFinite(solved.reach()))
			reachSink.accept(new Reach(solved.first().center(), solved.reach()));
		// A partial route too short to make progress on counts as a failure.
		if (!solved.reachesGoal() && solved.span() < MoveTuning.MIN_SEGMENT) {
			lastFailure = "no way forward (" + solved.outcome().name().toLowerCase() + ")";
			failures++;
			failureKind = verdictOn(solved.outcome());
			clear();
			return;
		}
		path = solved;
		searched = true;
		stuckAnchor = null;
		lineTried = false;
		index = 0;
		landingAttempts = 0;
		groundBreakTicks = 0;
		resubmitted = false;
		buildRibbon();
		lastFailure = null;
	}

	/** An exhausted search closes the goal for a while and reports it unreachable. */
	private Failure verdictOn(NavPath.Outcome outcome) {
		if (outcome != NavPath.Outcome.EXHAUSTED) return Failure.TACTICAL;
		BlockPos proved = deckGoal != null ? deckGoal : goal;
		// The requested destination is closed even when the solve was for a deck site; the sink is
		// told the site actually proved unreachable.
		closedGoal = goal;
		closedAt = requestedAt;
		if (proved != null && unreachableSink != null) unreachableSink.accept(proved);
		return Failure.CERTIFIED;
	}

	public record Reach(Vec3 centre, double radius) {}

	public void reportReachTo(@Nullable Consumer<Reach> sink) {
		reachSink = sink;
	}

	/** The body landed: air goals and duties end, ground goals continue on foot. */
	public void touchedDown() {
		if (orbiting() || hovering()) {
			clear();
			return;
		}
		if (goal == null) return;
		if (goalMode == MoveMode.AIR) {
			clear();
			return;
		}
		if (hasRoute()) {
			// The route is kept but flagged; the next tick re-solves the same ground goal from
			// where the body stands.
			invalidated = true;
			lastFailure = "touched down short of the site - walking the rest";
			return;
		}
		if (solving()) {
			// Zeroing the generation discards the in-flight result; the goal is kept, and with no
			// route or solve left a repeat request for it is not refused as a duplicate.
			pendingGeneration = 0L;
			lastFailure = "touched down mid-solve - asking again on foot";
		}
	}

	public void reportUnreachableTo(@Nullable Consumer<BlockPos> sink) {
		unreachableSink = sink;
	}

	public enum Status { IDLE, SOLVING, FOLLOWING }

	/**
	 * Called every tick while a route or duty is active.
	 */
	public Status tick(AnimalHandle handle, long now) {
		// Refreshed first, since every at() below depends on the current body width.
		aim = BodyFit.aim(handle.bounds().getXsize());
		if (deckGoal != null && (!handle.onDeck() || handle.placeNow(Vec3.atBottomCenterOf(deckGoal)) == null)) {
			lastFailure = "left the deck";
			failureKind = Failure.TACTICAL;
			clear();
			return Status.IDLE;
		}

		// Unlike buildRibbon, this keeps the cursor and frozen cuts, only moving the points with
		// the deck.
		if (deckGoal != null && path != null) projectRibbon();
		if (this.solving()) {
			// resolveSameGoal resets requestedAt, so the resubmitted solve gets its own 60 ticks.
			if (now - this.requestedAt > MoveTuning.SOLVE_BUDGET_TICKS) {
				if (!resubmitted) {
					// One re-submit on timeout; a second miss gives up below.
					resubmitted = true;
					lastFailure = "solve timed out - resubmitting";
					resolveSameGoal(handle, now);
					return Status.SOLVING;
				}

				// On the second timeout the goal is kept but nothing is in flight; the caller sees
				// IDLE.
				this.pendingGeneration = 0L;
				this.lastFailure = "solve timed out";
				failureKind = Failure.TACTICAL;
				return Status.IDLE;
			}

			return Status.SOLVING;
		}

		if (orbiting() || hovering()) {
			return Status.FOLLOWING;
		}
		if (!this.hasRoute()) {
			return Status.IDLE;
		}

		if (this.isGroundBreakStalled(handle)) {
			return Status.IDLE;
		}

		// The world changed along the route: re-solve the same goal.
		if (this.invalidated) {
			resolveSameGoal(handle, now);
			return Status.SOLVING;
		}

		// Once airborne, offer the direct line a single time per route.
		if (!lineTried && handle.currentMode() == MoveMode.AIR
				&& !Wings.of(handle).takingOff()) {
			lineTried = true;
			// Only offered while the current step is not a mode change; a successful line replaces
			// the solved route.
			if (goal != null && goalMode != null && pendingTransition() == null)
				flyLine(handle, goal, goalMode, holdAtEnd, mediumBias, now);
			if (!hasRoute()) return Status.IDLE;
		}

		// Actuate any pending mode transition before advancing.
		this.actuatePendingTransition(handle);
		this.advanceIfArrived(handle);
		if (!this.hasRoute()) {
			return finishSegment(handle, now);
		}

		this.passDoorsAhead(handle);
		this.hopLedgeAhead(handle);
		if (this.isStuck(handle, now)) {
			return Status.IDLE;
		}

		return Status.FOLLOWING;
	}

	/**
	 * Hop onto a ground node ahead that sits higher than the step height, once it
	 * is within the body's horizontal reach.
	 */
	private void hopLedgeAhead(AnimalHandle handle) {
		if (this.path == null || this.index >= this.path.size() || handle.hopHeight() <= 0.0) return;

		if (handle.currentMode() != MoveMode.GROUND || !handle.bodyOnGround()) return;
		var step = this.path.step(this.index);
		if (step.transitionBefore() != null || step.node().mode() != MoveMode.GROUND) return;

		var at = handle.bodyPosition();
		var ledge = at(step.node());

		// Only a rise the step-up cannot take.
		if (!aboveStep(handle, at, ledge)) return;

		double reach = Math.max(MoveTuning.HOP_REACH, handle.bounds().getXsize());
		double dx = ledge.x - at.x, dz = ledge.z - at.z;
		// The reach is at least one block, even for narrow bodies.
		if (dx * dx + dz * dz > reach * reach) return;
		handle.hop(ledge.y - at.y);
	}

	private static boolean aboveStep(AnimalHandle handle, Vec3 at, Vec3 node) {
		return handle.hopHeight() > 0 && node.y - at.y > handle.stepHeight();
	}

	/**
	 * Have the handle open the doors on the next few ground nodes, and remember the
	 * first passage found so the body is steered straight through it.
	 */
	private void passDoorsAhead(AnimalHandle handle) {
		if (path == null || handle.currentMode() != MoveMode.GROUND) return;
		// Up to four nodes ahead, stopping at the first that is not on the ground.
		int end = Math.min(path.size(), index + MoveTuning.DOOR_LOOKAHEAD_NODES);
		boolean found = false;
		for (int i = index; i < end; i++) {
			var node = path.step(i).node();
			if (node.mode() != MoveMode.GROUND) break;
			Vec3 passage = handle.passDoor(node.pos());
			// On a deck, map the passage into world space.
			if (passage != null && deckGoal != null) passage = frame.apply(passage);
			if (passage != null && !found) {
				found = true;
				doorwayPath = path;
				doorwayStep = i;
				doorwayPoint = passage;
			}
		}
		// The doorway is only forgotten once the index is at least two nodes past it and the body
		// is more than a block beyond it along the axis.
		if (!found && doorwayPath == path && doorwayStep < index - 1) {
			Vec3 axis = doorAxis();
			// Forget the doorway once the body is past it along its axis.
			if (axis == null || alongDoor(handle.bodyPosition(), axis) > 1.0) doorwayPoint = null;
		}
	}

	public boolean doorAhead() {
		return path != null && doorwayPath == path && doorwayPoint != null;
	}

	/**
	 * Steer through a remembered doorway along its axis rather than at a waypoint.
	 */
	@Nullable
	private Vec3 alongDoorway(Vec3 at, double lookahead, double width) {
		if (doorwayPoint == null || doorwayPath != path || path == null
				|| doorwayStep >= path.size()) return null;
		Vec3 axis = doorAxis();
		if (axis == null) return null;
		var offset = new Vec3(at.x - doorwayPoint.x, 0.0, at.z - doorwayPoint.z);
		double along = alongDoor(at, axis);
		double side = offset.subtract(axis.scale(along)).length();
		// More than a block past the doorway: forget it and fall back to the waypoints.
		if (along > 1.0) { doorwayPoint = null; return null; }
		// Over 3 blocks short or over a block off the axis, the doorway is not yet steered
		// through.
		if (along < -MoveTuning.DOOR_THREAD_BLOCKS || side > MoveTuning.DOOR_THREAD_LATERAL) return null;
		// Off-centre by more than 0.05, a shorter lookahead turns the body back onto the axis
		// sooner.
		if (side > MoveTuning.DOOR_LINE_TOLERANCE) lookahead = Math.min(lookahead, MoveTuning.doorAlignLookahead(width));
		// Example: 2 blocks short with lookahead 1.5 aims 0.5 blocks before the doorway point, on
		// the axis.
		return doorwayPoint.add(axis.scale(along + lookahead));
	}

	/** The horizontal direction of travel through the doorway node. */
	@Nullable
	private Vec3 doorAxis() {
		if (doorwayPoint == null || doorwayPath != path
				|| path == null || doorwayStep >= path.size()) return null;
		Vec3 door = at(path.step(doorwayStep).node());
		Vec3 axis;
		if (doorwayStep > 0) axis = door.subtract(at(path.step(doorwayStep - 1).node()));
		else if (doorwayStep + 1 < path.size()) axis = at(path.step(doorwayStep + 1).node()).subtract(door);
		else axis = Vec3.ZERO;
		axis = new Vec3(axis.x, 0.0, axis.z);
		return axis.lengthSqr() < 1.0e-6 ? null : axis.normalize();
	}

	private double alongDoor(Vec3 at, Vec3 axis) {
		return (at.x - doorwayPoint.x) * axis.x + (at.z - doorwayPoint.z) * axis.z;
	}

	/**
	 * The current leg is spent: chain another leg toward the goal when the route
	 * is worth continuing, or finish as arrived.
	 */
	private Status finishSegment(AnimalHandle handle, long now) {
		var spent = this.path;
		this.path = null;
		this.index = 0;
		buildRibbon();
		if (spent != null && spent.worthContinuing()) {
			// segments starts at 1, so at most six legs run before giving up.
			if (this.goal != null && this.segments < MoveTuning.MAX_SEGMENTS) {
				this.segments++;
				this.lastFailure = null;
				this.resolveSameGoal(handle, now);
				return Status.SOLVING;
			}

			this.lastFailure = "gave up after " + this.segments + " segments (" + spent.outcome().name().toLowerCase() + ")";
			failureKind = Failure.TACTICAL;
			clear();
			return Status.IDLE;
		}

		this.arrived = true;
		// An air goal that holds station keeps hovering at the route's end.
		if (holdAtEnd && spent != null && spent.last().mode() == MoveMode.AIR) {
			hoverPoint = at(spent.last());
			return Status.FOLLOWING;
		}
		return Status.IDLE;
	}

	/**
	 * Distance to the end this body actually reaches. A hover measures to the hover
	 * point; a pass-through air route reports {@link Double#MAX_VALUE}; a landing
	 * ahead is weighted by 2.5.
	 */
	public double distanceToEnd(Vec3 from) {
		if (hovering()) return from.distanceTo(hoverPoint);
		// nextTransitionAfter(index - 1) scans from index itself. A flown-through air route with
		// no boundary left reports no end, so callers never treat it as near.
		boolean passing = hasRoute() && goalMode == MoveMode.AIR && !holdAtEnd
				&& nextTransitionAfter(index - 1) < 0;
		if (passing) return Double.MAX_VALUE;
		if (!hasRoute()) return goal != null && !arrived ? from.distanceTo(Vec3.atCenterOf(goal)) : Double.MAX_VALUE;
		for (int i = Math.max(0, index); i < path.size(); i++) {
			var step = path.step(i);
			// Example: a landing site 4 blocks away reports 10.
			if (step.transitionBefore() == ModeTransition.LAND) return from.distanceTo(at(step.node())) * 2.5;
			if (step.transitionBefore() != null && step.node().mode() != MoveMode.AIR) return from.distanceTo(at(step.node()));
		}
		return from.distanceTo(at(path.last()));
	}

	/**
	 * Whether the body is already within reach of {@code destination}, or of the
	 * live deck site when the current goal rides a deck.
	 */
	private boolean standingAt(AnimalHandle handle, BlockPos destination) {
		if (deckGoal != null && destination.equals(goal)) {
			Vec3 place = frame.apply(Vec3.atBottomCenterOf(deckGoal));
			return place != null && arrivedAt(handle, place);
		}
		return arrivedAt(handle, Vec3.atBottomCenterOf(destination));
	}

	/** Whether the most recent route ran to its end with nothing in flight. */
	public boolean arrived() {
		return this.arrived && !this.hasRoute() && !this.solving();
	}

	public boolean idle() {
		return !this.hasRoute() && !this.solving() && !this.orbiting() && !this.hovering();
	}

	// ----- Diagnostics/test surface -----

	/** The active route's steps, for debug rendering (empty when idle). */
	public List<NavPath.Step> debugSteps() {
		return this.path == null ? List.of() : this.path.steps();
	}

	/** The aimed ribbon the cursor rides, for debug rendering. */
	public List<Vec3> debugRibbon() {
		return this.poly == null ? List.of() : this.poly;
	}

	public Ribbon.Cursor debugCursor() {
		return this.cursor;
	}

	/** The corner cut at a vertex: the frozen one, or what would be decided now. */
	public double debugCut(AnimalHandle handle, int vertex) {
		return vertex >= 0 && vertex < this.cuts.length && !Double.isNaN(this.cuts[vertex])
				? this.cuts[vertex] : cutAt(handle, vertex);
	}

	/**
	 * Follow a supplied air polyline, if every segment of it is clear.
	 */
	public boolean followRibbon(AnimalHandle handle, List<Vec3> points) {
		if (points.size() < 2) return false;
		double stride = MoveTuning.airLatticeStep(handle.bounds().getXsize());
		for (int i = 0; i + 1 < points.size(); i++)
			if (!chordClear(handle, points.get(i), points.get(i + 1), stride)) return false;

		var steps = new ArrayList<NavPath.Step>(points.size());
		for (Vec3 point : points)
			steps.add(new NavPath.Step(NavNode.of(BlockPos.containing(point), MoveMode.AIR), null));
		clear();
		path = new NavPath(List.copyOf(steps), NavPath.Outcome.REACHED);
		index = 0; arrived = false;
		goal = path.last().pos(); goalMode = MoveMode.AIR;
		holdAtEnd = false; segments = 1;
		buildRibbon();
		return true;
	}

	/**
	 * The aim if the line to it is clear, else the nearest clear halving of it,
	 * else the current node.
	 */
	private Vec3 flyable(AnimalHandle handle, Vec3 aim) {
		Vec3 at = handle.bodyPosition();
		double stride = MoveTuning.airLatticeStep(handle.bounds().getXsize());
		if (chordClear(handle, at, aim, stride)) return aim;
		Vec3 near = aim;
		// Tries 1/2, 1/4 and 1/8 of the way to the aim before falling back to the current node.
		for (int i = 0; i < RibbonTuning.AIM_BISECTIONS; i++) {
			near = at.add(near.subtract(at).scale(0.5));
			if (chordClear(handle, at, near, stride)) return near;
		}
		Vec3 node = currentNodePoint();
		return node != null ? node : aim;
	}

	/** Sampling stride for clearance sweeps: half the body's smaller extent. */
	private static double stride(AnimalHandle handle) {
		return Math.min(handle.bounds().getXsize(), handle.bounds().getYsize()) * 0.5;
	}

	/**
	 * Whether the body may pass waypoint {@code i}: straight, vertical and shallow
	 * turns always; sharper horizontal turns only with a clear line to the node after.
	 */
	private boolean turnsClear(AnimalHandle handle, int i) {
		if (i <= 0 || i + 1 >= path.size()
				|| path.step(i + 1).transitionBefore() != null) return true;
		Vec3 before = at(path.step(i - 1).node());
		Vec3 corner = at(path.step(i).node());
		Vec3 after = at(path.step(i + 1).node());
		// Node heights are whole cells, so any height change counts as vertical and always passes.
		if (after.y != corner.y) return true;

		Vec3 in = new Vec3(corner.x - before.x, 0, corner.z - before.z);
		Vec3 out = new Vec3(after.x - corner.x, 0, after.z - corner.z);
		if (in.lengthSqr() < 1.0e-6 || out.lengthSqr() < 1.0e-6) return true;
		// 0.85 is about a 32 degree turn; sharper ones need a clear line from the body to the node
		// after.
		if (in.normalize().dot(out.normalize()) >= MoveTuning.STRAIGHT_SEGMENT_DOT) return true;
		return chordClear(handle, handle.bodyPosition(), after, stride(handle));
	}

	/** Whether every sample along the segment, at most {@code stride} apart, is free. */
	private boolean chordClear(AnimalHandle handle, Vec3 from, Vec3 to, double stride) {
		double length = from.distanceTo(to);
		// The stride is floored at 0.25. Example: a 3-block chord at stride 0.5 checks 7 points,
		// both ends included; a zero-length chord checks only its start.
		int samples = (int)Math.ceil(length / Math.max(0.25, stride));
		int steps = Math.max(1, samples);
		double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
		for (int i = 0; i <= samples; i++) {
			double t = (double)i / steps;
			if (handle.isBlockedAt(new Vec3(from.x + dx * t, from.y + dy * t, from.z + dz * t))) return false;
		}
		return true;
	}

	/** The current waypoint index. */
	public int debugIndex() {
		return this.index;
	}

	/** The active goal, if any. */
	@Nullable
	public BlockPos debugGoal() {
		return this.goal;
	}

	/**
	 * Request a pending mode change once the body is over the transition node's
	 * column, or settled on the ground near it.
	 */
	private void actuatePendingTransition(AnimalHandle handle) {
		if (this.pendingTransition() == null) return;
		MoveMode target = this.targetMode();
		if (target == null || handle.currentMode() == target) return;
		Vec3 node = currentNodePoint();
		if (node == null) return;

		// Either over the node's column, or standing on the ground within aerial reach of it.
		boolean ready = overColumnOf(handle, node)
				|| (handle.bodyOnGround() && settledOver(handle, node));
		if (ready) handle.requestMoveMode(target);
	}

	/** Whether the body is flying a route that ends on the ground. */
	public boolean landing(AnimalHandle handle) {
		return handle.currentMode() == MoveMode.AIR && goalMode == MoveMode.GROUND && (hasRoute() || solving());
	}

	/** Horizontally within the aerial arrival reach of the node. */
	private boolean settledOver(AnimalHandle handle, Vec3 node) {
		Vec3 at = handle.bodyPosition();
		double reach = MoveTuning.aerialArrivalReach(handle.bounds().getXsize());
		double dx = at.x - node.x, dz = at.z - node.z;
		return dx * dx + dz * dz <= reach * reach;
	}

	/** Body overlaps the node's column: horizontal offset within half body-width
	 * plus a half-block. */
	private boolean overColumnOf(AnimalHandle handle, Vec3 node) {
		Vec3 at = handle.bodyPosition();
		// Example: a body 0.6 wide counts within 0.8 of the node horizontally.
		double reach = handle.bounds().getXsize() * 0.5 + 0.5;
		double dx = at.x - node.x, dz = at.z - node.z;
		return dx * dx + dz * dz <= reach * reach;
	}

	/**
	 * Whether the body is within reach of a path node, measured from its continuous
	 * position. The horizontal reach depends on the current mode; the vertical band
	 * does too, and on the ground refuses nodes that need a hop.
	 */
	private boolean arrivedAt(AnimalHandle handle, Vec3 target) {
		Vec3 at = handle.bodyPosition();
		double width = handle.bounds().getXsize();

		MoveMode moving = handle.currentMode();
		double reach = moving == MoveMode.AIR ? MoveTuning.aerialArrivalReach(width) : width * 0.5 + MoveTuning.ARRIVAL_MARGIN;
		double dx = at.x - target.x, dz = at.z - target.z;
		if (dx * dx + dz * dz > reach * reach) return false;

		switch (moving) {
			case AIR: {
				return Math.abs(at.y - target.y) <= MoveTuning.aerialArrivalReach(width);
			}
			case WATER: return Math.abs(at.y - target.y) <= 2;
			// On the ground the body may be up to 2 below the node or up to its height plus 1
			// above it, and a node needing a hop never counts.
			default: return at.y - target.y > -MoveTuning.STEP_DOWN_TOLERANCE && at.y - target.y < handle.bounds().getYsize() + 1
					&& !aboveStep(handle, at, target);
		}
	}

	/**
	 * Advance the waypoint index. In the air the ribbon cursor drives it; otherwise
	 * the furthest reached node of the current run is taken, but only as far as
	 * every node before it can be turned ({@link #turnsClear}).
	 */
	private void advanceIfArrived(AnimalHandle handle) {
		if (this.path == null || this.index >= this.path.size()) {
			return;
		}

		// A ready boundary is consumed by actuation; a pending boundary is a wall.
		if (this.pendingTransition() != null && handle.currentMode() != this.targetMode()) {
			return;
		}

		if (handle.currentMode() == MoveMode.AIR && this.poly != null) {
			advanceAlongRibbon(handle);
			return;
		}

		int reached = -1;
		int nodes = 0;
		for (int i = this.index; i < this.path.size(); i++) {
			// Only the current run is scanned; a node across the next boundary is never taken as
			// reached.
			if (i > this.index && this.path.step(i).transitionBefore() != null) {
				break;
			}

			nodes++;
			if (this.arrivedAt(handle, this.at(this.path.step(i).node())))
				reached = i;
		}

		if (reached < 0) {
			NavStats.followed(0, nodes);
			return;
		}

		int gated = 0;
		int i = this.index;
		// If node i cannot be turned, only nodes before it count as reached, and the index stops
		// just past the last of those.
		while (i <= reached) {
			gated++;
			if (this.turnsClear(handle, i)) {
				i++;
			} else {
				int before = -1;
				for (int j = this.index; j < i; j++) {
					if (this.arrivedAt(handle, this.at(this.path.step(j).node()))) {
						before = j;
					}
				}

				reached = before;
				break;
			}
		}

		NavStats.followed(gated, nodes);
		if (reached >= 0) {
			this.index = reached + 1;
		}
	}

	/**
	 * Give up when the body has been in a non-ground mode while standing on the
	 * ground for 40 ticks: it reverts to walking and the route is cleared.
	 */
	private boolean isGroundBreakStalled(AnimalHandle handle) {
		// Any tick on foot, in water or off the ground resets the count, so the stall needs 40
		// consecutive ticks.
		if (handle.currentMode() == MoveMode.GROUND || handle.currentMode() == MoveMode.WATER || !handle.bodyOnGround()) {
			groundBreakTicks = 0;
			return false;
		}

		if (++groundBreakTicks < MoveTuning.GROUND_BREAK_BUDGET_TICKS) {
			return false;
		}

		this.lastFailure = "could not leave the ground";
		failureKind = Failure.TACTICAL;
		handle.requestMoveMode(MoveMode.GROUND);
		clear();
		return true;
	}

	@Nullable
	public Vec3 coastTarget() {
		// Steering toward the goal cell keeps the body moving while the solve is out.
		if (this.solving() && this.goal != null) {
			return Vec3.atCenterOf(this.goal);
		}

		return null;
	}

	@Nullable
	public Vec3 effectiveTarget(AnimalHandle handle) {
		// Duties supply their own target.
		if (orbiting()) return orbitTarget(handle);
		if (hovering()) return hoverTarget(handle);
		// Advancing here as well as in tick() keeps the target current when it is read between
		// ticks.
		if (this.hasRoute()) this.advanceIfArrived(handle);
		// While a solve is in flight, coast toward the goal.
		Vec3 aim = this.pursuitTarget(handle);
		return aim != null ? aim : this.coastTarget();
	}

	private boolean isStuck(AnimalHandle handle, long now) {
		Vec3 at = deckGoal != null ? handle.keepPlace(handle.bodyPosition()) : handle.bodyPosition();
		// While stood on or held the anchor is reset every tick, so those ticks never count as
		// stuck.
		if (stuckAnchor != null && !handle.stoodOn() && !handle.held()) {
			if (now - this.stuckSince < MoveTuning.STUCK_WINDOW_TICKS) {
				return false;
			}

			double moved = at.distanceTo(stuckAnchor);
			stuckAnchor = at;
			stuckSince = now;
			// The body must have moved 2.5 blocks within each 80-tick window.
			if (moved >= MoveTuning.STUCK_MIN_DISPLACEMENT) {
				return false;
			} else if (this.pendingTransition() == ModeTransition.LAND && ++this.landingAttempts < MoveTuning.LANDING_ATTEMPTS) {
				// Stepping the index back retries the approach to the landing; the third stuck
				// window gives up.
				this.index = Math.max(0, this.index - 1);
				return false;
			} else if (this.pendingTransition() == ModeTransition.LAND) {
				this.lastFailure = "nowhere to land";
				failureKind = Failure.TACTICAL;
				clear();
				return true;
			} else if (++this.replans <= MoveTuning.STUCK_REPLANS) {
				this.lastFailure = "stuck - replanning " + this.replans + "/" + MoveTuning.STUCK_REPLANS;
				this.resolveSameGoal(handle, now);
			} else {
				this.lastFailure = "stuck";
				failureKind = Failure.TACTICAL;
				clear();
				return true;
			}

			return false;
		} else {
			stuckAnchor = at;
			stuckSince = now;
			return false;
		}
	}

	/**
	 * Flag the standing route stale when a block changes near what is left of it.
	 * Only the flag is set here; the re-plan runs from {@link #tick}.
	 */
	public void onBlockChanged(BlockPos changed, long now) {
		// Once flagged, further changes are ignored until the re-solve clears the flag.
		if (path == null || invalidated) return;
		// Near a remaining node, or near a remaining ribbon segment.
		double range = MoveTuning.INVALIDATE_RANGE;
		double sq = range * range;
		Vec3 at = Vec3.atCenterOf(changed);
		for (int i = index; i < path.size(); i++) {
			if (path.step(i).node().pos().distSqr(changed) <= sq) { invalidated = true; lastFailure = "route invalidated by block change"; return; }
			if (poly != null && i + 1 < poly.size()
					&& Ribbon.distanceToSegment(at, poly.get(i), poly.get(i + 1)) <= range) { invalidated = true; lastFailure = "route invalidated by block change"; return; }
		}
	}
	/** Whether the world has changed along the route since it was laid. */
	public boolean invalidated() { return invalidated; }

	/** Re-solve the standing destination (stuck replan, segment continuation,
	 *  invalidation, timeout). */
	private void resolveSameGoal(AnimalHandle handle, long now) {
		var target = deckGoal != null ? deckGoal : goal;
		if (target == null) { clear(); return; }
		var source = handle.navSource(target);
		if (source == null) { clear(); return; }
		path = null;
		index = 0;
		buildRibbon();
		invalidated = false;
		// The stuck window restarts with the new route.
		stuckAnchor = null;
		requestedAt = now;
		pendingGeneration = AsyncSolver.nextGeneration();
		final long generation = pendingGeneration;
		AsyncSolver.submit(
				new SolveRequest(source, target, goalMode, biasedModeCost(handle),
						handle.navRange(), generation, danger),
				result -> accept(result, generation),
				() -> pendingGeneration == generation);
	}

	/** Drop every route and duty so the next request starts fresh. */
	public void clear() {
		this.path = null;
		this.searched = false;
		this.index = 0;
		this.poly = null;
		this.cuts = new double[0];
		this.cursor = Ribbon.Cursor.START;
		this.orbitCentre = null;
		hoverPoint = null;
		this.holdAtEnd = false;
		// A stale completion may still arrive, but no longer owns the follower.
		this.pendingGeneration = 0L;
		this.goal = null;
		deckGoal = null;
		frame = UnaryOperator.identity();
		this.arrived = false;
		this.stuckAnchor = null;
		this.landingAttempts = 0;
		replans = 0;
		// Zero marks no request; requestRoute and flyLine set it to 1.
		segments = 0;
		this.invalidated = false;
		groundBreakTicks = 0;
		resubmitted = false;
	}
}
