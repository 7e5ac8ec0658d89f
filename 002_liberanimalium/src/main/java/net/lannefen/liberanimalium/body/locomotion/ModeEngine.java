package net.lannefen.liberanimalium.body.locomotion;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.IFaunaComponent;

/**
 * The movement engine of one locomotion mode, attached to the body as a component.
 */
public interface ModeEngine extends IFaunaComponent {

    /** The mode this engine implements. */
    LocomotionMode mode();

    /** One simulation step with the given steering. */
    void tick(SteeringIntent intent);

    /** No per-tick work of its own; engines are ticked by the orchestrator. */
    @Override
    default void serverTick() {
    }

    /**
     * Engines keep no host reference here. The orchestrator finds them through the body's
     * component registry.
     */
    @Override
    default void onAttach(FaunaBase host) {}
}
