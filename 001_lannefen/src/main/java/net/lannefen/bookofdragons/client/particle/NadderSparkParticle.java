/*
 * Client-side spark particle. The nested Provider builds one for each spawn request, passing the
 * spawn position, velocity and shared sprite set, and hands it to GpuParticles.adopt. The
 * constructor fixes its life, size, motion and frame, and tick then fades it.
 */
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
 * A spark thrown off a nadder's fire: small, bright and quick, it flies off with the speed it was
 * given, falls, and winks out near the end of its life.
 */
public class NadderSparkParticle extends GpuSheetParticle {

    private static final int FULL_BRIGHT = 0x00F000F0;

    private final SpriteSet sprites;

    NadderSparkParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz,
                        SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        // Lives 6 to 12 ticks.
        this.lifetime = 6 + this.random.nextInt(7);
        // nextInt(2) yields 0 or 1, so the spark is one or two sixteenths of a block wide.
        this.quadSize = (1 + this.random.nextInt(2)) / 16.0F;
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        this.friction = 0.96F;
        this.gravity = 0.6F;
        this.hasPhysics = true;
        // A single random frame is chosen here and never changed in tick, so each spark keeps one
        // look for its whole life.
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick removes the particle once its age reaches its lifetime, so nothing is written
        // after that.
        if (this.removed) {
            return;
        }
        // Flickers out over the last third of its life.
        float left = 1.0F - this.age / (float) this.lifetime;
        // With lifetime 9 at age 7, left is 2/9, which is below a third, giving alpha 2/3. At age
        // 3, left is 2/3, giving full alpha.
        this.alpha = left < 1.0F / 3.0F ? left * 3.0F : 1.0F;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float partialTick) {
        // Packs the highest block and sky light, so the spark is drawn at full brightness even in
        // darkness.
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
            return GpuParticles.adopt(new NadderSparkParticle(level, x, y, z, dx, dy, dz, this.sprites));
        }
    }
}
