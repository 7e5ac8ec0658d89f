/*
 * Places plush toy entities from an item, either when a player clicks a block face or through a
 * dispenser. Both paths create the entity from the toy supplier and centre it on the target block.
 * They copy the colour from the stack with PlushEntity.colorOf, spawn it with a wool sound and use
 * up one item, except that creative players using it by hand keep theirs. PlushKind sets the name
 * colour and the tooltip's description key.
 */
package net.lannefen.bookofdragons.item.custom;

import java.util.List;
import java.util.function.Supplier;

import net.lannefen.bookofdragons.entity.custom.toy.PlushEntity;
import net.lannefen.bookofdragons.entity.custom.toy.PlushKind;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.DefaultDispenseItemBehavior;
import net.minecraft.core.dispenser.DispenseItemBehavior;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DispenserBlock;
import org.jetbrains.annotations.NotNull;

public class PlushItem extends Item {
	/**
	 * Read through get() at every placement, so the entity type is resolved when a plush is placed
	 * rather than when the item is constructed.
	 */
	private final Supplier<EntityType<PlushEntity>> toy;
	private final PlushKind kind;
	
	public PlushItem(Supplier<EntityType<PlushEntity>> toy, PlushKind kind, Properties properties) {
		super(properties);
		this.toy = toy;
		this.kind = kind;
	}
	
	@Override
	public @NotNull Component getName(@NotNull ItemStack stack) {
		// Dragon kinds are named in gold and all other kinds in light purple. copy() gives a
		// mutable component to restyle.
		return super.getName(stack).copy().withStyle(this.kind.dragon()
			? ChatFormatting.GOLD : ChatFormatting.LIGHT_PURPLE);
	}
	
	@Override
	public void appendHoverText(
		@NotNull ItemStack stack,
		@NotNull TooltipContext context,
		@NotNull List<Component> tooltip,
		@NotNull TooltipFlag flag
	) {
		super.appendHoverText(stack, context, tooltip, flag);
		tooltip.add(description());
	}

	private Component description() {
		// The key is built from the kind's id; a kind with id "x" reads item.bookofdragons.x.desc.
		return Component.translatable("item.bookofdragons." + this.kind.id() + ".desc")
			.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
	}
	
	public static final DispenseItemBehavior DISPENSE = new DefaultDispenseItemBehavior() {
		@Override
		protected @NotNull ItemStack execute(BlockSource source, @NotNull ItemStack stack) {
			ServerLevel level = source.level();
			BlockPos from = source.pos();
			Direction facing = source.state().getValue(DispenserBlock.FACING);
			BlockPos at = from.relative(facing);
			
			// Uses the default behaviour, which ejects the stack as a dropped item, when the stack
			// is not a plush or the block in front has any collision shape. This keeps dispensed
			// plushes in passable space only.
			if (!(stack.getItem() instanceof PlushItem item)
				|| !level.getBlockState(at).getCollisionShape(level, at).isEmpty()) {
				return super.execute(source, stack);
			}

			PlushEntity plush = item.toy.get().create(level);

			if (plush == null) return super.execute(source, stack);

			// Centred on the block's X and Z with its bottom as Y, and turned to the yaw of the
			// dispenser's facing.
			plush.place(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, facing.toYRot());
			plush.color(PlushEntity.colorOf(stack));
			
			level.addFreshEntity(plush);
			level.playSound(null, at, SoundEvents.WOOL_PLACE, SoundSource.NEUTRAL, 0.8F, 1.0F);
			
			// Dispensers always use up one item; this path has no creative exception.
			stack.shrink(1);
			
			return stack;
		}
	};
	
	@Override
	public @NotNull InteractionResult useOn(@NotNull UseOnContext context) {
		Level level = context.getLevel();

		// The client only reports success; the entity is created and added on the server.
		if (level.isClientSide()) return InteractionResult.SUCCESS;

		PlushEntity plush = this.toy.get().create(level);

		if (plush == null) return InteractionResult.FAIL;

		BlockPos at = context.getClickedPos().relative(context.getClickedFace());
		Player player = context.getPlayer();

		// Adding 180 degrees turns the plush to face the player; for example, a player yaw of 90
		// gives 270. Without a player, the yaw is 0 and the item is always consumed.
		plush.place(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, player == null ? 0.0F : player.getYRot() + 180.0F);
		plush.color(PlushEntity.colorOf(context.getItemInHand()));

		level.addFreshEntity(plush);
		level.playSound(null, at, SoundEvents.WOOL_PLACE, SoundSource.NEUTRAL, 0.8F, 1.0F);
		
		if (player == null || !player.isCreative()) context.getItemInHand().shrink(1);
		
		return InteractionResult.CONSUME;
	}
}
