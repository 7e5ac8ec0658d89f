// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiTypes: only what this project calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public final class PoiTypes {
    private PoiTypes() {
    }

    /** The POI type whose block states include this one (as a registry holder when the registry knows it). */
    public static Optional<Holder<PoiType>> forState(BlockState state) {
        for (PoiType type : PoiType.ALL) {
            if (type.is(state)) return Optional.of(holderOf(type));
        }
        return Optional.empty();
    }

    public static boolean hasPoi(BlockState state) {
        return forState(state).isPresent();
    }

    static Holder<PoiType> holderOf(PoiType type) {
        try {
            Holder<PoiType> holder = BuiltInRegistries.POINT_OF_INTEREST_TYPE.wrapAsHolder(type);
            if (holder != null) return holder;
        } catch (RuntimeException ignored) {
            // registry not available in this run
        }
        return Holder.direct(type);
    }
}
