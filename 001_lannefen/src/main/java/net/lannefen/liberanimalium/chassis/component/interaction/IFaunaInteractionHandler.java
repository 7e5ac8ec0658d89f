package net.lannefen.liberanimalium.chassis.component.interaction;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * One way a player can act on a body. It pairs an interaction result with an optional claim on the
 * held item.
 */
public interface IFaunaInteractionHandler {

    /**
     * Handles the player's interaction with the entity.
     *
     * @param host The entity instance.
     * @param player The player interacting with the entity.
     * @param hand The hand used for the interaction (MAIN_HAND or OFF_HAND).
     * @return The interaction result.
     */
    InteractionResult handle(FaunaBase host, Player player, InteractionHand hand);

    /**
     * Whether this handler claims the interaction.
     *
     * @param host The entity instance.
     * @param player The player interacting with the entity.
     * @param stack The item stack in the player's hand during the interaction.
     * @return True if the handler claims this interaction, false otherwise.
     */
    default boolean claims(FaunaBase host, Player player, ItemStack stack) {
        // A handler claims nothing unless it overrides this method.
        return false;
    }
}
