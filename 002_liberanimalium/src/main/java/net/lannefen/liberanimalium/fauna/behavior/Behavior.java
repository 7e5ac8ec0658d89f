package net.lannefen.liberanimalium.fauna.behavior;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;

/**
 * A species' behaviour: an intent that drives the body when granted, with no decision of its own.
 *
 * <p>Each call receives the calling entity's {@link AnimalHandle} and the {@link MoveVerbs} its movement is driven through.
 */
public interface Behavior {

    /**
     * Called once when this behaviour is granted control of the entity. The default does nothing.
     *
     * @param handle the entity
     * @param move the body's movement
     * @param tick the world time now
     */
    default void start(AnimalHandle handle, MoveVerbs move, long tick) {
    }

    /**
     * Ticked each step the animal keeps this behaviour.
     *
     * @param handle the entity
     * @param move the body's movement
     * @param tick the world time right now
     */
    void tick(AnimalHandle handle, MoveVerbs move, long tick);

    /**
     * Called when control passes to another behaviour or the entity is released. The default does nothing.
     *
     * @param handle the entity
     * @param move the body's movement
     * @param tick the world time right now
     */
    default void stop(AnimalHandle handle, MoveVerbs move, long tick) {
    }

    /**
     * Whether this behaviour counts as play.
     * <p>A behaviour must opt in; the default is false.
     *
     * @return true when the behaviour is romping
     */
    default boolean romping() {
        // Defaults to false, so a behaviour that does not override this is never counted as play.
        // The lifecycle is start once when granted, tick while held, and stop when control passes.
        return false;
    }
}
