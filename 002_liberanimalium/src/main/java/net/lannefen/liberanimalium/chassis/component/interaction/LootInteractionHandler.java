/*
 * Gives back the loot an animal is holding when the player it was taken from interacts with it.
 */
package net.lannefen.liberanimalium.chassis.component.interaction;

import java.util.UUID;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

public class LootInteractionHandler implements IFaunaInteractionHandler {
    
    @Override
    public InteractionResult handle(FaunaBase body, Player player, InteractionHand hand) {
        UUID robbed = body.loot();
        // Only the player whose id matches the stored loot owner gets anything back; everyone
        // else, and an animal holding nothing, gets PASS.
        if (robbed != null && robbed.equals(player.getUUID())) {
            // Only the server drops the loot, while both sides return SUCCESS.
            if (!body.level().isClientSide()) body.dropLoot();

            return InteractionResult.SUCCESS;
        }
        
        return InteractionResult.PASS;
    }
}
