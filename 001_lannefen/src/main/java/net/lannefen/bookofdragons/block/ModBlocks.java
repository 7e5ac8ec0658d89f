/*
 * Registers the mod's blocks under the "bookofdragons" namespace through a platform registrar
 * obtained from Services, and pairs some of them with block items in ModItems. Blocks added with
 * registerBlockWithItem get a BlockItem of the same name. The placeable scale blocks are
 * registered alone, and each is tied to the existing scale item of its species instead. Every
 * entry is a static field, so registration happens when the class is initialized, which the empty
 * register method triggers.
 */
package net.lannefen.bookofdragons.block;

import java.util.function.Supplier;

import net.lannefen.bookofdragons.block.custom.PlaceableDragonScaleBlock;
import net.lannefen.bookofdragons.block.custom.RoostControllerBlock;
import net.lannefen.bookofdragons.block.custom.VikingAnvilBlock;
import net.lannefen.bookofdragons.item.ModItems;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.registry.RegEntry;
import net.lannefen.liberanimalium.platform.registry.Registrar;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class ModBlocks {

    /**
     * Declared before every entry field because static initializers run in text order; an entry
     * placed above this line would call register on a null registrar.
     */
    public static final Registrar<Block> BLOCKS = Services.registries()
            .create(Registries.BLOCK, "bookofdragons");

    /**
     * Registers the block, then an item under the same id whose supplier calls toReturn.get() only
     * when it runs, so the item must be built after the block itself has been created.
     */
    private static <T extends Block> RegEntry<T> registerBlockWithItem(String name, Supplier<T> block) {
        RegEntry<T> toReturn = BLOCKS.register(name, block);
        ModItems.ITEMS.register(name, () -> new BlockItem(toReturn.get(), new Item.Properties()));
        return toReturn;
    }

    /**
     * Hardness 5 and blast resistance 1200; noOcclusion stops the block from hiding the faces of
     * adjacent blocks.
     */
    public static final RegEntry<Block> VIKING_ANVIL = registerBlockWithItem("viking_anvil",
            () -> new VikingAnvilBlock(BlockBehaviour.Properties.of().strength(5f, 1200f).requiresCorrectToolForDrops().sound(SoundType.ANVIL).noOcclusion()));

    /**
     * No block item is registered for the scale piles; each receives its species' scale item entry
     * from ModItems, and all of them break instantly, sound like wool and have no collision.
     */
    public static final RegEntry<Block> PLACEABLE_NIGHTFURY_SCALES = BLOCKS.register("placeable_nightfury_scales",
            () -> new PlaceableDragonScaleBlock(BlockBehaviour.Properties.of().instabreak().sound(SoundType.WOOL).noCollission().noOcclusion(), ModItems.NIGHTFURY_SCALES));
    public static final RegEntry<Block> PLACEABLE_NADDER_SCALES = BLOCKS.register("placeable_nadder_scales",
            () -> new PlaceableDragonScaleBlock(BlockBehaviour.Properties.of().instabreak().sound(SoundType.WOOL).noCollission().noOcclusion(), ModItems.DEADLYNADDER_SCALES));
    public static final RegEntry<Block> PLACEABLE_NIGHTMARE_SCALES = BLOCKS.register("placeable_nightmare_scales",
            () -> new PlaceableDragonScaleBlock(BlockBehaviour.Properties.of().instabreak().sound(SoundType.WOOL).noCollission().noOcclusion(), ModItems.MONSTROUSNIGHTMARE_SCALES));
    public static final RegEntry<Block> PLACEABLE_GRONCKLE_SCALES = BLOCKS.register("placeable_gronckle_scales",
            () -> new PlaceableDragonScaleBlock(BlockBehaviour.Properties.of().instabreak().sound(SoundType.WOOL).noCollission().noOcclusion(), ModItems.GRONCKLE_SCALES));
    public static final RegEntry<Block> PLACEABLE_ZIPPLEBACK_SCALES = BLOCKS.register("placeable_zippleback_scales",
            () -> new PlaceableDragonScaleBlock(BlockBehaviour.Properties.of().instabreak().sound(SoundType.WOOL).noCollission().noOcclusion(), ModItems.ZIPPLEBACK_SCALES));
    public static final RegEntry<Block> PLACEABLE_SKRILL_SCALES = BLOCKS.register("placeable_skrill_scales",
            () -> new PlaceableDragonScaleBlock(BlockBehaviour.Properties.of().instabreak().sound(SoundType.WOOL).noCollission().noOcclusion(), ModItems.SKRILL_SCALES));
    public static final RegEntry<Block> PLACEABLE_WHISPERINGDEATH_SCALES = BLOCKS.register("placeable_whisperingdeath_scales",
            () -> new PlaceableDragonScaleBlock(BlockBehaviour.Properties.of().instabreak().sound(SoundType.WOOL).noCollission().noOcclusion(), ModItems.WHISPERINGDEATH_SCALES));
    public static final RegEntry<Block> PLACEABLE_TERRIBLETERROR_SCALES = BLOCKS.register("placeable_terribleterror_scales",
            () -> new PlaceableDragonScaleBlock(BlockBehaviour.Properties.of().instabreak().sound(SoundType.WOOL).noCollission().noOcclusion(), ModItems.TERRIBLE_TERROR_SCALES));
    public static final RegEntry<Block> PLACEABLE_HOBGOBBLER_SCALES = BLOCKS.register("placeable_hobgobbler_scales",
            () -> new PlaceableDragonScaleBlock(BlockBehaviour.Properties.of().instabreak().sound(SoundType.WOOL).noCollission().noOcclusion(), ModItems.HOBGOBBLER_SCALES));
    public static final RegEntry<Block> PLACEABLE_SPEEDSTINGER_SCALES = BLOCKS.register("placeable_speedstinger_scales",
            () -> new PlaceableDragonScaleBlock(BlockBehaviour.Properties.of().instabreak().sound(SoundType.WOOL).noCollission().noOcclusion(), ModItems.SPEED_STINGER_SCALES));

    /**
     * Registered with an item; ModBlockEntities binds its block entity type to this entry.
     */
    public static final RegEntry<Block> ROOST_CONTROLLER = registerBlockWithItem("roost_controller",
            () -> new RoostControllerBlock(BlockBehaviour.Properties.of().strength(1.5F).sound(SoundType.GRASS).noOcclusion()));

    /**
     * Has no body; calling it forces class initialization, which runs every registration above.
     */
    public static void register() {}
}
