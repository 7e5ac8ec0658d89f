package net.lannefen.liberanimalium.render.gpu;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;

/**
 * A particle owned by {@link GpuParticles} instead of the particle engine: it moves, ages and
 * collides as any particle does, but is drawn by packing one record per tick through
 * {@link #write}, which its batch expands into quads.
 *
 * <p>Providers hand these to {@link GpuParticles#adopt}; the engine never holds one, so
 * {@link #render} is never reached.</p>
 */
public abstract class GpuParticle extends Particle {

    protected GpuParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected GpuParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    /** Writes this particle's quad, or nothing, into the batch's record. */
    protected abstract void write(GpuParticles.Quad quad);

    /** Drawing goes through the batch; nothing is drawn here. */
    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
    }
}
