package net.lannefen.liberanimalium.compat;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved data whose contents are written by {@link #write}; {@code save} hands the tag to it
 * and returns the same tag.
 */
public abstract class SavedBook extends SavedData {
    protected abstract void write(CompoundTag tag);

    /**
     * registries is not passed on, so write sees only the tag and fills it in place.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        write(tag);
        return tag;
    }
}
