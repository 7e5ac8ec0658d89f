/*
 * Declares every item of the mod as a static registry entry on one shared registrar, so loading
 * the class performs all the registrations in text order. Two helpers build the repeated kinds:
 * plush toys tied to a plush entity and a PlushKind, and placeable scales tied to a block, a
 * DragonType and a colour. Every item constructor sits inside a supplier, so entities and blocks
 * from ModEntities and ModBlocks are looked up only when the registrar runs those suppliers. The
 * creative tab reads these fields, SPAWN_EGGS included, to decide what it shows.
 */
package net.lannefen.bookofdragons.item;

import java.util.List;
import java.util.function.Supplier;

import net.lannefen.bookofdragons.block.ModBlocks;
import net.lannefen.bookofdragons.entity.ModEntities;
import net.lannefen.bookofdragons.entity.custom.toy.PlushEntity;
import net.lannefen.bookofdragons.entity.custom.toy.PlushKind;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.bookofdragons.item.custom.BookOfDragonsItem;
import net.lannefen.bookofdragons.item.custom.DragonDebugTameStick;
import net.lannefen.bookofdragons.item.custom.DragonRoostMapItem;
import net.lannefen.bookofdragons.item.custom.DragonWhistleItem;
import net.lannefen.bookofdragons.item.custom.FireproofScalemailItem;
import net.lannefen.bookofdragons.item.custom.PlaceableFireproofScalesItem;
import net.lannefen.bookofdragons.item.custom.PlushItem;
import net.lannefen.bookofdragons.item.custom.RattlestaffItem;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.registry.RegEntry;
import net.lannefen.liberanimalium.platform.registry.Registrar;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class ModItems {
    /**
     * Has to stay the first field: every register call below runs while the class initializes, and
     * a reference to ITEMS before this line would still see null.
     */
    public static final Registrar<Item> ITEMS =
            Services.registries().create(Registries.ITEM, "bookofdragons");


    // ---- plush toys ----
    /** All plushes share this max stack-size. */
    private static RegEntry<Item> plush(String id, Supplier<EntityType<PlushEntity>> toy, PlushKind kind) {
        // The entity type goes in as a supplier, so it is not resolved here; PlushItem receives it
        // and decides when to call it.
        return ITEMS.register(id, () -> new PlushItem(toy, kind, new Item.Properties().stacksTo(16)));
    }


    // ---- placeable fire-proof scales (block-placing items with per-type colour) ----
    /** Returns a {@link RegEntry} for a stackable, fire-resistant placeable-scale item. */
    public static RegEntry<Item> scales(String id, Supplier<Block> block, DragonType species, int colour) {
        // block.get() runs inside the registration supplier, so the matching block has to be
        // available by the time the registrar builds this item, not when the field is declared.
        return ITEMS.register(id, () -> new PlaceableFireproofScalesItem(
                block.get(), new Item.Properties().stacksTo(64).fireResistant(), species, colour));
    }

    /**
     * Stack size 1 for this item and the next three tools, so each occupies a slot of its own.
     */
    public static final RegEntry<Item> RATTLE_STAFF = ITEMS.register("rattlestaff",
            () -> new RattlestaffItem(new Item.Properties().stacksTo(1)));

    public static final RegEntry<Item> DRAGON_WHISTLE = ITEMS.register("dragon_whistle",
            () -> new DragonWhistleItem(new Item.Properties().stacksTo(1)));
    public static final RegEntry<Item> BOOK_OF_DRAGONS = ITEMS.register("book_of_dragons",
            () -> new BookOfDragonsItem(new Item.Properties().stacksTo(1).fireResistant()));
    /**
     * Registered for everyone; only the creative tab hides it from players whose display
     * parameters lack permissions.
     */
    public static final RegEntry<Item> DEBUG_TAME_STICK = ITEMS.register("debug_tame_stick",
            () -> new DragonDebugTameStick(new Item.Properties().stacksTo(1)));
    /**
     * Each plush links an item id, its plush entity and a PlushKind; kind names need not match the
     * id, as with speedstinger_plush using PlushKind.STINGER.
     */
    public static final RegEntry<Item> SHEEP_PLUSH = plush("sheep_plush", () -> ModEntities.SHEEP_PLUSH.get(), PlushKind.SHEEP);
    public static final RegEntry<Item> FURY_PLUSH = plush("fury_plush", () -> ModEntities.FURY_PLUSH.get(), PlushKind.FURY);
    public static final RegEntry<Item> FISH_PLUSH = plush("fish_plush", () -> ModEntities.FISH_PLUSH.get(), PlushKind.FISH);
    public static final RegEntry<Item> STEAK_PLUSH = plush("steak_plush", () -> ModEntities.STEAK_PLUSH.get(), PlushKind.STEAK);
    public static final RegEntry<Item> BALL_PLUSH = plush("ball_plush", () -> ModEntities.BALL_PLUSH.get(), PlushKind.BALL);
    public static final RegEntry<Item> TERROR_PLUSH = plush("terror_plush", () -> ModEntities.TERROR_PLUSH.get(), PlushKind.TERROR);
    public static final RegEntry<Item> NIGHTMARE_PLUSH = plush("nightmare_plush", () -> ModEntities.NIGHTMARE_PLUSH.get(), PlushKind.NIGHTMARE);
    public static final RegEntry<Item> SPEEDSTINGER_PLUSH = plush("speedstinger_plush", () -> ModEntities.SPEEDSTINGER_PLUSH.get(), PlushKind.STINGER);
    /**
     * When the ghast plush entity is absent nothing is registered under ghast_plush and this field
     * stays null, so any reader must check it for null before calling get(), as the creative tab
     * does.
     */
    public static final RegEntry<Item> GHAST_PLUSH = ModEntities.GHAST_PLUSH == null
            ? null
            : plush("ghast_plush", () -> ModEntities.GHAST_PLUSH.get(), PlushKind.GHAST);

    /**
     * A plain Item with no behaviour of its own, capped at one per stack.
     */
    public static final RegEntry<Item> ADVANCEMENT_ICON = ITEMS.register("advancement_icon",
            () -> new Item(new Item.Properties().stacksTo(1)));

    // ---- dragon roost treasure maps (one per roost structure) ----
    public static final RegEntry<Item> CLIFF_ROOST_MAP = ITEMS.register("cliff_roost_map",
            () -> new DragonRoostMapItem(
                    TagKey.create(Registries.STRUCTURE, ResourceLocation.fromNamespaceAndPath("bookofdragons", "roost_cliff")),
                    "Cliff Roost", 0x708090, new Item.Properties().stacksTo(1)));
    /**
     * Each roost map takes a structure tag in the bookofdragons namespace, a display name and a
     * colour. The tag path has to match the structure tag data; for example strike_roost_map
     * points at bookofdragons:roost_strike.
     */
    public static final RegEntry<Item> STRIKE_ROOST_MAP = ITEMS.register("strike_roost_map",
            () -> new DragonRoostMapItem(
                    TagKey.create(Registries.STRUCTURE, ResourceLocation.fromNamespaceAndPath("bookofdragons", "roost_strike")),
                    "Strike Roost", 0x483D8B, new Item.Properties().stacksTo(1)));
    public static final RegEntry<Item> CAVE_ROOST_MAP = ITEMS.register("cave_roost_map",
            () -> new DragonRoostMapItem(
                    TagKey.create(Registries.STRUCTURE, ResourceLocation.fromNamespaceAndPath("bookofdragons", "roost_cave")),
                    "Cave Roost", 0x8B4513, new Item.Properties().stacksTo(1)));
    public static final RegEntry<Item> GLADE_ROOST_MAP = ITEMS.register("glade_roost_map",
            () -> new DragonRoostMapItem(
                    TagKey.create(Registries.STRUCTURE, ResourceLocation.fromNamespaceAndPath("bookofdragons", "roost_glade")),
                    "Glade Roost", 0x228B22, new Item.Properties().stacksTo(1)));
    public static final RegEntry<Item> WETLAND_ROOST_MAP = ITEMS.register("wetland_roost_map",
            () -> new DragonRoostMapItem(
                    TagKey.create(Registries.STRUCTURE, ResourceLocation.fromNamespaceAndPath("bookofdragons", "roost_wetland")),
                    "Wetland Roost", 0x2E8B57, new Item.Properties().stacksTo(1)));
    public static final RegEntry<Item> BARRENS_ROOST_MAP = ITEMS.register("barrens_roost_map",
            () -> new DragonRoostMapItem(
                    TagKey.create(Registries.STRUCTURE, ResourceLocation.fromNamespaceAndPath("bookofdragons", "roost_barrens")),
                    "Barrens Roost", 0xFF4500, new Item.Properties().stacksTo(1)));

    // ---- fire-proof placeable scales ----
    public static final RegEntry<Item> NIGHTFURY_SCALES = scales("nightfury_scales",
            () -> ModBlocks.PLACEABLE_NIGHTFURY_SCALES.get(), DragonType.NIGHTFURY, 0x2C2C2C);
    /**
     * Colours are not unique across species: this entry and the speed stinger one both use
     * 0xFFD700, and gronckle and whisperingdeath both use 0x8B4513. Code must therefore go by the
     * DragonType passed alongside, never by the colour.
     */
    public static final RegEntry<Item> DEADLYNADDER_SCALES = scales("deadlynadder_scales",
            () -> ModBlocks.PLACEABLE_NADDER_SCALES.get(), DragonType.DEADLY_NADDER, 0xFFD700);
    public static final RegEntry<Item> MONSTROUSNIGHTMARE_SCALES = scales("monstrousnightmare_scales",
            () -> ModBlocks.PLACEABLE_NIGHTMARE_SCALES.get(), DragonType.MONSTROUS_NIGHTMARE, 0xFF4500);
    public static final RegEntry<Item> GRONCKLE_SCALES = scales("gronckle_scales",
            () -> ModBlocks.PLACEABLE_GRONCKLE_SCALES.get(), DragonType.GRONCKLE, 0x8B4513);
    /**
     * The registry id, hideouszippleback_scales, differs from the field name. The id is the key
     * that saved data and resource files refer to, so renaming the field is harmless but changing
     * the id is not.
     */
    public static final RegEntry<Item> ZIPPLEBACK_SCALES = scales("hideouszippleback_scales",
            () -> ModBlocks.PLACEABLE_ZIPPLEBACK_SCALES.get(), DragonType.HIDEOUS_ZIPPLEBACK, 0x32CD32);
    public static final RegEntry<Item> SKRILL_SCALES = scales("skrill_scales",
            () -> ModBlocks.PLACEABLE_SKRILL_SCALES.get(), DragonType.SKRILL, 0x9370DB);
    public static final RegEntry<Item> WHISPERINGDEATH_SCALES = scales("whisperingdeath_scales",
            () -> ModBlocks.PLACEABLE_WHISPERINGDEATH_SCALES.get(), DragonType.WHISPERING_DEATH, 0x8B4513);
    public static final RegEntry<Item> TERRIBLE_TERROR_SCALES = scales("terrible_terror_scales",
            () -> ModBlocks.PLACEABLE_TERRIBLETERROR_SCALES.get(), DragonType.TERRIBLE_TERROR, 0x2E8B57);
    public static final RegEntry<Item> HOBGOBBLER_SCALES = scales("hobgobbler_scales",
            () -> ModBlocks.PLACEABLE_HOBGOBBLER_SCALES.get(), DragonType.HOBGOBBLER, 0x6B8E23);
    public static final RegEntry<Item> SPEED_STINGER_SCALES = scales("speed_stinger_scales",
            () -> ModBlocks.PLACEABLE_SPEEDSTINGER_SCALES.get(), DragonType.SPEED_STINGER, 0xFFD700);

    /**
     * Fire resistant like the scales, but capped at 16 per stack instead of 64.
     */
    public static final RegEntry<Item> FIREPROOF_SCALEMAIL = ITEMS.register("fireproof_scalemail",
            () -> new FireproofScalemailItem(new Item.Properties().stacksTo(16).fireResistant()));
    /**
     * A plain material Item with no behaviour of its own, stacking to 64.
     */
    public static final RegEntry<Item> GRONCKLE_IRON = ITEMS.register("gronckle_iron",
            () -> new Item(new Item.Properties().stacksTo(64)));

    /**
     * Each egg is built by the platform item service from the entity entry itself, unresolved, and
     * every egg passes the same two 0xFFFFFF values. SPAWN_EGGS is declared after all ten eggs;
     * since static fields initialize in text order, moving it above any egg would hand List.of a
     * null, which throws NullPointerException while the class loads.
     */
    public static final RegEntry<Item> NIGHTFURY_SPAWN_EGG =
            ITEMS.register("nightfury_spawn_egg",
                    () -> Services.items().spawnEgg(
                            ModEntities.NIGHTFURY, 0xFFFFFF, 0xFFFFFF, new Item.Properties()));

    public static final RegEntry<Item> DEADLYNADDER_SPAWN_EGG =
            ITEMS.register("deadlynadder_spawn_egg",
                    () -> Services.items().spawnEgg(
                            ModEntities.DEADLYNADDER, 0xFFFFFF, 0xFFFFFF, new Item.Properties()));

    public static final RegEntry<Item> MONSTROUSNIGHTMARE_SPAWN_EGG =
            ITEMS.register("monstrousnightmare_spawn_egg",
                    () -> Services.items().spawnEgg(
                            ModEntities.MONSTROUSNIGHTMARE, 0xFFFFFF, 0xFFFFFF, new Item.Properties()));

    public static final RegEntry<Item> GRONCKLE_SPAWN_EGG =
            ITEMS.register("gronckle_spawn_egg",
                    () -> Services.items().spawnEgg(
                            ModEntities.GRONCKLE, 0xFFFFFF, 0xFFFFFF, new Item.Properties()));

    public static final RegEntry<Item> HIDEOUS_ZIPPLEBACK_SPAWN_EGG =
            ITEMS.register("hideous_zippleback_spawn_egg",
                    () -> Services.items().spawnEgg(
                            ModEntities.HIDEOUS_ZIPPLEBACK, 0xFFFFFF, 0xFFFFFF, new Item.Properties()));

    public static final RegEntry<Item> SKRILL_SPAWN_EGG =
            ITEMS.register("skrill_spawn_egg",
                    () -> Services.items().spawnEgg(
                            ModEntities.SKRILL, 0xFFFFFF, 0xFFFFFF, new Item.Properties()));

    public static final RegEntry<Item> WHISPERING_DEATH_SPAWN_EGG =
            ITEMS.register("whispering_death_spawn_egg",
                    () -> Services.items().spawnEgg(
                            ModEntities.WHISPERING_DEATH, 0xFFFFFF, 0xFFFFFF, new Item.Properties()));

    public static final RegEntry<Item> TERRIBLE_TERROR_SPAWN_EGG =
            ITEMS.register("terrible_terror_spawn_egg",
                    () -> Services.items().spawnEgg(
                            ModEntities.TERRIBLE_TERROR, 0xFFFFFF, 0xFFFFFF, new Item.Properties()));

    public static final RegEntry<Item> HOBGOBBLER_SPAWN_EGG =
            ITEMS.register("hobgobbler_spawn_egg",
                    () -> Services.items().spawnEgg(
                            ModEntities.HOBGOBBLER, 0xFFFFFF, 0xFFFFFF, new Item.Properties()));

    /**
     * Last of the ten eggs; SPAWN_EGGS below lists them all, and the creative tab shows them in
     * that list's order.
     */
    public static final RegEntry<Item> SPEED_STINGER_SPAWN_EGG =
            ITEMS.register("speed_stinger_spawn_egg",
                    () -> Services.items().spawnEgg(
                            ModEntities.SPEED_STINGER, 0xFFFFFF, 0xFFFFFF, new Item.Properties()));

    /** Spawn eggs included in the creative tab. */
    public static final List<RegEntry<Item>> SPAWN_EGGS = List.of(
            NIGHTFURY_SPAWN_EGG,
            DEADLYNADDER_SPAWN_EGG,
            MONSTROUSNIGHTMARE_SPAWN_EGG,
            GRONCKLE_SPAWN_EGG,
            HIDEOUS_ZIPPLEBACK_SPAWN_EGG,
            SKRILL_SPAWN_EGG,
            WHISPERING_DEATH_SPAWN_EGG,
            TERRIBLE_TERROR_SPAWN_EGG,
            HOBGOBBLER_SPAWN_EGG,
            SPEED_STINGER_SPAWN_EGG);

    /**
     * Calling this triggers class initialization, which creates ITEMS and runs every registration
     * above, in the order the fields appear.
     */
    public static void register() {
        // Intentionally empty.
    }
}
