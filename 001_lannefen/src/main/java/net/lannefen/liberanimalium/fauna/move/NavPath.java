package net.lannefen.liberanimalium.fauna.move;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A solved route: its steps from start to end, why the search stopped, and how far from the
 * start the search reached ({@code NaN} when not measured).
 */
public record NavPath(List<Step> steps, Outcome outcome, double reach) {

    /** Why a search ended where it did. */
    public enum Outcome {
        /** The goal was reached. */
        REACHED,
        /** The node budget ran out first. */
        NODE_CAP,
        /** The walked-distance budget ran out first. */
        WALKED_CAP,
        /** The search ran into the edge of the source's region. */
        HORIZON,
        /** Every reachable node was explored without reaching the goal. */
        EXHAUSTED
    }

    /**
     * One step of a route.
     *
     * @param node             where the step stands
     * @param transitionBefore the mode change made on the way into this step, or null
     */
    public record Step(NavNode node, @Nullable ModeTransition transitionBefore) {
    }

    public NavPath(List<Step> steps, Outcome outcome) {
        this(steps, outcome, Double.NaN);
    }

    public int size() {
        return steps.size();
    }

    public boolean isEmpty() {
        return steps.isEmpty();
    }

    public Step step(int index) {
        return steps.get(index);
    }

    /** The start node; the path must not be empty. */
    public NavNode first() {
        return steps.get(0).node();
    }

    /** The end node; the path must not be empty. */
    public NavNode last() {
        return steps.get(steps.size() - 1).node();
    }

    /** Whether the route ends at the goal rather than as close as the search got. */
    public boolean reachesGoal() {
        return outcome == Outcome.REACHED;
    }

    /**
     * Whether another leg toward the goal is worth solving from this one's end: the search was
     * cut short by a budget or its horizon rather than finding no way on.
     */
    public boolean worthContinuing() {
        return outcome == Outcome.NODE_CAP || outcome == Outcome.WALKED_CAP || outcome == Outcome.HORIZON;
    }

    /** The straight distance the route covers, start to end; 0 when empty. */
    public double span() {
        return steps.isEmpty() ? 0.0 : first().center().distanceTo(last().center());
    }
}
