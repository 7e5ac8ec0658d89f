/*
 * Thin static wrappers over the vanilla built-in registries that map ResourceLocation ids to and
 * from items, entity types, sounds, particle types and attributes.
 */
package net.lannefen.liberanimalium.platform.registry;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;

/**
 * Lookups between ids and the objects in the vanilla built-in registries.
 */
public final class Regs {

    private Regs() {
    }

    public static ResourceLocation itemKey(Item item) {
        return BuiltInRegistries.ITEM.getKey(item);
    }

    public static Item item(@Nullable ResourceLocation key) {
        // The item registry is a defaulted registry, so an unknown key returns its default entry
        // instead of null.
        return BuiltInRegistries.ITEM.get(key);
    }

    public static ResourceLocation entityTypeKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public static EntityType<?> entityType(@Nullable ResourceLocation key) {
        // The entity type registry is also defaulted, so an unknown key returns the fallback type;
        // use hasEntityType to tell a real entry from that fallback.
        return BuiltInRegistries.ENTITY_TYPE.get(key);
    }

    public static boolean hasEntityType(ResourceLocation key) {
        return BuiltInRegistries.ENTITY_TYPE.containsKey(key);
    }

    public static Set<ResourceLocation> entityTypeKeys() {
        return BuiltInRegistries.ENTITY_TYPE.keySet();
    }

    /** The registered holder for a live type. */
    public static Optional<Holder.Reference<EntityType<?>>> entityTypeHolder(EntityType<?> type) {
        // Resolves the type's resource key first and then its holder, so the result is empty when
        // the type is not registered.
        return BuiltInRegistries.ENTITY_TYPE.getResourceKey(type).flatMap(BuiltInRegistries.ENTITY_TYPE::getHolder);
    }

    @Nullable
    public static SoundEvent sound(@Nullable ResourceLocation key) {
        // The sound registry is not defaulted, so a missing key gives null, as the annotation
        // says.
        return BuiltInRegistries.SOUND_EVENT.get(key);
    }

    @Nullable
    public static ParticleType<?> particleType(@Nullable ResourceLocation key) {
        // The particle type lookup likewise returns null for a key that is not registered.
        return BuiltInRegistries.PARTICLE_TYPE.get(key);
    }

    /** Live references to every registered attribute. */
    public static Iterable<Holder.Reference<Attribute>> attributes() {
        // Returning a lambda makes each for-each loop start a fresh iterator over the live
        // holders, so the Iterable can be walked many times rather than once.
        return () -> BuiltInRegistries.ATTRIBUTE.holders().iterator();
    }

}
