package net.lannefen.bookofdragons.entity.component.interaction;

import net.lannefen.bookofdragons.entity.component.InventoryComponent;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.interaction.IFaunaInteractionHandler;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Tacking up: the owner of a tame dragon puts a {@link Items#SADDLE} in the
 * saddle slot, or a {@link Items#CHEST} in the chest slot once the bond level
 * reaches {@link #CHEST_LEVEL}.
 */
public class SaddleInteractionHandler implements IFaunaInteractionHandler {

    /** Minimum bond level at which a chest can be fitted. */
    public static final int CHEST_LEVEL = 5;

    /**
     * Only the owner of a tame dragon can fit tack. Slot 0 holds the saddle and slot 1 the chest.
     * A saddled dragon with a chest, or a non-owner, falls through to PASS.
     */
    @Override
    public InteractionResult handle(FaunaBase dragon, Player player, InteractionHand hand) {
        // A dragon that refuses tack keeps its saddle and chest slots locked.
        if (dragon.refusesTack()) return InteractionResult.PASS;
        InventoryComponent inventory = dragon.componentRegistry.get(InventoryComponent.class);
        if (inventory == null) return InteractionResult.PASS;
        ItemStack itemstack = player.getItemInHand(hand);
        // An ownerless dragon has no owner match, so no one can tack it up.
        boolean isOwner = dragon.getOwnerUUID() != null && player.getUUID().equals(dragon.getOwnerUUID());
        if (itemstack.is(Items.SADDLE) && !inventory.isSaddled() && dragon.isTame() && isOwner) {
            // split(1) moves exactly one item out of the held stack.
            inventory.getInventory().setItem(0, itemstack.split(1));
            inventory.updateEquipment();
            dragon.playSound(SoundEvents.HORSE_SADDLE, 1, 1);
            return InteractionResult.SUCCESS;
        } else if (itemstack.is(Items.CHEST) && !inventory.hasChest() && dragon.isTame() && isOwner
                && dragon.bondLevel(player.getUUID()) >= CHEST_LEVEL) {
            inventory.getInventory().setItem(1, itemstack.split(1));
            inventory.updateEquipment();
            dragon.playSound(SoundEvents.DONKEY_CHEST, 1, 1);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /**
     * Claims any saddle or chest, whoever holds it. Ownership and bond are checked only in handle.
     */
    @Override
    public boolean claims(FaunaBase dragon, Player player, ItemStack stack) {
        return stack.is(Items.SADDLE) || stack.is(Items.CHEST);
    }
}
