/*
 * Registers the roost controller's block entity type, which creates RoostControllerBlockEntity
 * instances and is valid only on the ROOST_CONTROLLER block.
 */
package net.lannefen.bookofdragons.block.entity;

import net.lannefen.bookofdragons.block.ModBlocks;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.registry.RegEntry;
import net.lannefen.liberanimalium.platform.registry.Registrar;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ModBlockEntities {
    public static final Registrar<BlockEntityType<?>> BLOCK_ENTITIES = Services.registries()
            .create(Registries.BLOCK_ENTITY_TYPE, "bookofdragons");

    /**
     * The block is fetched inside the supplier, so it must already be registered when the supplier
     * runs; build(null) gives the type no data-fixer type.
     */
    public static final RegEntry<BlockEntityType<RoostControllerBlockEntity>> ROOST_CONTROLLER_ENTITY =
            BLOCK_ENTITIES.register("roost_controller_entity",
            () -> BlockEntityType.Builder.of(RoostControllerBlockEntity::new,
                    ModBlocks.ROOST_CONTROLLER.get()).build(null));

    public static void register() {}
}
