package net.lannefen.liberanimalium.fauna.move;

import java.util.Map;

import net.lannefen.liberanimalium.fauna.api.MoveMode;

/**
 * The tuning of cross-mode movement: mode transition costs, air penalties, lattice spacing,
 * arrival margins and the glide profile.
 */
public final class MoveTuning {

    /**
     * The multiplier by which air cost is kept at or above ground cost.
     */
    public static final float AIR_GROUND_PENALTY = 1.25f;

    private static final float HAZARD_AIR_MARGIN = 2.0F;

    /**
     * The planning cost of one takeoff transition.
     */
    public static final float TAKEOFF_COST = 8.0f;

    /**
     * The planning cost of one landing transition.
     */
    public static final float LAND_COST = 8.0f;

    /**
     * The multiplier on the air factor for the part of a landing's distance beyond the low band.
     */
    public static final float LAND_DROP_STEEPNESS = (float) (2.0 * Math.sqrt(2.0));

    /**
     * The number of lattice steps of sky clearance.
     */
    public static final int SKY_CLEARANCE_STEPS = 4;

    /**
     * The cruise ceiling as a multiple of the sky clearance.
     */
    public static final int CRUISE_CEILING_MULTIPLE = 2;

    /**
     * The planning cost of stepping into water. Cheaper than a takeoff.
     */
    public static final float WATER_ENTER_COST = 4.0f;

    /**
     * The planning cost of stepping back out of water. The mirror of
     * {@link #WATER_ENTER_COST}.
     */
    public static final float WATER_EXIT_COST = 4.0f;

    /**
     * The planning cost of a splash-down transition.
     */
    public static final float SPLASH_DOWN_COST = 6.0f;

    /**
     * The planning cost of a climb-on transition.
     */
    public static final float CLIMB_ON_COST = 5.0f;

    /**
     * The planning cost of a climb-off transition, the mirror of
     * {@link #CLIMB_ON_COST}.
     */
    public static final float CLIMB_OFF_COST = 5.0f;

    /**
     * The cap on nodes a search may expand.
     */
    public static final int NODE_CAP = 5000;

    /**
     * The padding in blocks captured around the requested bounds.
     */
    public static final int SNAPSHOT_PAD = 24;

    /**
     * The smallest search range.
     */
    public static final float MIN_RANGE = 64.0F;

    /**
     * The detour allowed for a crow-flight range, {@link #DETOUR_FACTOR} times the range.
     */
    public static float detourAllowance(float crowFlightRange) {
        // The minimum range of 64 allows a detour of 160.
        return crowFlightRange * DETOUR_FACTOR;
    }

    /**
     * The tolerated detour as a multiple of the crow-flight range.
     */
    private static final float DETOUR_FACTOR = 2.5F;

    /**
     * The cost penalty for an unsupported centre of a transition.
     */
    public static final float UNSUPPORTED_CENTRE_MALUS = 2.5f;

    /**
     * The minimum segment length in blocks.
     */
    public static final double MIN_SEGMENT = 5.0;

    /**
     * The ceiling on segmentation splits.
     */
    public static final int MAX_SEGMENTS = 6;

    /**
     * How close to a waypoint the body must arrive before it counts as reached.
     */
    public static final double ARRIVAL_MARGIN = 0.5;

    /**
     * The spacing of the aerial lattice, in blocks: the body width rounded up, but never below
     * {@link #AIR_LATTICE_MIN_SPACING}.
     */
    public static int airLatticeStep(double bodyWidth) {
        // Width 0.6 gives 2, and width 2.4 gives 3.
        return Math.max(AIR_LATTICE_MIN_SPACING, (int) Math.ceil(bodyWidth));
    }

    /**
     * The floor under the lattice spacing.
     */
    public static final int AIR_LATTICE_MIN_SPACING = 2;

    /**
     * How close to an interior air waypoint the body must arrive, a fraction of the lattice step.
     */
    public static double aerialArrivalReach(double bodyWidth) {
        // A step of 2 gives a reach of 1.2 blocks.
        return AERIAL_ARRIVAL_FRACTION * airLatticeStep(bodyWidth);
    }

    /**
     * The fraction of the lattice step inside which an interior air waypoint counts as arrived.
     */
    private static final double AERIAL_ARRIVAL_FRACTION = 0.6;

    /**
     * The arrival margin for surface waypoints.
     */
    public static final double SURFACE_ARRIVAL_MARGIN = 2.0;

    /**
     * How many blocks below a waypoint the body may be and still reach it.
     */
    public static final double STEP_DOWN_TOLERANCE = 2.0;

    /**
     * The lookahead distance: this many arrival margins past half the body's width.
     */
    public static double lookahead(double bodyWidth) {
        // Width 1 gives 2 × (0.5 + 0.5) = 2 blocks.
        return LOOKAHEAD_ARRIVALS * (bodyWidth * 0.5 + ARRIVAL_MARGIN);
    }

    /**
     * Half the body's width.
     */
    public static double cornerClearance(double bodyWidth) {
        return bodyWidth * 0.5;
    }

    private static final double LOOKAHEAD_ARRIVALS = 2.0;

    public static final double SHARP_CORNER_DOT = 0.35;

    public static final double STRAIGHT_SEGMENT_DOT = 0.85;

    public static final double LOS_RAY_ELEVATION = 0.5;

    public static final int SOLVE_BUDGET_TICKS = 60;

    public static final int STUCK_WINDOW_TICKS = 80;

    public static final double STUCK_MIN_DISPLACEMENT = 2.5;

    public static final int STUCK_REPLANS = 2;

    public static float transitionTravel(ModeTransition transition, float distance, float airFactor, float intoFactor) {
        // With band 0 and a low factor of 0, a landing is priced wholly at the steep rate, and a
        // takeoff at distance times intoFactor when that factor is non-negative.
        return transitionTravel(transition, distance, airFactor, intoFactor, 0.0F, 0);
    }

    public static float transitionTravel(
            ModeTransition transition,
            float distance,
            float airFactor,
            float intoFactor,
            float lowAirFactor,
            int band
    ) {
        // The switch has no default, so a new ModeTransition constant fails to compile until both
        // switches price it.
        return switch (transition) {
            // A takeoff is priced at the greater of the target factor and the low air factor.
            case TAKEOFF -> distance * Math.max(intoFactor, lowAirFactor);
            // The first band blocks cost at least the low air factor, and the rest cost the air
            // factor times 2√2. Distance 10, band 4, air 1, low 1.25 gives 4 × 1.25 + 6 × 2.83 ≈
            // 21.97.
            case LAND -> Math.min(distance, band) * Math.max(airFactor, lowAirFactor)
                    + Math.max(0.0F, distance - band) * airFactor * LAND_DROP_STEEPNESS;
            case WATER_ENTER,
                 WATER_EXIT,
                 SPLASH_DOWN,
                 CLIMB_ON,
                 CLIMB_OFF -> distance * intoFactor;
        };
    }

    /**
     * The flat planning cost of one transition kind.
     */
    public static float transitionCost(ModeTransition transition) {
        return switch (transition) {
            case TAKEOFF -> TAKEOFF_COST;
            case LAND -> LAND_COST;
            case WATER_ENTER -> WATER_ENTER_COST;
            case WATER_EXIT -> WATER_EXIT_COST;
            case SPLASH_DOWN -> SPLASH_DOWN_COST;
            case CLIMB_ON -> CLIMB_ON_COST;
            case CLIMB_OFF -> CLIMB_OFF_COST;
        };
    }

    public static float hazardMalus(float authored) {
        // Negative values pass through unchanged, and the rest are raised to the 0.5 floor, so 0
        // and 0.2 both become 0.5. NaN passes through Math.max as NaN.
        if (authored < 0) {
            return authored;
        }
        return Math.max(authored, minHazardMalus());
    }

    public static float minHazardMalus() {
        return 0.5F;
    }

    /**
     * The slope of the dive leg, tan of 50 degrees.
     */
    public static final double DIVE_SLOPE = Math.tan(Math.toRadians(50));

    /**
     * The slope of the glide leg, tan of 20 degrees.
     */
    public static final double GLIDE_SLOPE = Math.tan(Math.toRadians(20));

    /**
     * The height the flare point holds over the touchdown point.
     */
    public static final double FLARE_HEIGHT = 3;

    public static final double FLARE_RUNWAY = 2.5;

    public static final int CLOSED_GOAL_TICKS = 40;

    public static final int CLOSED_GOAL_SLOP = 4;

    public static final int DOOR_LOOKAHEAD_NODES = 4;

    public static final double DOOR_THREAD_BLOCKS = 3;

    public static final double DOOR_THREAD_LATERAL = 1.0;

    public static final double DOOR_LINE_TOLERANCE = 0.05;

    public static final double HOP_REACH = 1.0;

    public static final double INVALIDATE_RANGE = 8.0;

    public static final int GROUND_BREAK_BUDGET_TICKS = 40;

    public static final int LANDING_ATTEMPTS = 3;

    public static double doorAlignLookahead(double bodyWidth) {
        return bodyWidth * 0.5 + 0.2;
    }

    public static int accuracy(MoveMode mode, int arrivalCells) {
        // Negative counts clamp to zero, and any mode but ground gets one extra cell, so 2 gives 2
        // on ground and 3 otherwise.
        final int body = Math.max(0, arrivalCells);
        return mode == MoveMode.GROUND ? body : body + 1;
    }

    public static double airCrossingDistance(final float airCost, final float bias) {
        // At or below zero the crossing distance is unbounded. An airCost of 1 and a bias of 0.5
        // give 16 / 0.5 = 32 blocks.
        final double denominator = 1.0 - airCost * bias;
        if (denominator <= 0) {
            return Double.MAX_VALUE;
        }
        return 16.0 / denominator;
    }

    private MoveTuning() {
    }

    public static int cruiseCeiling(double bodyWidth) {
        // Width 1 gives a step of 2, a clearance of 8 and a ceiling of 16 blocks.
        return skyClearance(bodyWidth) * CRUISE_CEILING_MULTIPLE;
    }

    public static void orderModeCosts(Map<MoveMode, Float> costs) {
        Float ground = costs.get(MoveMode.GROUND);
        Float air = costs.get(MoveMode.AIR);
        // Missing or non-finite costs leave the map as it is.
        if (ground == null || air == null || !Float.isFinite(ground) || !Float.isFinite(air)) {
            return;
        }

        // Air may not undercut ground times the penalty. Ground 2 and air 2 becomes 2.5, while air
        // 3 stays.
        costs.put(MoveMode.AIR, Math.max(air, ground * AIR_GROUND_PENALTY));
    }

    public static int skyClearance(double bodyWidth) {
        return airLatticeStep(bodyWidth) * SKY_CLEARANCE_STEPS;
    }

    public static float lowAirFactor(float groundFactor) {
        // This is the same 1.25 multiplier that orderModeCosts enforces between air and ground.
        return groundFactor * AIR_GROUND_PENALTY;
    }
}
