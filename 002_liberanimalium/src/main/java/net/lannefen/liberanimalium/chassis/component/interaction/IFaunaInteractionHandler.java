/*
 * Contract for one way an animal reacts to a player's right-click, returning a result that says
 * whether the click was handled.
 */
package net.lannefen.liberanimalium.chassis.component.interaction;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

public interface IFaunaInteractionHandler {
    
    InteractionResult handle(FaunaBase body, Player player, InteractionHand hand);
}
