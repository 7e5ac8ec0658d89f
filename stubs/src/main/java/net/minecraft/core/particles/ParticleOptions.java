// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions: only what this project calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
