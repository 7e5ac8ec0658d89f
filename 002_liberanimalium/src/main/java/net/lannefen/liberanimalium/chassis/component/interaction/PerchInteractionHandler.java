/*
 * Lets an owner beckon their animal by right-clicking it with an empty main hand while not
 * sneaking.
 */
package net.lannefen.liberanimalium.chassis.component.interaction;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

public class PerchInteractionHandler implements IFaunaInteractionHandler {
    
    @Override
    public InteractionResult handle(FaunaBase body, Player player, InteractionHand hand) {
        // All four conditions must hold; an off-hand click, sneaking, a held item or a non-owner
        // falls through to PASS.
        if (hand == net.minecraft.world.InteractionHand.MAIN_HAND
                && !player.isShiftKeyDown()
                && player.getItemInHand(hand).isEmpty()
                && body.isOwnedBy(player)) {
            // Beckoning happens only on the server, while both sides return SUCCESS so the click
            // is treated as handled.
            if (!body.level().isClientSide()) {
                body.beckon(player);
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }
}
