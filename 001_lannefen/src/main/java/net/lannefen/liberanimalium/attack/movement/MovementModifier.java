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

/**
 * The movement physics of an attack.
 * Each tick it post-processes the velocity: a vortex swirls, gravity arcs, drag slows, buoyancy rises.
 * <p>
 * It is polymorphic: modifiers are registered by type and decoded through {@link #CODEC}.
 */
public interface MovementModifier {

    /** The unique type id ("gravity", "vortex", …) used in JSON's {@code "type"}. */
    String type();

    /**
     * Returns the REPLACEMENT of the velocity.
     *
     * @param vel        current velocity (blocks/tick)
     * @param owner      the shooter, may be null
     * @param ticksAlive age since it spawned
     */
    Vec3 apply(Vec3 vel, @Nullable Entity owner, int ticksAlive);

    /**
     * The seeded form of the movement. The default delegates to the unseeded form.
     */
    default Vec3 apply(Vec3 vel, @Nullable Entity owner, int ticksAlive, RandomSource noise) {
        // The noise is ignored here, so a modifier that uses no randomness only needs to implement
        // the unseeded form.
        return apply(vel, owner, ticksAlive);
    }

    /**
     * The open registry of modifiers: type → codec. New types are added through {@link #register}.
     */
    final class Types {
        private Types() {}

        static final Map<String, Codec<? extends MovementModifier>> BY_NAME = init();

        private static Map<String, Codec<? extends MovementModifier>> init() {
            // A LinkedHashMap keeps insertion order: built-ins first, registered types after them.
            // Replacing an existing type keeps its original position.
            var m = new LinkedHashMap<String, Codec<? extends MovementModifier>>();
            // The built-in movements
            m.put("drag", DragMod.CODEC);
            m.put("gravity", GravityMod.CODEC);
            m.put("buoyancy", BuoyancyMod.CODEC);
            m.put("vortex", VortexMod.CODEC);
            m.put("ring", RingMod.CODEC);
            m.put("turbulence", TurbulenceMod.CODEC);
            m.put("wind", WindMod.CODEC);
            return m;
        }
    }

    /**
     * Codec of the MOVEMENT: the {@code "type"} field dispatches on the registry; a map codec decodes its
     * fields inline, any other codec under {@code "value"}. An unknown type → failure with name.
     */
    Codec<MovementModifier> CODEC = Codec.STRING.partialDispatch("type", m -> DataResult.success(m.type()), type -> {
        // The lookup happens at decode time, so a type registered before decoding starts is found,
        // including one that replaces a built-in.
        Codec<? extends MovementModifier> c = Types.BY_NAME.get(type);
        if (c == null) return DataResult.error(() -> "Unknown movement modifier type: " + type);
        // A record codec is a MapCodecCodec, so its fields sit beside "type", as in
        // {"type":"wind","carry":0.5}. Any other codec nests its value, as in
        // {"type":"x","value":...}.
        return DataResult.success((c instanceof MapCodec.MapCodecCodec<? extends MovementModifier> mc)
                ? mc.codec() : c.fieldOf("value"));
    });

    /** Register a movement modifier type + codec; an existing type is replaced. */
    static void register(String type, Codec<? extends MovementModifier> codec) {
        // The map is a plain LinkedHashMap with no locking, so registration is not coordinated
        // with decodes running at the same time.
        Types.BY_NAME.put(type, codec);
    }
}
