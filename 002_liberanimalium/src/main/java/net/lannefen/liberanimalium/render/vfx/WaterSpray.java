package net.lannefen.liberanimalium.render.vfx;

import net.lannefen.liberanimalium.attack.client.particle.FaunaParticles;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Water spray particles: a fast body throws sheets of water from its flanks, a body breaking
 * the surface makes a ring splash, and wave crests can throw single drops.
 */
public final class WaterSpray {
    /** Speed, as a share of flying speed, where the wake spray starts and where it is full. */
    private static final double WAKE_FROM = 0.45;
    /**
     * The intensity ramps from 0 at share 0.45 to 1 at share 1.6, e.g. share 1.025 gives 0.5.
     */
    private static final double WAKE_FULL = 1.6;

    // particle caps per event
    private static final int WAKE_BUDGET = 24;
    /**
     * The ring splash is capped separately, at 36 particles.
     */
    private static final int BEAT_BUDGET = 36;

    private WaterSpray() {}

    /**
     * Spray from a body's flanks, scaled by its speed relative to its flying speed.
     * {@code closeness} scales the strength.
     */
    public static void wake(Level level, FaunaBase host, Vec3 at, Vec3 velocity,
                            double speed, float closeness) {
        // The 0.05 floor keeps a zero flying speed from dividing by zero or inflating the share.
        double top = Math.max(0.05, host.getAttributeValue(Attributes.FLYING_SPEED));
        double share = speed / top;
        if (share < WAKE_FROM || closeness <= 0) return;

        float intensity = (float) Mth.clamp((share - WAKE_FROM) / (WAKE_FULL - WAKE_FROM), 0.0, 1.0)
                * closeness;
        // Bodies that are too faint produce no spray at all.
        if (intensity <= 0.02F) return;

        RandomSource random = level.random;
        // Vec3.normalize of a near-zero vector returns zero, so a purely vertical velocity
        // collapses both sheets onto at with only upward motion.
        Vec3 sight = new Vec3(velocity.x, 0.0, velocity.z).normalize();
        // This is sight turned a quarter turn in the horizontal plane.
        Vec3 side  = new Vec3(-sight.z, 0.0, sight.x);

        float width = host.getBbWidth();
        // Each sheet is capped at 8 particles. For example, intensity 0.5 and width 2 give
        // round(2.5) = 3.
        int perSheet = Math.min(WAKE_BUDGET / 3,
                Math.round(intensity * (2.0F + width * 1.5F)));
        for (int sheet = -1; sheet <= 1; sheet += 2) {       // left and right sheet
            for (int i = 0; i < perSheet; i++) {
                // Drops start 0.36 to 0.54 widths to the side, up to 1.5 widths behind, and 0.05
                // above the surface.
                Vec3 from = at.add(side.scale(sheet * width * 0.45 * (0.8 + random.nextDouble() * 0.4)))
                        .subtract(sight.scale(random.nextDouble() * width * 1.5))
                        .add(0, 0.05, 0);
                double out = (0.08 + 0.25 * intensity) * (0.6 + random.nextDouble() * 0.6);
                double up  = (0.12 + 0.35 * intensity) * (0.7 + random.nextDouble() * 0.6);
                Vec3 v = side.scale(sheet * out).add(sight.scale(speed * 0.25)).add(0, up, 0);
                level.addParticle(FaunaParticles.WATER_SPRAY.get(), from.x, from.y, from.z, v.x, v.y, v.z);
            }
        }
        // plume behind the body above full flying speed
        if (share > 1.0) {
            // The plume gets only what is left of the budget after both sheets, which is always at
            // least 8.
            int plume = Math.min(WAKE_BUDGET - perSheet * 2, Math.round(intensity * (2.0F + width)));
            for (int i = 0; i < plume; i++) {
                Vec3 from = at.subtract(sight.scale(width * (0.5 + random.nextDouble() * 1.5))).add(0, 0.05, 0);
                double up = (0.3 + 0.4 * intensity) * (0.7 + random.nextDouble() * 0.6);
                Vec3 v = sight.scale(speed * 0.35).add(side.scale((random.nextDouble() - 0.5) * 0.12)).add(0, up, 0);
                level.addParticle(FaunaParticles.WATER_SPRAY.get(), from.x, from.y, from.z, v.x, v.y, v.z);
            }
        }
    }

    /** Ring splash around a point on the surface, scaled by body width and growth stage. */
    public static void beat(Level level, FaunaBase host, Vec3 at, float closeness) {
        if (closeness <= 0) return;
        RandomSource random = level.random;
        float width = host.getBbWidth();
        // Each growth stage adds 20% to the splash.
        float size  = 1.0F + host.getGrowthStage() * 0.2F;
        // For example, width 1, closeness 1 and stage 0 give 10 particles.
        int count = Math.min(BEAT_BUDGET, Math.round((6.0F + width * 4.0F) * closeness * size));
        double radius = Math.max(0.6, width * 0.4);
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Mth.TWO_PI;
            Vec3 out = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            Vec3 from = at.add(out.scale(radius * (0.3 + random.nextDouble() * 0.7))).add(0, 0.05, 0);
            double push = (0.15 + random.nextDouble() * 0.25) * closeness;
            double up   = (0.15 + random.nextDouble() * 0.25) * closeness;
            level.addParticle(FaunaParticles.WATER_SPRAY.get(), from.x, from.y, from.z,
                    out.x * push, up, out.z * push);
        }
    }

    /** A single drop thrown upwards, higher for a larger rise. */
    public static void crest(Level level, double x, double y, double z, float rise) {
        RandomSource random = level.random;
        // The rise is capped at 0.5, so the launch speed tops out at 0.48. A rise of -0.1 or less
        // gives no upward speed.
        double up = 0.08 + Math.min(0.5F, rise) * 0.8;
        level.addParticle(FaunaParticles.WATER_SPRAY.get(), x, y, z,
                (random.nextDouble() - 0.5) * 0.08, up, (random.nextDouble() - 0.5) * 0.08);
    }
}
