/*
 * Lets a player with permission level 2 or higher turn any untamed DragonBase into a tamed,
 * saddled, fully bonded dragon held in place, in one use on the entity. All changes happen on the
 * server inside interactLivingEntity. It first raises the dragon's FaunaMind social stage for the
 * player and asks it to force the courtship through, and calls adopt() when that path is
 * unavailable or returns false. It then sets the bond to the maximum, fills an empty saddle slot,
 * forces the STAY stance with REST and reports which path was taken.
 */
package net.lannefen.bookofdragons.item.custom;

import java.util.UUID;

import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.component.InventoryComponent;
import net.lannefen.bookofdragons.entity.data.BondingThreshold;
import net.lannefen.liberanimalium.chassis.component.CommandComponent;
import net.lannefen.liberanimalium.chassis.component.command.Modifier;
import net.lannefen.liberanimalium.chassis.component.command.Stance;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.know.Courtship;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Op tool: tames any untamed dragon outright, saddles it, bonds it fully and then sets it to STAY.
 */
public class DragonDebugTameStick extends Item {
	private static final int PERMISSION_LEVEL = 2;

	public DragonDebugTameStick(Properties pProperties) {
		super(pProperties);
	}

	@Override
	public InteractionResult interactLivingEntity(
		ItemStack stack,
		Player player,
		LivingEntity target,
		InteractionHand hand
	) {
		// Only ops can use this
		if (!player.hasPermissions(PERMISSION_LEVEL)) return InteractionResult.PASS;
		// The permission check above runs on both sides, but the client only reports success, so
		// the dragon is changed only on the server.
		if (player.level().isClientSide()) return InteractionResult.SUCCESS;

		if (!(target instanceof DragonBase dragon)) return InteractionResult.PASS;

		// Already tamed? Show who owns it and move on
		if (dragon.isTame()) {
			// getOwner() can yield no entity even for a tamed dragon, so the literal fallback text
			// is shown instead of failing on a null owner.
			String ownerName = dragon.getOwner() != null ? dragon.getOwner().getName().getString() : "owner offline";
			player.displayClientMessage(Component.literal("§6[DEBUG] Already tamed by: §f" + ownerName), true);
			return InteractionResult.SUCCESS;
		}

		UUID playerUUID = player.getUUID();
		FaunaMind brain = dragon.faunaMind();

		// Force the courtship through to its end; adopt directly when that cannot run.
		if (brain != null) {
			// The player's social stage is set to 1.0 first. forceStage is then asked to reach the
			// stage count that Courtship.length gives for this dragon's rideable flag. Either a
			// false result or a missing FaunaMind leads to adopt() below.
			brain.knowledge().social().stage(playerUUID, 1.0F);
		}
		boolean viaCourtship = brain != null
			&& brain.forceStage(playerUUID, Courtship.length(dragon.rideable()));
		if (!viaCourtship) {
			dragon.adopt(playerUUID);
		}
		// The bond is set to the maximum on both paths, so the end state does not depend on which
		// path ran.
		dragon.setBond(playerUUID, BondingThreshold.MAX_BONDING);

		InventoryComponent invComp = dragon.componentRegistry.get(InventoryComponent.class);
		// A saddle goes into slot 0 only when that slot is empty, so an item already there is
		// never replaced. updateEquipment runs after the write so the component picks up the new
		// saddle.
		if (invComp != null && dragon.getInventory().getItem(0).isEmpty()) {
			dragon.getInventory().setItem(0, new ItemStack(Items.SADDLE));
			invComp.updateEquipment();
		}

		CommandComponent cmd = dragon.componentRegistry.get(CommandComponent.class);
		cmd.setCommandForced(Stance.STAY, Modifier.REST);

		player.displayClientMessage(Component.literal(
			"§a[DEBUG] Tamed + saddled + bonded, STAY: §f"
			+ dragon.getName().getString()
			+ (viaCourtship ? "" : " §7(direct: it had not seen you yet)")), true);

		dragon.level().broadcastEntityEvent(dragon, (byte) 7);
		return InteractionResult.SUCCESS;
	}
}
