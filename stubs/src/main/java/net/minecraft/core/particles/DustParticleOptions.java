// Stand-in for the host API type net.minecraft.core.particles.DustParticleOptions (skeleton; no registry serves it).
package net.minecraft.core.particles;

public class DustParticleOptions {
}
