/*
 * Declares the mod's particle types through the shared platform registrar under the
 * "bookofdragons" namespace. Each entry hands the registrar a supplier and keeps the returned
 * handle in a static field. Calling the empty register() method loads the class, which runs those
 * field initializers and so queues every entry.
 */
package net.lannefen.bookofdragons.particle;

import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.registry.RegEntry;
import net.lannefen.liberanimalium.platform.registry.Registrar;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;

public class ModParticles {

  /**
   * All particle entries below go through this one registrar, so they share its namespace and its
   * registration timing.
   */
  public static final Registrar<ParticleType<?>> PARTICLE_TYPES = Services.registries().create(Registries.PARTICLE_TYPE, "bookofdragons");

  /**
   * The boolean is vanilla's overrideLimiter flag, and only fury_trail sets it to true; every
   * other particle here passes false.
   */
  public static final RegEntry<SimpleParticleType> FURY_TRAIL = PARTICLE_TYPES.register("fury_trail", () -> new SimpleParticleType(true));

  public static final RegEntry<SimpleParticleType> BLASTWAVE = PARTICLE_TYPES.register("blastwave", () -> new SimpleParticleType(false));
  public static final RegEntry<SimpleParticleType> FIREBALL = PARTICLE_TYPES.register("fireball", () -> new SimpleParticleType(false));
  public static final RegEntry<SimpleParticleType> NADDERSPARK = PARTICLE_TYPES.register("nadder_spark", () -> new SimpleParticleType(false));
  public static final RegEntry<SimpleParticleType> NIGHTMARE_JACKET_FLAME = PARTICLE_TYPES.register("nightmare_jacket_flame", () -> new SimpleParticleType(false));

  /**
   * The body is empty on purpose: a static call forces class initialization, and that
   * initialization is what registers the fields above.
   */
  public static void register() {
  }
}
