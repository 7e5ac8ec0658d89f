package net.lannefen.liberanimalium.chassis.component;

import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.body.data.CrippledFeature;
import net.lannefen.liberanimalium.body.stats.BondLevel;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.Notices;
import net.lannefen.liberanimalium.chassis.ability.AbilityMoment;
import net.lannefen.liberanimalium.chassis.ability.FaunaAbility;
import net.lannefen.liberanimalium.chassis.component.melee.CombatReach;
import net.lannefen.liberanimalium.chassis.component.simulation.FaunaStaminaSystem;
import net.lannefen.liberanimalium.compat.Melee;
import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.lannefen.liberanimalium.progression.FaunaInteractionEvents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Melee attack, kill feedback, and secondary-ability dispatch.
 */
public class CombatComponent implements IFaunaComponent {

    // Ability
    public FaunaAbility secondaryAbility;

    /**
     * Null until the registry calls onAttach; every method below assumes a host is attached.
     */
    protected FaunaBase body;

    @Override
    public void onAttach(FaunaBase host) { this.body = host; }

    @Override
    public void serverTick() {
        // An incapacitated creature's cooldown is frozen and an active ability stops running its
        // tick effect until it recovers.
        if (body.isIncapacitated()) return;

        // Tick the cooldown and any active ability
        if (secondaryAbility != null) {
            // The cooldown ticks every server tick, whether or not the ability is active.
            secondaryAbility.tickCooldown();
            if (secondaryAbility.isActive()) {
                secondaryAbility.onTick(body);
            }
        }
    }

    @Override
    public void clientTick() {
        // The client repeats the active ability's onTick, but it never touches the cooldown and
        // skips the incapacitation check.
        if (secondaryAbility != null && secondaryAbility.isActive()) {
            secondaryAbility.onTick(body);
        }
    }

    @Override
    public void save(CompoundTag tag) {
        // Save ability id
        if (secondaryAbility != null) {
            // Only the id is written, and nothing is written when there is no ability.
            tag.putString("SecondaryAbility", secondaryAbility.getId());
        }
    }

    @Override
    public void load(CompoundTag tag) {
        // The secondary ability is not restored from the tag here.
    }

    // Combat
    public boolean doHurtTarget(Entity target) {
        // tame animals don't hurt friendly targets
        if (body.isTame() && body.isFriendlyTarget(target)) {
            return false;
        }

        // The line-of-sight check comes before any damage is worked out, so a blocked swing has no
        // side effects.
        if (!CombatReach.unblocked(body, body.eyePosition(), target)) {
            return false; // terrain between — no swing at a hidden target
        }

        float attackDamage = (float) body.getAttributeValue(Attributes.ATTACK_DAMAGE);
        float knockback = (float) body.getAttributeValue(Attributes.ATTACK_KNOCKBACK);

        DamageSource source = body.damageSources().mobAttack(body);

        // Compat hooks may rewrite damage and then knockback, both using the same damage source.
        attackDamage = Melee.damage(body, target, source, attackDamage);
        knockback = Melee.knockback(body, target, source, knockback);

        // When hurt returns false, knockback, postAttack and the needs notification are all
        // skipped.
        boolean hurt = target.hurt(source, attackDamage);

        if (hurt) {
            if (knockback > 0.0f && target instanceof LivingEntity living) {
                // The yaw is converted from degrees to radians. At yaw 0 the vector is (0, -1),
                // which knockback subtracts, so the target is pushed toward +Z, the way the
                // attacker faces. Strength is half the adjusted attribute.
                living.knockback(knockback * 0.5f,
                    Mth.sin(body.getYRot() * ((float) Math.PI / 180f)),
                    -Mth.cos(body.getYRot() * ((float) Math.PI / 180f)));
                // The attacker keeps 60% of its horizontal speed and all of its vertical speed,
                // and only when knockback was applied.
                body.setDeltaMovement(body.getDeltaMovement().multiply(0.6, 1.0, 0.6));
            }

            Melee.postAttack(body, target, source);

            // notify the needs system of the attack
            if (body.getNeedsSystem() != null) {
                body.getNeedsSystem().onAttack();
            }
        }

        return hurt;
    }

    /**
     * Always returns true, whether or not anything was fed or eaten.
     */
    public boolean killedEntity(ServerLevel level, LivingEntity entity) {
        // Only kills made while hunting prey the species eats feed the Needs system; edible drops nearby are eaten.
        if (body.getNeedsSystem() != null && body.getNeedsSystem().isHunting() && body.species().relationTo(body.kindOf(entity)).type() == RelationType.EATS) {
            // The base feed of 10 is granted for any qualifying kill, even when no edible drops
            // lie nearby.
            body.getNeedsSystem().feed(10); // base feed amount
            // The bounding box is grown 3 blocks on every side.
            AABB searchBox = entity.getBoundingBox().inflate(3.0);
            List<ItemEntity> items = level.getEntitiesOfClass(ItemEntity.class, searchBox);
            for (ItemEntity itemEntity : items) {
                // Every edible drop in the box is eaten and removed, and each one sends its own
                // burst of hearts.
                if (body.getNeedsSystem().isEdibleKillDrop(itemEntity.getItem())) {
                    // swallow the item
                    body.getNeedsSystem().eat(itemEntity.getItem());
                    itemEntity.discard();

                    // send heart particles with count based on current bond affection
                    int currentAffection = 0;
                    if (body.isTame() && body.getOwnerUUID() != null) {
                        currentAffection = body.getBond(body.getOwnerUUID());
                    }
                    // Untamed or ownerless creatures count as affection 0. The integer division
                    // has a floor of 1, so 130 gives 3 hearts and 39 gives 1.
                    int particleCount = Math.max(1, currentAffection / 40); // more particles = more affection
                    level.sendParticles(ParticleTypes.HEART,
                            itemEntity.getX(), itemEntity.getY(), itemEntity.getZ(),
                        particleCount, 0.5, 0.5, 0.5, 0.1);
                }
            }
        }
        return true;
    }

    // Ability use

    /** Result of a deliberate activation attempt — lets callers give precise feedback. */
    public enum Activation { ACTIVATED, DEACTIVATED, NONE, COOLDOWN, REFUSED, NO_STAMINA }

    /**
     * Let the AI decide whether to switch the secondary ability on or off for the given moment.
     */
    public boolean elect(AbilityMoment moment) {
        if (secondaryAbility == null || !secondaryAbility.isAIEnabled()) return false;
        // activate(null) is evaluated last, so nothing changes unless the other checks pass. A
        // player-activated ability is never switched off here.
        if (secondaryAbility.isActive()) {
            // only the AI that turned it on may turn it off
            return heldByMind && secondaryAbility.shouldAIDeactivate(body, moment)
                    && activate(null) == Activation.DEACTIVATED;
        }
        // The attempt can still fail on cooldown, refusal or stamina, and then this returns false.
        return secondaryAbility.shouldAIActivate(body, moment)
                && activate(null) == Activation.ACTIVATED;
    }

    /**
     * True when the AI switched the ability on, so only the AI may later switch it off.
     * Player activations leave it false.
     */
    private boolean heldByMind;

    /** Player-driven use, with the player feedback layered on top of the core {@link #activate}. */
    public void activateSecondaryAbility(Player player) {
        // With no ability, the call does nothing and the player gets no message.
        if (secondaryAbility == null) return;
        if (!secondaryAbility.bypassesAffectionRequirement()
                && body.getBond(player.getUUID()) < BondLevel.CURIOUS.getMinAffection()) {
            say(player, "liberanimalium.ability.not_bonded");
            return;
        }
        // A crippling injury can block the ability.
        if (IncapacitationComponent.refuses(body, player, CrippledFeature.SECONDARY_ABILITY)) return;

        // ACTIVATED, DEACTIVATED and NONE produce no message here.
        switch (activate(player)) {
            case COOLDOWN -> say(player, "liberanimalium.ability.cooldown");
            case REFUSED -> say(player, "liberanimalium.ability.cannot_use");
            case NO_STAMINA -> say(player, "liberanimalium.ability.no_stamina");
            default -> {}
        }
    }

    /**
     * Pay the stamina cost and toggle the ability. The one place activation rules live, shared by the player and
     * the AI. {@code activator} is null when the AI activates it.
     */
    public Activation activate(@Nullable Player activator) {
        if (secondaryAbility == null) return Activation.NONE;
        // Any caller can switch off an active ability, with no stamina cost and no cooldown check.
        if (secondaryAbility.isActive()) {
            secondaryAbility.onDeactivate(body);
            heldByMind = false;                   // released, whoever turned it on
            return Activation.DEACTIVATED;
        }
        // A remaining cooldown is reported as COOLDOWN, and any other refusal from canActivate as
        // REFUSED.
        if (!secondaryAbility.canActivate(body)) {
            return secondaryAbility.getRemainingCooldown() > 0 ? Activation.COOLDOWN : Activation.REFUSED;
        }
        // A body without a stamina system pays nothing. Otherwise 15 stamina is spent before
        // onActivate, even if the ability then fails to come on.
        if (body.getStaminaSystem() != null) {
            if (!body.getStaminaSystem().tryConsume(FaunaStaminaSystem.COST_SECONDARY_ABILITY)) return Activation.NO_STAMINA;
        }
        secondaryAbility.onActivate(body, activator);
        // Claim it for the AI only if the ability really came on.
        heldByMind = activator == null && secondaryAbility.isActive();
        // The event is posted with a null activator for the AI, and it is posted even if
        // onActivate left the ability inactive.
        FaunaInteractionEvents.post(
            FaunaInteractionEvents.Type.WITNESSED_ABILITY,
            activator, body, secondaryAbility.getId());
        return Activation.ACTIVATED;
    }

    private void say(Player player, String key) {
        Notices.tell(player,
                Component.translatable(key, body.getDisplayName()));
    }

    public FaunaAbility getSecondaryAbility() {
        return secondaryAbility;
    }

    public void setSecondaryAbility(FaunaAbility ability) {
        this.secondaryAbility = ability;
    }

    public int getSecondaryAbilityRemainingCooldown() {
        // Both cooldown getters report 0 when there is no ability.
        return secondaryAbility != null ? secondaryAbility.getRemainingCooldown() : 0;
    }

    public int getSecondaryAbilityMaxCooldown() {
        return secondaryAbility != null ? secondaryAbility.getCooldownTicks() : 0;
    }
}
