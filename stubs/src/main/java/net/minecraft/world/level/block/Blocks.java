// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: only what this project calls, plus the few
// blocks the flat test world is built from.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public class Blocks {
    private static final List<Block> ALL = new ArrayList<>();

    public static final Block AIR = register("air", new Block(Properties.of().noCollission().air().replaceable()));
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5F, 6.0F).mapColor(MapColor.STONE)), "mineable/pickaxe");
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().strength(2.0F, 6.0F).mapColor(MapColor.STONE)), "mineable/pickaxe");
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1.0F, 3600000.0F).mapColor(MapColor.STONE)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5F).sound(SoundType.GRAVEL).mapColor(MapColor.DIRT)), "dirt");
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().strength(0.6F).sound(SoundType.GRASS).mapColor(MapColor.GRASS)), "dirt");
    public static final Block SAND = register("sand", new Block(Properties.of().strength(0.5F).sound(SoundType.SAND).mapColor(MapColor.SAND)), "sand");
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Properties.of().strength(0.2F).sound(SoundType.SNOW).mapColor(MapColor.SNOW)), "snow");
    public static final Block POWDER_SNOW = register("powder_snow", new PowderSnowBlock(Properties.of().strength(0.25F).sound(SoundType.SNOW).mapColor(MapColor.SNOW)), "snow");
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    public static final Block OAK_LOG = register("oak_log", new Block(Properties.of().strength(2.0F).sound(SoundType.WOOD).mapColor(MapColor.WOOD)), "logs");
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD).mapColor(MapColor.WOOD)), "planks");
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(Properties.of().strength(0.2F).sound(SoundType.GRASS).noOcclusion().mapColor(MapColor.PLANT)), "leaves");
    public static final Block OAK_FENCE = register("oak_fence", new FenceBlock(Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD).mapColor(MapColor.WOOD)), "fences", "wooden_fences");
    /**
     * The oak fence gate is built as a FenceBlock here, whereas Minecraft uses a separate fence
     * gate block class.
     */
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", new FenceBlock(Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD).mapColor(MapColor.WOOD)), "fence_gates");
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(true, Properties.of().strength(3.0F).sound(SoundType.WOOD).mapColor(MapColor.WOOD)), "doors", "wooden_doors");
    public static final Block IRON_DOOR = register("iron_door", new DoorBlock(false, Properties.of().strength(5.0F).sound(SoundType.METAL).mapColor(MapColor.METAL)), "doors");
    public static final Block WHITE_WOOL = register("white_wool", new Block(Properties.of().strength(0.8F).sound(SoundType.WOOL).mapColor(MapColor.SNOW)), "wool");
    /**
     * Water and lava are plain Block instances here, whereas Minecraft uses a dedicated liquid
     * block class for them.
     */
    public static final Block WATER = register("water", new Block(Properties.of().noCollission().replaceable().liquid(Fluids.WATER).mapColor(MapColor.WATER)));
    public static final Block LAVA = register("lava", new Block(Properties.of().noCollission().replaceable().liquid(Fluids.LAVA).lightLevel(s -> 15).mapColor(MapColor.FIRE)));
    public static final Block FIRE = register("fire", new FireBlock(Properties.of().noCollission().instabreak().replaceable().lightLevel(s -> 15).mapColor(MapColor.FIRE)), "fire");
    public static final Block LIGHT = register("light", new LightBlock(Properties.of().noCollission().air().replaceable()));
    public static final Block MOVING_PISTON = register("moving_piston", new Block(Properties.of().strength(-1.0F).dynamicShape().noOcclusion()));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Block(Properties.of().noCollission().sound(SoundType.GRASS).mapColor(MapColor.PLANT)));
    public static final Block SHORT_GRASS = register("short_grass", new Block(Properties.of().noCollission().instabreak().replaceable().sound(SoundType.GRASS).mapColor(MapColor.PLANT)), "replaceable");
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().strength(2.5F).sound(SoundType.WOOD).mapColor(MapColor.WOOD)));
    public static final Block DISPENSER = register("dispenser", new DispenserBlock(Properties.of().strength(3.5F).mapColor(MapColor.STONE)));
    public static final Block CRAFTER = register("crafter", new CrafterBlock(Properties.of().strength(1.5F, 3.5F).mapColor(MapColor.STONE)));
    public static final Block SCAFFOLDING = register("scaffolding", new ScaffoldingBlock(Properties.of().noCollission().sound(SoundType.WOOD).mapColor(MapColor.SAND)));

    private static Block register(String id, Block block, String... tags) {
        // Tags are set here from the paths passed in, not loaded from data packs as in Minecraft.
        // A block is therefore in only the tags named in its own register call.
        block.named(id).tagged(tags);
        ALL.add(block);
        Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
        return block;
    }

    /** Every block declared here, in declaration order. */
    public static List<Block> all() { return Collections.unmodifiableList(ALL); }
}
