// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapItemSavedData: only what this project calls.
package net.minecraft.world.level.saveddata.maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

public class MapItemSavedData extends SavedData {
    private static final Map<ItemStack, List<Target>> TARGETS = Collections.synchronizedMap(new WeakHashMap<>());

    /** A decoration a map item carries: its id, world position and type. */
    public record Target(String id, BlockPos pos, Holder<MapDecorationType> type) {}

    public static void addTargetDecoration(ItemStack stack, BlockPos pos, String id, Holder<MapDecorationType> type) {
        TARGETS.computeIfAbsent(stack, s -> new ArrayList<>()).add(new Target(id, pos.immutable(), type));
    }

    /** The target decorations added to a stack (empty if none). */
    public static List<Target> targetsOf(ItemStack stack) {
        List<Target> list = TARGETS.get(stack);
        return list == null ? List.of() : Collections.unmodifiableList(list);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) { return tag; }
}
