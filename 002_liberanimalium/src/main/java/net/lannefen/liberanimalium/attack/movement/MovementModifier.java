/*
 * Defines a per-tick velocity transform and one codec that picks the concrete record by its type
 * string. It looks that string up in a shared table of six built-ins, which register can extend.
 */
package net.lannefen.liberanimalium.attack.movement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Per-tick driver: velocity in, velocity out. {@code source} may be null. */
public interface MovementModifier {

    /**
     * Must match the table key, because encoding writes this string and decoding looks it up.
     */
    String type();

    Vec3 apply(Vec3 velocity, @Nullable Entity source, int tick);

    /**
     * Ignores random unless overridden; of the built-ins, only TurbulenceMod overrides it.
     */
    default Vec3 apply(Vec3 velocity, @Nullable Entity source, int tick, RandomSource random) {
        return apply(velocity, source, tick);
    }

    /** Dispatch codec keyed by the {@code type} field. */
    Codec<MovementModifier> CODEC = Codec.STRING
        .partialDispatch("type", m -> DataResult.success(m.type()), name -> {
            Codec<? extends MovementModifier> c = Types.BY_NAME.get(name);
            // Decoding an unregistered type gives an error result.
            if (c == null) return DataResult.error(() -> "Unknown movement modifier type: " + name);
            // Map-backed codecs, such as those from RecordCodecBuilder.create, keep their fields
            // beside type, so {"type": "gravity"} gives GravityMod(0.04). Other codecs nest their
            // data under value.
            return DataResult.success(c instanceof MapCodec.MapCodecCodec<? extends MovementModifier> map
                ? map.codec() : c.fieldOf("value"));
        });

    /**
     * Replaces any codec already under that name, and must run before data naming the type is
     * decoded.
     */
    static void register(String type, Codec<? extends MovementModifier> codec) {
        Types.BY_NAME.put(type, codec);
    }

    final class Types {
        private Types() {}

        static final Map<String, Codec<? extends MovementModifier>> BY_NAME = init();

        private static Map<String, Codec<? extends MovementModifier>> init() {
            Map<String, Codec<? extends MovementModifier>> m = new LinkedHashMap<>();
            m.put("drag", DragMod.CODEC);
            m.put("gravity", GravityMod.CODEC);
            m.put("buoyancy", BuoyancyMod.CODEC);
            m.put("vortex", VortexMod.CODEC);
            m.put("ring", RingMod.CODEC);
            m.put("turbulence", TurbulenceMod.CODEC);
            return m;
        }
    }
}
