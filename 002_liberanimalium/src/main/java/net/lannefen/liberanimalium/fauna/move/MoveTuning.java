/*
 * Holds movement and pathing tuning constants, plus helpers that turn a body width or cost factors
 * into derived sizes and costs. Width-based sizes build on airLatticeStep, and skyClearance and
 * cruiseCeiling scale it further. transitionTravel and transitionCost price each ModeTransition.
 * orderModeCosts adjusts a caller's cost map in place so that air never comes out cheaper than
 * ground times the penalty.
 */
package net.lannefen.liberanimalium.fauna.move;

import java.util.Map;

import net.lannefen.liberanimalium.fauna.api.MoveMode;

public final class MoveTuning {

    public static final float AIR_GROUND_PENALTY = 1.25f;
    private static final float HAZARD_AIR_MARGIN = 2.0f;

    public static final float TAKEOFF_COST = 8.0f;
    public static final float LAND_COST = 8.0f;

    private MoveTuning() {}

    /**
     * Derived from the air margin: 2.0 / 4 = 0.5.
     */
    public static float minHazardMalus() {
        return HAZARD_AIR_MARGIN / 4.0f;
    }

    /**
     * Negative values pass through unchanged, while non-negative ones are raised to at least 0.5,
     * so 0.2 becomes 0.5 and 1.0 stays 1.0.
     */
    public static float hazardMalus(float authored) {
        if (authored < 0f) {
            return authored;
        }
        return Math.max(authored, minHazardMalus());
    }

    /**
     * Changes the map only when both entries exist and are finite, and a missing or infinite entry
     * leaves it untouched. For example, ground 2 and air 2 give an air cost of 2.5, while air 3
     * stays 3.
     */
    public static void orderModeCosts(Map<MoveMode, Float> costs) {
        Float ground = costs.get(MoveMode.GROUND);
        Float air = costs.get(MoveMode.AIR);
        if (ground != null && air != null && Float.isFinite(ground) && Float.isFinite(air)) {
            costs.put(MoveMode.AIR, Math.max(air, ground * AIR_GROUND_PENALTY));
        }
    }

    public static float lowAirFactor(float groundFactor) {
        return groundFactor * AIR_GROUND_PENALTY;
    }

    public static final int SKY_CLEARANCE_STEPS = 4;

    public static final int CRUISE_CEILING_MULTIPLE = 2;

    /**
     * A value of 2 * sqrt(2), about 2.83, that multiplies the part of a landing drop lying below
     * the band.
     */
    public static final float LAND_DROP_STEEPNESS =
            (float) (2.0 * Math.sqrt(2.0));

    public static final float WATER_ENTER_COST   = 4.0f;
    public static final float WATER_EXIT_COST    = 4.0f;
    public static final float SPLASH_DOWN_COST   = 6.0f;

    public static final float CLIMB_ON_COST  = 5.0f;
    public static final float CLIMB_OFF_COST = 5.0f;

    public static final int NODE_CAP = 5_000;
    public static final int SNAPSHOT_PAD = 24;
    public static final float MIN_RANGE = 64.0f;

    private static final float DETOUR_FACTOR = 2.5f;

    public static final float UNSUPPORTED_CENTRE_MALUS = 2.5f;

    public static final double MIN_SEGMENT = 5.0;
    public static final int    MAX_SEGMENTS = 6;
    public static final double ARRIVAL_MARGIN = 0.5;

    public static final int AIR_LATTICE_MIN_SPACING = 2;

    private static final double AERIAL_ARRIVAL_FRACTION = 0.6;

    public static final double SURFACE_ARRIVAL_MARGIN = 2.0;

    public static final double STEP_DOWN_TOLERANCE = 2.0;

    private static final double LOOKAHEAD_ARRIVALS = 2.0;

    public static final double SHARP_CORNER_DOT = 0.35;

    public static final double STRAIGHT_SEGMENT_DOT = 0.85;

    public static final double LOS_RAY_ELEVATION = 0.5;

    public static final int SOLVE_BUDGET_TICKS = 60;

    public static final int STUCK_WINDOW_TICKS = 80;

    public static final double STUCK_MIN_DISPLACEMENT = 2.5;

    public static final int STUCK_REPLANS = 2;

    public static final int DOOR_LOOKAHEAD_NODES = 4;

    public static final double DOOR_THREAD_BLOCKS = 3.0;

    public static final double DOOR_THREAD_LATERAL = 1.0;

    public static final double DOOR_LINE_TOLERANCE = 0.05;

    public static final double HOP_REACH = 1.0;

    public static final double INVALIDATE_RANGE = 8.0;

    public static final int GROUND_BREAK_BUDGET_TICKS = 40;

    public static final int LANDING_ATTEMPTS = 3;

    /**
     * A width of 3 gives a step of 3, so clearance is 12 and cruiseCeiling is 24.
     */
    public static int skyClearance(double bodyWidth) {
        return airLatticeStep(bodyWidth) * SKY_CLEARANCE_STEPS;
    }

    public static int cruiseCeiling(double bodyWidth) {
        return skyClearance(bodyWidth) * CRUISE_CEILING_MULTIPLE;
    }

    /**
     * A straight-line range of 40 allows 100.
     */
    public static float detourAllowance(float crowFlightRange) {
        return crowFlightRange * DETOUR_FACTOR;
    }

    /**
     * Rounds the width up but never below 2, so width 0.6 gives 2 and width 2.3 gives 3.
     */
    public static int airLatticeStep(double bodyWidth) {
        return Math.max(AIR_LATTICE_MIN_SPACING, (int) Math.ceil(bodyWidth));
    }

    /**
     * A step of 2 gives a reach of 1.2.
     */
    public static double aerialArrivalReach(double bodyWidth) {
        return airLatticeStep(bodyWidth) * AERIAL_ARRIVAL_FRACTION;
    }

    /**
     * A width of 1 gives (0.5 + 0.5) * 2 = 2.
     */
    public static double lookahead(double bodyWidth) {
        return (bodyWidth * 0.5 + 0.5) * LOOKAHEAD_ARRIVALS;
    }

    public static double cornerClearance(double bodyWidth) {
        return bodyWidth * 0.5;
    }

    public static double doorAlignLookahead(double bodyWidth) {
        return bodyWidth * 0.5 + 0.2;
    }

    /**
     * Once airCost * bias reaches 1, returns Double.MAX_VALUE instead of dividing. For example,
     * airCost 2 and bias 0.25 give 16 / 0.5 = 32.
     */
    public static double airCrossingDistance(float airCost, float bias) {
        double denominator = 1.0 - airCost * bias;
        if (denominator <= 0.0) {
            return Double.MAX_VALUE;
        }
        return 16.0 / denominator;
    }

    /**
     * Passes lowAirFactor 0 and band 0. LAND then charges the whole distance at airFactor * 2.83,
     * and TAKEOFF uses max(intoFactor, 0).
     */
    public static float transitionTravel(ModeTransition transition, float distance,
                                         float airFactor, float intoFactor) {
        return transitionTravel(transition, distance, airFactor, intoFactor, 0.0f, 0);
    }

    /**
     * LAND prices the first band of distance at the larger low-air factor and the rest at the
     * steep rate. Distance 10, band 4, airFactor 1 and lowAir 1.25 give 4 * 1.25 + 6 * 2.83 ≈
     * 21.97. Transitions other than TAKEOFF and LAND charge distance * intoFactor.
     */
    public static float transitionTravel(ModeTransition transition, float distance,
                                         float airFactor, float intoFactor,
                                         float lowAirFactor, int band) {
        return switch (transition) {
            case TAKEOFF -> distance * Math.max(intoFactor, lowAirFactor);
            case LAND -> Math.min(distance, band) * Math.max(airFactor, lowAirFactor)
                    + Math.max(0f, distance - band) * airFactor * LAND_DROP_STEEPNESS;
            default -> distance * intoFactor;
        };
    }

    /**
     * Being a switch expression over the enum, it must name every constant, so a new
     * ModeTransition will not compile until it is given a cost here.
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

    /**
     * Negative cell counts clamp to 0, and every mode except GROUND gets one extra cell, so AIR
     * with 2 cells gives 3.
     */
    public static int accuracy(MoveMode mode, int arrivalCells) {
        int body = Math.max(0, arrivalCells);
        return mode == MoveMode.GROUND ? body : body + 1;
    }
}
