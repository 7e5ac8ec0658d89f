// Stand-in for the host API type net.minecraft.core.particles.ParticleOptions (skeleton; no registry serves it).
package net.minecraft.core.particles;

public interface ParticleOptions {
}
