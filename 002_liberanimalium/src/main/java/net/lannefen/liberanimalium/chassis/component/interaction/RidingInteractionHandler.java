/*
 * Mounts the clicked animal when the player's hand is empty, they aren't sneaking and it has no
 * rider yet, first switching a tame animal to following and then posting a mount event on success.
 */
package net.lannefen.liberanimalium.chassis.component.interaction;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

public class RidingInteractionHandler implements IFaunaInteractionHandler {
    
    @Override
    public InteractionResult handle(FaunaBase body, Player player, InteractionHand hand) {
        net.minecraft.world.item.ItemStack itemstack = player.getItemInHand(hand);
        if (itemstack.isEmpty() && !player.isShiftKeyDown() && !body.isVehicle()) {
            // Within the recent courtship window the click is consumed and no mount happens.
            if (body.faunaMind() != null && body.faunaMind().knowledge().courtship().passedWithin(20)) return InteractionResult.CONSUME;

            if (body.canBeMountedBy(player)) {
                net.lannefen.liberanimalium.chassis.component.CommandComponent command = body.componentRegistry.get(
                        net.lannefen.liberanimalium.chassis.component.CommandComponent.class);
                // A tame animal with a command component is forced into follow stance with trail
                // modifier before it is mounted.
                if (body.isTame() && command != null
                        && command.getStance() != net.lannefen.liberanimalium.chassis.component.command.Stance.FOLLOW) {
                    command.setCommandForced(net.lannefen.liberanimalium.chassis.component.command.Stance.FOLLOW, net.lannefen.liberanimalium.chassis.component.command.Modifier.TRAIL);
                }
                // Navigation stops and the player takes the animal's yaw and pitch so they face
                // its heading when seated; navigation is stopped again after a successful mount.
                body.getNavigation().stop();
                player.setYRot(body.getYRot());
                player.setXRot(body.getXRot());
                boolean ridingSuccess = player.startRiding(body);
                if (ridingSuccess) {
                    body.getNavigation().stop();
                    net.lannefen.liberanimalium.progression.FaunaInteractionEvents.post(net.lannefen.liberanimalium.progression.FaunaInteractionEvents.Type.MOUNTED, player, body, null);
                }

                // FAIL when startRiding refuses; the PASS below covers a held item, sneaking, an
                // existing rider or a failed mount check.
                return ridingSuccess ? InteractionResult.SUCCESS : InteractionResult.FAIL;
            }
        }
        
        return InteractionResult.PASS;
    }
}
