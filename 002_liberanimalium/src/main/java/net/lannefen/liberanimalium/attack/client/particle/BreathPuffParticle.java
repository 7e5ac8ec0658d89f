package net.lannefen.liberanimalium.attack.client.particle;

import net.lannefen.liberanimalium.render.gpu.GpuParticles;
import net.lannefen.liberanimalium.render.gpu.GpuSheetParticle;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * A wisp of breath: it leaves the nose or mouth at the speed it was given, slows, rises a
 * little, swells as it spreads and fades out.
 */
public class BreathPuffParticle extends GpuSheetParticle {

    /** Opacity at birth; the puff only fades from here. */
    private static final float ALPHA = 0.45F;

    private final SpriteSet sprites;
    private final float startSize;
    private final float endSize;

    protected BreathPuffParticle(ClientLevel level, double x, double y, double z,
                                 double xd, double yd, double zd, SpriteSet sprites) {
        // The velocity is passed as zero and assigned afterwards, so the exhaled drift is kept as
        // given.
        super(level, x, y, z, 0.0, 0.0, 0.0);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.sprites = sprites;
        this.friction = 0.92F;
        // Negative gravity: warm breath drifts up.
        this.gravity = -0.01F;
        this.hasPhysics = false;
        // 20 to 31 ticks.
        this.lifetime = 20 + this.random.nextInt(12);
        this.startSize = 0.04F + this.random.nextFloat() * 0.03F;
        this.endSize = this.startSize * (3.0F + this.random.nextFloat());
        this.quadSize = this.startSize;
        this.roll = this.random.nextFloat() * Mth.TWO_PI;
        this.oRoll = this.roll;
        float shade = 0.9F + this.random.nextFloat() * 0.1F;
        this.rCol = shade;
        this.gCol = shade;
        this.bCol = shade;
        this.alpha = ALPHA;
        this.setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick() may already have removed the puff.
        if (this.removed) return;
        this.setSpriteFromAge(sprites);
        float t = (float) this.age / (float) this.lifetime;
        // Swells fast at first, then slowly.
        float swell = 1.0F - (1.0F - t) * (1.0F - t);
        this.quadSize = Mth.lerp(swell, this.startSize, this.endSize);
        this.alpha = ALPHA * (1.0F - t);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z, double xd, double yd, double zd) {
            return GpuParticles.adopt(new BreathPuffParticle(level, x, y, z, xd, yd, zd, this.sprites));
        }
    }
}
