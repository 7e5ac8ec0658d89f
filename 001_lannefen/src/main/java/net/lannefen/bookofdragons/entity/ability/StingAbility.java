package net.lannefen.bookofdragons.entity.ability;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.ability.AbilityMoment;
import net.lannefen.liberanimalium.chassis.ability.AbstractFaunaAbility;
import net.lannefen.liberanimalium.chassis.component.melee.CombatReach;
import net.lannefen.liberanimalium.chassis.component.melee.IMeleeAttackHandler;
import net.lannefen.liberanimalium.chassis.component.melee.OmniMeleeAttackHandler;
import net.lannefen.liberanimalium.chassis.component.melee.data.MeleeAttackDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The stinger's sting, delivered through the dragon's melee attack handler.
 * If the sting definition is not bound, the ability simply never swings.
 */
public class StingAbility extends AbstractFaunaAbility {

    public static final ResourceLocation STING =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "speed_stinger_sting");

    /** Ticks the AI must stay committed to a target before stinging. */
    private static final int STING_WINDUP = 20;

    /** Cooldown used when no sting definition is bound. */
    private static final int FALLBACK_COOLDOWN = 200;

    /** The target shouldAIActivate elected, held until onActivate consumes it. */
    @Nullable
    private LivingEntity electedAt;
    /** The dragon this ability last activated on, used to look up the sting definition. */
    @Nullable
    private FaunaBase body;

    @Override
    public String getId() {
        return "sting";
    }

    /**
     * Read from the last dragon that activated this. Before the first activation it is the
     * fallback 200 ticks.
     */
    @Override public int getCooldownTicks() {
        MeleeAttackDefinition sting = definition(body);
        return sting == null ? FALLBACK_COOLDOWN : sting.cooldownTicks();
    }

    @Override public float getExhaustionCost() {
        return 1.0f;
    }

    @Override public String getActivationAnimation() {
        return "";
    }

    @Override public int getAnimationLengthTicks() {
        MeleeAttackDefinition sting = definition(body);
        // The whole swing, e.g. windup 5, active 3 and recovery 10 give 18. It is 0 when no
        // definition is bound.
        return sting == null ? 0 : sting.windupTicks() + sting.activeTicks() + sting.recoveryTicks();
    }

    @Override
    public boolean canActivate(FaunaBase dragon) {
        OmniMeleeAttackHandler jaws = jaws(dragon);
        // No new sting while the handler is still mid-attack.
        return super.canActivate(dragon) && jaws != null && !jaws.isAttacking();
    }

    @Override
    public void onActivate(FaunaBase dragon, @Nullable Player activator) {
        this.body = dragon;
        OmniMeleeAttackHandler jaws = jaws(dragon);
        // Player stings get no target. The elected target is cleared either way, so a stale one is
        // never reused later.
        LivingEntity at = activator == null ? electedAt : null;
        electedAt = null;
        // If the handler refuses the sting, super is skipped and the ability stays inactive.
        if (jaws == null || !jaws.attackWith(STING, at)) return;
        super.onActivate(dragon, activator);
        active = true;
    }

    @Override
    public void onTick(FaunaBase dragon) {
        OmniMeleeAttackHandler jaws = jaws(dragon);
        // Ends as soon as the handler's swing is over, or the handler is gone.
        if (active && (jaws == null || !jaws.isAttacking())) onDeactivate(dragon);
    }

    @Override
    public boolean shouldAIActivate(FaunaBase dragon, AbilityMoment moment) {
        LivingEntity target = moment.target();
        if (target == null || !target.isAlive() || moment.spent() || moment.fleeing()) return false;
        if (!moment.committedFor(STING_WINDUP)) return false;

        MeleeAttackDefinition sting = definition(dragon);
        if (sting == null) return false;
        // Bite origin to the target's closest point, with the reach shrunk so it never lashes
        // at the very edge of what will carry.
        Vec3 origin = CombatReach.biteOrigin(dragon, target.position());
        // Reach shrunk to 80%. A reach of 4 becomes 3.2 and is compared squared, as 10.24.
        double reach = sting.reach() * 0.8;
        if (origin.distanceToSqr(CombatReach.closestPoint(target, origin)) > reach * reach) {
            return false;
        }

        // Side effect. It stores the target for the next onActivate.
        this.electedAt = target;
        return true;
    }

    @Nullable
    private static OmniMeleeAttackHandler jaws(@Nullable FaunaBase dragon) {
        if (dragon == null) return null;
        // Only an OmniMeleeAttackHandler counts. Any other melee handler leaves the sting
        // unusable.
        return dragon.componentRegistry.get(IMeleeAttackHandler.class) instanceof OmniMeleeAttackHandler handler
                ? handler : null;
    }

    /** The sting's data, read through the dragon's melee handler. */
    @Nullable
    private static MeleeAttackDefinition definition(@Nullable FaunaBase dragon) {
        OmniMeleeAttackHandler jaws = jaws(dragon);
        return jaws == null ? null : jaws.definitionOf(STING);
    }
}
