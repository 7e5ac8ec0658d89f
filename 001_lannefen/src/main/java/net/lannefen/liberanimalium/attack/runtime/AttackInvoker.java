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
import net.lannefen.liberanimalium.body.state.RiderMotion;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Déclencheur des attaques : résout les origines monde et matérialise les émetteurs. */
public class AttackInvoker {

    /** Facteur d'échelle d'impact le plus faible, pour une part nulle. */
    public static final float IMPACT_SCALE_MIN  = 1.0f;
    /** Facteur d'échelle d'impact pour une part de 1. */
    public static final float IMPACT_SCALE_FULL = 3.0f;
    /** Plafond du facteur d'échelle d'impact. */
    public static final float IMPACT_SCALE_CAP  = 4.5f;

    /** Spawne les projectiles de chaque émetteur projectile de l'attaque. */
    public static void spawn(AttackDefinition def, AttackContext ctx, float chargeScale) {
        // Origin and direction are resolved once, and all emitters in this call share them.
        Vec3 origin = ctx.origin().get();
        Vec3 direction = ctx.direction().get();
        List<EmitterConfig> emitters = def.emitters();
        // The list position becomes the emitter index carried by each projectile, so reordering
        // emitters changes which config they refer to.
        for (int idx = 0; idx < emitters.size(); idx++) {
            if (emitters.get(idx) instanceof ProjectileEmitter pe) {
                spawnProjectileBurst(ctx, pe, idx, chargeScale, origin, direction);
            }
        }
    }

    /** Rafale continue : émet les projectiles dont le rythme tombe à ce tick. */
    public static void streamEmit(AttackDefinition def, AttackContext ctx, int tick) {
        Vec3 origin = ctx.origin().get();
        Vec3 direction = ctx.direction().get();
        List<EmitterConfig> emitters = def.emitters();
        for (int idx = 0; idx < emitters.size(); idx++) {
            if (emitters.get(idx) instanceof ProjectileEmitter pe
                    && tick % Math.max(1, pe.emission().rateTicks()) == 0) {
                // Streamed projectiles always use a charge scale of 1.
                spawnProjectileBurst(ctx, pe, idx, 1.0f, origin, direction);
            }
        }
    }

    /** Spawne un émetteur projectile, {@code count} projectiles autour de {@code direction}. */
    private static void spawnProjectileBurst(AttackContext ctx, ProjectileEmitter pe, int emitterIndex,
            float chargeScale, Vec3 origin, Vec3 direction) {
        EmissionConfig emission = pe.emission();
        RandomSource random = ctx.level().getRandom();
        float speed = pe.sim().speed();

        // Vitesse du tireur, transmise à chaque projectile.
        Vec3 carried = carried(ctx.owner());
        for (int i = 0; i < emission.count(); i++) {
            EmissionConfig.OffsetSample sample = emission.sample(direction, random, speed);
            Vec3 offset = sample.offset();

            AttackProjectileEntity proj = new AttackProjectileEntity(
                    FaunaEntities.ATTACK_PROJECTILE.get(), ctx.level(),
                    ctx.owner(), ctx.attackId(), chargeScale, emitterIndex);
            proj.setPos(origin.x + offset.x, origin.y + offset.y, origin.z + offset.z);
            proj.markLaunch();
            proj.setupTargetDirection(direction, speed, carried);
            // The delay is rounded to the nearest tick: 2.4 gives 2 and 2.5 gives 3.
            int delayTicks = Math.round(sample.delay());
            proj.setDelayTicks(delayTicks);
            ctx.level().addFreshEntity(proj);
        }
    }

    /** Vitesse de la cinématique que le tireur offre au projectile. */
    public static Vec3 carried(Entity body) {
        if (body == null) return Vec3.ZERO;
        // On the client, speed comes from the change in position since the previous tick rather
        // than from the movement fields.
        if (!body.level().isClientSide()) {
            // Côté serveur, un fauna donne son mouvement monté via RiderMotion.
            return body instanceof FaunaBase fauna
                    ? RiderMotion.of(fauna)
                    : body.getDeltaMovement();
        }
        return new Vec3(body.getX() - body.xo,
                body.getY() - body.yo,
                body.getZ() - body.zo);
    }

    /**
     * Spawn les particules visuelles d'un émetteur, à progression pleine et sans vitesse héritée.
     */
    public static void spawnVisualParticles(Level level, Vec3 origin, Vec3 direction,
                                             ResourceLocation attackId, VisualEmitter visual,
                                             int emitterIndex) {
        // The game time is the run seed and the tick is 0, so two calls in the same tick for the
        // same emitter produce identical particles.
        spawnVisualParticles(level, origin, direction, attackId, visual, emitterIndex,
                1.0f, level.getGameTime(), 0, Vec3.ZERO);
    }

    /**
     * Variante avec facteur de progression de la charge, appliqué à la quantité et à la taille
     * selon {@link #scaledCount} et {@link #scaledSize}.
     */
    public static void spawnVisualParticles(Level level, Vec3 origin, Vec3 direction,
                                             ResourceLocation attackId, VisualEmitter visual,
                                             int emitterIndex, float progress) {
        spawnVisualParticles(level, origin, direction, attackId, visual, emitterIndex,
                progress, level.getGameTime(), 0, Vec3.ZERO);
    }

    /**
     * Variante complète : chaque particule est tirée par {@link BreathStepper#sample} avec une
     * graine dérivée de {@code (runSeed, emitterIndex, tick, particleIndex)}. {@code carried} est
     * la vitesse du tireur : ajoutée à la vitesse de chaque particule, elle décale aussi son point
     * de départ selon son délai.
     */
    public static void spawnVisualParticles(Level level, Vec3 origin, Vec3 direction,
                                             ResourceLocation attackId, VisualEmitter visual,
                                             int emitterIndex, float progress,
                                             long runSeed, int tick, Vec3 carried) {
        int count = scaledCount(visual.emission().count(), visual, progress);
        float sizeScale = scaledSize(visual, progress);

        for (int i = 0; i < count; i++) {
            long seed = BreathRandom.seedFor(runSeed, emitterIndex, tick, i);
            BreathStepper.Launch launch = BreathStepper.sample(visual, direction, seed);
            // A particle delayed 3 ticks with carried speed (0.5, 0, 0) starts 1.5 blocks ahead.
            // This keeps it level with a moving shooter.
            Vec3 at = origin.add(launch.offset()).add(carried.scale(launch.delay()));
            level.addAlwaysVisibleParticle(
                    new AttackParticleOptions(attackId, emitterIndex, sizeScale, seed),
                    at.x, at.y, at.z,
                    launch.velocity().x + carried.x,
                    launch.velocity().y + carried.y,
                    launch.velocity().z + carried.z);
        }
    }

    /**
     * Quantité scalée par la progression si {@code count} est activé, sinon renvoyée telle quelle.
     * Vaut 0 à progression nulle, au moins 1 sinon.
     */
    public static int scaledCount(int count, VisualEmitter visual, float progress) {
        if (!visual.chargeScale().count()) return count;
        if (progress <= 0.0f) return 0;
        // Example: count 10 at progress 0.25 gives ceil(2.5) = 3, at 0.01 gives 1, and progress
        // above 1 is clamped to the full 10.
        return Math.max(1, net.minecraft.util.Mth.ceil(count * Mth.clamp(progress, 0.0f, 1.0f)));
    }

    /**
     * Taille scalée si {@code size} est activé, sinon 1.0. Plancher à 10 % : à progression nulle,
     * les particules restent visibles.
     */
    public static float scaledSize(VisualEmitter visual, float progress) {
        if (!visual.chargeScale().size()) return 1.0f;
        // Progress 0 gives 0.1, 0.5 gives 0.5, and anything above 1 gives 1.
        return Mth.clamp(progress, 0.1f, 1.0f);
    }

    /**
     * Spawn les particules d'impact, envoyées à chaque joueur à portée de vue. Ne déclenche que si
     * {@code share} atteint {@code visual.minPower()}.
     *
     * <p>{@link BreathStepper#sample} est échantillonné avec la direction {@code ZERO} ; décalage,
     * vitesse et taille des particules sont multipliés par {@link #impactScale}.
     */
    public static void spawnImpactParticles(ServerLevel level, Vec3 pos, ResourceLocation attackId,
                                             VisualEmitter visual, int emitterIndex, float share) {
        if (share < visual.minPower()) return;
        float scale = impactScale(share);
        // Time and position go into the seed so that impacts in the same tick at different spots
        // differ. Points with the same x + z in the same tick share a seed.
        long runSeed = level.getGameTime() * 31L + Double.doubleToLongBits(pos.x + pos.z);
        // View distance is in chunks. 10 chunks give a 160-block range, which is compared squared
        // below.
        double range = level.getServer().getPlayerList().getViewDistance() * 16.0;
        List<net.minecraft.server.level.ServerPlayer> viewers = new java.util.ArrayList<>();
        for (net.minecraft.server.level.ServerPlayer player : level.players()) {
            if (player.distanceToSqr(pos) <= range * range) viewers.add(player);
        }
        // With no viewer in range, sampling is skipped entirely.
        if (viewers.isEmpty()) return;
        for (int i = 0; i < visual.emission().count(); i++) {
            long seed = BreathRandom.seedFor(runSeed, emitterIndex, 0, i);
            BreathStepper.Launch launch = BreathStepper.sample(visual, Vec3.ZERO, seed);
            Vec3 at = pos.add(launch.offset().scale(scale));
            Vec3 velocity = launch.velocity().scale(scale);
            AttackParticleOptions options =
                    new AttackParticleOptions(attackId, emitterIndex, scale, seed);
            for (net.minecraft.server.level.ServerPlayer player : viewers) {
                // Count 0 makes the three values a motion vector with speed 1, so each particle
                // keeps its sampled velocity.
                level.sendParticles(player, options, true, at.x, at.y, at.z,
                        0, velocity.x, velocity.y, velocity.z, 1.0);
            }
        }
    }

    /**
     * Facteur d'échelle des particules d'impact depuis la part de puissance :
     * {@code scale = MIN + 2 × max(0, share)}, plafonné à {@link #IMPACT_SCALE_CAP}.
     * Une part nulle donne 1,0, une part de 1 donne 3,0, et le plafond est atteint à 1,75.
     */
    public static float impactScale(float share) {
        // A negative share counts as 0 and gives 1.0; a share of 0.5 gives 2.0.
        return Math.min(IMPACT_SCALE_CAP,
                IMPACT_SCALE_MIN + 2.0f * Math.max(0.0f, share));
    }
}
