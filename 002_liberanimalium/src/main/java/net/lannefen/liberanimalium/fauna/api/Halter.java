package net.lannefen.liberanimalium.fauna.api;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Taming, ownership and riding faculties of a body. The defaults describe an unowned, unridden
 * body, so only stagePool, tamingMatrix and ownerId must be supplied.
 */
public interface Halter {

    /// @param handle the body to read
    /// @return the body's endowed halter, or a [Wild] one when it endows none
    static Halter of(AnimalHandle handle) {
        // orElseGet builds a fresh Wild on each call instead of sharing one, because each Wild
        // wraps this handle to read its species' taming data.
        return handle.endowed(Halter.class).orElseGet(() -> new Wild(handle));
    }

    /// @return the stage ladder in force for this body
    Ladder stagePool();

    /**
     * The interface defaults to rideable and tameable, and only Wild turns both off. An endowed
     * halter must override these to refuse.
     */
    default boolean rideable() {
        return true;
    }

    /// @return whether the body can be tamed
    default boolean tameable() {
        return true;
    }

    /// @return the body's taming matrix
    TamingMatrix tamingMatrix();

    /// Reports a courter's progress. Default: no-op.
    default void tellCourter(UUID courter, int rung, int length) {
    }

    /// Reports that a courter's progress was reset. Default: no-op.
    default void tellCourterReset(UUID courter) {
    }

    /// Reports the check asked of a courter. Default: no-op.
    default void tellAsk(UUID courter, Check check) {
    }

    /// Reports that a courter answered the check asked. Default: no-op.
    default void tellAskAnswered(UUID courter) {
    }

    /// @return the touch hold for this courter. Default: 0.
    default int touchHold(UUID courter) {
        return 0;
    }

    /// @return the owner's id, or null when unowned
    @Nullable UUID ownerId();

    default boolean ownedBy(@Nullable UUID playerId) {
        // A null player is never the owner. Nobody is the owner when ownerId() is null, so a Wild
        // body is owned by no one.
        return playerId != null && playerId.equals(ownerId());
    }

    default Order order() {
        return Order.FREE;
    }

    /// @return the home point, or null. Default: null.
    default @Nullable Vec3 home() {
        return null;
    }

    /// Default: `Long.MAX_VALUE`.
    default long freeFor() {
        // The default is Long.MAX_VALUE, so adding any positive number to it wraps negative.
        return Long.MAX_VALUE;
    }

    /// @param player the would-be rider
    /// @return whether `player` rides this body. Default: false.
    default boolean riddenBy(UUID player) {
        return false;
    }

    /// @return whether the body is being steered. Default: false.
    default boolean steered() {
        return false;
    }

    /// @return whether the body is carrying. Default: false.
    default boolean carrying() {
        return false;
    }

    /// @return an unwelcome rider, or null. Default: null.
    default @Nullable UUID unwelcomeRider() {
        return null;
    }

    /// @return whether the body is struggling. Default: false.
    default boolean struggling() {
        return false;
    }

    /// Throws off the rider. Default: no-op.
    default void throwRider() {
    }

    /// Adopts the courter. Default: no-op.
    default void adopt(UUID courter) {
    }

    /// @return the owner's position, or null. Default: null.
    default @Nullable Vec3 ownerPosition() {
        return null;
    }

    /// @return whether the owner is crouching. Default: false.
    default boolean ownerCrouching() {
        return false;
    }

    /// Perches on the owner. Default: declines.
    default boolean perchOn(UUID owner) {
        return false;
    }

    /// Whether the body is perched. Default: never perched.
    default boolean perched() {
        return false;
    }

    /// Leaves the perch. Default: no-op.
    default void leavePerch() {
    }

    /// Reports a won contest. Default: no-op.
    default void wonAgainst(UUID loser) {
    }

    /// @return the body's roost, if any. Default: empty.
    default Optional<Roost> roost() {
        return Optional.empty();
    }

    /// A roost's controller and its bounding corners.
    record Roost(BlockPos controller, BlockPos min, BlockPos max) {
    }

    /// The halter of a body that endows none: unowned, not tameable, not rideable.
    record Wild(AnimalHandle handle) implements Halter {
        @Override
        public @Nullable UUID ownerId() {
            return null;
        }

        @Override
        public boolean tameable() {
            return false;
        }

        @Override
        public boolean rideable() {
            return false;
        }

        @Override
        public Ladder stagePool() {
            // Wild still exposes the species' ladder and matrix, even though tameable() is false.
            return handle.species().taming().pool();
        }

        @Override
        public TamingMatrix tamingMatrix() {
            return handle.species().taming().matrix();
        }
    }
}
