package net.lannefen.bookofdragons.client.particle;

import net.lannefen.liberanimalium.render.gpu.GpuParticles;
import net.lannefen.liberanimalium.render.gpu.GpuSheetParticle;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * A puff of breath fire: it flies on with the speed it was given, slowing and rising a little,
 * swells as it burns and plays its sprite strip through once.
 */
public class FireballParticle extends GpuSheetParticle {

    /** Maximum block and sky light in the packed lightmap value. */
    private static final int FULL_BRIGHT = 0x00F000F0;

    private final SpriteSet sprites;

    FireballParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz,
                     SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        // Lives 10 to 15 ticks.
        this.lifetime = 10 + this.random.nextInt(6);
        this.quadSize = (4 + this.random.nextInt(4)) / 16.0F;
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        this.friction = 0.92F;
        // A slight negative gravity: hot fire drifts upward.
        this.gravity = -0.02F;
        this.hasPhysics = true;
        this.roll = this.random.nextFloat() * (float) Math.PI * 2.0F;
        this.oRoll = this.roll;
        this.setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.removed) {
            return;
        }
        // Swells by a twentieth each tick as it burns out.
        this.quadSize *= 1.05F;
        this.setSpriteFromAge(this.sprites);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float partialTick) {
        return FULL_BRIGHT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double dx, double dy, double dz) {
            return GpuParticles.adopt(new FireballParticle(level, x, y, z, dx, dy, dz, this.sprites));
        }
    }
}
