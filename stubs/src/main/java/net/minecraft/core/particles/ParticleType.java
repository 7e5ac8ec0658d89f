// Stand-in for the host API type net.minecraft.core.particles.ParticleType (skeleton; no registry serves it).
package net.minecraft.core.particles;

public class ParticleType {
}
