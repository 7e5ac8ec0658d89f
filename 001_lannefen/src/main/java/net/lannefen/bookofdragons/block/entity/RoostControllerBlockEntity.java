/*
 * Roost controller block entity that builds its behaviour from habitat, structure-footprint and
 * scale-decoration modules, and rewrites saves from an older flat layout into the per-module
 * layout. upgradeOldSave moves flat keys under a "Modules" compound into "habitat" and "footprint"
 * sub-tags, wraps a single occupant UUID into an "Occupants" list, and repacks six bound
 * coordinates into two BlockPos longs.
 */
package net.lannefen.bookofdragons.block.entity;

import net.lannefen.bookofdragons.block.roost.HabitatModule;
import net.lannefen.bookofdragons.block.roost.ScaleDecorationModule;
import net.lannefen.bookofdragons.block.roost.StructureFootprintModule;
import net.lannefen.liberanimalium.roost.RoostBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The roost controller block entity.
 */
public class RoostControllerBlockEntity extends RoostBlockEntity {

    public RoostControllerBlockEntity(BlockPos pos, BlockState blockState) {
        // The type comes from the registry entry, so an instance can only be built after
        // ModBlockEntities has registered it.
        super(ModBlockEntities.ROOST_CONTROLLER_ENTITY.get(), pos, blockState);
        addModule(new HabitatModule());
        addModule(new StructureFootprintModule());
        addModule(new ScaleDecorationModule());
    }

    /** The habitat word of this roost. */
    public String archetype() {
        return module(HabitatModule.class).archetype();
    }

    @Override
    protected void upgrade(CompoundTag compoundTag) {
        upgradeOldSave(compoundTag);
    }

    /**
     * Migrates the old flat save format into the module layout.
     */
    static void upgradeOldSave(CompoundTag tag) {
        // getCompound yields a new empty tag when the key is absent, which is why modules and each
        // sub-tag are put back after editing.
        CompoundTag modules = tag.getCompound("Modules");

        if (tag.contains("Archetype")) {
            CompoundTag habitat = modules.getCompound("habitat");
            habitat.putString("Archetype", tag.getString("Archetype"));
            modules.put("habitat", habitat);
        }

        if (tag.contains("BoundsScanDone")) {
            CompoundTag footprint = modules.getCompound("footprint");
            footprint.putBoolean("Scanned", tag.getBoolean("BoundsScanDone"));
            modules.put("footprint", footprint);
        }

        tag.put("Modules", modules);

        // Runs only when no list exists yet, so an already converted save is not overwritten; the
        // one UUID becomes a one-element list entry under "Id".
        if (!tag.contains("Occupants") && tag.hasUUID("OccupantUUID")) {
            CompoundTag occupant = new CompoundTag();
            occupant.putUUID("Id", tag.getUUID("OccupantUUID"));

            ListTag occupants = new ListTag();
            occupants.add(occupant);

            tag.put("Occupants", occupants);
        }

        // Old saves stored the bounds as six flat int fields; re-key them to
        // packed BlockPos longs.
        if (!tag.contains("FootprintMin") && tag.contains("BoundsMinX")) {
            // Absent coordinate keys read as 0 through getInt.
            tag.putLong("FootprintMin", new BlockPos(
                    tag.getInt("BoundsMinX"), tag.getInt("BoundsMinY"), tag.getInt("BoundsMinZ")).asLong());
            tag.putLong("FootprintMax", new BlockPos(
                    tag.getInt("BoundsMaxX"), tag.getInt("BoundsMaxY"), tag.getInt("BoundsMaxZ")).asLong());
        }
    }
}
