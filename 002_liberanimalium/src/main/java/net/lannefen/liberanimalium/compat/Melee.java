package net.lannefen.liberanimalium.compat;

import net.lannefen.liberanimalium.compat.v21.MeleeImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Cálculos del ataque cuerpo a cuerpo compartidos entre ramas: daño,
 * retroceso y efectos posteriores al golpe.
 */
public final class Melee {

    private Melee() {}

    /** Daño del ataque a partir del daño base. */
    public static float damage(LivingEntity attacker, Entity target,
                               DamageSource source, float baseDamage) {
        // The adjusted amount is only returned, never applied here. The caller deals it, and with
        // the same source passed here.
        return MeleeImpl.damage(attacker, target, source, baseDamage);
    }

    /** Retroceso del ataque a partir del retroceso base. */
    public static float knockback(LivingEntity attacker, Entity target,
                                  DamageSource source, float baseKnockback) {
        return MeleeImpl.knockback(attacker, target, source, baseKnockback);
    }

    /** Efectos posteriores a un golpe efectivo. */
    public static void postAttack(LivingEntity attacker, Entity target,
                                  DamageSource source) {
        // Call only after a hit that landed. Calling it on a miss would still run the after-hit
        // effects.
        MeleeImpl.postAttack(attacker, target, source);
    }
}
