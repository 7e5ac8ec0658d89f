/*
 * Answers the neighbour, start, goal and mode-transition queries of a NavSolver search. Each node
 * is routed by its MoveMode to the walk, swim or fly evaluator, or to the air and water lattices.
 * The constructor prepares those evaluators once against one region and body position; the search
 * then calls the queries, and done() releases the evaluators at the end. Every candidate is
 * clipped to the inclusive min..max box, and a clipped candidate sets the shared horizon flag,
 * which only goalPocket puts back. One Node buffer and one mutable scan position are reused by
 * every query, so calls on one instance must not overlap.
 */
package net.lannefen.liberanimalium.body.nav.pathfinding;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.body.locomotion.transition.TakeoffTransition;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.move.ModeTransition;
import net.lannefen.liberanimalium.fauna.move.MoveTuning;
import net.lannefen.liberanimalium.fauna.move.NavNode;
import net.lannefen.liberanimalium.fauna.move.NavSolver;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

/// Mode-aware [NavSolver.NeighborSource] over the walk, fly and swim node evaluators plus the
/// air and water lattices. Multi-cell clearance is checked through [BodyFit], and any node
/// outside the search bounds sets the "horizon" flag instead of being expanded.
/// @see NavSolver
/// @see FaunaWalkNodeEvaluator
public final class FaunaNeighborSource implements NavSolver.NeighborSource {

    /**
     * How far below an air node splashDown looks for fluid: i runs 0..8, so nine cells including
     * the node's own.
     */
    private static final int SPLASH_REACH = 8;

    private final FaunaWalkNodeEvaluator walkEval;
    private final @Nullable FaunaFlyNodeEvaluator flyEval;
    private final @Nullable AirLattice lattice;
    private final @Nullable SwimNodeEvaluator swimEval;
    private final @Nullable WaterLattice waterLattice;
    private final Vec3 bodyAt;
    private final PathNavigationRegion region;
    private final MoveMode startMode;
    private final BlockPos min, max;
    /**
     * Becomes true whenever a query drops a candidate for lying outside min..max. Nothing resets
     * it except goalPocket restoring its earlier value, and reachedHorizon reports it.
     */
    private boolean horizon;
    private final BodyFit fit;
    /**
     * Offset above the feet that must be clear for an in-place takeoff. It is computed once from
     * the body height and the species headroom.
     */
    private final int headroomTop;
    /**
     * Evaluators write their neighbours into this shared array, and mode() reads back the first
     * count entries, so each result must be converted before the next getNeighbors call.
     */
    private final Node[] buffer = new Node[32];
    /**
     * Reused probe position for the block and fluid lookups in land, waterExit and splashDown.
     */
    private final BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();

    /**
     * Same as the full constructor with canDive false, so no WaterLattice is built and swimming
     * uses the swim evaluator alone.
     */
    public FaunaNeighborSource(final Mob mob, final PathNavigationRegion region,
                               final BlockPos min, final BlockPos max, final MoveMode startMode,
                               final boolean canFly, final boolean canSwim,
                               final boolean opensDoors, final double hopHeight,
                               final Map<PathType, Float> hazards) {
        this(mob, region, min, max, startMode, canFly, canSwim, false, opensDoors, hopHeight, hazards);
    }

    /**
     * Takes the mob's current position as the body position used for every evaluator's start.
     */
    public FaunaNeighborSource(final Mob mob, final PathNavigationRegion region,
                               final BlockPos min, final BlockPos max, final MoveMode startMode,
                               final boolean canFly, final boolean canSwim, final boolean canDive,
                               final boolean opensDoors, final double hopHeight,
                               final Map<PathType, Float> hazards) {
        this(mob, region, min, max, startMode, canFly, canSwim, canDive, opensDoors, hopHeight, hazards, mob.position());
    }

    /**
     * Hazards are written onto the mob itself before any evaluator is prepared. The air lattice
     * exists exactly when canFly is set, while the water lattice needs both canSwim and canDive.
     */
    public FaunaNeighborSource(final Mob mob, final PathNavigationRegion region,
                               final BlockPos min, final BlockPos max, final MoveMode startMode,
                               final boolean canFly, final boolean canSwim, final boolean canDive,
                               final boolean opensDoors, final double hopHeight,
                               final Map<PathType, Float> hazards, final Vec3 bodyAt) {
        this.region = region;
        final float width = mob.getBbWidth();
        this.min = min;
        this.max = max;
        this.startMode = startMode;
        // Shared clearance checker sized to the mob's bounding box; every fit, column and floor
        // test below goes through it.
        this.fit = new BodyFit(region, width, mob.getBbHeight());
        this.headroomTop = TakeoffTransition.headroomTop(mob.getBbHeight(), TakeoffTransition.headroom(SpeciesAssets.hostOf(mob)));
        for (final var hazard : hazards.entrySet()) {
            mob.setPathfindingMalus(hazard.getKey(), hazard.getValue());
        }
        this.walkEval = new FaunaWalkNodeEvaluator();
        this.walkEval.setHopHeight(hopHeight);
        prepare(this.walkEval, region, mob, opensDoors);
        this.walkEval.startAt(bodyAt);
        this.flyEval = canFly ? new FaunaFlyNodeEvaluator() : null;
        if (this.flyEval != null) {
            prepare(this.flyEval, region, mob, opensDoors);
            this.flyEval.startAt(bodyAt);
        }
        this.lattice = canFly ? new AirLattice(this.fit, width) : null;
        this.swimEval = canSwim ? new SwimNodeEvaluator() : null;
        if (this.swimEval != null) {
            prepare(this.swimEval, region, mob, opensDoors);
            this.swimEval.startAt(bodyAt);
        }
        this.waterLattice = canSwim && canDive ? new WaterLattice(this.fit, width) : null;
        this.bodyAt = bodyAt;
    }

    /**
     * Every evaluator may pass doors and float, but may open doors only when the flag allows.
     * eval.prepare binds it to this region and mob, and that must happen before startAt or
     * getStart.
     */
    private static void prepare(final NodeEvaluator eval, final PathNavigationRegion region,
                                 final Mob mob, final boolean opensDoors) {
        eval.setCanPassDoors(true);
        eval.setCanOpenDoors(opensDoors);
        eval.setCanFloat(true);
        eval.prepare(region, mob);
    }

    /**
     * Releases the evaluators once the search is over; the fly and swim evaluators are skipped
     * when they were never built.
     */
    public void done() {
        this.walkEval.done();
        if (this.flyEval != null) this.flyEval.done();
        if (this.swimEval != null) this.swimEval.done();
    }

    @Override
    public @Nullable NavNode start() {
        // Uses the evaluator matching the start mode, or falls back to the walk evaluator when
        // that one was not built.
        final Node found = switch (this.startMode) {
            case AIR -> this.flyEval != null ? this.flyEval.getStart() : this.walkEval.getStart();
            case WATER -> this.swimEval != null ? this.swimEval.getStart() : this.walkEval.getStart();
            default -> this.walkEval.getStart();
        };
        // With a dive lattice, the body position is snapped onto the lattice grid and returned if
        // it swims there. This runs before the null test, so a water start can succeed even when
        // the evaluator found nothing.
        if (this.startMode == MoveMode.WATER && this.waterLattice != null) {
            final int x = BodyFit.node(this.bodyAt.x, this.fit.cells());
            final int y = Mth.floor(this.bodyAt.y);
            final int z = BodyFit.node(this.bodyAt.z, this.fit.cells());
            if (this.waterLattice.swims(x, y, z)) return new NavNode(x, y, z, MoveMode.WATER);
        }
        if (found == null) return null;
        return switch (this.startMode) {
            case AIR -> airStart(found.x, found.y, found.z);
            case WATER -> new NavNode(found.x, found.y, found.z, MoveMode.WATER);
            // A standable hit keeps the start mode. Otherwise the seven cells within Manhattan
            // distance 1 are tried, and any fallback node found there is always GROUND.
            default -> this.walkEval.groundStandable(found.x, found.y, found.z) ? new NavNode(found.x, found.y, found.z, this.startMode) : standableInBall(new BlockPos(found.x, found.y, found.z), 1);
        };
    }

    /// Snaps the airborne start onto a dry-fitting cell: the evaluator's found cell first,
    /// then its eight horizontal neighbours. Null if none of them fits the body.
    private @Nullable NavNode airStart(final int x, final int y, final int z) {
        // Ring 0 tests only the found cell. Ring 1 keeps the cells whose larger offset is exactly
        // 1: the eight cells around it, with (0,0) skipped.
        for (int ring = 0; ring <= 1; ring++) {
            for (int dx = -ring; dx <= ring; dx++)
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    if (this.fit.fitsDry(x + dx, y, z + dz)) return new NavNode(x + dx, y, z + dz, MoveMode.AIR);
                }
        }
        return null;
    }

    @Override
    public int arrivalCells() {
        // The body's radius in cells, as reported by BodyFit.
        return this.fit.radius();
    }

    @Override
    public boolean reachedHorizon() {
        return this.horizon;
    }

    @Override
    public Boolean goalStandable(final BlockPos goal, final int accuracy) {
        // Boxed true or false, depending on whether any standable node lies near the goal.
        return standableInBall(goal, accuracy) != null;
    }

    /// The first in-bounds ground-standable node within Manhattan distance `accuracy` of `goal`, or null.
    private @Nullable NavNode standableInBall(final BlockPos goal, final int accuracy) {
        // Walks an octahedron, lowest layer first: each dy leaves accuracy-|dy| to split between
        // dx and dz. For accuracy 1 that gives (0,-1,0), then the five cells of the middle layer,
        // then (0,1,0). Out-of-bounds cells are skipped without setting horizon.
        for (int dy = -accuracy; dy <= accuracy; dy++) {
            final int budget = accuracy - Math.abs(dy);
            for (int dx = -budget; dx <= budget; dx++) {
                final int rest = budget - Math.abs(dx);
                for (int dz = -rest; dz <= rest; dz++) {
                    final int x = goal.getX() + dx;
                    final int y = goal.getY() + dy;
                    final int z = goal.getZ() + dz;
                    if (!inBounds(x, y, z)) continue;
                    if (this.walkEval.groundStandable(x, y, z)) return new NavNode(x, y, z, MoveMode.GROUND);
                }
            }
        }
        return null;
    }

    /// Floods every same-mode node reachable from a standable node near the goal and returns
    /// the count, or -1 once it reaches `budget`. Returns -2 when no standable node is near
    /// the goal. The horizon flag is left as it was before the flood.
    @Override
    public int goalPocket(final BlockPos goal, final int accuracy, final int budget) {
        // The seed is always a GROUND node, so the flood follows ground neighbours only.
        final NavNode seed = standableInBall(goal, accuracy);
        if (seed == null) return -2;
        // sameModeNeighbors sets horizon while flooding, so the value is saved here and restored
        // below.
        final boolean horizonBefore = this.horizon;
        final HashSet<NavNode> seen = new HashSet<>();
        final ArrayDeque<NavNode> frontier = new ArrayDeque<>();
        seen.add(seed);
        frontier.add(seed);
        int result;
        while (true) {
            // The size is tested before polling, so a pocket of exactly budget nodes returns -1.
            // With budget 1 the seed alone already triggers -1.
            if (seen.size() >= budget) {
                result = -1;
                break;
            }
            final NavNode node = frontier.poll();
            if (node == null) {
                result = seen.size();
                break;
            }
            for (final var nb : sameModeNeighbors(node)) {
                // seen.add rejects duplicates through NavNode equality, so each node is queued at
                // most once.
                if (seen.add(nb.to())) frontier.add(nb.to());
            }
        }
        this.horizon = horizonBefore;
        return result;
    }

    @Override
    public int band() {
        // Zero when the mob cannot fly.
        return this.lattice == null ? 0 : this.lattice.band();
    }

    @Override
    public @Nullable NavNode landingColumn(final NavNode from, final BlockPos goal) {
        if (this.lattice == null) return null;
        final int x = goal.getX(), y = goal.getY(), z = goal.getZ();
        final int step = this.lattice.step();
        // Clamps from.y into [goal y, goal y + band], then rounds down onto from's vertical
        // lattice phase and steps up once if that falls below the goal. Example: goal y 64, band
        // 6, from.y 80, step 4: top 70, floorMod(-10,4)=2 gives 68, which stays above 64.
        int top = Math.max(y, Math.min(y + this.lattice.band(), from.y()));
        top -= Math.floorMod(top - from.y(), step);
        if (top < y) top += step;
        // Sums the horizontal distance from the goal to the nearest lattice column in x and z. The
        // column is rejected when that sum exceeds the air arrival accuracy.
        final int off = offLattice(x - from.x(), step) + offLattice(z - from.z(), step);
        if (off > MoveTuning.accuracy(MoveMode.AIR, arrivalCells())) return null;
        final int head = top + this.fit.height() - 1;
        // Both the goal cell and the head cell at top must be in bounds. Unlike other queries,
        // this one leaves horizon untouched.
        if (!inBounds(x, y, z) || !inBounds(x, head, z)) return null;
        if (!this.walkEval.groundStandable(x, y, z)) return null;
        return this.fit.columnClear(x, y, head, z) ? new NavNode(x, top, z, MoveMode.AIR) : null;
    }

    /**
     * Distance to the nearest multiple of step in either direction. For delta -3 and step 4,
     * floorMod gives 1 and the result is min(1,3)=1.
     */
    private static int offLattice(final int delta, final int step) {
        final int m = Math.floorMod(delta, step);
        return Math.min(m, step - m);
    }

    @Override
    public boolean segmentClear(final NavNode from, final NavNode to) {
        // Straight segments are judged only between two water nodes, using the water lattice, or
        // between two air nodes, using the air lattice. Any other pair returns false.
        if (from.mode() == MoveMode.WATER && to.mode() == MoveMode.WATER) return this.waterLattice != null && this.waterLattice.segmentClear(from, to);
        if (this.lattice == null) return false;
        if (from.mode() == MoveMode.AIR && to.mode() == MoveMode.AIR) return this.lattice.segmentClear(from, to);
        return false;
    }

    /**
     * Inclusive on all six faces of the search box.
     */
    private boolean inBounds(final int x, final int y, final int z) {
        return x >= this.min.getX() && x <= this.max.getX()
                && y >= this.min.getY() && y <= this.max.getY()
                && z >= this.min.getZ() && z <= this.max.getZ();
    }

    @Override
    public List<NavSolver.Neighbor> sameModeNeighbors(final NavNode node) {
        return switch (node.mode()) {
            // nodeAt fetches the evaluator's node for this position, getNeighbors fills the
            // buffer, and mode converts the first count entries.
            case GROUND -> mode(this.walkEval.getNeighbors(this.buffer, this.walkEval.nodeAt(node.x(), node.y(), node.z())), node);
            case WATER -> {
                if (this.swimEval == null) yield List.of();
                // With diving enabled, lattice moves come first and the evaluator's surface-swim
                // moves are appended after them. Lattice moves keep their own costs and get no
                // support malus.
                if (this.waterLattice != null) {
                    final List<NavSolver.Neighbor> water = new ArrayList<>();
                    for (final var nb : this.waterLattice.neighbors(node)) {
                        if (!inBounds(nb.to().x(), nb.to().y(), nb.to().z())) { this.horizon = true; continue; }
                        water.add(nb);
                    }
                    final int surface = this.swimEval.getNeighbors(this.buffer, this.swimEval.nodeAt(node.x(), node.y(), node.z()));
                    water.addAll(mode(surface, node));
                    yield water;
                }
                yield mode(this.swimEval.getNeighbors(this.buffer, this.swimEval.nodeAt(node.x(), node.y(), node.z())), node);
            }
            case AIR -> {
                if (this.lattice == null) yield List.of();
                final List<NavSolver.Neighbor> air = new ArrayList<>();
                for (final var nb : this.lattice.neighbors(node)) {
                    if (!inBounds(nb.to().x(), nb.to().y(), nb.to().z())) { this.horizon = true; continue; }
                    air.add(nb);
                }
                yield air;
            }
            // Climbing has no neighbours here.
            case CLIMB -> List.of();
            default -> List.of();
        };
    }

    /// Turns the first `count` evaluator nodes in the buffer into typed [NavSolver.Neighbor]s,
    /// dropping impossible and negative-malus nodes and flagging off-bounds targets as a
    /// horizon cut. Ground neighbours get an extra malus when unsupported.
    private List<NavSolver.Neighbor> mode(final int count, final NavNode node) {
        final List<NavSolver.Neighbor> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            final Node nb = this.buffer[i];
            // Impossible and negative-malus nodes are dropped before the bounds test, so only
            // otherwise usable neighbours can set horizon.
            if (BodyFit.isImpossible(nb.costMalus)) continue;
            if (nb.costMalus < 0.0F) continue;
            if (!inBounds(nb.x, nb.y, nb.z)) { this.horizon = true; continue; }
            float malus = nb.costMalus;
            // node.mode() is both the source mode and the neighbour's mode. Only ground steps pay
            // the support malus.
            if (node.mode() == MoveMode.GROUND) malus += supportMalus(nb);
            out.add(new NavSolver.Neighbor(new NavNode(nb.x, nb.y, nb.z, node.mode()), malus));
        }
        return out;
    }

    private float supportMalus(final Node nb) {
        // Adds 2.5 when BodyFit reports no floor under the cell, so a neighbour with costMalus 0
        // ends up costing 2.5.
        return this.fit.floorAt(nb.x, nb.y, nb.z) ? 0.0F : 2.5F;
    }

    @Override
    public @Nullable NavNode transitionTarget(final NavNode node, final ModeTransition transition) {
        // Maps each transition to its single target builder.
        return switch (transition) {
            case TAKEOFF -> takeoff(node);
            case LAND -> land(node);
            case WATER_ENTER -> waterEnter(node);
            case WATER_EXIT -> waterExit(node);
            case SPLASH_DOWN -> splashDown(node);
            // Climbing transitions have no target here.
            case CLIMB_ON, CLIMB_OFF -> null;
        };
    }

    @Override
    public List<NavNode> transitionTargets(final NavNode node, final ModeTransition transition) {
        // With a lattice, climbing straight out is preferred. An in-place launch is added only
        // when there is no climb-out, or when the lattice reports a drop beside the node. Ledge
        // launches follow, so at most six targets are produced: climb-out, in place and four
        // edges.
        if (transition == ModeTransition.TAKEOFF && this.lattice != null) {
            final List<NavNode> targets = new ArrayList<>(6);
            final NavNode here = takeoff(node);
            final NavNode out = climbOut(node);
            if (out == null) {
                if (here != null) targets.add(here);
            } else {
                targets.add(out);
                if (here != null && this.lattice.besideDrop(node.x(), node.y(), node.z())) targets.add(here);
            }
            ledgeLaunches(node, targets);
            return targets;
        }
        // Without an air lattice, or for other transitions, the interface's default is used.
        return NavSolver.NeighborSource.super.transitionTargets(node, transition);
    }

    /// Adds an air node one step out in each horizontal direction where the body fits dry
    /// and the two blocks below are clear, skipping duplicates.
    private void ledgeLaunches(final NavNode node, final List<NavNode> targets) {
        for (final Direction dir : Direction.Plane.HORIZONTAL) {
            final int x = node.x() + dir.getStepX(), z = node.z() + dir.getStepZ();
            // The column from two below the feet up to the body height must be inside the box;
            // otherwise horizon is set and that direction is skipped.
            if (!inBounds(x, node.y() - 2, z) || !inBounds(x, node.y() + this.fit.height(), z)) {
                this.horizon = true;
                continue;
            }
            if (!(this.fit.fitsDry(x, node.y(), z) && this.fit.clearBelow(x, node.y(), z, 2))) continue;
            final NavNode edge = new NavNode(x, node.y(), z, MoveMode.AIR);
            if (!targets.contains(edge)) targets.add(edge);
        }
    }

    /// Launching in place: the column must be clear from one above the feet to the takeoff
    /// ceiling ([TakeoffTransition#headroomTop]).
    private @Nullable NavNode takeoff(final NavNode node) {
        // Only the ceiling cell is bounds-tested. The returned node has the same coordinates, now
        // in AIR mode.
        final int ceiling = node.y() + this.headroomTop;
        if (!inBounds(node.x(), ceiling, node.z())) {
            this.horizon = true;
            return null;
        }
        if (!this.fit.columnClear(node.x(), node.y() + 1, ceiling, node.z())) return null;
        return new NavNode(node.x(), node.y(), node.z(), MoveMode.AIR);
    }

    /// Climbing straight up by the lattice band: the column from one above the foot to the
    /// head at the band's top must be clear.
    private @Nullable NavNode climbOut(final NavNode node) {
        // Dereferences the lattice without a null check, so this must only be called from
        // transitionTargets after it has confirmed a lattice exists.
        final int top = node.y() + this.lattice.band();
        final int head = top + this.fit.height() - 1;
        if (!inBounds(node.x(), head, node.z())) {
            this.horizon = true;
            return null;
        }
        if (!this.fit.columnClear(node.x(), node.y() + 1, head, node.z())) return null;
        return new NavNode(node.x(), top, node.z(), MoveMode.AIR);
    }

    private @Nullable NavNode land(final NavNode node) {
        // Scanning stops at the world bottom or at the search box's floor, whichever is higher.
        final int floor = Math.max(this.region.getMinBuildHeight(), this.min.getY());
        for (int y = node.y() - 1; y >= floor; y--) {
            this.scan.set(node.x(), y, node.z());
            // Fluid on the way down means no landing; reaching water is handled by splashDown
            // instead.
            if (!region.getFluidState(this.scan).isEmpty()) return null;
            if (!region.getBlockState(this.scan).getCollisionShape(region, this.scan).isEmpty()) {
                final int stand = y + 1;
                // The column from the standing cell up to the node's own height must be clear, and
                // the first solid block hit decides the landing spot.
                if (!this.fit.columnClear(node.x(), stand, node.y(), node.z())) return null;
                if (!this.walkEval.groundStandable(node.x(), stand, node.z())) return null;
                return new NavNode(node.x(), stand, node.z(), MoveMode.GROUND);
            }
        }
        // Horizon is set only when the search box, not the world bottom, ended the scan. Example:
        // box floor 40 and build floor -64 gives 40 > -64, so horizon.
        if (floor > this.region.getMinBuildHeight()) this.horizon = true;
        return null;
    }

    private @Nullable NavNode waterEnter(final NavNode node) {
        if (this.swimEval == null) return null;
        // Enters water in place, provided a swim evaluator exists and the body fits wet in that
        // cell.
        if (!this.fit.fitsWet(node.x(), node.y(), node.z())) return null;
        return new NavNode(node.x(), node.y(), node.z(), MoveMode.WATER);
    }

    private @Nullable NavNode waterExit(final NavNode node) {
        for (final Direction dir : Direction.Plane.HORIZONTAL) {
            final int bx = node.x() + dir.getStepX(), bz = node.z() + dir.getStepZ();
            // Only the neighbour at node height is bounds-tested; the standing cell one above it
            // is not.
            if (!inBounds(bx, node.y(), bz)) { this.horizon = true; continue; }
            this.scan.set(bx, node.y(), bz);
            // A side cell with a collision shape can be climbed onto. The first direction in
            // Direction.Plane.HORIZONTAL order whose top is standable wins.
            if (region.getBlockState(this.scan).getCollisionShape(region, this.scan).isEmpty()) continue;
            final int stand = node.y() + 1;
            if (!this.walkEval.groundStandable(bx, stand, bz)) continue;
            return new NavNode(bx, stand, bz, MoveMode.GROUND);
        }
        return null;
    }

    private @Nullable NavNode splashDown(final NavNode node) {
        if (this.swimEval == null) return null;
        for (int i = 0; i <= SPLASH_REACH; i++) {
            final int y = node.y() - i;
            if (!inBounds(node.x(), y, node.z())) { this.horizon = true; return null; }
            this.scan.set(node.x(), y, node.z());
            // The first fluid cell found going down is the target. When it lies below the node,
            // the air above it up to the node must be clear; when the node itself is in fluid,
            // only the wet fit is checked.
            if (!region.getFluidState(this.scan).isEmpty()) {
                if (i > 0 && !this.fit.columnClear(node.x(), y + 1, node.y(), node.z())) return null;
                if (!this.fit.fitsWet(node.x(), y, node.z())) return null;
                return new NavNode(node.x(), y, node.z(), MoveMode.WATER);
            }
        }
        // No fluid within reach gives null without setting horizon.
        return null;
    }

}
