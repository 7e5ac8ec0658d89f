package net.lannefen.liberanimalium.render.vfx;

import javax.annotation.Nullable;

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
import net.minecraft.util.Mth;

/** Translucent sleep bubbles that swell softly and wobble slightly as they rise. */
public class SleepBubbleParticle extends GpuSheetParticle {

    /** Opacity until the fade starts. */
    public static final float ALPHA = 0.6F;
    /** Share of the lifetime after which the bubble fades out. */
    private static final float FADE_FROM  = 0.65F;
    /** Size multiplier for underwater bubbles. */
    public static final float SWIM_SIZE = 1.4F;

    /**
     * Under water the bubble loses 10% of its velocity per step instead of 5%, so it slows down
     * harder.
     */
    private static final float SWIM_FRICTION = 0.9F;
    /**
     * This is six times the air value of -0.02, which is why underwater bubbles rise faster.
     */
    private static final float SWIM_BUOYANCY = -0.12F;
    /** Sprite set of the registered provider, reused for underwater bubbles. */
    @Nullable
    private static SpriteSet shared;
    private final float startSize;
    private final float endSize;
    private final float wobblePhase;
    private final boolean inWater;

    protected SleepBubbleParticle(ClientLevel level, double x, double y, double z,
                                  double xd, double yd, double zd, SpriteSet sprites) {
        this(level, x, y, z, xd, yd, zd, sprites, false);
    }

    /** Underwater bubbles rise faster, slow down harder and grow larger; air bubbles drift slowly. */
    protected SleepBubbleParticle(ClientLevel level, double x, double y, double z,
                                  double xd, double yd, double zd, SpriteSet sprites, boolean inWater) {
        // The velocity is passed as zero and assigned afterwards, so nothing the super constructor
        // does with velocity changes the requested one.
        super(level, x, y, z, 0.0, 0.0, 0.0);
        this.xd = xd; this.yd = yd; this.zd = zd;
        this.inWater = inWater;
        this.friction = inWater ? SWIM_FRICTION : 0.95F;
        // negative gravity makes the bubble rise
        this.gravity = inWater ? SWIM_BUOYANCY : -0.02F;
        // Bubbles pass through blocks instead of colliding with them.
        this.hasPhysics = false;
        // The same roll feeds both size branches; squaring it in the small branch favours small
        // bubbles, e.g. s = 0.5 gives 0.04 + 0.025 = 0.065.
        float s = this.random.nextFloat();
        float sizeBoost = inWater ? SWIM_SIZE : 1.0F;
        // one in ten bubbles grows large
        this.endSize = sizeBoost * (this.random.nextFloat() < 0.1F
                ? 0.16F + s * 0.06F : 0.04F + s * s * 0.1F);
        // The bubble starts at 0.012 to 0.020 (times the underwater boost) and swells towards
        // endSize.
        this.startSize = sizeBoost * (0.012F + this.random.nextFloat() * 0.008F);
        // Larger bubbles live longer. With endSize 0.22 the lifetime is 28..43 plus 26 ticks. The
        // minimum of 28 also keeps the division by lifetime in tick() away from zero.
        this.lifetime = 28 + this.random.nextInt(16) + (int)(this.endSize * 120.0F);
        this.quadSize = this.startSize;
        // A random phase keeps neighbouring bubbles from swaying in step.
        this.wobblePhase = this.random.nextFloat() * Mth.TWO_PI;
        this.alpha = ALPHA;
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick() may already have removed the particle, and a removed particle must not be
        // updated further.
        if (this.removed) return;
        // A bubble past the surface shouldn't live out its slow float above the water.
        if (this.inWater && !this.level.getFluidState(BlockPos.containing(this.x, this.y, this.z)).is(FluidTags.WATER)) {
            this.remove();
            return;
        }
        // t runs from 0 at spawn towards 1 at the end of the lifetime.
        float t = (float)this.age / (float)this.lifetime;
        // At t = 0.5 the swell is 0.75, so most of the growth happens early.
        float swell = 1.0F - (1.0F - t) * (1.0F - t);                       //fast start, slow finish
        this.quadSize = Mth.lerp(swell, this.startSize, this.endSize);
        boolean steady = t < FADE_FROM;
        // The fade starts at exactly ALPHA when t = 0.65, so the opacity has no jump. It then
        // falls linearly, e.g. to 0.3 at t = 0.825, and reaches 0 at t = 1.
        this.alpha = steady ? ALPHA : ALPHA * (1.0F - t) / (1.0F - FADE_FROM);
        float wobbleWave = (Mth.sin(this.age * 0.3F + this.wobblePhase)) * 0.0008F;
        // Only the x velocity gets the wobble.
        this.xd += wobbleWave;
    }

    @Override
    public ParticleRenderType getRenderType() { return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT; }

    /** Underwater bubble using the shared sprite set. Null until the provider has been created. */
    @Nullable
    public static Particle underWater(ClientLevel level, double x, double y, double z,
                                      double xd, double yd, double zd) {
        // Callers must handle null, because shared is only set once a Provider has been
        // constructed.
        return shared == null ? null
                : new SleepBubbleParticle(level, x, y, z, xd, yd, zd, shared, true);
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
            // This is a static write, so the most recently constructed provider's sprites are the
            // ones underwater bubbles use.
            SleepBubbleParticle.shared = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType t, ClientLevel level,
                                       double x, double y, double z, double xd, double yd, double zd) {
            return GpuParticles.adopt(
                    new SleepBubbleParticle(level, x, y, z, xd, yd, zd, this.sprites));
        }
    }
}
