package net.lannefen.liberanimalium.roost;

import java.util.UUID;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * What one kind of roost does beyond being a roost: its own data, rules and reactions to events.
 */
public interface RoostModule {
    /** The id the module saves under; unique within a roost. */
    String id();

    /** Its own share of the roost, kept by the roost. */
    default void save(CompoundTag tag) {}

    /**
     * Gets an empty compound when nothing was saved under this id.
     */
    default void load(CompoundTag tag) {}

    /** Whether this roost will take the claimant. */
    default boolean accepts(RoostBlockEntity roost, FaunaBase claimant) {
        // Any module returning false refuses the claim; this runs before the shared claim rule.
        return true;
    }

    /** Whether this module makes the roost answer to this word. */
    default boolean describes(String word) {
        return false;
    }

    /** Adjusts the number of slots, given the count so far. */
    default int slots(RoostBlockEntity roost, int slots) {
        // Modules are chained in add order, each given the previous result; the roost floors the
        // final total at 0.
        return slots;
    }

    /**
     * Called after the claimant is recorded and its roost position set.
     */
    default void onClaim(RoostBlockEntity roost, ServerLevel level, FaunaBase claimant) {}

    /**
     * Called only when the id was actually held.
     */
    default void onRelease(RoostBlockEntity roost, ServerLevel level, UUID fauna) {}

    /** An occupant was driven out of the roost by {@code winner}. */
    default void onForfeit(RoostBlockEntity roost, ServerLevel level, UUID loser, FaunaBase winner) {}

    /** A block joined the roost. */
    default void onBlockAdded(RoostBlockEntity roost, ServerLevel level, BlockPos pos) {}

    /** A block left it. */
    default void onBlockRemoved(RoostBlockEntity roost, ServerLevel level, BlockPos pos) {}

    /** Called on every heartbeat of the controller, after the occupants are checked. */
    default void onHeartbeat(RoostBlockEntity roost, ServerLevel level) {}

    /** The roost was right-clicked. A module that takes the click for itself returns something other than PASS. */
    default InteractionResult use(RoostBlockEntity roost, Player player, InteractionHand hand, ItemStack stack) {
        // PASS lets the next module in add order try.
        return InteractionResult.PASS;
    }
}
