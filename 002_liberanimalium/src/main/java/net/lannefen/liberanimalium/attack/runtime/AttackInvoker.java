package net.lannefen.liberanimalium.attack.runtime;

import java.util.ArrayList;
import java.util.List;

import net.lannefen.liberanimalium.attack.client.particle.AttackParticleOptions;
import net.lannefen.liberanimalium.attack.data.AttackDefinition;
import net.lannefen.liberanimalium.attack.data.EmissionConfig;
import net.lannefen.liberanimalium.attack.data.EmitterConfig;
import net.lannefen.liberanimalium.attack.data.ProjectileEmitter;
import net.lannefen.liberanimalium.attack.data.VisualEmitter;
import net.lannefen.liberanimalium.attack.entity.AttackProjectileEntity;
import net.lannefen.liberanimalium.attack.sim.BreathRandom;
import net.lannefen.liberanimalium.attack.sim.BreathStepper;
import net.lannefen.liberanimalium.body.registry.FaunaEntities;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Spawns an attack's projectiles from its emitters, plus its breath and
 * impact particles.
 */
public class AttackInvoker {

    /** Smallest / fully-charged / absolute max visual scale from an impact {@code share}. */
    public static final float IMPACT_SCALE_MIN = 1F;
    public static final float IMPACT_SCALE_FULL = 3F;
    public static final float IMPACT_SCALE_CAP = 4.5F;

    /**
     * Origin and direction are read once per shot so every emitter fires from the same point; only
     * projectile emitters spawn here.
     */
    public static void spawn(AttackDefinition def, AttackContext ctx, float chargeScale) {
        Vec3 origin = ctx.origin().get();
        Vec3 dir = ctx.direction().get();
        List<EmitterConfig> emitters = def.emitters();
        for (int idx = 0; idx < emitters.size(); idx++) {
            if (emitters.get(idx) instanceof ProjectileEmitter pe) {
                spawnProjectileBurst(ctx, pe, idx, chargeScale, origin, dir);
            }
        }
    }

    /** One steady-stream pulse: releases every projectile emitter whose rate is due this tick. */
    public static void streamEmit(AttackDefinition def, AttackContext ctx, int tick) {
        Vec3 origin = ctx.origin().get();
        Vec3 dir = ctx.direction().get();
        List<EmitterConfig> emitters = def.emitters();
        for (int idx = 0; idx < emitters.size(); idx++) {
            if (emitters.get(idx) instanceof ProjectileEmitter pe
                    && tick % Math.max(1, pe.emission().rateTicks()) == 0) {
                // Stream pulses always spawn at full share.
                spawnProjectileBurst(ctx, pe, idx, 1F, origin, dir);
            }
        }
    }

    /** Spawns one emitter's projectiles of a discrete shot at the given charge {@code share}. */
    private static void spawnProjectileBurst(AttackContext ctx, ProjectileEmitter pe, int emitterIndex,
                                             float share, Vec3 origin, Vec3 dir) {
        EmissionConfig em = pe.emission();
        RandomSource rng = ctx.level().getRandom();
        float speed = pe.sim().speed();
        // Body motion is read once per emitter, so all its projectiles inherit the same carry.
        Vec3 carried = carried(ctx.owner());
        for (int i = 0; i < em.count(); i++) {
            // Spawn offset and release delay come from one sample.
            EmissionConfig.OffsetSample off = em.sample(dir, rng, speed);
            Vec3 offset = off.offset();
            AttackProjectileEntity proj = new AttackProjectileEntity(
                    FaunaEntities.ATTACK_PROJECTILE.get(),
                    ctx.level(), ctx.owner(), ctx.attackId(),
                    share,
                    emitterIndex);
            proj.setPos(origin.x + offset.x, origin.y + offset.y, origin.z + offset.z);
            proj.markLaunch();
            proj.setupTargetDirection(dir, speed, carried);
            // Hold the projectile back until its sampled release delay.
            int delayTicks = Math.round(off.delay());
            proj.setDelayTicks(delayTicks);
            ctx.level().addFreshEntity(proj);
        }
    }

    /** The body's motion this frame (0 for no body) so emissions ride its movement. */
    public static Vec3 carried(Entity body) {
        // For example, a body at x 10.3 that was at 10.0 last frame carries 0.3 on x.
        if (body == null) return Vec3.ZERO;
        // One frame of motion = current pos minus last-frame pos.
        return new Vec3(body.getX() - body.xo, body.getY() - body.yo, body.getZ() - body.zo);
    }

    /** Client sibling of {@link #spawn}: breath particles (seed = run + emitter + emission index). */
    public static void spawnVisualParticles(Level level, Vec3 origin, Vec3 dir,
                                            ResourceLocation attackId,
                                            VisualEmitter visual, int emitterIndex) {
        // The run seed is the game time, so calls in the same game tick reuse the same seeds.
        spawnVisualParticles(level, origin, dir, attackId, visual, emitterIndex, 1F,
                level.getGameTime(), 0, Vec3.ZERO);
    }

    /** Overload for callers that cannot carry motion inheritance. */
    public static void spawnVisualParticles(Level level, Vec3 origin, Vec3 dir,
                                            ResourceLocation attackId,
                                            VisualEmitter visual, int emitterIndex,
                                            float power) {
        spawnVisualParticles(level, origin, dir, attackId, visual, emitterIndex, power,
                level.getGameTime(), 0, Vec3.ZERO);
    }

    /** Spawns seeded breath particles; {@code carried} is added to each particle's velocity. */
    public static void spawnVisualParticles(Level level, Vec3 origin, Vec3 dir,
                                            ResourceLocation attackId,
                                            VisualEmitter visual, int emitterIndex,
                                            float power, long runSeed, int tick, Vec3 carried) {
        int count = scaledCount(visual.emission().count(), visual, power);
        float particleScale = scaledSize(visual, power);
        for (int i = 0; i < count; i++) {
            // The same run seed, emitter, tick and index always reproduce the same particle.
            long seed = BreathRandom.seedFor(runSeed, emitterIndex, tick, i);
            BreathStepper.Launch launch = BreathStepper.sample(visual, dir, seed);
            level.addParticle(
                    new AttackParticleOptions(attackId, emitterIndex, particleScale, seed),
                    origin.x + launch.offset().x,
                    origin.y + launch.offset().y,
                    origin.z + launch.offset().z,
                    launch.velocity().x + carried.x,
                    launch.velocity().y + carried.y,
                    launch.velocity().z + carried.z);
        }
    }

    /**
     * Count 10 at power 0.25 gives ceil(2.5) = 3; any positive power gives at least 1, and power
     * above 1 gives the full count.
     */
    public static int scaledCount(int count, VisualEmitter visual, float power) {
        if (!visual.chargeScale().count()) return count;
        if (power <= 0F) return 0;
        return Math.max(1, Mth.ceil(count * Mth.clamp(power, 0F, 1F)));
    }

    /**
     * Size never drops below a tenth, so power 0.05 still draws at 0.1.
     */
    public static float scaledSize(VisualEmitter visual, float power) {
        if (!visual.chargeScale().size()) return 1F;
        return Mth.clamp(power, 0.1F, 1F);
    }

    /**
     * Sends an emitter's impact particles to viewing players: each sample is rolled
     * once with no direction and scaled by the impact share. Skipped below the
     * visual's minimum power.
     */
    public static void spawnImpactParticles(ServerLevel level, Vec3 pos, ResourceLocation attackId,
                                            VisualEmitter visual, int emitterIndex, float share) {
        if (share < visual.minPower()) return;
        float scale = impactScale(share);
        // Impacts on the same tick whose x + z sums match share a run seed.
        long runSeed = level.getGameTime() * 31L + Double.doubleToLongBits(pos.x + pos.z);
        // Cull by the server's view distance in blocks.
        double range = level.getServer().getPlayerList().getViewDistance() * 16.0;
        List<ServerPlayer> viewers = new ArrayList<>();
        for (ServerPlayer sp : level.players()) {
            if (sp.distanceToSqr(pos) <= range * range) viewers.add(sp);
        }
        // With no viewer nearby, no samples are rolled at all.
        if (viewers.isEmpty()) return;
        for (int i = 0; i < visual.emission().count(); i++) {
            long seed = BreathRandom.seedFor(runSeed, emitterIndex, 0, i);
            BreathStepper.Launch launch = BreathStepper.sample(visual, Vec3.ZERO, seed);
            Vec3 at = pos.add(launch.offset().scale(scale));
            Vec3 vel = launch.velocity().scale(scale);
            AttackParticleOptions options =
                    new AttackParticleOptions(attackId, emitterIndex, scale, seed);
            for (ServerPlayer sp : viewers) {
                // Count 0 sends one particle with the sampled velocity as given.
                level.sendParticles(sp, options, true, at.x, at.y, at.z, 0,
                        vel.x, vel.y, vel.z, 1D);
            }
        }
    }

    /**
     * Share 0 gives 1, share 1 gives 3, share 1.75 or more hits the 4.5 cap; a negative share
     * counts as 0.
     */
    public static float impactScale(float share) {
        return Math.min(IMPACT_SCALE_CAP, IMPACT_SCALE_MIN + 2F * Math.max(0F, share));
    }
}
