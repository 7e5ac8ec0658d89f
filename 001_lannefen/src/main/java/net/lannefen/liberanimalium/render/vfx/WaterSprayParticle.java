package net.lannefen.liberanimalium.render.vfx;

import net.lannefen.liberanimalium.render.gpu.GpuParticles;
import net.lannefen.liberanimalium.render.gpu.GpuSheetParticle;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.tags.FluidTags;

/**
 * One drop of the spray {@link WaterSpray} throws: it flies off at the speed it was given, falls,
 * plays its sprite strip over its life and fades out at the end. A drop that lands, or falls back
 * into water, is gone.
 */
public class WaterSprayParticle extends GpuSheetParticle {

    /** Opacity until the fade starts. */
    private static final float ALPHA = 0.8F;
    /** Share of the lifetime after which the drop fades out. */
    private static final float FADE_FROM = 0.7F;

    private final SpriteSet sprites;

    protected WaterSprayParticle(ClientLevel level, double x, double y, double z,
                                 double xd, double yd, double zd, SpriteSet sprites) {
        // The velocity is passed as zero and assigned afterwards, so the thrown speed is kept as
        // given.
        super(level, x, y, z, 0.0, 0.0, 0.0);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.sprites = sprites;
        this.gravity = 0.9F;
        this.friction = 0.98F;
        this.hasPhysics = true;
        // 14 to 25 ticks, long enough for the highest throw to come down.
        this.lifetime = 14 + this.random.nextInt(12);
        this.quadSize = 0.06F + this.random.nextFloat() * 0.08F;
        // A faint blue-white, lighter than the water it leaves.
        float shade = 0.85F + this.random.nextFloat() * 0.15F;
        this.rCol = 0.8F * shade;
        this.gCol = 0.9F * shade;
        this.bCol = shade;
        this.alpha = ALPHA;
        this.setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick() may already have removed the drop.
        if (this.removed) return;
        // A drop that landed, or falls back into water, ends there.
        if (this.onGround || this.yd < 0.0
                && this.level.getFluidState(BlockPos.containing(this.x, this.y, this.z)).is(FluidTags.WATER)) {
            this.remove();
            return;
        }
        this.setSpriteFromAge(sprites);
        float t = (float) this.age / (float) this.lifetime;
        this.alpha = t < FADE_FROM ? ALPHA : ALPHA * (1.0F - t) / (1.0F - FADE_FROM);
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
            return GpuParticles.adopt(new WaterSprayParticle(level, x, y, z, xd, yd, zd, this.sprites));
        }
    }
}
