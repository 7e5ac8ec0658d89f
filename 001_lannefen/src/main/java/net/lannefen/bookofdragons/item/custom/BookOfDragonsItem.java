/*
 * An item that opens the dragon book. Using it in the air opens the book screen with no dragon
 * selected, but only on the client. Using it on a tamed dragon the player owns opens that dragon's
 * own GUI on the server when sneaking, and otherwise opens the book at that dragon's page on the
 * client. Its tooltip adds two translated lines.
 */
package net.lannefen.bookofdragons.item.custom;

import java.util.List;

import net.lannefen.bookofdragons.client.util.BookOfDragonsClientHelper;
import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class BookOfDragonsItem extends Item {

    public BookOfDragonsItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack itemStack = player.getItemInHand(hand);
        if (level.isClientSide()) {
            // No dragon selected.
            BookOfDragonsClientHelper.openBookScreen(null);
        }
        // Success is returned on both sides, though only the client opens the screen.
        return InteractionResultHolder.success(itemStack);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity entity, InteractionHand hand) {
        if (entity instanceof DragonBase dragon) {
            // Untamed dragons, dragons owned by someone else and non-dragon entities all fall
            // through to PASS, so the item does not claim those interactions.
            if (dragon.isTame() && player.getUUID().equals(dragon.getOwnerUUID())) {
                if (player.isShiftKeyDown()) {
                    // Sneak: open the dragon GUI directly
                    if (!entity.level().isClientSide() && player instanceof ServerPlayer serverPlayer) {
                        dragon.openGui(serverPlayer);
                    }
                } else {
                    // Normal: open the book screen showing this dragon's page
                    if (entity.level().isClientSide()) {
                        // The dragon's UUID selects its page. The air-use path passes null for no
                        // selection.
                        BookOfDragonsClientHelper.openBookScreen(dragon.getUUID());
                    }
                }
                return InteractionResult.SUCCESS;
            }
        }
        return InteractionResult.PASS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.bookofdragons.book_of_dragons.tooltip"));
        tooltip.add(Component.translatable("item.bookofdragons.book_of_dragons.tooltip.shift_use"));
        // The superclass lines are added after the book's own lines, so the book's lines show
        // first.
        super.appendHoverText(stack, ctx, tooltip, flag);
    }
}
