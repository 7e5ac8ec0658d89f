// Stand-in for Minecraft's net.minecraft.world.item.Items: the vanilla items this project names.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Items {
    private static final Map<String, Item> BY_ID = new HashMap<>();

    public static final Item AIR = register("air", "block", new Item(new Item.Properties()));
    /**
     * Block items other than DISPENSER are plain Items here, so using one on a block does nothing;
     * in vanilla they are BlockItems that place their block.
     */
    public static final Item STONE = register("stone", "block", new Item(new Item.Properties()));
    public static final Item SANDSTONE = register("sandstone", "block", new Item(new Item.Properties()));
    public static final Item SPONGE = register("sponge", "block", new Item(new Item.Properties()));
    public static final Item IRON_BLOCK = register("iron_block", "block", new Item(new Item.Properties()));
    public static final Item RAW_IRON_BLOCK = register("raw_iron_block", "block", new Item(new Item.Properties()));
    public static final Item MAGMA_BLOCK = register("magma_block", "block", new Item(new Item.Properties()));
    public static final Item DRIPSTONE_BLOCK = register("dripstone_block", "block", new Item(new Item.Properties()));
    public static final Item CHEST = register("chest", "block", new Item(new Item.Properties()));
    public static final Item DISPENSER = register("dispenser", "block", new BlockItem(net.minecraft.world.level.block.Blocks.DISPENSER, new Item.Properties()));
    public static final Item PLAYER_HEAD = register("player_head", "block", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", "item", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", "item", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", "item", new Item(new Item.Properties()));
    public static final Item BLAZE_POWDER = register("blaze_powder", "item", new Item(new Item.Properties()));
    /**
     * ENDER_PEARL and both buckets are plain Items, so using them throws no pearl and moves no
     * fluid, unlike vanilla.
     */
    public static final Item ENDER_PEARL = register("ender_pearl", "item", new Item(new Item.Properties().stacksTo(16)));
    public static final Item ARROW = register("arrow", "item", new Item(new Item.Properties()));
    /**
     * SADDLE, LEAD and NAME_TAG are plain Items, so their use passes instead of doing what
     * vanilla's SaddleItem, LeadItem and NameTagItem do.
     */
    public static final Item SADDLE = register("saddle", "item", new Item(new Item.Properties().stacksTo(1)));
    public static final Item LEAD = register("lead", "item", new Item(new Item.Properties()));
    public static final Item NAME_TAG = register("name_tag", "item", new Item(new Item.Properties()));
    /**
     * A plain Item with durability here, not vanilla's ShearsItem.
     */
    public static final Item SHEARS = register("shears", "item", new Item(new Item.Properties().durability(238)));
    public static final Item IRON_AXE = register("iron_axe", "item", new AxeItem(new Item.Properties().durability(250)));
    public static final Item IRON_SWORD = register("iron_sword", "item", new SwordItem(new Item.Properties().durability(250)));
    public static final Item SHIELD = register("shield", "item", new ShieldItem(new Item.Properties().durability(336)));
    public static final Item TRIDENT = register("trident", "item", new TridentItem(new Item.Properties().durability(250)));
    public static final Item WATER_BUCKET = register("water_bucket", "item", new Item(new Item.Properties().stacksTo(1)));
    public static final Item BUCKET = register("bucket", "item", new Item(new Item.Properties().stacksTo(16)));
    public static final Item FILLED_MAP = register("filled_map", "item", new MapItem(new Item.Properties()));
    public static final Item WHITE_DYE = register("white_dye", "item", new DyeItem(DyeColor.WHITE, new Item.Properties()));
    public static final Item ORANGE_DYE = register("orange_dye", "item", new DyeItem(DyeColor.ORANGE, new Item.Properties()));
    public static final Item MAGENTA_DYE = register("magenta_dye", "item", new DyeItem(DyeColor.MAGENTA, new Item.Properties()));
    public static final Item LIGHT_BLUE_DYE = register("light_blue_dye", "item", new DyeItem(DyeColor.LIGHT_BLUE, new Item.Properties()));
    public static final Item YELLOW_DYE = register("yellow_dye", "item", new DyeItem(DyeColor.YELLOW, new Item.Properties()));
    public static final Item LIME_DYE = register("lime_dye", "item", new DyeItem(DyeColor.LIME, new Item.Properties()));
    public static final Item PINK_DYE = register("pink_dye", "item", new DyeItem(DyeColor.PINK, new Item.Properties()));
    public static final Item GRAY_DYE = register("gray_dye", "item", new DyeItem(DyeColor.GRAY, new Item.Properties()));
    public static final Item LIGHT_GRAY_DYE = register("light_gray_dye", "item", new DyeItem(DyeColor.LIGHT_GRAY, new Item.Properties()));
    public static final Item CYAN_DYE = register("cyan_dye", "item", new DyeItem(DyeColor.CYAN, new Item.Properties()));
    public static final Item PURPLE_DYE = register("purple_dye", "item", new DyeItem(DyeColor.PURPLE, new Item.Properties()));
    public static final Item BLUE_DYE = register("blue_dye", "item", new DyeItem(DyeColor.BLUE, new Item.Properties()));
    public static final Item BROWN_DYE = register("brown_dye", "item", new DyeItem(DyeColor.BROWN, new Item.Properties()));
    public static final Item GREEN_DYE = register("green_dye", "item", new DyeItem(DyeColor.GREEN, new Item.Properties()));
    public static final Item RED_DYE = register("red_dye", "item", new DyeItem(DyeColor.RED, new Item.Properties()));
    public static final Item BLACK_DYE = register("black_dye", "item", new DyeItem(DyeColor.BLACK, new Item.Properties()));
    /**
     * No status effects are attached, unlike vanilla, where raw chicken can cause Hunger.
     */
    public static final Item CHICKEN = register("chicken", "item", new Item(new Item.Properties()
            .food(new net.minecraft.world.food.FoodProperties.Builder().nutrition(2).saturationModifier(0.3F).build())));
    public static final Item MUTTON = register("mutton", "item", new Item(new Item.Properties()
            .food(new net.minecraft.world.food.FoodProperties.Builder().nutrition(2).saturationModifier(0.3F).build())));
    public static final Item SALMON = register("salmon", "item", new Item(new Item.Properties()
            .food(new net.minecraft.world.food.FoodProperties.Builder().nutrition(2).saturationModifier(0.1F).build())));
    /**
     * Vanilla pufferfish also gives Poison, Hunger and Nausea; here it only feeds.
     */
    public static final Item PUFFERFISH = register("pufferfish", "item", new Item(new Item.Properties()
            .food(new net.minecraft.world.food.FoodProperties.Builder().nutrition(1).saturationModifier(0.1F).build())));
    public static final Item COD = register("cod", "item", new Item(new Item.Properties()
            .food(new net.minecraft.world.food.FoodProperties.Builder().nutrition(2).saturationModifier(0.1F).build())));

    private static Item register(String path, String kind, Item item) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        item.builtInId = id;
        item.setDescriptionId(kind + ".minecraft." + path);
        BY_ID.put(id.toString(), item);
        net.minecraft.core.Registry.register(BuiltInRegistries.ITEM, id, item);
        return item;
    }

    @Nullable
    static ResourceLocation idOf(Item item) {
        return item.idOrNull();
    }

    /** The item with this id: a vanilla item named here, else the item registry. */
    @Nullable
    static Item byId(String id) {
        if (id == null || id.isEmpty()) return null;
        String full = id.indexOf(':') < 0 ? "minecraft:" + id : id;
        Item item = BY_ID.get(full);
        if (item != null) return item;
        try {
            return BuiltInRegistries.ITEM.get(ResourceLocation.parse(full));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Membership as the tag files loaded it (TagLoader). */
    static boolean isInTag(Item item, TagKey<Item> tag) {
        return BuiltInRegistries.ITEM.wrapAsHolder(item).is(tag);
    }
}
