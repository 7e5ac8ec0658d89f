package net.lannefen.liberanimalium.body.stats;

import java.util.EnumMap;
import java.util.Map;

import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.body.stats.derivation.DerivedStat;
import net.lannefen.liberanimalium.body.stats.derivation.StatDerivationTable;
import net.lannefen.liberanimalium.genetics.Locus;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfig;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * The complete set of a fauna's effective capabilities and physics, resolved
 * from genetics. Applies laden dynamics on top of baseline stats.
 */
public record FaunaStatSheet(
        // 6 primary attributes (effective, after hunger moderation)
        float con, float ath, float agi, float prw, float pot, float vig,
        // Derived combat stats
        float health, float armor, float regen, float metabolism,
        // Derived movement stats
        float airSpeed, float groundSpeed, float waterSpeed,
        float acceleration, float agility, float groundTurn,
        float meleeDamage, float knockbackResist,
        // Breath
        float breathPower, float breathCost,
        // Stamina
        float stamina, float staminaRegen,
        // Body physics (laden)
        float inertia, float gravity, float stallSpeed,
        float climbBleed, float diveGain, float autoLevel,
        float bankYaw, float diveCap) {
    /**
     * Every capability is zero, but the body-physics fields stay nonzero, so laden() scaling still
     * produces usable inertia, gravity and stall speed.
     */
    public static final FaunaStatSheet EMPTY = new FaunaStatSheet(
            0f, 0f, 0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f,
            1f, 0.08f, 0.35f, 0.08f, 0.08f, 1f, 1f, 0f);

    /**
     * Compute effective attributes from scores, optionally applying hunger
     * moderation.
     *
     * @param scores         Raw gene-resolved scores (0-100).
     * @param genConfig      Species genetic constraints (for floor/ceiling
     *                       mapping).
     * @param debuffFraction Hunger debuff (0.0 to 1.0). CON is exempt.
     */
    public static Map<PrimaryAttribute, Float> effective(
            Map<PrimaryAttribute, Integer> scores,
            SpeciesGeneticsConfig genConfig,
            float debuffFraction) {

        Map<PrimaryAttribute, Float> eff = new EnumMap<>(PrimaryAttribute.class);

        for (PrimaryAttribute attr : PrimaryAttribute.values()) {
            // Map 0-100 score to species floor-ceiling range
            SpeciesGeneticsConfig.AttributeRange range = genConfig.getAttributeRange(Locus.valueOf(attr.name()));
            // With no configured range, the fallback 0..100 leaves the raw score unchanged.
            float floor = range != null ? range.floor() : 0f;
            float ceiling = range != null ? range.ceiling() : 100f;

            // Interpolate: score 0 = floor, score 100 = ceiling
            float value = floor + (scores.get(attr) / 100f) * (ceiling - floor);

            // Apply debuff (CON is exempt)
            if (attr != PrimaryAttribute.CON && debuffFraction > 0f) {
                // Debuff 0.25 turns 60 into 45, and a debuff of 1 or more drives the value to 0
                // before clamping. A zero or negative debuff is ignored.
                value *= (1f - debuffFraction);
            }

            // The result is clamped to 0..100 whatever the species range is.
            eff.put(attr, Math.max(0f, Math.min(100f, value)));
        }

        return eff;
    }

    /**
     * Compute all derived stats directly from effective attributes
     * and the morphological plan.
     *
     * @param eff     Effective primary attributes.
     * @param table   The species derivation formula table.
     * @param weight  The species weight class.
     * @param plan    The species morphological plan.
     */
    public static FaunaStatSheet compute(
            Map<PrimaryAttribute, Float> eff,
            StatDerivationTable table, PhysicsSheet.Weight weight, PhysicsSheet.Plan plan) {

        float health = table.evaluate(DerivedStat.HEALTH, eff);

        // Health is scaled by weight and then rounded to the nearest 10: 47 × 1.2 = 56.4 becomes
        // 60.
        health = Math.round((health * weight.health()) / 10f) * 10f;

        // REGEN is multiplied by the rounded health, so the rounding must happen first. Agility is
        // divided by weight inertia, so a zero inertia gives an infinite value.
        return new FaunaStatSheet(
                eff.get(PrimaryAttribute.CON),
                eff.get(PrimaryAttribute.ATH),
                eff.get(PrimaryAttribute.AGI),
                eff.get(PrimaryAttribute.PRW),
                eff.get(PrimaryAttribute.POT),
                eff.get(PrimaryAttribute.VIG),

                health,
                table.evaluate(DerivedStat.ARMOR, eff) * weight.armor(),
                table.evaluate(DerivedStat.REGEN, eff) * health,
                table.evaluate(DerivedStat.METABOLISM, eff),

                table.evaluate(DerivedStat.AIR_SPEED, eff) * weight.speed() * plan.topSpeed(),
                table.evaluate(DerivedStat.GROUND_SPEED, eff) * weight.speed(),
                table.evaluate(DerivedStat.WATER_SPEED, eff) * weight.speed(),
                table.evaluate(DerivedStat.ACCELERATION, eff),
                (table.evaluate(DerivedStat.AGILITY, eff) * plan.agility()) / weight.inertia(),
                table.evaluate(DerivedStat.GROUND_TURN, eff),
                table.evaluate(DerivedStat.MELEE_DAMAGE, eff),
                table.evaluate(DerivedStat.KNOCKBACK_RESIST, eff),
                table.evaluate(DerivedStat.BREATH_POWER, eff),
                table.evaluate(DerivedStat.BREATH_COST, eff),
                table.evaluate(DerivedStat.STAMINA, eff),
                table.evaluate(DerivedStat.STAMINA_REGEN, eff),
                // Body physics (Weightclass baselines)
                weight.inertia(),
                weight.gravity(),
                plan.stallSpeed(),
                plan.climbBleed() * weight.gravity(),
                plan.diveGain() * weight.gravity(),
                plan.autoLevel(),
                plan.bankYaw(),
                plan.diveCap());
    }

    /**
     * Returns a copy adjusted for carried load and drag.
     */
    public FaunaStatSheet laden(double load, double drag) {
        // The negated comparison also returns this for NaN. Zero or negative load returns the same
        // instance, not a copy.
        if (!(load > 0))
            return this;
        // Load 0.5 gives mult 1.5, which scales inertia, gravity, climbBleed and diveGain by 1.5
        // and divides agility by it.
        float mult = (float) (1.0 + load);
        // Load 0.5 with drag 2 gives 1.5^-2 ≈ 0.44 of air and water speed. Negative drag is
        // treated as 0, which means no penalty, and ground speed is never affected.
        float dragPenalty = (float) Math.pow(1.0 + load, -Math.max(0.0, drag));
        // Stall speed grows with the square root of mult: 1.5 gives about ×1.22.
        return new FaunaStatSheet(
                con, ath, agi, prw, pot, vig,
                health, armor, regen, metabolism,
                airSpeed * dragPenalty, groundSpeed, waterSpeed * dragPenalty,
                acceleration, agility / mult, groundTurn,
                meleeDamage, knockbackResist,
                breathPower, breathCost,
                stamina, staminaRegen,
                inertia * mult, gravity * mult, stallSpeed * (float) Math.sqrt(mult),
                climbBleed * mult, diveGain * mult, autoLevel, bankYaw, diveCap);
    }

    // ── Entity Application ────────────────────────────────────────────────

    /**
     * Apply these stats to a LivingEntity's attributes.
     * Only applies baseline values; modifiers (from other mods/effects) stack on.
     */
    public void applyToEntity(LivingEntity entity) {
        float oldMax = entity.getMaxHealth();
        // The health fraction is read before max health changes, so an entity at 15/20 becomes
        // 30/40. An old max of 0 or less restores full health.
        float share = (oldMax > 0) ? (entity.getHealth() / oldMax) : 1.0f;

        set(entity.getAttribute(Attributes.MAX_HEALTH), health);
        set(entity.getAttribute(Attributes.ATTACK_DAMAGE), meleeDamage);
        set(entity.getAttribute(Attributes.ARMOR), armor);
        set(entity.getAttribute(Attributes.MOVEMENT_SPEED), groundSpeed);
        set(entity.getAttribute(Attributes.FLYING_SPEED), airSpeed);
        set(entity.getAttribute(Attributes.KNOCKBACK_RESISTANCE), knockbackResist);

        // The max is re-read after setting the base value, so modifiers already stacked on
        // MAX_HEALTH are included.
        entity.setHealth(entity.getMaxHealth() * share);
    }

    /**
     * Entities without a given attribute return null from getAttribute, and that stat is skipped
     * silently.
     */
    private static void set(AttributeInstance instance, float value) {
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * Human-readable summary of the stats for debugging or UI.
     */
    public String[] describe() {
        // § sequences are Minecraft formatting codes, and §r resets the colour. String.format uses
        // the default locale for decimal separators.
        return new String[] {
                String.format("§6CON§r %.0f  §6ATH§r %.0f  §6AGI§r %.0f  §6PRW§r %.0f  §6POT§r %.0f  §6VIG§r %.0f",
                        con, ath, agi, prw, pot, vig),
                String.format("§bhealth§r %.0f  §barmor§r %.1f  §bregen§r %.2f  §bmetabolism§r %.2f",
                        health, armor, regen, metabolism),
                String.format("§espeed§r air %.3f  ground %.3f  water %.3f  §eaccel§r %.3f",
                        airSpeed, groundSpeed, waterSpeed, acceleration),
                String.format("§dagility§r %.3f  §dground turn§r %.2f  §dinertia§r %.2f",
                        agility, groundTurn, inertia),
                String.format("§cmelee§r %.1f  §cknockback resist§r %.2f  §cbreath§r power %.2f cost %.2f",
                        meleeDamage, knockbackResist, breathPower, breathCost),
                String.format("§astamina§r %.0f  §aregen§r %.2f", stamina, staminaRegen)
        };
    }

}
