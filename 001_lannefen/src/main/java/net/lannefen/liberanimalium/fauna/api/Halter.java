/*
 * Gathers an animal's taming, ownership, riding, gifting and perching hooks. Halter.of returns the
 * handle itself when its class implements Halter, and otherwise a Wild view over it. Most methods
 * default to a no-op, false, null, zero or empty, so an implementation overrides only what it
 * supports. stagePool, tamingMatrix and ownerId have no default. Wild answers the two taming ones
 * from the species profile and reports no owner.
 */
package net.lannefen.liberanimalium.fauna.api;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Taming, ownership, riding and perching. */
public interface Halter {

    /**
     * The handle's own halter, or a {@link Wild} one for a handle without it.
     */
    static Halter of(final AnimalHandle handle) {
        // endowed tests isInstance, so a handle class that implements Halter comes back as itself.
        // Otherwise a new Wild is built on each call, and it keeps no state of its own.
        return handle.endowed(Halter.class).orElseGet(() -> new Wild(handle));
    }

    /** The taming stages. */
    Ladder stagePool();

    default boolean rideable() {
        return true;
    }

    default boolean tameable() {
        return true;
    }

    /** See {@link TamingMatrix}. */
    TamingMatrix tamingMatrix();

    /**
     * The tell hooks are notifications with empty default bodies, so the courter, rung, count and
     * check values passed to them are discarded unless an implementation overrides them.
     */
    default void tellCourter(final UUID courter, final int rung, final int length) {
    }

    default void tellBucks(final UUID courter, final int landed, final int target) {
    }

    default void tellBout(final UUID other, final boolean opening) {
    }

    @Nullable
    default net.minecraft.world.phys.Vec3 giftInSight() {
        return null;
    }

    default boolean takeGift() {
        return false;
    }

    default boolean carriesGift() {
        return false;
    }

    default void layGift(final net.minecraft.world.phys.Vec3 at) {
    }

    default boolean ownerFalling() {
        return false;
    }

    default void liftOff() {
    }

    default void surge(final boolean boost) {
    }

    default void reachForOwner() {
    }

    default void stopReaching() {
    }

    default boolean holdsOwner() {
        return false;
    }

    default void setOwnerDown() {
    }

    default void tellSniff(final UUID stranger) {
    }

    default void tellSated(final UUID courter) {
    }

    default void breakOut() {
    }

    default void tellTrapped(final UUID viewer) {
    }

    default void tellCourterReset(final UUID courter) {
    }

    default void tellAsk(final UUID courter, final Check check) {
    }

    default void tellAskAnswered(final UUID courter) {
    }

    /** Zero by default. */
    default int touchHold(final UUID courter) {
        return 0;
    }

    @Nullable
    UUID ownerId();

    /** Whether {@code holder} owns it. */
    default boolean ownedBy(@Nullable final UUID holder) {
        // A null holder never owns the animal. While ownerId is null, as it is for Wild, equals is
        // false, so the result is false for every holder.
        return holder != null && holder.equals(ownerId());
    }

    default Order order() {
        return Order.FREE;
    }

    @Nullable
    default Vec3 home() {
        return null;
    }

    default long freeFor() {
        return Long.MAX_VALUE;
    }

    /** Whether {@code player} is riding it. */
    default boolean riddenBy(final UUID player) {
        return false;
    }

    default boolean steered() {
        return false;
    }

    default boolean carrying() {
        return false;
    }

    @Nullable
    default UUID unwelcomeRider() {
        return null;
    }

    default boolean struggling() {
        return false;
    }

    default void throwRider() {
    }

    default void adopt(final UUID courter) {
    }

    @Nullable
    default net.minecraft.world.phys.Vec3 ownerPosition() {
        return null;
    }

    default boolean ownerCrouching() {
        return false;
    }

    default boolean perchOn(final UUID wearer) {
        return false;
    }

    default boolean perched() {
        return false;
    }

    default void leavePerch() {
    }

    default void wonAgainst(final UUID loser) {
    }

    default Optional<Roost> roost() {
        return Optional.empty();
    }

    /**
     * A roost is a controller position plus two corner positions, min and max. The default roost()
     * is empty.
     */
    record Roost(BlockPos controller, BlockPos min, BlockPos max) {
    }

    /**
     * The halter of an animal without one: unowned, not tameable, not rideable, with the species'
     * taming data.
     */
    record Wild(AnimalHandle handle) implements Halter {
        /**
         * Wild overrides only these five members. Every other hook keeps the interface default, so
         * a Wild animal never reports being ridden, steered, perched or carrying.
         */
        @Override
        @Nullable
        public UUID ownerId() {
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
            // stagePool and tamingMatrix read through handle.species().taming() on each call, so
            // they follow the species profile rather than anything stored in Wild.
            return handle.species().taming().pool();
        }

        @Override
        public TamingMatrix tamingMatrix() {
            return handle.species().taming().matrix();
        }
    }
}
