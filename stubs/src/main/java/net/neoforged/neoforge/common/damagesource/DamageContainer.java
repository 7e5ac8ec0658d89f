// Stand-in for NeoForge's net.neoforged.neoforge.common.damagesource.DamageContainer: one damage instance and its reductions.
package net.neoforged.neoforge.common.damagesource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.damagesource.DamageSource;

public class DamageContainer {
    public enum Reduction {
        INVULNERABILITY,
        ARMOR,
        ENCHANTMENTS,
        MOB_EFFECTS,
        ABSORPTION
    }

    private final DamageSource source;
    private final float originalDamage;
    private float newDamage;
    private final Map<Reduction, List<IReductionFunction>> reductionFunctions = new EnumMap<>(Reduction.class);
    private final Map<Reduction, Float> reductions = new EnumMap<>(Reduction.class);
    private float blockedDamage;
    private int postAttackInvulnerabilityTicks = 20;

    public DamageContainer(DamageSource source, float originalDamage) {
        this.source = source;
        this.originalDamage = originalDamage;
        this.newDamage = originalDamage;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getOriginalDamage() {
        return originalDamage;
    }

    public float getNewDamage() {
        return newDamage;
    }

    public void setNewDamage(float damage) {
        this.newDamage = damage;
    }

    public void addModifier(Reduction type, IReductionFunction function) {
        reductionFunctions.computeIfAbsent(type, t -> new ArrayList<>()).add(function);
    }

    public float getReduction(Reduction type) {
        return reductions.getOrDefault(type, 0f);
    }

    public float getBlockedDamage() {
        return blockedDamage;
    }

    /**
     * This stub only stores the amount, while NeoForge's version takes the shield block event and,
     * when the hit is blocked, also takes the blocked amount off the new damage.
     */
    public void setBlockedDamage(float blocked) {
        this.blockedDamage = blocked;
    }

    public int getPostAttackInvulnerabilityTicks() {
        return postAttackInvulnerabilityTicks;
    }

    public void setPostAttackInvulnerabilityTicks(int ticks) {
        this.postAttackInvulnerabilityTicks = ticks;
    }

    /**
     * Host side, called by the damage code at each reduction step: runs the modifiers added for the
     * step over the vanilla reduction, records the result and takes it off the damage.
     */
    public float modifyReduction(Reduction type, float reduction) {
        for (IReductionFunction function : reductionFunctions.getOrDefault(type, List.of())) {
            reduction = function.modify(this, reduction);
        }
        // This stub clamps the reduction and takes it off the damage itself, while NeoForge's
        // version records the modified reduction and returns it without changing the damage.
        reduction = Math.max(0f, Math.min(reduction, newDamage));
        reductions.put(type, reduction);
        newDamage -= reduction;
        return reduction;
    }
}
