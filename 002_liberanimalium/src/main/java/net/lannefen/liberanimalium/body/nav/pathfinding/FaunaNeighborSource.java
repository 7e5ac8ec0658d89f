/*
 * Supplies a navigation solver with nodes for one mob inside the inclusive box min..max: the start
 * node, neighbours within one movement mode, goal checks, and targets for switching between
 * ground, air and water. Ground moves come from the walk evaluator. Swimming comes from the swim
 * evaluator and, for divers, also from the water lattice. Flight comes from the air lattice, and
 * all of these share one BodyFit for the body envelope. Every probe that would leave the box sets
 * the horizon flag that reachedHorizon reports. The constructor prepares the evaluators on the
 * region, and done() releases them once the search ends.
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

public final class FaunaNeighborSource implements NavSolver.NeighborSource {
    // How far below a node a splash-down looks for water; the scan probes offsets 0..SPLASH_REACH.
    private static final int SPLASH_REACH = 8;

    private final FaunaWalkNodeEvaluator walkEval;
    /**
     * Present only when the mob can fly; each use checks for null and falls back to the walk
     * evaluator or skips it.
     */
    private final @Nullable FaunaFlyNodeEvaluator flyEval;
    /**
     * Built only for flyers; without it band() is 0, and air neighbours, landing columns and air
     * segments all come back empty or refused.
     */
    private final @Nullable AirLattice lattice;
    private final @Nullable SwimNodeEvaluator swimEval;
    /**
     * Present only for swimmers that can also dive; it adds lattice water moves and lets start()
     * begin in the body's own cell.
     */
    private final @Nullable WaterLattice waterLattice;
    /**
     * Point the start node is derived from; each evaluator also receives it through startAt.
     */
    private final Vec3 bodyAt;
    private final PathNavigationRegion region;
    private final MoveMode startMode;
    private final BlockPos min;
    private final BlockPos max;
    /**
     * Set whenever a probe is cut off by the box edge; it is only lowered by goalPocket restoring
     * the value it had before its flood.
     */
    private boolean horizon;
    private final BodyFit fit;  // Body envelope, shared with the lattices.
    private final int headroomTop; // Offset from a node to the top of the take-off clearance column.
    /**
     * Scratch array the evaluators write neighbours into; each getNeighbors call overwrites it, so
     * entries are turned into NavNodes before the next call.
     */
    private final Node[] buffer = new Node[32];
    /**
     * Reused block position for world lookups in land, waterExit and splashDown.
     */
    private final BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();

    /**
     * Delegates with canDive false, so no water lattice is built.
     */
    public FaunaNeighborSource(Mob mob, PathNavigationRegion region, BlockPos min, BlockPos max,
                               MoveMode startMode, boolean canFly, boolean canSwim, boolean opensDoors,
                               double hopHeight, Map<PathType, Float> hazards) {
        this(mob, region, min, max, startMode, canFly, canSwim, false, opensDoors, hopHeight, hazards);
    }

    /**
     * Delegates with the mob's current position as the start point.
     */
    public FaunaNeighborSource(Mob mob, PathNavigationRegion region, BlockPos min, BlockPos max,
                               MoveMode startMode, boolean canFly, boolean canSwim, boolean canDive,
                               boolean opensDoors, double hopHeight, Map<PathType, Float> hazards) {
        this(mob, region, min, max, startMode, canFly, canSwim, canDive, opensDoors, hopHeight, hazards, mob.position());
    }

    public FaunaNeighborSource(Mob mob, PathNavigationRegion region, BlockPos min, BlockPos max,
                               MoveMode startMode, boolean canFly, boolean canSwim, boolean canDive,
                               boolean opensDoors, double hopHeight, Map<PathType, Float> hazards, Vec3 bodyAt) {
        this.region = region;
        this.min = min;
        this.max = max;
        this.startMode = startMode;
        this.fit = new BodyFit(region, mob.getBbWidth(), mob.getBbHeight());
        // Take-off clearance depends on the body height and on the headroom looked up for the mob
        // through SpeciesAssets.
        this.headroomTop = TakeoffTransition.headroomTop(mob.getBbHeight(),
            TakeoffTransition.headroom(SpeciesAssets.hostOf(mob)));
        // Hazard costs are written onto the mob itself, so they stay set on it after this source
        // is gone and feed the malus lookups the evaluators and groundStandable make.
        for (Map.Entry<PathType, Float> entry : hazards.entrySet()) {
            mob.setPathfindingMalus(entry.getKey(), entry.getValue());
        }
        this.walkEval = new FaunaWalkNodeEvaluator();
        this.walkEval.setHopHeight(hopHeight);
        // Each evaluator is prepared on the region before its start point is set; getStart later
        // reads that point.
        prepare(this.walkEval, region, mob, opensDoors);
        this.walkEval.startAt(bodyAt);
        this.flyEval = canFly ? new FaunaFlyNodeEvaluator() : null;
        if (this.flyEval != null) { prepare(this.flyEval, region, mob, opensDoors); this.flyEval.startAt(bodyAt); }
        this.lattice = canFly ? new AirLattice(this.fit, mob.getBbWidth()) : null;
        this.swimEval = canSwim ? new SwimNodeEvaluator() : null;
        if (this.swimEval != null) { prepare(this.swimEval, region, mob, opensDoors); this.swimEval.startAt(bodyAt); }
        this.waterLattice = canSwim && canDive ? new WaterLattice(this.fit, mob.getBbWidth()) : null;
        this.bodyAt = bodyAt;
    }

    private static void prepare(NodeEvaluator eval, PathNavigationRegion region, Mob mob, boolean opensDoors) {
        // Door cells always count as passable, opening closed doors follows opensDoors, and
        // floating is always enabled.
        eval.setCanPassDoors(true);
        eval.setCanOpenDoors(opensDoors);
        eval.setCanFloat(true);
        eval.prepare(region, mob);
    }

    /**
     * Releases the evaluators' per-search state; evaluators that were not built are skipped.
     */
    public void done() {
        this.walkEval.done();
        if (this.flyEval != null) this.flyEval.done();
        if (this.swimEval != null) this.swimEval.done();
    }

    @Override
    public @Nullable NavNode start() {
        // Takes the start from the evaluator for the start mode, falling back to the walk
        // evaluator when that one was not built; the node still carries startMode.
        Node s = switch (this.startMode) {
            case AIR -> this.flyEval != null ? this.flyEval.getStart() : this.walkEval.getStart();
            case WATER -> this.swimEval != null ? this.swimEval.getStart() : this.walkEval.getStart();
            default -> this.walkEval.getStart();
        };
        // A diver starts from its own cell when the water lattice finds it swimmable.
        if (this.startMode == MoveMode.WATER && this.waterLattice != null) {
            // Floors the body position to its cell, e.g. (10.7, 63.2, -0.5) gives (10, 63, -1).
            int x = Mth.floor(this.bodyAt.x);
            int y = Mth.floor(this.bodyAt.y);
            int z = Mth.floor(this.bodyAt.z);
            if (this.waterLattice.swims(x, y, z)) return new NavNode(x, y, z, MoveMode.WATER);
        }
        // Without a start node from the evaluator the search has no start.
        return s == null ? null : new NavNode(s.x, s.y, s.z, this.startMode);
    }

    @Override
    public int arrivalCells() {
        // Arrival tolerance in cells equals the body's footprint radius.
        return this.fit.radius();
    }

    @Override
    public boolean reachedHorizon() {
        return this.horizon;
    }

    // Whether any standable ground cell lies within the goal ball.
    @Override
    public Boolean goalStandable(BlockPos goal, int accuracy) {
        return standableInBall(goal, accuracy) != null;
    }

    // The first in-bounds standable ground cell within Manhattan distance accuracy of the goal,
    // or null when none qualifies.
    private @Nullable NavNode standableInBall(BlockPos goal, int accuracy) {
        // Scans the octahedron |dx|+|dy|+|dz| <= accuracy from the lowest layer up, so lower cells
        // win; accuracy 1 checks seven cells starting with the one below the goal, and a negative
        // accuracy checks none.
        for (int dy = -accuracy; dy <= accuracy; dy++) {
            int budget = accuracy - Math.abs(dy);
            for (int dx = -budget; dx <= budget; dx++) {
                int rest = budget - Math.abs(dx);
                for (int dz = -rest; dz <= rest; dz++) {
                    int x = goal.getX() + dx;
                    int y = goal.getY() + dy;
                    int z = goal.getZ() + dz;
                    // Cells outside the box are skipped without setting the horizon.
                    if (!inBounds(x, y, z)) continue;
                    if (this.walkEval.groundStandable(x, y, z)) {
                        return new NavNode(x, y, z, MoveMode.GROUND);
                    }
                }
            }
        }
        return null;
    }

    // Flood-fills same-mode neighbours from a standable seed near the goal. Returns -2 when
    // there is no seed, -1 when the pocket reaches the budget, otherwise the pocket size.
    @Override
    public int goalPocket(BlockPos goal, int accuracy, int budget) {
        // The seed is a GROUND node, so the flood follows walk neighbours only.
        NavNode seed = standableInBall(goal, accuracy);
        if (seed == null) return -2;
        boolean horizonBefore = this.horizon;
        HashSet<NavNode> seen = new HashSet<>();
        ArrayDeque<NavNode> frontier = new ArrayDeque<>();
        seen.add(seed);
        frontier.add(seed);
        int result;
        for (;;) {
            // The budget is tested before each expansion, so a pocket whose size reaches budget
            // reports -1: with budget 3, a three-cell pocket gives -1, and a budget of 1 or less
            // always does.
            if (seen.size() >= budget) { result = -1; break; }
            NavNode node = frontier.poll();
            if (node == null) { result = seen.size(); break; }
            for (NavSolver.Neighbor nb : sameModeNeighbors(node)) {
                // seen.add doubles as the visited test, so each cell enters the frontier once.
                if (seen.add(nb.to())) frontier.add(nb.to());
            }
        }
        // The flood's own bounds hits do not count toward the search horizon.
        this.horizon = horizonBefore;
        return result;
    }

    @Override
    public int band() {
        // Zero when the mob cannot fly.
        return this.lattice == null ? 0 : this.lattice.band();
    }

    @Override
    public @Nullable NavNode landingColumn(NavNode from, BlockPos goal) {
        if (this.lattice == null) return null;
        int x = goal.getX();
        int y = goal.getY();
        int z = goal.getZ();
        int step = this.lattice.step();
        // Aerial height over the goal column: at most one band above the goal and no higher
        // than the start, aligned to the start's lattice and kept at or above the goal.
        int top = Math.max(y, Math.min(y + this.lattice.band(), from.y()));
        // Snaps top down onto the start's lattice. With goal y 64, band 8, start y 70 and step 4,
        // min(72,70)=70 snaps to 70-(6 mod 4)=68. With start y 62, top 64 snaps to 62, below the
        // goal, so one step up gives 66.
        top -= Math.floorMod(top - from.y(), step);
        if (top < y) top += step;
        // Reject goals lying too far off the start's lattice for the arrival accuracy.
        int off = offLattice(x - from.x(), step) + offLattice(z - from.z(), step);
        if (off > MoveTuning.accuracy(MoveMode.AIR, arrivalCells())) return null;
        // Topmost cell the body occupies when hovering at top.
        int head = top + this.fit.height() - 1;
        // Both the goal cell and the hovering head must lie in the box; these misses do not set
        // the horizon.
        if (!inBounds(x, y, z) || !inBounds(x, head, z)) return null;
        // The goal cell itself must be standable ground.
        if (!this.walkEval.groundStandable(x, y, z)) return null;
        // The whole column from the goal cell up to the head must be clear for the descent; the
        // returned node sits at top in AIR mode.
        return this.fit.columnClear(x, y, head, z) ? new NavNode(x, top, z, MoveMode.AIR) : null;
    }

    /**
     * Distance from delta to the nearest multiple of step; with step 4, a delta of 5, 7 or -1
     * gives 1, and a delta of 6 gives 2.
     */
    private static int offLattice(int delta, int step) {
        int m = Math.floorMod(delta, step);
        return Math.min(m, step - m);
    }

    @Override
    public boolean segmentClear(NavNode from, NavNode to) {
        // Only same-mode water or air pairs can be straight segments; any mixed pair, or a mode
        // whose lattice was not built, is refused.
        if (from.mode() == MoveMode.WATER && to.mode() == MoveMode.WATER) {
            return this.waterLattice != null && this.waterLattice.segmentClear(from, to);
        }
        if (this.lattice == null) return false;
        if (from.mode() == MoveMode.AIR && to.mode() == MoveMode.AIR) {
            return this.lattice.segmentClear(from, to);
        }
        return false;
    }

    private boolean inBounds(int x, int y, int z) {
        // Bounds are inclusive on both ends.
        return x >= min.getX() && x <= max.getX() && y >= min.getY() && y <= max.getY() && z >= min.getZ() && z <= max.getZ();
    }

    @Override
    public List<NavSolver.Neighbor> sameModeNeighbors(NavNode node) {
        return switch (node.mode()) {
            case GROUND -> {
                // The walk evaluator resolves its cached node for the cell and fills buffer with
                // its neighbours, returning how many.
                int count = this.walkEval.getNeighbors(this.buffer, this.walkEval.nodeAt(node.x(), node.y(), node.z()));
                List<NavSolver.Neighbor> out = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    Node nb = this.buffer[i];
                    // Cells the evaluator barred or priced negative are no neighbours.
                    if (BodyFit.isImpossible(nb.costMalus) || nb.costMalus < 0.0f) continue;
                    // Out-of-box cells are dropped and mark the horizon.
                    if (!inBounds(nb.x, nb.y, nb.z)) { this.horizon = true; continue; }
                    // Ground cells without full floor support cost extra.
                    float malus = nb.costMalus;
                    if (node.mode() == MoveMode.GROUND) malus += supportMalus(nb);
                    out.add(new NavSolver.Neighbor(new NavNode(nb.x, nb.y, nb.z, node.mode()), malus));
                }
                yield out;
            }
            case AIR -> {
                if (this.lattice == null) yield List.of();
                List<NavSolver.Neighbor> air = new ArrayList<>();
                for (NavSolver.Neighbor nb : this.lattice.neighbors(node)) {
                    if (!inBounds(nb.to().x(), nb.to().y(), nb.to().z())) { this.horizon = true; continue; }
                    air.add(nb);
                }
                yield air;
            }
            case WATER -> {
                if (this.swimEval == null) yield List.of();
                // Divers take the water lattice's moves plus the swim evaluator's own neighbours.
                if (this.waterLattice != null) {
                    List<NavSolver.Neighbor> waterMove = new ArrayList<>();
                    for (NavSolver.Neighbor nb : this.waterLattice.neighbors(node)) {
                        if (!inBounds(nb.to().x(), nb.to().y(), nb.to().z())) { this.horizon = true; continue; }
                        waterMove.add(nb);
                    }
                    // The swim evaluator's cells are appended after the lattice moves, filtered
                    // the same way.
                    int count = this.swimEval.getNeighbors(this.buffer, this.swimEval.nodeAt(node.x(), node.y(), node.z()));
                    for (int i = 0; i < count; i++) {
                        Node nb = this.buffer[i];
                        if (BodyFit.isImpossible(nb.costMalus) || nb.costMalus < 0.0f) continue;
                        if (!inBounds(nb.x, nb.y, nb.z)) { this.horizon = true; continue; }
                        waterMove.add(new NavSolver.Neighbor(new NavNode(nb.x, nb.y, nb.z, MoveMode.WATER), nb.costMalus));
                    }
                    yield waterMove;
                }
                // Non-divers use only the swim evaluator's neighbours, filtered like ground cells
                // but without the support malus.
                int count = this.swimEval.getNeighbors(this.buffer, this.swimEval.nodeAt(node.x(), node.y(), node.z()));
                List<NavSolver.Neighbor> out = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    Node nb = this.buffer[i];
                    if (BodyFit.isImpossible(nb.costMalus) || nb.costMalus < 0.0f) continue;
                    if (!inBounds(nb.x, nb.y, nb.z)) { this.horizon = true; continue; }
                    out.add(new NavSolver.Neighbor(new NavNode(nb.x, nb.y, nb.z, MoveMode.WATER), nb.costMalus));
                }
                yield out;
            }
            default -> List.of();
        };
    }

    // Extra cost for a ground cell whose footprint lacks floor below it.
    private float supportMalus(Node nb) {
        // A ground step with no floor under its footprint costs 2.5 on top of the evaluator's
        // malus, so a malus of 1.0 becomes 3.5.
        return fit.floorAt(nb.x, nb.y, nb.z) ? 0.0f : 2.5f;
    }

    @Override
    public @Nullable NavNode transitionTarget(NavNode node, ModeTransition transition) {
        return switch (transition) {
            case TAKEOFF -> takeoff(node);
            case SPLASH_DOWN -> splashDown(node);
            case LAND -> land(node);
            case WATER_ENTER -> waterEnter(node);
            case WATER_EXIT -> waterExit(node);
            case CLIMB_ON, CLIMB_OFF -> null; // no climb transitions
        };
    }

    // A take-off offers the climb to the band top; the in-place lift-off is added beside a drop,
    // and is the only option when the climb is blocked.
    @Override
    public List<NavNode> transitionTargets(NavNode node, ModeTransition transition) {
        // Only take-offs for flyers get the multi-target choice; other transitions use the
        // interface's default.
        if (transition != ModeTransition.TAKEOFF || lattice == null) {
            return NavSolver.NeighborSource.super.transitionTargets(node, transition);
        }
        NavNode here = takeoff(node);
        NavNode out = climbOut(node);
        // If the climb is blocked, the result is the lift-off alone or nothing. If both are
        // possible and the cell is beside a drop, the climb comes first and then the lift-off.
        // Otherwise only the climb is returned, even when a lift-off would fit.
        if (out == null) return here == null ? List.of() : List.of(here);
        if (here != null && lattice.besideDrop(node.x(), node.y(), node.z())) return List.of(out, here);
        return List.of(out);
    }

    // Lifts off in place when the column up to the take-off headroom is clear.
    private @Nullable NavNode takeoff(NavNode node) {
        // Bounds are checked only at the ceiling, and clearance runs from the cell above the feet
        // up to it; the result is the same cell in AIR mode.
        int ceiling = node.y() + this.headroomTop;
        if (!inBounds(node.x(), ceiling, node.z())) { this.horizon = true; return null; }
        if (!this.fit.columnClear(node.x(), node.y() + 1, ceiling, node.z())) return null;
        return new NavNode(node.x(), node.y(), node.z(), MoveMode.AIR);
    }

    // Climbs straight up one lattice band when the body fits the whole column.
    private @Nullable NavNode climbOut(NavNode node) {
        // Called only when lattice is set. With band 8 and a body 2 high, top is y+8 and the head
        // y+9, so cells y+1..y+9 must be clear.
        int top = node.y() + this.lattice.band();
        int head = top + this.fit.height() - 1;
        if (!inBounds(node.x(), head, node.z())) { this.horizon = true; return null; }
        if (!this.fit.columnClear(node.x(), node.y() + 1, head, node.z())) return null;
        return new NavNode(node.x(), top, node.z(), MoveMode.AIR);
    }

    // Drops straight down to the first block with collision; fluid on the way cancels the landing.
    // Running out of the search box below marks the horizon.
    private @Nullable NavNode land(NavNode node) {
        // The scan stops at the box floor or the world's lowest build height, whichever is higher.
        int floor = Math.max(region.getMinBuildHeight(), min.getY());
        for (int y = node.y() - 1; y >= floor; y--) {
            scan.set(node.x(), y, node.z());
            if (!region.getFluidState(scan).isEmpty()) return null;
            if (!region.getBlockState(scan).getCollisionShape(region, scan).isEmpty()) {
                // E.g. from y 70 onto a block at 64, stand is 65 and cells 65..70 must fit the
                // body.
                int stand = y + 1;
                if (!this.fit.columnClear(node.x(), stand, node.y(), node.z())) return null;
                // The landing cell must be standable for the walk evaluator.
                if (!this.walkEval.groundStandable(node.x(), stand, node.z())) return null;
                return new NavNode(node.x(), stand, node.z(), MoveMode.GROUND);
            }
        }
        // Running out at the world floor is a plain miss; only the box floor sets the horizon.
        if (floor > region.getMinBuildHeight()) this.horizon = true;
        return null;
    }

    private @Nullable NavNode waterEnter(NavNode node) {
        if (this.swimEval == null) return null;
        // Enters water in the same cell, only if the body fits there wet.
        if (!this.fit.fitsWet(node.x(), node.y(), node.z())) return null;
        return new NavNode(node.x(), node.y(), node.z(), MoveMode.WATER);
    }

    // Steps onto the first horizontally adjacent solid block whose top is standable.
    private @Nullable NavNode waterExit(NavNode node) {
        // Directions are tried in the fixed horizontal order and the first qualifying one wins;
        // out-of-box sides mark the horizon, but the scan goes on.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            int bx = node.x() + dir.getStepX();
            int bz = node.z() + dir.getStepZ();
            if (!inBounds(bx, node.y(), bz)) { this.horizon = true; continue; }
            scan.set(bx, node.y(), bz);
            if (region.getBlockState(scan).getCollisionShape(region, scan).isEmpty()) continue;
            // The exit stands one cell above the water node, on top of the adjacent solid block.
            int stand = node.y() + 1;
            if (!this.walkEval.groundStandable(bx, stand, bz)) continue;
            return new NavNode(bx, stand, bz, MoveMode.GROUND);
        }
        return null;
    }

    // Looks down the node's column for the first fluid cell within SPLASH_REACH.
    private @Nullable NavNode splashDown(NavNode node) {
        if (this.swimEval == null) return null;
        // Checks nine cells, offsets 0..SPLASH_REACH, starting in the node's own cell; leaving the
        // box ends the whole scan with the horizon set.
        for (int i = 0; i <= SPLASH_REACH; i++) {
            int y = node.y() - i;
            if (!inBounds(node.x(), y, node.z())) { this.horizon = true; return null; }
            scan.set(node.x(), y, node.z());
            if (!region.getFluidState(scan).isEmpty()) {
                // The fall above the water must be clear: from node y 70 with water at 66, cells
                // 67..70 must be clear, and water in the node's own cell needs no check.
                if (i > 0 && !this.fit.columnClear(node.x(), y + 1, node.y(), node.z())) return null;
                // The body must fit in the water where it lands.
                if (!this.fit.fitsWet(node.x(), y, node.z())) return null;
                return new NavNode(node.x(), y, node.z(), MoveMode.WATER);
            }
        }
        return null;
    }

}
