// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiType: only what this project calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.world.level.block.state.BlockState;

public record PoiType(Set<BlockState> matchingStates, int maxTickets, int validRange) {
    static final List<PoiType> ALL = new CopyOnWriteArrayList<>();
    public static final Predicate<Holder<PoiType>> NONE = type -> false;

    public PoiType {
        matchingStates = Set.copyOf(matchingStates);
        // Every instance joins ALL, which PoiTypes.forState scans; the game looks types up through
        // its registry.
        ALL.add(this);
    }

    public boolean is(BlockState state) {
        return matchingStates.contains(state);
    }

    @Override
    public boolean equals(Object other) {
        return this == other;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
