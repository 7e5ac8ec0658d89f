package net.lannefen.bookofdragons.client.gui.book;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.lannefen.bookofdragons.client.gui.book.spread.DragonListSpread;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The small square icon of a creature: a dragon draws as its own head; a player as a player head;
 * a misc entity that shares its id with an item draws as that item; everything else gets a generic
 * silhouette chosen by its mob category.
 */
public final class CreatureIcon {

    /** Target string used for players. */
    private static final String PLAYER = "minecraft:player";
    /** Icon drawn for players. */
    private static final ItemStack PLAYER_HEAD = new ItemStack(Items.PLAYER_HEAD);

    /* Generic silhouettes by mob category, drawn from a 16px texture. */
    private static final ResourceLocation HOSTILE = ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/icon_mob_hostile.png");
    private static final ResourceLocation PEACEFUL = ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/icon_mob_peaceful.png");
    private static final ResourceLocation GENERIC = ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/icon_mob_generic.png");
    private static final int MOB_SIZE = 16;

    /**
     * Holds lookups by target id, empty stacks included, so an id with no matching item is
     * resolved only once.
     */
    private static final Map<String, ItemStack> ITEMS = new HashMap<>();

    private CreatureIcon() {
    }

    /**
     * Draws the creature's icon in a {@code size}×{@code size} square at
     * {@code (x, y)}. A dragon draws as its head from {@link DragonListSpread}; an item icon is
     * scaled from its 16px grid.
     */
    public static void draw(GuiGraphics g, String target, int x, int y, int size) {
        DragonType dragon = dragon(target);
        if (dragon != null) {
            // The whole 64×64 head texture is squeezed into the square.
            g.blit(DragonListSpread.head(dragon), x, y, size, size, 0, 0, 64, 64, 64, 64);
            return;
        }
        // Players are special-cased before the item lookup because no item shares the player's id.
        ItemStack item = PLAYER.equals(target) ? PLAYER_HEAD : item(target);
        if (item.isEmpty()) {
            g.blit(mob(target), x, y, size, size, 0, 0, MOB_SIZE, MOB_SIZE, MOB_SIZE, MOB_SIZE);
            return;
        }
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        // Item icons live on a 16px grid; a size of 32 scales them by 2.
        g.pose().scale(size / 16f, size / 16f, 1f);
        g.renderItem(item, 0, 0);
        g.pose().popPose();
    }

    private static ResourceLocation mob(String target) {
        EntityType<?> type = type(target);
        if (type == null) {
            return GENERIC;
        }
        // Categories not listed here, MISC included, use the generic silhouette.
        return switch (type.getCategory()) {
            case MONSTER -> HOSTILE;
            case CREATURE, AMBIENT, AXOLOTLS, UNDERGROUND_WATER_CREATURE, WATER_CREATURE, WATER_AMBIENT -> PEACEFUL;
            default -> GENERIC;
        };
    }

    /** The creature's name; null when the id is not a known entity type. */
    @Nullable
    public static Component name(String target) {
        EntityType<?> type = type(target);
        return type == null ? null : Component.translatable(type.getDescriptionId());
    }

    @Nullable
    public static DragonType dragon(String target) {
        // Null when the id is not a known entity or matches none of the DragonType values.
        EntityType<?> type = type(target);
        if (type == null) {
            return null;
        }
        for (DragonType dragon : DragonType.values()) {
            if (dragon.getEntityType() == type) {
                return dragon;
            }
        }
        return null;
    }

    @Nullable
    private static EntityType<?> type(String target) {
        ResourceLocation id = target == null || target.isEmpty() ? null : ResourceLocation.tryParse(target);
        // The entity registry hands back a default entry for unknown ids, so membership is checked
        // before reading it; a malformed id parses to null and counts as unknown.
        return id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? BuiltInRegistries.ENTITY_TYPE.get(id) : null;
    }

    private static ItemStack item(String target) {
        return ITEMS.computeIfAbsent(target, id -> {
            EntityType<?> type = type(id);
            // Only MISC entities are looked up as items; every other category falls back to a
            // silhouette.
            if (type == null || type.getCategory() != MobCategory.MISC) {
                return ItemStack.EMPTY;
            }
            ResourceLocation itemId = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            return BuiltInRegistries.ITEM.containsKey(itemId)
                    ? new ItemStack(BuiltInRegistries.ITEM.get(itemId))
                    : ItemStack.EMPTY;
        });
    }
}
