/*
 * Declares the mod's point-of-interest types and its villager profession through two registrars in
 * the "bookofdragons" namespace. Each entry is built by a supplier, so ModBlocks' blocks are read
 * only when the registrar builds the entry. register() does nothing itself: calling it loads the
 * class, which runs the static fields and queues the entries.
 */
package net.lannefen.bookofdragons.villager;

import com.google.common.collect.ImmutableSet;

import net.lannefen.bookofdragons.block.ModBlocks;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.registry.RegEntry;
import net.lannefen.liberanimalium.platform.registry.Registrar;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.VillagerProfession;

public class ModVillagers {
    public static final Registrar<PoiType> POI_TYPES =
            Services.registries().create(Registries.POINT_OF_INTEREST_TYPE, "bookofdragons");

    public static final Registrar<VillagerProfession> VILLAGER_PROFESSIONS =
            Services.registries().create(Registries.VILLAGER_PROFESSION, "bookofdragons");

    /**
     * Every possible state of the anvil counts as this POI, with one ticket and a valid range of
     * one block.
     */
    public static final RegEntry<PoiType> VIKING_POI = POI_TYPES.register("viking_poi",
            () -> new PoiType(ImmutableSet.copyOf(ModBlocks.VIKING_ANVIL.get().getStateDefinition().getPossibleStates()), 1, 1));

    // POI type for roost controllers
    public static final RegEntry<PoiType> ROOST_POI = POI_TYPES.register("roost",
            () -> new PoiType(ImmutableSet.copyOf(ModBlocks.ROOST_CONTROLLER.get().getStateDefinition().getPossibleStates()), 0, 1));

    /**
     * Both predicates accept only VIKING_POI, so the anvil is both the job site a hooligan keeps
     * and the one it can acquire. The empty sets give no requested items and no secondary POI
     * blocks.
     */
    public static final RegEntry<VillagerProfession> HOOLIGAN =
            VILLAGER_PROFESSIONS.register("hooligan",
                    () -> new VillagerProfession("hooligan",
                            holder -> holder.value() == VIKING_POI.get(),
                            holder -> holder.value() == VIKING_POI.get(),
                            ImmutableSet.of(), ImmutableSet.of(),
                            SoundEvents.VILLAGER_WORK_WEAPONSMITH));

    public static void register() {

    }
}
