package net.lannefen.liberanimalium.attack.sim;

import java.util.List;

import net.lannefen.liberanimalium.attack.client.FireColorModel;
import net.lannefen.liberanimalium.attack.client.ParticleSim;
import net.lannefen.liberanimalium.attack.data.EmissionConfig;
import net.lannefen.liberanimalium.attack.data.EmitterSim;
import net.lannefen.liberanimalium.attack.data.VisualEmitter;
import net.lannefen.liberanimalium.attack.data.color.PaletteLUT;
import net.lannefen.liberanimalium.attack.data.render.BillboardRender;
import net.lannefen.liberanimalium.attack.data.render.CurveSet;
import net.lannefen.liberanimalium.attack.data.render.PixelQuadRender;
import net.lannefen.liberanimalium.attack.data.render.RenderConfig;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Stateless physics for one particle. Every operation here is a function of the
 * particle's own fields and a {@link BreathRandom} seeded from it, so running the
 * same particle from birth to tick N reproduces its state exactly.
 *
 * <p>No {@code Level} appears here, so stepping does not collide.
 */
public final class BreathStepper {

    private BreathStepper() {}

    /** White, full alpha. The fallback for a pixel quad with no palette. */
    private static final PaletteLUT.ColorBand WHITE =
            new PaletteLUT.ColorBand(List.of(255, 255, 255), 1.0f);

    /** XORed into the seed so spin draws come from a stream apart from the
     *  emission sample. */
    private static final long SPIN_SALT = 25214903917L;

    /** Where a particle is born relative to its origin, which way it leaves, and
     *  how long it waits before moving. */
    public record Launch(Vec3 offset, Vec3 velocity, float delay) {
        /** A launch with no delay. */
        public Launch(Vec3 offset, Vec3 velocity) { this(offset, velocity, 0f); }
    }

    /** Sample {@code visual}'s configured emission around {@code direction}, walking
     *  a fresh stream seeded by {@code seed}. */
    public static Launch sample(VisualEmitter visual, Vec3 direction, long seed) {
        BreathRandom rng = new BreathRandom(seed);
        EmissionConfig em = visual.emission();
        float speed = visual.sim().speed();
        // The offset and delay come from the unsalted stream. The velocity is then derived from
        // the sampled offset.
        EmissionConfig.OffsetSample s = em.sample(direction, rng, speed);
        Vec3 velocity = em.sampleVelocity(s.offset(), direction, speed);
        return new Launch(s.offset(), velocity, s.delay());
    }

    /** Birth a particle at the absolute spawn position {@code x,y,z} with velocity
     *  {@code vx,vy,vz}. The position is not re-sampled from the seed here; only the
     *  delay is taken from the emission sample around the velocity. */
    public static BreathParticle begin(VisualEmitter visual, double x, double y, double z,
            double vx, double vy, double vz, float sizeScale, int emitterIndex, long seed) {
        // This draws from the same unsalted seed as sample, but with the velocity in place of the
        // direction. The sampled offset is thrown away.
        EmissionConfig.OffsetSample s = visual.emission().sample(
                new Vec3(vx, vy, vz), new BreathRandom(seed), visual.sim().speed());
        return begin(visual, x, y, z, vx, vy, vz, sizeScale, emitterIndex, seed, s.delay());
    }

    /** As {@link #begin}, with the emission's delay already sampled. */
    public static BreathParticle begin(VisualEmitter visual, double x, double y, double z,
            double vx, double vy, double vz, float sizeScale, int emitterIndex, long seed,
            float delay) {
        // Spin draws come from the salted stream, so they never consume draws from the emission
        // sample.
        BreathRandom rng = new BreathRandom(seed ^ SPIN_SALT);
        EmitterSim sim = visual.sim();
        BreathParticle p = new BreathParticle();
        p.setPos(x, y, z);
        p.setVel(vx, vy, vz);
        p.life = sim.lifetimeTicks();
        p.temperature = sim.initialTemperature();
        p.scale = sizeScale;
        p.emitterIndex = emitterIndex;
        p.sim = sim;
        p.render = visual.render();
        p.delay = delay;
        p.initialDelay = delay;
        // Any positive delay starts the particle frozen.
        p.activeFraction = delay > 0f ? 0f : 1f;
        // A particle that never spins draws no roll and keeps rotation at zero.
        boolean spins = spins(visual.render());
        // Draw order matters: the roll comes first, in [0, 2π), then the spin rate, in [-0.2,
        // 0.2). A non-spinner draws nothing.
        p.rot = spins ? rng.nextFloat() * ((float) Math.PI * 2f) : 0f;
        p.oRot = p.rot;
        p.rotSpeed = spins ? (rng.nextFloat() - 0.5f) * 0.4f : 0f;
        // The stored state follows the spin draws, or is the bare salted seed when there were
        // none, and tick continues from it.
        p.seed = rng.state();
        return p;
    }

    /** Sample the launch from {@code seed} and birth the particle at {@code origin}
     *  plus the sampled offset. */
    public static BreathParticle spawn(VisualEmitter visual, Vec3 origin, Vec3 direction,
            float sizeScale, int emitterIndex, long seed) {
        Launch launch = sample(visual, direction, seed);
        return begin(visual, origin.x + launch.offset().x, origin.y + launch.offset().y,
                origin.z + launch.offset().z, launch.velocity().x, launch.velocity().y,
                launch.velocity().z, sizeScale, emitterIndex, seed, launch.delay());
    }

    /**
     * Step one tick. Snapshots the previous-frame position, counts down any delay,
     * ages and spins the particle and steps its velocity. Position is moved by
     * {@link #advance} and cooling is done by {@link #settle}.
     *
     * @return {@code false} when the particle has expired and should be dropped
     */
    public static boolean tick(BreathParticle p) {
        // The snapshot is taken even while frozen, so px..pz equal x..z during the wait.
        p.px = p.x; p.py = p.y; p.pz = p.z;
        // Still waiting: it does not move, spin, age, or cool until its delay has run out.
        if (p.delay >= 1f) {
            // Example: a delay of 2.5 freezes for two ticks (1.5, then 0.5). The third tick is
            // active for 0.5.
            p.delay -= 1f;
            p.activeFraction = 0f;
            return true;
        }
        // A fractional delay left: the particle is active for the rest of this tick.
        if (p.delay > 0f) {
            p.activeFraction = 1f - p.delay;
            p.initialDelay = p.delay;
            p.delay = 0;
        } else {
            // initialDelay survives the first active tick so quad and span can ease in, and is
            // cleared on the tick after. A whole-number delay such as 2.0 lands here directly and
            // never eases.
            p.initialDelay = 0f;   // it has arrived; nothing left to ease in
            p.activeFraction = 1f;
        }
        // Age is compared before it is raised. With life 10 the particle is active for 10 ticks
        // and removed on the 11th. With life 0 it is removed on its first active tick.
        if (p.age++ >= p.life) { p.removed = true; return false; }
        // Spin scales with how much of the tick the particle is active for.
        p.oRot = p.rot;
        p.rot += p.rotSpeed * p.activeFraction;
        // The stream state is written back, so each tick continues the particle's own sequence.
        // step sees the age already raised.
        BreathRandom rng = new BreathRandom(p.seed);
        Vec3 vel = new Vec3(p.vx, p.vy, p.vz);
        vel = ParticleSim.step(vel, p.sim, p.age, null, rng);
        p.seed = rng.state();
        p.vx = vel.x; p.vy = vel.y; p.vz = vel.z;
        return true;
    }

    /** Move the particle along its velocity. {@link #tick} alone leaves it still. */
    public static void advance(BreathParticle p) {
        // Only the active part of the tick counts.
        p.x += p.vx * p.activeFraction;
        p.y += p.vy * p.activeFraction;
        p.z += p.vz * p.activeFraction;
    }

    /** Cool the particle for the tick it was active in. */
    public static void settle(BreathParticle p) {
        // A particle that had not arrived had not moved, and has not cooled.
        if (p.activeFraction > 0f) p.temperature = ParticleSim.cool(p.temperature, p.sim);
    }

    /**
     * Build the quad for rendering at partial tick {@code pt}, interpolating position
     * and roll between the last tick and this one.
     */
    public static BreathQuad quad(BreathParticle p, float pt) {
        // Frozen still: a waiting particle renders invisible in place.
        if (p.delay >= 1f)
            return new BreathQuad(p.x, p.y, p.z, 0f, 0f, 1f, 1f, 1f, 0f, true, 0);
        // Delayed at birth: invisible until the partial tick passes the delay, then
        // moving from its previous position.
        if (p.initialDelay > 0f) {
            // Example: with initialDelay 0.25 and pt 0.5, t is 0.25, so x = px + vx·0.25. At pt =
            // 1 this gives px + 0.75·vx, which is x when activeFraction is 0.75.
            if (pt < p.initialDelay)
                return new BreathQuad(p.x, p.y, p.z, 0f, 0f, 1f, 1f, 1f, 0f, true, 0);
            double t = pt - p.initialDelay;      // time since it started moving
            double x = p.px + p.vx * t;
            double y = p.py + p.vy * t;
            double z = p.pz + p.vz * t;
            // Spin is extrapolated from oRot over the same span t, not lerped.
            float spin = p.oRot + p.rotSpeed * (float) t;
            return renderQuad(p, x, y, z, spin);
        }
        // Nothing delayed at birth: from where it was to where it is.
        double x = Mth.lerp(pt, p.px, p.x);
        double y = Mth.lerp(pt, p.py, p.y);
        double z = Mth.lerp(pt, p.pz, p.z);
        float spin = Mth.lerp(pt, p.oRot, p.rot);
        return renderQuad(p, x, y, z, spin);
    }

    /**
     * The span a particle walks through over the current tick: both ends of the walk,
     * the spin at each end, and the fraction of the tick from which it is shown.
     */
    public static BreathSpan span(BreathParticle p) {
        // With d = 0.25, the span starts a quarter-step behind px and ends at px + 0.75·v, which
        // is where advance put the particle. showFrom = d hides the frozen part.
        if (p.initialDelay > 0f) {
            double d = p.initialDelay;      // how much of the tick it was frozen for
            return new BreathSpan(
                    p.px - p.vx * d, p.py - p.vy * d, p.pz - p.vz * d,
                    p.px + p.vx * (1.0 - d), p.py + p.vy * (1.0 - d), p.pz + p.vz * (1.0 - d),
                    p.oRot - p.rotSpeed * (float) d, p.oRot + p.rotSpeed * (float) (1.0 - d),
                    (float) d);
        }
        return new BreathSpan(p.px, p.py, p.pz, p.x, p.y, p.z, p.oRot, p.rot, 0f);
    }

    /** The tick a particle walks through to reach its rendered position: each end of that
     *  walk and its spin, and where along it the particle begins to show. */
    public record BreathSpan(
            double px, double py, double pz, double x, double y, double z,
            float spin0, float spin1, float showFrom) {}

    /** Whether {@code render} gives a particle a roll to spin. */
    public static boolean spins(RenderConfig r) {
        if (r instanceof net.lannefen.liberanimalium.attack.data.render.PixelQuadRender p)
            return p.spin();
        if (r instanceof net.lannefen.liberanimalium.attack.data.render.BillboardRender b)
            return b.spin();
        // Render types not listed here are treated as spinning.
        return true;
    }

    private static BreathQuad renderQuad(BreathParticle p, double x, double y, double z,
            float spin) {
        if (p.render instanceof net.lannefen.liberanimalium.attack.data.render.BillboardRender sprite) {
            // Size is the base frame scaled by the lifetime envelope and the particle's scale.
            float s = envelope(p, base(sprite.size()), sprite.curves(), 0);
            float a = sprite.curves().alphaAt(p.lifeFraction());
            return new BreathQuad(x, y, z, s, spin, 1f, 1f, 1f, a,
                    "additive".equals(sprite.blend()), sprite.frameAt(p.age, p.life));
        }
        if (p.render instanceof PixelQuadRender cfg) {
            // Colour follows the particle's temperature. Without a palette it is opaque white.
            PaletteLUT.ColorBand band = cfg.palette()
                    .map(lut -> FireColorModel.sample(lut, p.temperature))
                    .orElse(WHITE);
            // The configured size is the base; growth, shrink or the lifetime
            // envelope scale it each tick.
            float size = sizeOf(p, cfg);
            float alpha = band.alpha() * cfg.curves().alphaAt(p.lifeFraction());
            // A colour list with fewer than three entries leaves all channels at 1. Otherwise each
            // 0–255 entry is scaled to 0–1.
            float r = band.color().size() >= 3 ? band.color().get(0) / 255f : 1f;
            float g = band.color().size() >= 3 ? band.color().get(1) / 255f : 1f;
            float b = band.color().size() >= 3 ? band.color().get(2) / 255f : 1f;
            return new BreathQuad(x, y, z, size, spin, r, g, b, alpha,
                    "additive".equals(cfg.blend()), 0);
        }
        // Other render types give a zero-size, zero-alpha quad.
        return new BreathQuad(x, y, z, 0f, spin, 1f, 1f, 1f, 0f, true, 0);
    }

    /** The rendered size of a pixel quad. A configured {@code curves.size} replaces
     *  the grow-in and temperature shrink. */
    public static float sizeOf(BreathParticle p, PixelQuadRender cfg) {
        return envelope(p, base(cfg.size()), cfg.curves(), cfg.snap());
    }

    private static float base(List<Float> size) {
        // Only the first entry is used. An empty list gives 0.25.
        return size.isEmpty() ? 0.25f : size.get(0);
    }

    private static float envelope(BreathParticle p, float base, CurveSet curves, int snap) {
        // With a size curve, temperature shrink and grow-in are ignored; the size is base × curve
        // × scale.
        if (curves.size().isPresent()) {
            return PixelQuadRender.snapSize(snap, base
                    * curves.sizeAt(p.lifeFraction(), 1f)
                    * p.scale);
        }
        return PixelQuadRender.snapSize(snap, ParticleSim.shrinkSize(base, p.sim, p.temperature)
                * ParticleSim.growScale(p.age, p.sim.growInTicks()) * p.scale);
    }

    /** Whether {@code render} draws its size from a curve. */
    public static boolean sizeIsCurved(RenderConfig render) {
        if (render instanceof net.lannefen.liberanimalium.attack.data.render.BillboardRender b)
            return b.curves().size().isPresent();
        if (render instanceof PixelQuadRender cfg)
            return cfg.curves().size().isPresent();
        return false;
    }

    /** A quad, positioned but not yet oriented to the camera, with its size, spin,
     *  colour, additive flag and sprite frame. */
    public record BreathQuad(double x, double y, double z, float size, float spin,
            float r, float g, float b, float a, boolean additive, int frame) {}
}
