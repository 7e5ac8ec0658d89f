/*
 * Makes a fleeing dragon vanish behind a lightning flash. On the server, onActivate spawns a
 * visual-only bolt on the dragon and hurts living entities within 2 blocks that the dragon can
 * see. It then gives the dragon and any controlling player invisibility, plays thunder, notifies
 * the activator and starts the cooldown. The AI uses it only while fleeing and below 30% health.
 */
package net.lannefen.bookofdragons.entity.ability;

import java.util.List;

import net.lannefen.bookofdragons.network.Strip;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.ability.AbilityMoment;
import net.lannefen.liberanimalium.chassis.ability.AbstractFaunaAbility;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Self-strike ability.
 * Summons a lightning bolt and the dragon becomes invisible for a short period.
 * Can also be used when fleeing to escape enemies.
 * 5-minute cooldown.
 */
public class LightningStrikeAbility extends AbstractFaunaAbility {

    private static final int COOLDOWN = 6000; // 5 minutes
    private static final int INVISIBILITY_DURATION = 100; // 5 seconds
    /**
     * Counts the central bolt, so the extra-bolt loop runs LIGHTNING_BOLTS - 1 times; at 1 it runs
     * zero times and only the central bolt appears.
     */
    private static final int LIGHTNING_BOLTS = 1;
    private static final double BOLT_SPREAD = 2.0;
    private static final float BOLT_HEALTH_FRACTION = 0.3f; // AI uses it below this health fraction

    @Override public String getId()             { return "lightning_strike"; }
    @Override public int    getCooldownTicks()  { return COOLDOWN; }
    @Override public float  getExhaustionCost() { return 4.0F; }

    @Override
    public void onActivate(FaunaBase dragon, @Nullable Player activator) {
        super.onActivate(dragon, activator);

        // Everything here, the cooldown included, happens only on the server, so a client-side
        // call starts no cooldown.
        if (!dragon.level().isClientSide() && dragon.level() instanceof ServerLevel serverLevel) {

            // Central lightning bolt at dragon position
            LightningBolt centralBolt = EntityType.LIGHTNING_BOLT.create(serverLevel);
            if (centralBolt != null) {
                centralBolt.setPos(dragon.getX(), dragon.getY(), dragon.getZ());
                centralBolt.setVisualOnly(true); // Visual only - damage dealt separately
                serverLevel.addFreshEntity(centralBolt);
            }

            // Surrounding bolts; the central bolt counts towards LIGHTNING_BOLTS
            for (int i = 0; i < LIGHTNING_BOLTS - 1; i++) {
                LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(serverLevel);
                if (bolt != null) {
                    // nextDouble() - 0.5 lies in -0.5..0.5, and multiplying by BOLT_SPREAD * 2 (4)
                    // gives an offset of -2..2 blocks.
                    double dx = (dragon.getRandom().nextDouble() - 0.5) * BOLT_SPREAD * 2;
                    double dz = (dragon.getRandom().nextDouble() - 0.5) * BOLT_SPREAD * 2;

                    bolt.setPos(dragon.getX() + dx, dragon.getY(), dragon.getZ() + dz);
                    bolt.setVisualOnly(true);
                    serverLevel.addFreshEntity(bolt);
                }
            }

            // The damage area is the dragon's bounding box grown 2 blocks on each side.
            List<LivingEntity> nearbyEntities = dragon.level().getEntitiesOfClass(
                    LivingEntity.class,
                    dragon.getBoundingBox().inflate(2.0), // 2 blocks radius
                    e -> e != dragon && e.isAlive()
            );

            for (LivingEntity entity : nearbyEntities) {
                // Don't damage creative players or dragon's passengers
                if (entity instanceof Player player && player.isCreative()) continue;
                if (dragon.getPassengers().contains(entity)) continue;
                // The line-of-sight check spares entities the dragon cannot see.
                if (!dragon.sees(entity)) continue;

                // Lightning damage
                entity.hurt(dragon.damageSources().lightningBolt(), 8f);
            }

            // Apply invisibility to dragon
            dragon.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, INVISIBILITY_DURATION));

            // Apply to rider if present
            if (dragon.getControllingPassenger() instanceof Player rider) {
                // Only the controlling player gets invisibility; other passengers stay visible.
                rider.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, INVISIBILITY_DURATION));
            }

            // Sound
            BlockPos pos = dragon.blockPosition();
            dragon.level().playSound(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    SoundEvents.TRIDENT_THUNDER, dragon.getSoundSource(), 2.0f, 1.0f);

            // Notify
            if (activator != null) {
                Strip.say(activator, Component.translatable(
                        "dragon.ability.lightning.activated",
                        dragon.getDisplayName()
                ));
            }

            // Start cooldown
            setRemainingCooldown(getCooldownTicks());
        }
    }

    @Override
    public boolean shouldAIActivate(FaunaBase dragon, AbilityMoment moment) {
        // Only used when fleeing
        if (!moment.fleeing()) return false;

        // Check if health is low
        float max = dragon.getMaxHealth();
        // The max > 0 test avoids dividing by zero; for example, 12 of 50 health gives 0.24 < 0.3,
        // so the AI activates.
        return max > 0 && dragon.getHealth() / max < BOLT_HEALTH_FRACTION;
    }
}
