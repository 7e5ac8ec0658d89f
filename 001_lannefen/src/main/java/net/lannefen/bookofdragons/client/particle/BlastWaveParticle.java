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
 * The shock ring of a blast: it stands where it was set off and swells fast, fading as it
 * spreads, while its sprite strip plays through.
 */
public class BlastWaveParticle extends GpuSheetParticle {

    /** Maximum block and sky light in the packed lightmap value. */
    private static final int FULL_BRIGHT = 0x00F000F0;

    private final SpriteSet sprites;

    /** How wide the ring ends, in blocks. */
    private static final float END_SIZE = 3.0F;

    BlastWaveParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz,
                      SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        // A blast is over in half a second.
        this.lifetime = 8 + this.random.nextInt(3);
        this.quadSize = 0.25F;
        // The ring does not travel; the spawn velocity is ignored.
        this.xd = 0.0;
        this.yd = 0.0;
        this.zd = 0.0;
        this.gravity = 0.0F;
        this.hasPhysics = false;
        this.setSpriteFromAge(sprites);
    }

    @Override
    public float getQuadSize(float partialTicks) {
        // Eases out: most of the swelling happens early. Interpolated within the tick, so the
        // ring grows smoothly between ticks.
        float life = Math.min(1.0F, (this.age + partialTicks) / (float) this.lifetime);
        float eased = 1.0F - (1.0F - life) * (1.0F - life);
        return this.quadSize + (END_SIZE - this.quadSize) * eased;
    }

    @Override
    public void tick() {
        super.tick();
        if (this.removed) {
            return;
        }
        this.alpha = 1.0F - this.age / (float) this.lifetime;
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
            return GpuParticles.adopt(new BlastWaveParticle(level, x, y, z, dx, dy, dz, this.sprites));
        }
    }
}
