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
 * A wisp of a night fury's plasma trail. It keeps a little of the speed it was given, slows, and
 * shrinks and fades out over its short life while its sprite strip plays through.
 */
public class FuryTrailParticle extends GpuSheetParticle {

    /** Maximum block and sky light in the packed lightmap value. */
    private static final int FULL_BRIGHT = 0x00F000F0;

    private final SpriteSet sprites;

    /** Size at birth; the wisp shrinks to nothing by the end of its life. */
    private final float startSize;

    FuryTrailParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz,
                      SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        // Lives 16 to 24 ticks.
        this.lifetime = 16 + this.random.nextInt(9);
        this.quadSize = (6 + this.random.nextInt(4)) / 16.0F;
        this.startSize = this.quadSize;
        // A quarter of the given speed, bled off quickly: the trail hangs where it was left.
        this.xd = dx * 0.25;
        this.yd = dy * 0.25;
        this.zd = dz * 0.25;
        this.friction = 0.85F;
        this.gravity = 0.0F;
        this.hasPhysics = false;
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
        float life = this.age / (float) this.lifetime;
        this.quadSize = this.startSize * (1.0F - life);
        this.alpha = 1.0F - life * life;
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
            return GpuParticles.adopt(new FuryTrailParticle(level, x, y, z, dx, dy, dz, this.sprites));
        }
    }
}
