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
 * The entity types this mod registers, on the vanilla {@code Registries.ENTITY_TYPE} registry.
 * Each {@link RegEntry} defers the {@code EntityType} construction to a supplier.
 */
public final class FaunaEntities {
  /**
   * This must stay above the entries registered through it, because static fields initialize in
   * textual order.
   */
  public static final Registrar<EntityType<?>> ENTITY_TYPES =
      Services.registries().create(Registries.ENTITY_TYPE, "liberanimalium");

  /**
   * The attack projectile: a small MISC entity that updates every tick with a short tracking range.
   */
  public static final RegEntry<EntityType<AttackProjectileEntity>> ATTACK_PROJECTILE =
      ENTITY_TYPES.register("attack_projectile", () ->
        EntityType.Builder.<AttackProjectileEntity>of(AttackProjectileEntity::new, MobCategory.MISC)
            .sized(0.5f, 0.5f)
            .updateInterval(1)
            .clientTrackingRange(8)
            .build(ResourceLocation.fromNamespaceAndPath("liberanimalium", "attack_projectile").toString())
      );

  /**
   * Calling this empty method forces class initialization, which runs the static registrations
   * above.
   */
  public static void register() {}
}
