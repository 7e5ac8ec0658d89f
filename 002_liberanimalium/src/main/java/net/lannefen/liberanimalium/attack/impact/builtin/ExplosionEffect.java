/*
 * Turns a projectile impact into an explosion whose power comes from the projectile's charge and
 * speed. The config flag and the world rule must both allow block breaking or fire. The projectile
 * is then removed.
 */
package net.lannefen.liberanimalium.attack.impact.builtin;

import net.lannefen.liberanimalium.attack.data.ImpactConfig;
import net.lannefen.liberanimalium.attack.data.impact.ExplosionImpact;
import net.lannefen.liberanimalium.attack.entity.AttackProjectileEntity;
import net.lannefen.liberanimalium.attack.impact.ImpactEffect;
import net.lannefen.liberanimalium.config.WorldRules;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ExplosionEffect implements ImpactEffect {
    /**
     * Blends linearly by charge alone. For example, chargeScale 0.5 with minPower 1 and maxPower 3
     * gives 1 + 0.5 * (3 - 1) = 2. apply uses the other overload instead.
     */
    public static float computePower(float chargeScale, ExplosionImpact ex) {
        return Mth.lerp(chargeScale, ex.minPower(), ex.maxPower());
    }

    public static float computePower(float chargeScale, float speedRatio, ExplosionImpact ex) {
        return ex.power(chargeScale, speedRatio);
    }

    @Override
    public boolean apply(AttackProjectileEntity projectile, HitResult hit, ImpactConfig config) {
        // This throws ClassCastException if the registry pairs this effect with another config
        // type.
        ExplosionImpact ex = (ExplosionImpact) config;
        float power = computePower(projectile.getChargeScale(), projectile.speedRatio(), ex);

        // The explosion only happens on the server and only for positive power, but the projectile
        // is discarded in every case.
        if (power > 0.0f && !projectile.level().isClientSide()) {
            Entity shooter = projectile.getOwner();
            boolean breaks = ex.breaksBlocks() && WorldRules.mayBreakBlocks(projectile.level());
            boolean fire = ex.setsFire() && WorldRules.maySetFire(projectile.level());
            // Without block breaking, interaction NONE leaves the terrain intact.
            Level.ExplosionInteraction interaction = breaks ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE;
            // With no hit result, the explosion is centred on the projectile itself.
            Vec3 pos = hit != null ? hit.getLocation() : projectile.position();
            projectile.level().explode(projectile,
                    projectile.damageSources().explosion(projectile, shooter), null,
                    pos.x, pos.y, pos.z, power, fire, interaction);
        }
        projectile.discard();
        return true;
    }
}
