package net.lannefen.liberanimalium.fauna.behavior;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * The movement verbs a {@link Behavior} issues. A behaviour says where to go and
 * how hard; the body layer decides how the movement is carried out.
 * <p>
 * The verbs that close on a moving target take a standoff band
 * {@code [close, far]} in blocks, and the body picks its destination within it.
 */
public interface MoveVerbs {

    /**
     * Walk at {@code pace} toward {@code target}.
     */
    void goTo(BlockPos target, float pace);

    /**
     * Hold the body at {@code target}. The default does nothing; bodies that can
     * hover override it.
     */
    default void hoverAt(Vec3 target) {
    }

    /**
     * Follow a route through the given points at {@code pace}. Returns whether the
     * route was taken up; the default takes none and returns {@code false}.
     */
    default boolean through(List<Vec3> points, float pace) {
        // A body that cannot follow routes starts no movement here, so only the result shows
        // whether the route was taken up.
        return false;
    }

    /**
     * Move toward {@code target} at {@code pace}. The default routes like
     * {@link #goTo}.
     */
    default void cruise(BlockPos target, float pace) {
        // Bodies without a distinct cruise get ordinary walking, so overriding goTo changes cruise
        // as well.
        goTo(target, pace);
    }

    /**
     * Bolt toward {@code target} at {@code pace}.
     */
    void bolt(BlockPos target, float pace);

    /**
     * Flee along {@code floorRoute} at {@code pace}.
     */
    void flee(List<Vec3> floorRoute, float pace);

    /**
     * Flee away from {@code threat} at {@code pace}. The default does nothing.
     */
    default void fleeing(UUID threat, float pace) {
    }

    /**
     * Engage {@code target}, holding within the band {@code [close, attack]}, at no
     * more than {@code paceCap}.
     */
    void engage(UUID target, double close, double attack, float paceCap);

    /**
     * Chase {@code target} into the band {@code [close, attack]} at no more than
     * {@code paceCap}.
     */
    void chase(UUID target, double close, double attack, float paceCap);

    /**
     * Stalk {@code target} into the band {@code [close, attack]} at no more than
     * {@code paceCap}.
     */
    void stalk(UUID target, double close, double attack, float paceCap);

    /**
     * Display toward {@code target} within the band {@code [close, far]}, at no more
     * than {@code paceCap}.
     */
    void display(UUID target, double close, double far, float paceCap);

    /**
     * Back away from {@code target} into the band {@code [close, far]} at no more
     * than {@code paceCap}.
     */
    void back(UUID target, double close, double far, float paceCap);

    /**
     * Escort {@code target} within the band {@code [close, far]}, at no more
     * than {@code paceCap}.
     */
    void escort(UUID target, double close, double far, float paceCap);

    /**
     * Come down to the ground at no more than {@code paceCap}.
     */
    void alight(float paceCap);

    /**
     * Stay near {@code leader}, within {@code close}.
     */
    void standBy(UUID leader, double close);

    /**
     * Free the body when it is stuck.
     */
    void unstick();

    /**
     * Switch the body's movement mode.
     */
    void changeMode();

    /** Stop any movement. */
    void stop();

    /** Is the body at rest — any run finished, or none having been given? */
    boolean idle();

    /** Did the last run fail? */
    boolean failed();

    /** Distance remaining to the current goal; {@code NaN} with no route. */
    double remaining();

    /**
     * Does the walker face a closed door across its heading? The default reports
     * none.
     */
    default boolean doorAhead() {
        // Without an override, Obey's follow never sees a door. A follower within the close gap
        // then stops catching up as soon as the owner is in sight.
        return false;
    }
}
