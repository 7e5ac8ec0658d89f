/*
 * Structure processor that, while a template is placed, swaps each white wool block for the roost
 * controller's default state. It attaches block-entity NBT that holds this processor's archetype
 * string and the controller's entity id. The archetype is read from data by CODEC, which defaults
 * to "cliff" when the field is missing, the same default the no-argument constructor uses. Every
 * other block passes through unchanged. getType links the processor to the DRAGON_SPAWN registry
 * entry, and that entry supplies the CODEC.
 */
package net.lannefen.bookofdragons.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import javax.annotation.Nullable;

import net.lannefen.bookofdragons.block.ModBlocks;
import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.slf4j.Logger;

/**
 * Structure processor that replaces white wool markers with a Roost Controller Block.
 *
 * The archetype is passed to the controller's block entity through its NBT.
 */
public class DragonSpawnProcessor extends StructureProcessor {
    private static final Logger LOGGER = Logs.get();

    /**
     * The archetype field is optional. For example, a processor entry with no archetype decodes as
     * "cliff", and a given value such as "sea" is stored as it is.
     */
    public static final MapCodec<DragonSpawnProcessor> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    Codec.STRING.optionalFieldOf("archetype", "cliff").forGetter(p -> p.archetype)
            ).apply(instance, DragonSpawnProcessor::new));

    private final String archetype;

    public DragonSpawnProcessor(String archetype) {
        this.archetype = archetype;
    }

    public DragonSpawnProcessor() {
        this("cliff");
    }

    @Override
    @Nullable
    public StructureTemplate.StructureBlockInfo processBlock(
            LevelReader level,
            BlockPos offset,
            BlockPos pos,
            StructureTemplate.StructureBlockInfo originalBlockInfo,
            StructureTemplate.StructureBlockInfo blockInfo,
            StructurePlaceSettings settings) {

        // blockInfo already carries the output of any processors that ran earlier in the list,
        // unlike originalBlockInfo.
        BlockState state = blockInfo.state();

        // Replace white wool with roost controller
        if (state.is(Blocks.WHITE_WOOL)) {
            LOGGER.debug("=== ROOST CONTROLLER PLACEMENT === Archetype: {} at worldPos: {}", archetype, blockInfo.pos());

            // Return the default RoostControllerBlock state
            BlockState controllerState = ModBlocks.ROOST_CONTROLLER.get().defaultBlockState();

            // Create minimal NBT with just the Archetype tag
            CompoundTag beTag = new CompoundTag();
            beTag.putString("Archetype", archetype);
            // The id key names which block entity type this tag builds. The Archetype value then
            // reaches the controller's block entity when it loads.
            beTag.putString("id", "bookofdragons:roost_controller_entity");

            LOGGER.debug("Successfully returned RoostControllerBlock for placement at {}", blockInfo.pos());

            // The wool's position is kept. Any NBT the marker block had is replaced by the new
            // tag.
            return new StructureTemplate.StructureBlockInfo(blockInfo.pos(), controllerState, beTag);
        }

        // Blocks that are not markers are returned as they came, so later processors still see
        // them.
        return blockInfo;
    }

    @Override
    protected StructureProcessorType<?> getType() {
        return ModStructureProcessors.DRAGON_SPAWN.get();
    }
}
