// Stand-in for the host API type net.minecraft.core.particles.ParticleTypes (skeleton; no registry serves it).
package net.minecraft.core.particles;

public class ParticleTypes {
}
