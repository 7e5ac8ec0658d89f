/*
 * Turns a projectile impact into a server-side explosion. apply derives the power from charge and
 * speed ratio, gates block breaking and fire by both the config and the world rules, and passes
 * them to detonate. detonate runs the explosion, plays the sound and sends each player within 64
 * blocks a particle puff and, if the blast hit them, its knockback. The projectile is discarded
 * whether or not anything exploded.
 */
package net.lannefen.liberanimalium.attack.impact.builtin;

import net.lannefen.liberanimalium.attack.data.ImpactConfig;
import net.lannefen.liberanimalium.attack.data.impact.ExplosionImpact;
import net.lannefen.liberanimalium.attack.entity.AttackProjectileEntity;
import net.lannefen.liberanimalium.attack.impact.ImpactEffect;
import net.lannefen.liberanimalium.config.WorldRules;
import net.lannefen.liberanimalium.network.BlastKnockMessage;
import net.lannefen.liberanimalium.network.FaunaNetwork;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Effet d'impact explosion : l'attaque explose au point d'impact. */
public class ExplosionEffect implements ImpactEffect {

    /** Rayon au carré (64 blocs) au-delà duquel un joueur n'est pas notifié du souffle. */
    private static final double BLAST_RANGE_SQR = 64.0D * 64.0D;

    /** Puissance d'une explosion, interpolée entre mini et maxi selon la charge. */
    public static float computePower(float chargeScale, ExplosionImpact ex) {
        // Unclamped linear blend: chargeScale 0.5 with min 1 and max 3 gives 2, and a chargeScale
        // above 1 goes past max.
        return Mth.lerp(chargeScale, ex.minPower(), ex.maxPower());
    }

    /** Puissance d'une explosion selon la charge et le ratio de vitesse du projectile. */
    public static float computePower(float chargeScale, float speedRatio, ExplosionImpact ex) {
        return ex.power(chargeScale, speedRatio);
    }

    /** Explose, puis retire l'entité. */
    @Override
    public boolean apply(AttackProjectileEntity projectile, HitResult hit, ImpactConfig config) {
        // Any config that is not an ExplosionImpact makes this cast throw ClassCastException.
        ExplosionImpact ex = (ExplosionImpact) config;
        float power = computePower(projectile.getChargeScale(), projectile.speedRatio(), ex);
        // Zero or negative power, or a client-side level, skips the blast but still reaches
        // discard.
        if (power > 0.0f && projectile.level() instanceof ServerLevel level) {
            Entity shooter = projectile.getOwner();
            // Blocks break only when both the impact config and the world rule allow it; fire
            // follows the same rule below.
            boolean breaks = ex.breaksBlocks() && WorldRules.mayBreakBlocks(level);
            boolean fire = ex.setsFire() && WorldRules.maySetFire(level);
            Level.ExplosionInteraction interaction =
                    breaks ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE;
            // A null hit falls back to the projectile's own position.
            Vec3 pos = hit != null ? hit.getLocation() : projectile.position();
            detonate(level, projectile, projectile.damageSources().explosion(projectile, shooter),
                    pos, power, fire, interaction);
        }
        // Discarding in every case stops the projectile from triggering again.
        projectile.discard();
        return true;
    }

    /**
     * Déclenche l'explosion, puis envoie son, particules et recul aux joueurs proches.
     */
    private static void detonate(ServerLevel level, Entity source, DamageSource damage, Vec3 pos,
            float power, boolean fire, Level.ExplosionInteraction interaction) {
        // The returned Explosion supplies the hit-player map read below.
        Explosion blast = level.explode(source, damage, null, pos.x, pos.y, pos.z, power, fire,
                interaction, false,
                ParticleTypes.EXPLOSION,
                ParticleTypes.EXPLOSION_EMITTER,
                SoundEvents.GENERIC_EXPLODE);
        // Power 3 with NONE interaction still gets the small puff; both conditions are needed for
        // the emitter.
        ParticleOptions puff = power >= 2.0f && blast.interactsWithBlocks()
                ? ParticleTypes.EXPLOSION_EMITTER : ParticleTypes.EXPLOSION;
        // The difference of two uniform floats lies in (-1, 1), so the pitch stays between 0.56
        // and 0.84.
        float pitch = (1.0f + (level.random.nextFloat() - level.random.nextFloat()) * 0.2f) * 0.7f;
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.GENERIC_EXPLODE,
                SoundSource.BLOCKS, 4.0f, pitch);
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(pos) >= BLAST_RANGE_SQR) continue;
            // A count of 0 makes 1.0, 0, 0 a velocity rather than a spread, and the true flag
            // forces display at long range.
            level.sendParticles(player, puff, true,
                    pos.x, pos.y, pos.z, 0, 1.0D, 0.0D, 0.0D, 1.0D);
            // Transmet au joueur le recul calculé par l'explosion.
            Vec3 knock = blast.getHitPlayers().get(player);
            // Players the blast did not reach have no entry, so they get particles only.
            if (knock != null) {
                FaunaNetwork.sendToPlayer(new BlastKnockMessage(knock), player);
            }
        }
    }
}
