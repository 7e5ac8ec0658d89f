package net.lannefen.liberanimalium.render.vfx;

import net.lannefen.liberanimalium.attack.client.particle.FaunaParticles;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Generic water spray: the bow wake, the stern plume, the ring of spray and the leap crest.
 *
 * Species-agnostic: the amounts scale with the swimmer's width and speed, so the same call
 * suits small and large bodies. Callers fire and forget.
 *
 * Nothing in this class ticks. It only emits particles and returns.
 */
public final class WaterSpray {

    /** Wake appears at this fraction of top speed; below it the water simply parts. */
    private static final double WAKE_FROM = 0.45;

    /** Wake reaches full strength at this fraction. */
    private static final double WAKE_FULL = 1.6;

    /** Particle cap for one wake call. */
    private static final int WAKE_BUDGET = 24;

    /** Particle cap for one beat call. */
    private static final int BEAT_BUDGET = 36;

    private WaterSpray() {
    }

    /**
     * Bow sheets plus the stern plume for a body moving fast enough to part water.
     *
     * @param velocity the travel velocity (delta movement); its horizontal part defines
     *                 port/starboard
     * @param speed    its horizontal magnitude, precomputed by the caller
     * @param closeness 0..1 falloff by distance to the client
     */
    public static void wake(Level level, FaunaBase body, Vec3 at, Vec3 velocity,
                            double speed, float closeness) {
        // The 0.05 floor keeps share finite when the flying speed attribute is zero. The flying
        // speed attribute serves as this swimmer's top speed.
        double top = Math.max(0.05, body.getAttributeValue(Attributes.FLYING_SPEED));
        double share = speed / top;
        if (share < WAKE_FROM || closeness <= 0f) return;
        // strength ramps from 0 at WAKE_FROM to 1 at WAKE_FULL, then is scaled by closeness. For
        // example, share 1.025 gives (1.025 − 0.45) / 1.15 = 0.5.
        float strength = (float) Mth.clamp((share - WAKE_FROM) / (WAKE_FULL - WAKE_FROM), 0.0, 1.0) * closeness;
        // Skips calls that would round to a particle or two of barely visible spray.
        if (strength <= 0.02f) return;

        RandomSource random = level.random;
        Vec3 dir = new Vec3(velocity.x, 0, velocity.z).normalize();
        // Perpendicular on the water plane; which side is port depends only on travel direction.
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        float width = body.getBbWidth();

        // Two bow sheets near the waterline, one on each flank.
        int perSheet = Math.min(8, Math.round(strength * (2.0f + width * 1.5f)));
        // sheet is −1 then +1, mirroring each sheet across dir.
        for (int sheet = -1; sheet <= 1; sheet += 2) {
            for (int i = 0; i < perSheet; i++) {
                // Sheets fan aft as well as out: a V of spray trailing the bow.
                Vec3 from = at.add(side.scale(sheet * width * 0.45 * (0.8 + random.nextDouble() * 0.4)))
                        .subtract(dir.scale(random.nextDouble() * width * 1.5))
                        .add(0, 0.05, 0);
                double out = (0.08 + 0.25 * strength) * (0.6 + random.nextDouble() * 0.6);
                double up = (0.12 + 0.35 * strength) * (0.7 + random.nextDouble() * 0.6);
                Vec3 v = side.scale(sheet * out).add(dir.scale(speed * 0.25)).add(0, up, 0);
                level.addParticle(FaunaParticles.WATER_SPRAY.get(),
                        from.x, from.y, from.z, v.x, v.y, v.z);
            }
        }

        // Stern plume above top speed, from the remaining budget.
        if (share > 1.0) {
            // The plume gets what the sheets left, so one wake call never exceeds WAKE_BUDGET
            // particles.
            int plume = Math.min(WAKE_BUDGET - perSheet * 2, Math.round(strength * (2.0f + width)));
            for (int i = 0; i < plume; i++) {
                Vec3 from = at.subtract(dir.scale(width * (0.5 + random.nextDouble() * 1.5)))
                        .add(0, 0.05, 0);
                double up = (0.3 + 0.4 * strength) * (0.7 + random.nextDouble() * 0.6);
                Vec3 v = dir.scale(speed * 0.35)
                        .add(side.scale((random.nextDouble() - 0.5) * 0.12))
                        .add(0, up, 0);
                level.addParticle(FaunaParticles.WATER_SPRAY.get(),
                        from.x, from.y, from.z, v.x, v.y, v.z);
            }
        }
    }

    /**
     * A ring of spray thrown outward and up around a point, scaled by the body's width and
     * the closeness to the client.
     */
    public static void beat(Level level, FaunaBase body, Vec3 at, float closeness) {
        if (closeness <= 0f) return;
        RandomSource random = level.random;
        float width = body.getBbWidth();
        // For example, width 1 at closeness 1 gives round(10 × 1.4) = 14 particles. Large bodies
        // hit the BEAT_BUDGET cap of 36.
        int count = Math.min(BEAT_BUDGET, Math.round((6.0f + width * 4.0f) * closeness * 1.4f));
        // A radius of at least 0.6 keeps narrow bodies from spraying from a single point.
        double radius = Math.max(0.6, width * 0.4);
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Mth.TWO_PI;
            Vec3 out = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            Vec3 from = at.add(out.scale(radius * (0.3 + random.nextDouble() * 0.7)))
                    .add(0, 0.05, 0);
            double push = (0.15 + random.nextDouble() * 0.25) * closeness;
            double up = (0.15 + random.nextDouble() * 0.25) * closeness;
            level.addParticle(FaunaParticles.WATER_SPRAY.get(),
                    from.x, from.y, from.z, out.x * push, up, out.z * push);
        }
    }

    /**
     * One crest particle of spray.
     *
     * @param rise how fast the creature is rising; values above 0.5 count as 0.5
     */
    public static void crest(Level level, double x, double y, double z, float rise) {
        RandomSource random = level.random;
        // Upward speed is 0.08 plus up to 0.4. A negative rise is not floored and lowers it.
        double up = 0.08 + Math.min(0.5f, rise) * 0.8;
        level.addParticle(FaunaParticles.WATER_SPRAY.get(), x, y, z,
                (random.nextDouble() - 0.5) * 0.08, up, (random.nextDouble() - 0.5) * 0.08);
    }
}
