// Stand-in for the host API type net.minecraft.client.particle.ParticleProvider (skeleton; no registry serves it).
package net.minecraft.client.particle;

public interface ParticleProvider {
}
