/*
 * Block item for placeable fireproof scales that also carries a DragonType and an integer colour,
 * both exposed through getters for other code. Its only behaviour of its own is the tooltip, which
 * appends four lines after the default ones.
 */
package net.lannefen.bookofdragons.item.custom;

import java.util.List;

import net.lannefen.bookofdragons.entity.data.DragonType;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

public class PlaceableFireproofScalesItem extends BlockItem {
	private final DragonType dragonType;
	private final int color;

	public PlaceableFireproofScalesItem(Block block, Properties properties, DragonType dragonType, int color) {
		super(block, properties);
		this.dragonType = dragonType;
		this.color = color;
	}

	public DragonType getDragonType() {
		return dragonType;
	}

	public int getColor() {
		return color;
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag isAdvanced) {
		super.appendHoverText(stack, context, tooltipComponents, isAdvanced);

		// The first line names the dragon type through its entity type's description, so it
		// follows that entity's translated name. The description, crafting hint and placement hint
		// follow in a fixed order.
		tooltipComponents.add(Component.translatable(
			"item.bookofdragons.fireproof_scales.dragon_type",
			this.dragonType.getEntityType().getDescription()
		).withStyle(ChatFormatting.GRAY));
		tooltipComponents.add(Component.translatable("item.bookofdragons.fireproof_scales.description")
			.withStyle(ChatFormatting.GOLD));
		tooltipComponents.add(Component.translatable("item.bookofdragons.fireproof_scales.crafting_hint")
			.withStyle(ChatFormatting.BLUE));
		tooltipComponents.add(Component.translatable("item.bookofdragons.placeable_scales.placement_hint")
			.withStyle(ChatFormatting.GREEN));
	}
}
