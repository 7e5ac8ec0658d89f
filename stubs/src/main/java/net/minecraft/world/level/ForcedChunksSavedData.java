// Stand-in for Minecraft's net.minecraft.world.level.ForcedChunksSavedData: only what this project calls.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class ForcedChunksSavedData extends SavedData {
    public static final String FILE_ID = "chunks";

    private final LongSet chunks;

    private ForcedChunksSavedData(LongSet chunks) { this.chunks = chunks; }

    public ForcedChunksSavedData() { this(new LongOpenHashSet()); }

    public static SavedData.Factory<ForcedChunksSavedData> factory() {
        // Passes no data-fix type, where the game's factory names one.
        return new SavedData.Factory<>(ForcedChunksSavedData::new, ForcedChunksSavedData::load, null);
    }

    /** Mixin target: the project's legacy-data mixin hooks its head. */
    public static ForcedChunksSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        LongSet set = new LongOpenHashSet();
        for (long l : tag.getLongArray("Forced")) set.add(l);
        return new ForcedChunksSavedData(set);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLongArray("Forced", chunks.toLongArray());
        return tag;
    }

    public LongSet getChunks() { return chunks; }
}
