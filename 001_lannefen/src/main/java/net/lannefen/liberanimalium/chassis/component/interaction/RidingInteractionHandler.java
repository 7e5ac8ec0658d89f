/*
 * Mounts a player on the host when they use an empty hand on it without sneaking and it carries no
 * passenger yet. A courtship that passed within the last 20 time units consumes the use instead of
 * mounting. Otherwise a tamed host is forced into following first, its navigation is halted, the
 * rider's rotation is matched, and a MOUNTED event is posted only once seating succeeds.
 */
package net.lannefen.liberanimalium.chassis.component.interaction;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.CommandComponent;
import net.lannefen.liberanimalium.chassis.component.command.Modifier;
import net.lannefen.liberanimalium.chassis.component.command.Stance;
import net.lannefen.liberanimalium.progression.FaunaInteractionEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class RidingInteractionHandler implements IFaunaInteractionHandler {
	@Override
	public InteractionResult handle(FaunaBase host, Player player, InteractionHand hand) {
		ItemStack itemstack = host.handStack(player, hand);
		if (itemstack.isEmpty() && !player.isShiftKeyDown() && !host.isVehicle()) {
			// a courtship that passed recently consumes the interaction instead of mounting
			if (host.faunaMind() != null
					&& host.faunaMind().knowledge().courtship().passedWithin(20))
				return InteractionResult.CONSUME;
			if (host.canBeMountedBy(player)) {
				CommandComponent command = host.componentRegistry.get(CommandComponent.class);
				// tamed hosts switch to following before being mounted
				if (host.isTame() && command != null && command.getStance() != Stance.FOLLOW)
					command.setCommandForced(Stance.FOLLOW, Modifier.TRAIL);

				host.getNavigation().stop();

				// match the rider's rotation to the host before seating
				player.setYRot(host.getYRot());
				player.setXRot(host.getXRot());

				boolean ridingSuccess = player.startRiding(host);
				if (ridingSuccess) {
					// Navigation is stopped again once the player is actually seated.
					host.getNavigation().stop();
					FaunaInteractionEvents.post(FaunaInteractionEvents.Type.MOUNTED, player, host, null);
				}
				// A refused seating returns FAIL rather than PASS, so the use is not handed on.
				return ridingSuccess ? InteractionResult.SUCCESS : InteractionResult.FAIL;
			}
		}
		// Reached with an item in hand, while sneaking, when a passenger is already aboard, or
		// when canBeMountedBy refuses this player.
		return InteractionResult.PASS;
	}
}
