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
 * One flame licking up a nightmare's self-immolating coat, drawn on the GPU pass.
 *
 * <p>Each flame lives only a few ticks, rises slowly on its own small drift and spins a
 * little. Until it reaches {@link #SOOT_FROM} it emits full light.
 */
public class JacketFlameParticle extends GpuSheetParticle {

    /** Frames in the whole strip; most flames only play the first {@link #FIRE_FRAMES}. */
    private static final int ALL_FRAMES = 8;
    private static final int FIRE_FRAMES = 6;
    /** Frame from which a flame stops glowing and takes the world's light. */
    private static final int SOOT_FROM = 5;

    /**
     * Maximum block and sky light in the packed lightmap value.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    private final SpriteSet sprites;
    private final int frames;
    /** Per-flame spin rate; small, so a dancing flame shimmers instead of tumbling. */
    private final float spin;

    JacketFlameParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;

        // Lives 12 to 18 ticks, and the frame count is spread evenly across whatever lifetime it
        // draws.
        this.lifetime = 12 + this.random.nextInt(7);
        // Small on the coat: a flame licking up is a few pixels where it is born.
        this.quadSize = (9 + this.random.nextInt(7)) / 32.0F;
        // One flame in five plays the full eight-frame strip, so it lingers into the sooty frames
        // longer.
        this.frames = this.random.nextFloat() < 0.2F ? ALL_FRAMES : FIRE_FRAMES;

        // It comes up over whatever it was placed on, swaying on its own.
        this.xd = (this.random.nextDouble() - 0.5) * 0.0125;
        this.zd = (this.random.nextDouble() - 0.5) * 0.0125;
        // Rises 0.03 to 0.055 blocks a tick before friction; the sideways drift is at most 0.00625
        // either way.
        this.yd = 0.03 + this.random.nextDouble() * 0.025;

        this.friction = 0.96F;
        this.gravity = 0.0F;
        this.hasPhysics = false;

        this.roll = this.random.nextFloat() * (float) Math.PI * 2.0F;
        // Matches roll so the first rendered frame does not interpolate from zero.
        this.oRoll = this.roll;
        // Between -0.2 and 0.2 radians a tick.
        this.spin = (this.random.nextFloat() - 0.5F) * 0.4F;

        // Starts on the first frame of the strip.
        this.setSprite(sprites.get(0, 7));
    }

    private int frame() {
        // Maps age onto the strip, e.g. lifetime 12 with 6 frames: age 6 gives frame 3; min clamps
        // age == lifetime, max guards a zero lifetime.
        return Math.min(this.frames - 1, this.age * this.frames / Math.max(1, this.lifetime));
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick() removes the flame once it outlives its lifetime; nothing more to advance
        // then.
        if (this.removed) {
            return;
        }
        // Previous roll is saved first so rendering interpolates between the two.
        this.oRoll = this.roll;
        this.roll += this.spin;
        // 7 is the last index of the eight-frame strip, so frame i always picks sprite i.
        this.setSprite(this.sprites.get(this.frame(), 7));
    }

    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float partialTick) {
        return this.frame() < SOOT_FROM ? FULL_BRIGHT : super.getLightColor(partialTick);
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double dx, double dy, double dz) {
            // The spawn velocity is ignored; each flame picks its own drift.
            return GpuParticles.adopt(new JacketFlameParticle(level, x, y, z, this.sprites));
        }
    }
}
