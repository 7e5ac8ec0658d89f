package net.lannefen.liberanimalium.chassis.component.interaction;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

/**
 * Beckons an owned body when its owner uses an empty main hand on it without sneaking.
 */
public class PerchInteractionHandler implements IFaunaInteractionHandler {
    @Override
    public InteractionResult handle(FaunaBase host, Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND || player.isShiftKeyDown()
                || !host.handStack(player, hand).isEmpty() || !host.isOwnedBy(player))
            return InteractionResult.PASS;
        // Only the server beckons. The client still returns SUCCESS, so both sides report the
        // interaction as used.
        if (!host.level().isClientSide()) host.beckon(player);
        return InteractionResult.SUCCESS;
    }
}
