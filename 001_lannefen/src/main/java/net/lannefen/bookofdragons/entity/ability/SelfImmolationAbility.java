/*
 * Turns a dragon into a burning aura. On each active tick the server damages and ignites living
 * things near its hitbox, sometimes drops fire at its feet, refreshes three dynamic lights along
 * its body and adds to its exhaustion, while the client only spawns flame and lava particles.
 * onDeactivate ends the run and releases the coat light under the same key lightTheWorld writes
 * with. The tick itself calls onDeactivate on water, rain or bubbles, on a missing ranged attack
 * handler, or when an unridden dragon's engaged target is dead. The AI path starts the ability
 * only after a sustained engagement and stops it once the target is gone or dead.
 */
package net.lannefen.bookofdragons.entity.ability;

import java.util.List;

import net.lannefen.bookofdragons.entity.custom.dragon.MonstrousnightmareEntity;
import net.lannefen.bookofdragons.network.Strip;
import net.lannefen.liberanimalium.attack.data.LightConfig;
import net.lannefen.liberanimalium.attack.light.LightScribe;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.ability.AbilityMoment;
import net.lannefen.liberanimalium.chassis.ability.AbstractFaunaAbility;
import net.lannefen.liberanimalium.chassis.component.ranged.OmniAttackHandler;
import net.lannefen.liberanimalium.compat.Entities;
import net.lannefen.liberanimalium.config.WorldRules;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class SelfImmolationAbility extends AbstractFaunaAbility {

    /**
     * Ticks before reuse, which is five seconds at the standard twenty ticks per second.
     */
    private static final int COOLDOWN = 100;
    /**
     * With this at zero, canActivate passes for any present handler whose fuel is zero or more.
     */
    private static final int MIN_FUEL_TO_ACTIVATE = 0;
    /**
     * Damage dealt to each victim on every active server tick; FIRE_SECONDS is how long each one
     * is then kept burning.
     */
    private static final float DAMAGE_PER_TICK = 2.0f;
    private static final int FIRE_SECONDS = 5;

    /**
     * Blocks added on every side of the dragon's bounding box to find victims, so a 3-wide box
     * becomes a 9-wide search box.
     */
    private static final double EFFECT_RADIUS = 3.0;

    /** Light cast by the burning coat while the ability is active. */
    private static final LightConfig COAT_LIGHT =
            new LightConfig(14, true, false, 2, 4, 2.0f, 6);

    /** Ticks the AI must stay committed to a target before immolating. */
    private static final int IMMOLATE_WINDUP = 60;

    @Override
    public String getId() {
        return "self_immolation";
    }

    @Override
    public int getCooldownTicks() {
        return COOLDOWN;
    }

    @Override
    public float getExhaustionCost() {
        // Nothing is charged up front; the cost is paid as 0.04 exhaustion on each active server
        // tick instead.
        return 0.00f;
    }

    @Override
    public boolean canActivate(FaunaBase dragon) {
        if (!super.canActivate(dragon)) return false;
        OmniAttackHandler handler = dragon.componentRegistry.get(OmniAttackHandler.class);
        if (handler == null) return false;
        return handler.getCurrentFuel() >= MIN_FUEL_TO_ACTIVATE;
    }

    @Override
    protected boolean worksWet() {
        // Water puts the flame out like any other
        return false;
    }

    @Override
    public void onActivate(FaunaBase dragon, @Nullable Player activator) {
        // onTick does nothing unless this flag is set; onDeactivate clears the nightmare's
        // immolating state set below.
        active = true;

        if (dragon instanceof MonstrousnightmareEntity nightmare) {
            nightmare.setSelfImmolating(true);
        }

        // Only a player who triggered it is told; AI activations pass a null activator and send no
        // message.
        if (activator != null) {
            Strip.say(activator, Component.translatable("dragon.ability.immolation.activated",
                    dragon.getDisplayName()));
        }
    }

    @Override
    public void onTick(FaunaBase dragon) {
        if (!active) return;

        OmniAttackHandler handler = dragon.componentRegistry.get(OmniAttackHandler.class);
        // Losing the ranged attack handler mid-run ends the ability at once, on either side.
        if (handler == null) {
            onDeactivate(dragon);
            return;
        }

        // All world changes happen only on the server; the client branch below draws particles and
        // nothing else.
        if (!dragon.level().isClientSide()) {
            // The weather, the tide and the dead thwart it
            if (dragon.isInWaterRainOrBubble()) {
                onDeactivate(dragon);
                return;
            }
            // An unridden dragon stops once the target it is engaged with has died; a ridden
            // dragon skips this check.
            if (dragon.getControllingPassenger() == null
                    && dragon.engagedTarget() != null
                    && !dragon.engagedTarget().isAlive()) {
                onDeactivate(dragon);
                return;
            }

            // Burn all nearby entities and set them ablaze
            List<LivingEntity> nearbyEntities = dragon.level().getEntitiesOfClass(
                    LivingEntity.class,
                    dragon.getBoundingBox().inflate(EFFECT_RADIUS)
            );

            // Victims are gathered afresh each tick, so anything entering or leaving the box is
            // handled on the next tick.
            for (LivingEntity entity : nearbyEntities) {
                // The dragon itself, its passengers and creative players are left unharmed.
                if (entity != dragon && !dragon.hasPassenger(entity)
                        && !(entity instanceof Player p && p.isCreative())) {
                    entity.hurt(dragon.damageSources().inFire(), DAMAGE_PER_TICK);
                    Entities.ignite(entity, FIRE_SECONDS);
                }
            }

            // Occasionally place a fire block at the dragon's feet
            if (dragon.onGround() && dragon.getRandom().nextFloat() < 0.2f
                    && WorldRules.maySetFire(dragon.level())) {
                BlockPos firePos = dragon.blockPosition();
                if (BaseFireBlock.canBePlacedAt(dragon.level(), firePos, dragon.getDirection())) {
                    dragon.level().setBlockAndUpdate(firePos, BaseFireBlock.getState(dragon.level(), firePos));
                }
            }

            // Called every server tick, but it writes light only on ticks matching the config's
            // interval.
            lightTheWorld(dragon);

            if (dragon.getNeedsSystem() != null) {
                // Over 100 active server ticks this adds 4.0 exhaustion.
                dragon.getNeedsSystem().addExhaustion(0.04f);
            }
        } else {
            // Visual effects
            for (int i = 0; i < 2; i++) {
                // Two flames and two lava particles per client tick, scattered over 1.5 times the
                // hitbox width and lifted one block; flames drift upward at 0.1 while lava starts
                // still.
                dragon.level().addAlwaysVisibleParticle(
                        ParticleTypes.FLAME,
                        dragon.getRandomX(1.5),
                        dragon.getRandomY() + 1.0,
                        dragon.getRandomZ(1.5),
                        0, 0.1, 0
                );
                dragon.level().addAlwaysVisibleParticle(
                        ParticleTypes.LAVA,
                        dragon.getRandomX(1.5),
                        dragon.getRandomY() + 1.0,
                        dragon.getRandomZ(1.5),
                        0, 0, 0
                );
            }
        }
    }

    /**
     * Lights the body's centre and two points half its width ahead and behind along the body yaw,
     * e.g. a width of 4 puts the outer lights 2 blocks from the centre. Nothing is written unless
     * tickCount is a multiple of the config's everyTicks and the level is a ServerLevel.
     */
    private static void lightTheWorld(FaunaBase dragon) {
        if (dragon.tickCount % COAT_LIGHT.everyTicks() != 0) return;
        if (!(dragon.level() instanceof ServerLevel server)) return;

        int key = coatLightKey(dragon);
        Vec3 middle = dragon.getBoundingBox().getCenter();
        Vec3 half = Vec3.directionFromRotation(0, dragon.yBodyRot)
                .scale(dragon.getBbWidth() * 0.5);

        LightScribe scribe = LightScribe.of(server);
        // All three points share one key, so they are tracked and released as a single light.
        scribe.illuminate(server, middle, key, key, COAT_LIGHT, 1.0f);
        scribe.illuminate(server, middle.add(half), key, key, COAT_LIGHT, 1.0f);
        scribe.illuminate(server, middle.subtract(half), key, key, COAT_LIGHT, 1.0f);
    }

    private static int coatLightKey(FaunaBase dragon) {
        // Bitwise complement of the entity id, e.g. id 41 gives -42; writing and releasing must
        // both use this so the release finds the light that was written.
        return ~dragon.getId();
    }

    @Override
    public void onDeactivate(FaunaBase dragon) {
        // Read before super.onDeactivate so the rider message depends on whether the ability was
        // running on entry, not on what the superclass leaves in active.
        boolean wasActive = this.active;
        super.onDeactivate(dragon);

        if (dragon.level() instanceof ServerLevel server) {
            // Release runs on every deactivation, whether or not the ability was active.
            LightScribe.of(server).release(server, coatLightKey(dragon));
        }

        if (dragon instanceof MonstrousnightmareEntity nightmare) {
            nightmare.setSelfImmolating(false);
        }

        if (wasActive && dragon.getControllingPassenger() instanceof Player player) {
            Strip.say(player, Component.translatable("dragon.ability.immolation.deactivated",
                    dragon.getDisplayName()));
        }
    }

    @Override
    public boolean shouldAIActivate(FaunaBase dragon, AbilityMoment moment) {
        // Requires the ranged handler, a live target held for 60 ticks of commitment and a moment
        // not already spent.
        OmniAttackHandler handler = dragon.componentRegistry.get(OmniAttackHandler.class);
        if (handler == null) return false;

        // Wait for a firm engagement before the dragon turns molten
        return moment.target() != null && moment.target().isAlive() &&
                moment.committedFor(IMMOLATE_WINDUP) &&
                !moment.spent();
    }

    @Override
    public boolean shouldAIDeactivate(FaunaBase dragon, AbilityMoment moment) {
        OmniAttackHandler handler = dragon.componentRegistry.get(OmniAttackHandler.class);
        // A missing handler forces deactivation, as it does in onTick.
        if (handler == null) return true;

        // End when the target is gone or dead
        return moment.target() == null || !moment.target().isAlive();
    }

}
