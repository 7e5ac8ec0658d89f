/*
 * Provides a consumable map item that searches for the nearest structure in a configured tag
 * around the player and gives them a filled map centred on it. use() drives the flow. The client
 * plays a cartography sound, while the server calls the static createFilledMapForStructure with a
 * search radius of 200. The server then consumes one item and hands over the map, or reports
 * failure in red and keeps the item. roostName() supplies both the map's name and the tooltip
 * text. It prefers a translation and falls back to the displayName given at construction.
 */
package net.lannefen.bookofdragons.item.custom;

import java.util.List;

import net.lannefen.bookofdragons.network.Strip;
import net.lannefen.liberanimalium.compat.StackData;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import org.jetbrains.annotations.NotNull;

public class DragonRoostMapItem extends Item {
    private final TagKey<Structure> targetStructureTag;
    private final String displayName;
    private final int mapColor;
    
    public DragonRoostMapItem(TagKey<Structure> targetStructureTag, String displayName, int mapColor, Properties properties) {
        super(properties);
        this.targetStructureTag = targetStructureTag;
        this.displayName = displayName;
        this.mapColor = mapColor;
    }

    /**
     * Returns ItemStack.EMPTY when the level is not a ServerLevel or no structure in the tag is
     * found within searchRadius of origin; callers detect failure with isEmpty(). MapItem.create
     * centres the map on the structure's X and Z at scale 2, with position tracking and unlimited
     * tracking turned on. The map is then shaded with biome colours, marked at the structure and
     * renamed in yellow.
     */
    public static ItemStack createFilledMapForStructure(
        Level level,
        BlockPos origin,
        TagKey<Structure> structureTag,
        Component name,
        int mapColor,
        int searchRadius
    ) {
        if (level instanceof ServerLevel serverLevel) {
            BlockPos structurePos = serverLevel.findNearestMapStructure(structureTag, origin, searchRadius, false);
            if (structurePos == null) return ItemStack.EMPTY;
            ItemStack mapStack = MapItem.create(
                    serverLevel,
                    structurePos.getX(),
                    structurePos.getZ(),
                    (byte) 2,
                    true,
                    true
            );
            MapItem.renderBiomePreviewMap(serverLevel, mapStack);
            StackData.addRedX(mapStack, structurePos, "+");
            StackData.setName(mapStack, name.copy().withStyle(ChatFormatting.YELLOW));
            return mapStack;
        }

        return ItemStack.EMPTY;
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack itemStack = player.getItemInHand(hand);

        if (level.isClientSide) {
            player.playSound(SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 1.0F, 1.0F);
            return InteractionResultHolder.consume(itemStack);
        }
        if (!level.isClientSide && level instanceof ServerLevel serverLevel) {
            ItemStack mapStack = createFilledMapForStructure(
                    serverLevel,
                    player.blockPosition(),
                    targetStructureTag,
                    roostName(),
                    mapColor,
                    200
            );

            if (!mapStack.isEmpty()) {
                // Creative players keep the item. If shrinking empties the hand, the map is
                // returned as the result so it takes the item's place in that hand. Otherwise it
                // goes into the inventory, or is dropped at the player when the inventory has no
                // room.
                if (!player.getAbilities().instabuild) itemStack.shrink(1);
                if (itemStack.isEmpty()) return InteractionResultHolder.success(mapStack);
                if (!player.getInventory().add(mapStack)) player.drop(mapStack, false);

                return InteractionResultHolder.consume(itemStack);
            } else {
                Strip.say(player, Component.translatable("item.bookofdragons.roost_map.fail")
                        .withStyle(ChatFormatting.RED));

                return InteractionResultHolder.fail(itemStack);
            }
        }

        // Reached only when the level is server-side but not a ServerLevel.
        return InteractionResultHolder.pass(itemStack);
    }
    
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);

        tooltip.add(Component.translatable("item.bookofdragons.roost_map.tooltip", this.roostName())
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.bookofdragons.roost_map.instruction")
                .withStyle(ChatFormatting.BLUE));
    }
    
    /**
     * The key is this item's description id plus ".roost". When no translation exists, displayName
     * is shown, so a missing language entry still gives readable text in both the tooltip and the
     * map name.
     */
    public Component roostName() {
        return Component.translatableWithFallback(this.getDescriptionId() + ".roost", this.displayName);
    }
    
    public String getDisplayName() {
        return this.displayName;
    }
}
