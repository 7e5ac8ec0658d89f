package net.lannefen.bookofdragons.block.roost;

import net.lannefen.liberanimalium.roost.RoostBlockEntity;
import net.lannefen.liberanimalium.roost.RoostModule;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * The footprint module: once, on the first heartbeat, looks for the roost structure the roost was
 * generated in and stores that structure's bounds as the roost's footprint. A roost outside any
 * such structure keeps the footprint of its own blocks.
 */
public class StructureFootprintModule implements RoostModule {

    /** Whether the structure was already looked for; it is looked for only once. */
    private boolean scanned;

    @Override
    public String id() {
        return "footprint";
    }

    @Override
    public void onHeartbeat(RoostBlockEntity roost, ServerLevel level) {
        if (scanned) {
            return;
        }
        scanned = true;
        roost.setChanged();
        // A footprint set some other way is kept.
        if (roost.hasFootprint()) {
            return;
        }
        // The roost structures are tagged by habitat, e.g. bookofdragons:roost_cliff.
        HabitatModule habitat = roost.module(HabitatModule.class);
        String archetype = habitat == null ? HabitatModule.DEFAULT : habitat.archetype();
        TagKey<Structure> structures = TagKey.create(Registries.STRUCTURE,
                ResourceLocation.fromNamespaceAndPath("bookofdragons", "roost_" + archetype));
        StructureStart start = level.structureManager().getStructureWithPieceAt(roost.getBlockPos(), structures);
        if (!start.isValid()) {
            return;
        }
        BoundingBox box = start.getBoundingBox();
        roost.setFootprint(new BlockPos(box.minX(), box.minY(), box.minZ()),
                new BlockPos(box.maxX(), box.maxY(), box.maxZ()));
    }

    @Override
    public void save(CompoundTag tag) {
        tag.putBoolean("Scanned", scanned);
    }

    @Override
    public void load(CompoundTag tag) {
        scanned = tag.getBoolean("Scanned");
    }
}
