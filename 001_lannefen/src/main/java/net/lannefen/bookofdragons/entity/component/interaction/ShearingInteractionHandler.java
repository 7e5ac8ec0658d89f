package net.lannefen.bookofdragons.entity.component.interaction;

import net.lannefen.bookofdragons.entity.component.ShearingComponent;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.interaction.IFaunaInteractionHandler;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Shearing: the owner's shears on a tame dragon harvest scales via
 * {@link ShearingComponent}, guarded by the post-shear cooldown —
 * {@code FAIL} while the cooldown runs, {@code SUCCESS} on a real shear,
 * {@code PASS} otherwise.
 */
public class ShearingInteractionHandler implements IFaunaInteractionHandler {

    /**
     * Only the owner's shears on a tame dragon act. Every other item or player gets PASS.
     */
    @Override
    public InteractionResult handle(FaunaBase dragon, Player player, InteractionHand hand) {
        ItemStack itemstack = player.getItemInHand(hand);
        boolean isOwner = dragon.getOwnerUUID() != null && player.getUUID().equals(dragon.getOwnerUUID());
        if (itemstack.is(Items.SHEARS) && dragon.isTame() && isOwner) {
            ShearingComponent shearingComponent = dragon.componentRegistry.get(ShearingComponent.class);
            // While the cooldown runs the shears do nothing.
            if (shearingComponent.getShearingCooldownTicks() > 0) {
                // The call is absorbed without shearing. The cooldown itself is not changed here.
                return InteractionResult.FAIL;
            }
            shearingComponent.shearForScales(player, hand);
            return InteractionResult.SUCCESS;
        } else {
            return InteractionResult.PASS;
        }
    }

    @Override
    public boolean claims(FaunaBase dragon, Player player, ItemStack stack) {
        // Claims any shears, whoever holds them.
        return stack.is(Items.SHEARS);
    }
}
