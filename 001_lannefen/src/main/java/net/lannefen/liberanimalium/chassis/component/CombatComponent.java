package net.lannefen.liberanimalium.chassis.component;

import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.body.data.CrippledFeature;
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
 * Holds a body's melee strike, what it does after a kill, and its secondary ability.
 *
 * <p><b>Contains no hostility detection and no target_selector goals</b>; who is an enemy is
 * decided elsewhere.
 */
public class CombatComponent implements IFaunaComponent {

    /**
     * The secondary ability slot, worked either by a player or by the mind.
     */
    public FaunaAbility secondaryAbility;

    /** Bond level a player needs before the secondary ability answers to them. */
    public static final int SECOND_ABILITY_LEVEL = 4;

    protected FaunaBase body;

	/** Whether the active secondary is being worked by the mind rather than the player. */
	private boolean heldByMind;

	/**
	 * What came of a bid to switch the secondary ability on: it went through, it was switched off again, it did
	 * not take at all, or it did not take yet. Splitting "switched off" from "declined" is what lets the mind
	 * stand a sustain ability down without the payment turning into a refusal.
	 */
	public enum Activation {
		/**
		 * NONE means there is no secondary ability. COOLDOWN and REFUSED both come from a failed
		 * canActivate, and NO_STAMINA from failing to pay.
		 */
		ACTIVATED, DEACTIVATED, NONE, COOLDOWN, REFUSED, NO_STAMINA
	}

	@Override
	public void onAttach(FaunaBase host) {
		this.body = host;
	}

	@Override
	public void serverTick() {
		// While incapacitated the cooldown does not count down and an active ability does not
		// tick.
		if (body.isIncapacitated()) return;
		if (secondaryAbility != null) {
			secondaryAbility.tickCooldown();
			if (secondaryAbility.isActive()) secondaryAbility.onTick(body);
		}
	}

	@Override
	public void clientTick() {
		// The client only runs the effect. Cooldown is counted on the server.
		if (secondaryAbility != null && secondaryAbility.isActive()) secondaryAbility.onTick(body);
	}

	@Override
	public void save(CompoundTag tag) {
		if (secondaryAbility != null) tag.putString("SecondaryAbility", secondaryAbility.getId());
	}

	/**
	 * The ability has to be set again through setSecondaryAbility after loading.
	 */
	@Override
	public void load(CompoundTag tag) {
		// The saved secondary ability id is not read back.
	}


	/** Attempt to strike {@code target}. Returns whether the hit landed. */
	public boolean doHurtTarget(Entity target) {
		// A tame body never strikes a target it counts as friendly.
		if (body.isTame() && body.isFriendlyTarget(target)) return false;
		if (!CombatReach.unblocked(body, body.eyePosition(), target)) return false;
		float damage = (float) body.getAttributeValue(Attributes.ATTACK_DAMAGE);
		float knockback = (float) body.getAttributeValue(Attributes.ATTACK_KNOCKBACK);
		DamageSource source = body.damageSources().mobAttack(body);
		// Damage and knockback pass through the Melee hooks before the hit is applied.
		damage = Melee.damage(body, target, source, damage);
		knockback = Melee.knockback(body, target, source, knockback);
		boolean hurt = target.hurt(source, damage);
		if (hurt) {
			if (knockback > 0.0F && target instanceof LivingEntity living) {
				// Mth.DEG_TO_RAD turns the yaw into radians. The target is pushed along
				// the body's facing at half the knockback.
				living.knockback(knockback * 0.5F, Mth.sin(body.getYRot() * Mth.DEG_TO_RAD),
						-Mth.cos(body.getYRot() * Mth.DEG_TO_RAD));
				// After knocking back, the attacker keeps 60% of its horizontal speed; vertical
				// speed is unchanged.
				body.setDeltaMovement(body.getDeltaMovement().multiply(0.6, 1.0, 0.6));
			}
			Melee.postAttack(body, target, source);

			// Let the needs system know an attack landed.
			if (body.getNeedsSystem() != null) body.getNeedsSystem().onAttack();
		}
		return hurt;
	}


	/**
	 * A hunting body that kills something it eats eats the edible drops around the kill.
	 * Always returns true.
	 */
	public boolean killedEntity(ServerLevel level, LivingEntity target) {
		if (body.getNeedsSystem() != null && body.getNeedsSystem().isHunting() && body.species().relationTo(body.kindOf(target)).type()== RelationType.EATS) {
			// Drops are searched up to 3 blocks beyond the target's box on every side.
			AABB searchBox = target.getBoundingBox().inflate(3.0);
			List<ItemEntity> items = level.getEntitiesOfClass(ItemEntity.class, searchBox);
			for (ItemEntity itemEntity : items) {
				if (body.getNeedsSystem().isEdibleKillDrop(itemEntity.getItem())) {
					body.getNeedsSystem().eat(itemEntity.getItem());
					itemEntity.discard();
					int currentAffection = 0;
					if (body.isTame() && body.getOwnerUUID() != null) {
						currentAffection = body.getBond(body.getOwnerUUID());
					}
					// One heart per 40 bond, at least one: bond 200 shows 5 hearts, and an untamed
					// body shows 1.
					int particleCount = Math.max(1, currentAffection / 40);
					level.sendParticles(ParticleTypes.HEART,
							itemEntity.getX(), itemEntity.getY(), itemEntity.getZ(),
							particleCount, 0.5, 0.5, 0.5, 0.1);
				}
			}
		}
		// The result never depends on whether anything was eaten.
		return true;
	}

	/** Lets the mind switch the secondary ability on, or off again if it switched it on. Returns whether it changed. */
	public boolean elect(AbilityMoment moment) {
		if (secondaryAbility == null || !secondaryAbility.isAIEnabled()) return false;
		if (secondaryAbility.isActive()) {
			// The mind only turns off what it turned on itself. A player's switch is left alone.
			return heldByMind && secondaryAbility.shouldAIDeactivate(body, moment)
					&& activate(null) == Activation.DEACTIVATED;
		}
		// True only when the ability actually switched on, not when activation was declined.
		return secondaryAbility.shouldAIActivate(body, moment)
				&& activate(null) == Activation.ACTIVATED;
	}

	/** A player toggles the secondary ability; a refusal is told to them. */
	public void activateSecondaryAbility(Player player) {
		if (secondaryAbility == null) return;
		// The bond check runs before the incapacitation check, so an unbonded player hears only
		// about the bond.
		if (!secondaryAbility.bypassesAffectionRequirement()
				&& body.bondLevel(player.getUUID()) < SECOND_ABILITY_LEVEL) {
			say(player, "liberanimalium.ability.not_bonded");
			return;
		}

		if (IncapacitationComponent.refuses(body, player,
				CrippledFeature.SECONDARY_ABILITY)) return;

		// NONE cannot come back here because a null ability returned earlier.
		switch (activate(player)) {
			case COOLDOWN -> say(player, "liberanimalium.ability.cooldown");
			case REFUSED -> say(player, "liberanimalium.ability.cannot_use");
			case NO_STAMINA -> say(player, "liberanimalium.ability.no_stamina");
			case ACTIVATED, DEACTIVATED, NONE -> {}
		}
	}

	/** Switches the secondary ability off if it is on, otherwise tries to switch it on. */
	public Activation activate(@Nullable Player activator) {
		if (secondaryAbility == null) return Activation.NONE;
		if (secondaryAbility.isActive()) {
			// Switching off costs no stamina and ignores the cooldown.
			secondaryAbility.onDeactivate(body);
			heldByMind = false;
			return Activation.DEACTIVATED;
		}
		if (!secondaryAbility.canActivate(body)) {
			return secondaryAbility.getRemainingCooldown() > 0 ? Activation.COOLDOWN : Activation.REFUSED;
		}
		// Activation costs 15 stamina. A body without a stamina system pays nothing.
		if (body.getStaminaSystem() != null && !body.getStaminaSystem().tryConsume(FaunaStaminaSystem.COST_SECONDARY_ABILITY)) {
			return Activation.NO_STAMINA;
		}
		secondaryAbility.onActivate(body, activator);
		// Only a switch the mind threw is one it is obliged to drop again.
		heldByMind = activator == null && secondaryAbility.isActive();
		// When the mind acted, the event is posted with a null activator.
		FaunaInteractionEvents.post(
				FaunaInteractionEvents.Type.WITNESSED_ABILITY,
				activator, body, secondaryAbility.getId());
		return Activation.ACTIVATED;
	}

    private void say(Player player, String key) {
        Notices.tell(player,
                Component.translatable(key, body.getDisplayName()));
    }

    public FaunaAbility getSecondaryAbility() { return secondaryAbility; }

    public void setSecondaryAbility(FaunaAbility ability) { this.secondaryAbility = ability; }

    public int getSecondaryAbilityRemainingCooldown() { return secondaryAbility != null ? secondaryAbility.getRemainingCooldown() : 0; }

    public int getSecondaryAbilityMaxCooldown() { return secondaryAbility != null ? secondaryAbility.getCooldownTicks() : 0; }

}
