/*
 * Fires a burst of three to seven spike projectiles from a point behind and above the dragon on
 * activation, then starts its own cooldown. Aim follows the rider's view when a player triggered
 * it, otherwise the engaged target's eyes, otherwise the dragon's own facing. Spawning, particles
 * and sounds all happen on the server inside onActivate. The AI fires only after a committed
 * engagement, when not fleeing, at medium range and with line of sight.
 */
package net.lannefen.bookofdragons.entity.ability;

import net.lannefen.bookofdragons.entity.projectile.SpikeProjectile;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.ability.AbilityMoment;
import net.lannefen.liberanimalium.chassis.ability.AbstractFaunaAbility;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class SpikeBarrageAbility extends AbstractFaunaAbility {
    /**
     * Ten seconds at the standard tick rate; onActivate sets it directly through
     * setRemainingCooldown after the volley.
     */
    private static final int COOLDOWN = 200;
    private static final int SPIKE_MIN = 3;
    private static final int SPIKE_MAX = 7;
    private static final float SPIKE_SPEED = 3.0f;
    /**
     * Inaccuracy passed to shoot for every spike, so one aim direction scatters into a spread
     * volley.
     */
    private static final float SPIKE_SPREAD = 8.0f;
    private static final double SPIKE_DAMAGE = 6.0;

    /** Ticks the AI must stay committed to a target before firing. */
    private static final int BARRAGE_WINDUP = 30;

    @Override
    public String getId() {
        return "spike_barrage";
    }

    @Override
    public int getCooldownTicks() {
        return COOLDOWN;
    }

    @Override
    public float getExhaustionCost() {
        return 2.0f;
    }

    @Override
    public String getActivationAnimation() {
        return "animation.deadlynadder.tailshot";
    }

    @Override
    public int getAnimationLengthTicks() {
        // The spikes all spawn at activation, not at any later point of these 25 ticks.
        return 25;
    }

    @Override
    public void onActivate(FaunaBase dragon, @Nullable Player activator) {
        super.onActivate(dragon, activator);

        // Clients return after the superclass call, so the volley is created once, on the server.
        if (dragon.level().isClientSide()) return;

        // Calculate tail position (rear of the dragon)
        Vec3 tailPos = dragon.position()
                .subtract(dragon.getViewVector(1.0f).scale(dragon.getBbWidth()))
                .add(0, dragon.getBbHeight() * 0.7, 0);

        // Get aim direction
        Vec3 aimDirection;
        if (activator != null) {
            aimDirection = activator.getViewVector(1.0f);
        } else if (dragon.engagedTarget() != null) {
            LivingEntity target = dragon.engagedTarget();
            // Aimed from the tail rather than the dragon's eyes, so spikes head straight at the
            // target's eye height.
            aimDirection = target.getEyePosition().subtract(tailPos).normalize();
        } else {
            aimDirection = dragon.getViewVector(1.0f);
        }

        // Visual effect
        if (dragon.level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.POOF, tailPos.x, tailPos.y, tailPos.z, 10, 0.35, 0.25, 0.35, 0.02);
        }

        // Shoot multiple spikes with spread
        int spikeCount = SPIKE_MIN + dragon.getRandom().nextInt(SPIKE_MAX - SPIKE_MIN + 1);

        for (int i = 0; i < spikeCount; i++) {
            SpikeProjectile spike;
            // The rider owns the spikes they fire; the dragon owns the rest.
            if (activator != null) {
                spike = new SpikeProjectile(dragon.level(), activator);
            } else {
                spike = new SpikeProjectile(dragon.level(), dragon);
            }

            spike.setPos(tailPos);
            spike.shoot(aimDirection.x, aimDirection.y, aimDirection.z, SPIKE_SPEED, SPIKE_SPREAD);
            spike.setBaseDamage(SPIKE_DAMAGE);
            dragon.level().addFreshEntity(spike);

            // Sound effect
            dragon.level().playSound(null, dragon.blockPosition(),
                    SoundEvents.SCAFFOLDING_BREAK, dragon.getSoundSource(),
                    1.5f, 0.5f + dragon.getRandom().nextFloat() * 0.2f);
        }

        setRemainingCooldown(getCooldownTicks());
    }

    @Override
    public boolean shouldAIActivate(FaunaBase dragon, AbilityMoment moment) {
        LivingEntity target = moment.target();
        if (target == null) return false;

        // Die Prise braucht eine Verzögerung, damit nicht jede Momentaufnahme gleich Stacheln regnet.
        if (!moment.committedFor(BARRAGE_WINDUP)) return false;

        // Past this, the target must be more than 5 and less than 20 blocks away, both bounds
        // excluded, and in line of sight.
        if (moment.fleeing()) return false;

        // Use at medium-long range
        double distance = dragon.distanceTo(target);

        // Good range for spike barrage - not too close, not too far
        return distance > 5.0 && distance < 20.0 && dragon.hasLineOfSight(target);
    }
}
