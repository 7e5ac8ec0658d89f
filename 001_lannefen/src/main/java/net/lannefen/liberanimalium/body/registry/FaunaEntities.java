/*
 * Registers the attack projectile's entity type through a platform registrar under the faunaengine
 * namespace. The registration runs in static initializers, so it happens only when register() or a
 * field is first touched.
 */
package net.lannefen.liberanimalium.body.registry;

import net.lannefen.liberanimalium.attack.entity.AttackProjectileEntity;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.registry.RegEntry;
import net.lannefen.liberanimalium.platform.registry.Registrar;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * The engine's own entity types.
 */
public final class FaunaEntities {

    /**
     * This field must stay above ATTACK_PROJECTILE, because static fields initialize in textual
     * order and that entry's initializer registers into this registrar.
     */
    public static final Registrar<EntityType<?>> ENTITY_TYPES =
            Services.registries().create(Registries.ENTITY_TYPE, "faunaengine");

    /** The attack-request carrier ({@link AttackProjectileEntity}). */
    public static final RegEntry<EntityType<AttackProjectileEntity>> ATTACK_PROJECTILE =
            ENTITY_TYPES.register("attack_projectile", () -> EntityType.Builder
                    .<AttackProjectileEntity>of(AttackProjectileEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .updateInterval(1)
                    .clientTrackingRange(16)
                    .build(ResourceLocation.fromNamespaceAndPath("faunaengine", "attack_projectile").toString()));

    /**
     * Repeat calls do nothing further, since a class is initialized at most once.
     */
    public static void register() {
        // Calling this forces the class-load, which runs the registrations above.
    }
}
