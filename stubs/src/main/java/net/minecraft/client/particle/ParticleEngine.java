// Stand-in for the host API type net.minecraft.client.particle.ParticleEngine (skeleton; no registry serves it).
package net.minecraft.client.particle;

public class ParticleEngine {
}
