/*
 * Registers the dragon_spawn structure processor type in the "bookofdragons" namespace. The type
 * is written as a lambda that returns DragonSpawnProcessor.CODEC, so the game decodes that
 * processor from structure data. register() is empty; calling it only loads the class so the
 * static entries get registered.
 */
package net.lannefen.bookofdragons.worldgen;

import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.registry.RegEntry;
import net.lannefen.liberanimalium.platform.registry.Registrar;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;

public class ModStructureProcessors {
    public static final Registrar<StructureProcessorType<?>> PROCESSORS =
        Services.registries().create(Registries.STRUCTURE_PROCESSOR, "bookofdragons");

    public static final RegEntry<StructureProcessorType<DragonSpawnProcessor>> DRAGON_SPAWN =
        PROCESSORS.register("dragon_spawn", () -> () -> DragonSpawnProcessor.CODEC);

    public static void register() {

    }
}
