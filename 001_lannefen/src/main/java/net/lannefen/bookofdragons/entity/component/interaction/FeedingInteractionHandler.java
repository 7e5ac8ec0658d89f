package net.lannefen.bookofdragons.entity.component.interaction;

import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.sound.RefusalTelegraph;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.interaction.IFaunaInteractionHandler;
import net.lannefen.liberanimalium.fauna.api.Delivery;
import net.lannefen.liberanimalium.fauna.api.Kindness;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.know.Courtship;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Hand-feeding a dragon. A disliked food is refused; an accepted food is eaten
 * and awarded as a gift when the dragon is tame and not estranged, or when it is
 * begging at the player. Otherwise the dragon refuses the offering.
 */
public class FeedingInteractionHandler implements IFaunaInteractionHandler {

    /**
     * The disliked check runs before isFood, so an item that is both food and disliked is always
     * refused. A refusal is still reported as handled.
     */
    @Override
    public InteractionResult handle(FaunaBase dragon, Player player, InteractionHand hand) {
        ItemStack itemstack = player.getItemInHand(hand);
        if (dragon instanceof DragonBase picky && picky.isDislikedFood(itemstack)) {
            picky.refuse(player, itemstack);
            return InteractionResult.sidedSuccess(dragon.level().isClientSide());
        } else if (dragon.isFood(itemstack)) {
            // An untamed or estranged dragon only accepts food when it is begging
            // at this player; otherwise it refuses the offering.
            if ((!dragon.isTame() || dragon.isEstranged()) && !beggingAt(dragon, player)) {
                RefusalTelegraph.emit(dragon);
                FaunaMind feedMind = dragon.faunaMind();
                // With no mind, the dragon refuses the offering without saying it is sated.
                if (feedMind != null && feedMind.knowledge().courtship()
                        .sated(player.getUUID(), Courtship.Act.MEAL)) {
                    dragon.tellSated(player.getUUID());
                }
                return InteractionResult.FAIL;
            }
            dragon.awardGift(player, itemstack, Delivery.HAND);
            // Both values are read before the needs system eats the item, so the Kindness carries
            // the dragon's state from before this meal.
            float need = dragon.cravingFor(itemstack);
            float relish = dragon.relishFor(itemstack);
            dragon.getNeedsSystem().eat(itemstack);
            // The meal reaches the mind's perception on the server side only.
            FaunaMind feedingMind = dragon.faunaMind();
            if (feedingMind != null && !dragon.level().isClientSide()) {
                feedingMind.perception().deliver(dragon, new Kindness(
                        player.getUUID(), dragon.kindOfAttacker(player), player.position(), feedingMind.age(),
                        Delivery.HAND, need, relish));
            }
            // Creative players keep the item, but the gift, meal and perception still count.
            if (!player.getAbilities().instabuild)
                itemstack.shrink(1);
            dragon.level().broadcastEntityEvent(dragon, (byte) 7);
            return InteractionResult.SUCCESS;
        } else {
            // Not food at all, so other handlers may take the interaction.
            return InteractionResult.PASS;
        }
    }

    /** Whether the dragon's mind is begging at this player. */
    private static boolean beggingAt(FaunaBase dragon, Player player) {
        FaunaMind mind = dragon.faunaMind();
        return mind != null && mind.beggingAt(player.getUUID());
    }

    @Override
    public boolean claims(FaunaBase dragon, Player player, ItemStack stack) {
        // Food it accepts, or a food it refuses (disliked) — both are food interactions.
        return dragon.isFood(stack)
                || dragon instanceof DragonBase picky && picky.isDislikedFood(stack);
    }
}
