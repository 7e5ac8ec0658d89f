/*
 * Runs a timed lightning field around the dragon. On the server, onActivate sets the active flag
 * and a 200-tick counter, flags a SkrillEntity, spawns visual-only bolts, hurts nearby living
 * entities once and notifies the activator. onTick counts the field down, emits sparks and a hum,
 * and ends it through onDeactivate when time runs out or the dragon gets wet. The cooldown starts
 * in onDeactivate. While the field is active, onDamaged reflects thorns damage at attackers and
 * cuts incoming damage.
 */
package net.lannefen.bookofdragons.entity.ability;

import java.util.List;

import net.lannefen.bookofdragons.entity.custom.dragon.SkrillEntity;
import net.lannefen.bookofdragons.network.Strip;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.ability.AbilityMoment;
import net.lannefen.liberanimalium.chassis.ability.AbstractFaunaAbility;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Mode ability: area-of-effect damage aura around the dragon.
 * Creates a protective lightning field that damages nearby enemies and reduces incoming damage.
 * 2-minute cooldown, lasts for 10 seconds.
 */
public class LightningShieldAbility extends AbstractFaunaAbility {

    /**
     * 2400 ticks is two minutes; the count begins only in onDeactivate, after the field ends.
     */
    private static final int COOLDOWN = 2400;
    /**
     * Ticks the field lasts; it is also returned as the activation animation length.
     */
    private static final int DURATION = 200;
    private static final int LIGHTNING_BOLTS = 5;
    private static final double BOLT_SPREAD = 6.0;
    private static final float INITIAL_DAMAGE = 8.0f;
    /**
     * Inflation applied to every side of the bounding box, so the damage area is a box rather than
     * a sphere; it also limits how far away a target can be for the AI to activate.
     */
    private static final double DAMAGE_RADIUS = 8.0;
    private static final float THORNS_DAMAGE = 4.0f;
    /**
     * Fraction removed from incoming damage: a hit of 10 becomes 10 * 0.15 = 1.5.
     */
    private static final float DAMAGE_REDUCTION = 0.85f;

    /**
     * Ticks left in the field; it is decremented only on the server in onTick and zeroed on
     * deactivation.
     */
    private int remainingDuration = 0;

    /**
     * Window in ticks since the last mob hit within which the AI treats the dragon as under
     * attack.
     */
    private static final int RECENT_VIOLENCE = 100;

    @Override public String getId()               { return "lightning_shield"; }
    @Override public int    getCooldownTicks()    { return COOLDOWN; }
    @Override public float  getExhaustionCost()   { return 4.0F; }
    @Override public String getActivationAnimation() { return "threaten"; }
    @Override public int    getAnimationLengthTicks() { return DURATION; }

    @Override
    public boolean canActivate(FaunaBase dragon) {
        if (!super.canActivate(dragon)) return false;
        // Refusing while active keeps a second activation from resetting the duration and
        // repeating the damage burst.
        return !isActive(); // Not already active
    }

    @Override
    protected boolean worksWet()                { return false; }

    @Override
    public void onActivate(FaunaBase dragon, @Nullable Player activator) {
        super.onActivate(dragon, activator);

        if (!dragon.level().isClientSide() && dragon.level() instanceof ServerLevel serverLevel) {
            active = true;
            // The cooldown is not set here because onDeactivate starts it when the field ends.
            remainingDuration = DURATION;
            if (dragon instanceof SkrillEntity skrill) {
                skrill.setLightningShieldActive(true);
            }

            // Spawn lightning bolts around the dragon
            spawnLightningStorm(dragon, serverLevel);

            // Immediate damage burst to nearby entities
            dealAreaDamage(dragon);

            // Sound effect
            BlockPos pos = dragon.blockPosition();
            dragon.level().playSound(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    SoundEvents.TRIDENT_THUNDER, dragon.getSoundSource(), 2.0f, 0.8f);

            // Notify
            if (activator != null) {
                Strip.say(activator, Component.translatable(
                        "dragon.ability.lightning_shield.activated",
                        dragon.getDisplayName()
                ));
            }
        }
    }

    private void spawnLightningStorm(FaunaBase dragon, ServerLevel serverLevel) {
        // Central bolt
        LightningBolt centralBolt = EntityType.LIGHTNING_BOLT.create(serverLevel);
        if (centralBolt != null) {
            centralBolt.setPos(dragon.getX(), dragon.getY(), dragon.getZ());
            centralBolt.setVisualOnly(true); // Visual only - damage dealt separately
            serverLevel.addFreshEntity(centralBolt);
        }

        // Surrounding bolts
        for (int i = 0; i < LIGHTNING_BOLTS; i++) {
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(serverLevel);
            if (bolt != null) {
                // Five bolts 72 degrees apart on a 6-block ring; i = 1 lands about (1.85, 5.71)
                // from the dragon.
                double angle = (2 * Math.PI * i) / LIGHTNING_BOLTS;
                double dx = Math.cos(angle) * BOLT_SPREAD;
                double dz = Math.sin(angle) * BOLT_SPREAD;

                bolt.setPos(dragon.getX() + dx, dragon.getY(), dragon.getZ() + dz);
                bolt.setVisualOnly(true);
                serverLevel.addFreshEntity(bolt);
            }
        }
    }

    private void dealAreaDamage(FaunaBase dragon) {
        // Excludes the dragon itself and dead entities; creative players and riders are filtered
        // in the loop.
        List<LivingEntity> entities = dragon.level().getEntitiesOfClass(
                LivingEntity.class,
                dragon.getBoundingBox().inflate(DAMAGE_RADIUS),
                e -> e != dragon && e.isAlive()
        );

        DamageSource lightningSource = dragon.damageSources().lightningBolt();

        for (LivingEntity entity : entities) {
            // Don't damage creative players or dragon's passengers
            if (entity instanceof Player player && player.isCreative()) continue;
            if (dragon.getPassengers().contains(entity)) continue;

            entity.hurt(lightningSource, INITIAL_DAMAGE);
        }
    }

    @Override
    public void onTick(FaunaBase dragon) {
        // The check also applies on the client, so client particles appear only while that side's
        // active flag is set.
        if (!active) return;

        if (!dragon.level().isClientSide()) {
            // Wet or submerged - instant deactivate
            if (dragon.isInWaterRainOrBubble()) {
                // Returning at once skips the decrement and the expiry check, which would
                // otherwise call onDeactivate a second time in the same tick.
                onDeactivate(dragon);
                return;
            }

            // Decremented before the expiry test, so with DURATION at 200 the field ends on the
            // 200th server tick after activation.
            remainingDuration--;

            // Periodic electric particles around dragon
            if (dragon.tickCount % 5 == 0 && dragon.level() instanceof ServerLevel sl) {
                for (int i = 0; i < 3; i++) {
                    double offsetX = (dragon.getRandom().nextDouble() - 0.5) * dragon.getBbWidth() * 2;
                    double offsetY = dragon.getRandom().nextDouble() * dragon.getBbHeight();
                    double offsetZ = (dragon.getRandom().nextDouble() - 0.5) * dragon.getBbWidth() * 2;

                    sl.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                            dragon.getX() + offsetX,
                            dragon.getY() + offsetY,
                            dragon.getZ() + offsetZ,
                            1, 0, 0, 0, 0.05);
                }
            }

            // Periodic ambient hum
            if (dragon.tickCount % 20 == 0) {
                dragon.level().playSound(null, dragon.blockPosition(),
                        SoundEvents.BEACON_AMBIENT, dragon.getSoundSource(),
                        1.0f, 2.0f);
            }

            // Duration expired
            if (remainingDuration <= 0) {
                onDeactivate(dragon);
            }
        } else {
            // Client side - particle effects
            for (int i = 0; i < 2; i++) {
                dragon.level().addParticle(ParticleTypes.ELECTRIC_SPARK,
                        dragon.getRandomX(1.5),
                        dragon.getRandomY() + 0.5,
                        dragon.getRandomZ(1.5),
                        (dragon.getRandom().nextDouble() - 0.5) * 0.5,
                        dragon.getRandom().nextDouble() * 0.5,
                        (dragon.getRandom().nextDouble() - 0.5) * 0.5);
            }
        }
    }

    public float onDamaged(FaunaBase dragon, DamageSource source,
                           @Nullable LivingEntity attacker, float damage) {
        // While the field is off, damage passes through unchanged and nothing is reflected.
        if (!active) return damage;

        // Melee attack reflection
        if (attacker != null && attacker != dragon && attacker.isAlive()
                && !source.is(DamageTypes.THORNS)) {

            // Thorns-typed damage is never reflected again, so two shielded entities cannot bounce
            // reflections back and forth; the reflection is a flat 4 whatever the hit was.
            attacker.hurt(dragon.damageSources().thorns(dragon), THORNS_DAMAGE);

            // Visual feedback
            if (dragon.level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        attacker.getX(),
                        attacker.getY() + attacker.getBbHeight() * 0.5,
                        attacker.getZ(),
                        10, 0.3, 0.3, 0.3, 0.1);
            }
        }

        // Reduce incoming damage
        return damage * (1.0f - DAMAGE_REDUCTION);
    }

    @Override
    public void onDeactivate(FaunaBase dragon) {
        // Captured before clearing, so a call while inactive does not restart the cooldown, notify
        // the rider or play the sound.
        boolean wasActive = active;
        active = false;
        remainingDuration = 0;
        // The Skrill flag is cleared on every call, whether or not the field was active.
        if (dragon instanceof SkrillEntity skrill) {
            skrill.setLightningShieldActive(false);
        }

        // Start cooldown only if was actually active
        if (wasActive) {
            setRemainingCooldown(getCooldownTicks());

            // Notify
            if (dragon.getControllingPassenger() instanceof Player player) {
                Strip.say(player, Component.translatable(
                        "dragon.ability.lightning_shield.deactivated",
                        dragon.getDisplayName()
                ));
            }

            // Sound effect
            if (!dragon.level().isClientSide()) {
                dragon.level().playSound(null, dragon.blockPosition(),
                        SoundEvents.BEACON_DEACTIVATE, dragon.getSoundSource(),
                        1.0f, 1.5f);
            }
        }
    }

    @Override
    public boolean shouldAIActivate(FaunaBase dragon, AbilityMoment moment) {
        // Activate when the target is close and the dragon was recently attacked
        LivingEntity target = moment.target();
        if (target != null && dragon.distanceTo(target) <= DAMAGE_RADIUS) {
            // Example: at tickCount 500 with the last mob hit at 450, 500 - 450 = 50 < 100, so the
            // AI activates.
            return dragon.tickCount - dragon.getLastHurtByMobTimestamp() < RECENT_VIOLENCE;
        }
        return false;
    }

    /**
     * This is also true whenever the field is inactive, since remainingDuration is then 0.
     */
    @Override
    public boolean shouldAIDeactivate(FaunaBase dragon, AbilityMoment moment) {
        // Deactivate when duration expires or no nearby enemies
        if (remainingDuration <= 0) return true;

        // Deactivate if no enemies nearby (conserve resources)
        AABB checkArea = dragon.getBoundingBox().inflate(DAMAGE_RADIUS + 4.0); // Slightly larger
        // Any living entity other than the dragon and its riders counts, hostile or not, inside a
        // box grown 12 blocks on each side.
        List<LivingEntity> nearbyHostiles = dragon.level().getEntitiesOfClass(
                LivingEntity.class, checkArea,
                e -> e != dragon && e.isAlive() && !dragon.getPassengers().contains(e)
        );

        return nearbyHostiles.isEmpty();
    }
}
