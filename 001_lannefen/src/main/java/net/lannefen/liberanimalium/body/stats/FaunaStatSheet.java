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
 * The computed stat block. Every final number - health, speeds, armor,
 * breath - is a function of the six effective scores, the species'
 * derivation table and its physics sheet.
 *
 * <p>Also carries the physics-sheet inputs (inertia, gravity, stall speed,
 * climb bleed, dive gain, auto-level, bank yaw, dive cap).
 */
public record FaunaStatSheet(
        // six effective scores
        float con, float ath, float agi, float prw, float pot, float vig,
        // derived
        float health, float armor, float toughness, float regen, float metabolism,
        // final, anatomy-scaled
        float airSpeed, float groundSpeed, float waterSpeed,
        float acceleration, float agility, float groundTurn,
        float meleeDamage, float knockbackResist,
        float breathPower, float breathCost, float stamina, float staminaRegen,
        // physics-sheet inputs
        float inertia, float gravity, float stallSpeed, float climbBleed, float diveGain,
        float autoLevel, float bankYaw, float diveCap) {

    /** All-zero scores and stats with default physics inputs. */
    public static final FaunaStatSheet EMPTY = new FaunaStatSheet(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0.08f, 0.35f, 0.08f, 0.08f, 1, 1, 0);

    /** Effective scores: score → apply the species floor/ceiling (linear map) →
     *  debuff (CON exempt) → clamp 0-100. */
    public static Map<PrimaryAttribute, Float> effective(
            Map<PrimaryAttribute, Integer> scores, SpeciesGeneticsConfig genConfig, float debuffFraction) {
        Map<PrimaryAttribute, Float> eff = new EnumMap<>(PrimaryAttribute.class);
        for (PrimaryAttribute a : PrimaryAttribute.values()) {
            // Every PrimaryAttribute needs a Locus constant of the same name, or valueOf throws
            // IllegalArgumentException.
            Locus key = Locus.valueOf(a.name());
            SpeciesGeneticsConfig.AttributeRange range = genConfig.getAttributeRange(key);
            float floor = (range != null) ? range.floor() : 0f;
            float ceiling = (range != null) ? range.ceiling() : 100f;
            // scores must hold every attribute, because a missing one unboxes null and throws.
            // Example: floor 20, ceiling 80 and score 50 give 20 + 0.5 × 60 = 50. With no range
            // the score passes through unchanged.
            float value = floor + scores.get(a) / 100.0f * (ceiling - floor);
            if (a != PrimaryAttribute.CON && debuffFraction > 0f) {
                // Example: 50 with a debuff of 0.25 becomes 37.5.
                value *= (1f - debuffFraction);
            }
            // A debuff above 1 makes the value negative, so the clamp holds it at 0. It likewise
            // caps a ceiling above 100.
            eff.put(a, Math.max(0f, Math.min(100f, value)));
        }
        return eff;
    }

    /** Derive the full sheet from effective scores + the table + the physics sheet. */
    public static FaunaStatSheet compute(
            Map<PrimaryAttribute, Float> eff, StatDerivationTable table,
            PhysicsSheet.Weight w, PhysicsSheet.Plan p) {
        float health = table.evaluate(DerivedStat.HEALTH, eff);
        // Health is rounded to the nearest even number, with a minimum of 2. Example: 17 × health
        // weight 1.0 halves to 8.5, rounds to 9 and gives 18.
        health = Math.max(2.0f, Math.round(health * w.health() / 2.0f) * 2.0f);
        // REGEN is multiplied by the rounded health, so the rounding must come first. Climb bleed
        // and dive gain are scaled by the weight's gravity here, and laden() scales them again by
        // load.
        return new FaunaStatSheet(
                eff.get(PrimaryAttribute.CON), eff.get(PrimaryAttribute.ATH), eff.get(PrimaryAttribute.AGI),
                eff.get(PrimaryAttribute.PRW), eff.get(PrimaryAttribute.POT), eff.get(PrimaryAttribute.VIG),
                health,
                table.evaluate(DerivedStat.ARMOR, eff),
                table.evaluate(DerivedStat.TOUGHNESS, eff),
                table.evaluate(DerivedStat.REGEN, eff) * health,
                table.evaluate(DerivedStat.METABOLISM, eff),
                table.evaluate(DerivedStat.AIR_SPEED, eff) * w.speed() * p.topSpeed(),
                table.evaluate(DerivedStat.GROUND_SPEED, eff) * w.speed(),
                table.evaluate(DerivedStat.WATER_SPEED, eff) * w.speed(),
                table.evaluate(DerivedStat.ACCELERATION, eff),
                table.evaluate(DerivedStat.AGILITY, eff) * p.agility()/w.inertia(),
                table.evaluate(DerivedStat.GROUND_TURN, eff),
                table.evaluate(DerivedStat.MELEE_DAMAGE, eff),
                knockbackResist(w.mass()),
                table.evaluate(DerivedStat.BREATH_POWER, eff), table.evaluate(DerivedStat.BREATH_COST, eff),
                table.evaluate(DerivedStat.STAMINA, eff), table.evaluate(DerivedStat.STAMINA_REGEN, eff),
                w.inertia(), w.gravity(), p.stallSpeed(), p.climbBleed() * w.gravity(), p.diveGain() * w.gravity(),
                p.autoLevel(), p.bankYaw(), p.diveCap());
    }

    /** Knockback resistance from mass on a log scale: 0 at a mass of 10 or
     *  less, rising to 1 at a mass of about 3162 and above. */
    public static float knockbackResist(float mass) {
        // The negated test also sends NaN to 0.
        if (!(mass > 0f)) return 0f; // no positive mass resists nothing
        // Example: mass 100 gives (2 − 1) / 2.5 = 0.4.
        return Math.max(0f, Math.min(1f, ((float) Math.log10(mass) - 1f) / 2.5f));
    }

    /** This sheet derated for a carried {@code load}: weight {@code 1 + load}
     *  scales inertia, gravity, climb bleed and dive gain and divides agility;
     *  stall speed grows with its square root; air and water speed shrink by
     *  {@code (1 + load)^-drag}. At {@code load <= 0} it is {@code this}. */
    public FaunaStatSheet laden(double load, double drag) {
        // A NaN load also returns the unchanged sheet.
        if (!(load > 0)) return this;
        float w = (float) (1.0 + load);
        // Negative drag counts as 0, leaving air and water speed unchanged. Example: load 1 and
        // drag 0.5 give w = 2, speeds × 2^-0.5 ≈ 0.71 and stall speed × √2 ≈ 1.41.
        float dragPenalty = (float) Math.pow(1.0 + load, -Math.max(0.0, drag));
        return new FaunaStatSheet(
                con, ath, agi, prw, pot, vig, health, armor, toughness, regen, metabolism,
                airSpeed * dragPenalty, groundSpeed, waterSpeed * dragPenalty,
                acceleration, agility / w, groundTurn,
                meleeDamage, knockbackResist, breathPower, breathCost, stamina, staminaRegen,
                inertia * w, gravity * w, stallSpeed * (float) Math.sqrt(w),
                climbBleed * w, diveGain * w, autoLevel, bankYaw, diveCap);
    }

    /** Apply the live stats to the entity's vanilla attributes. Keeps the
     *  current-health fraction. */
    public void applyToEntity(LivingEntity entity) {
        float oldMax = entity.getMaxHealth();
        // The fraction must be read before MAX_HEALTH changes. Example: 10 of 20 health with a new
        // max of 30 gives 15. A max of zero or less restores full health.
        float frac = (oldMax > 0) ? entity.getHealth() / oldMax : 1.0f;
        set(entity.getAttribute(Attributes.MAX_HEALTH), health);
        set(entity.getAttribute(Attributes.ATTACK_DAMAGE), meleeDamage);
        set(entity.getAttribute(Attributes.ARMOR), armor);
        set(entity.getAttribute(Attributes.ARMOR_TOUGHNESS), toughness);
        set(entity.getAttribute(Attributes.MOVEMENT_SPEED), groundSpeed);
        set(entity.getAttribute(Attributes.FLYING_SPEED), airSpeed);
        set(entity.getAttribute(Attributes.KNOCKBACK_RESISTANCE), knockbackResist);
        entity.setHealth(entity.getMaxHealth() * frac);
    }

    private static void set(AttributeInstance inst, float value) {
        // Attributes the entity does not have are skipped rather than added.
        if (inst != null) inst.setBaseValue(value);
    }

    /** Human-readable lines describing this sheet. */
    public String[] describe() {
        return new String[]{
            String.format("§6CON§r %.0f  §6ATH§r %.0f  §6AGI§r %.0f  §6PRW§r %.0f  §6POT§r %.0f  §6VIG§r %.0f",
                    con, ath, agi, prw, pot, vig),
            String.format("§bhealth§r %.0f  §barmor§r %.1f  §btoughness§r %.1f  §bregen§r %.2f  §bmetabolism§r %.2f",
                    health, armor, toughness, regen, metabolism),
            String.format("§espeed§r air %.3f  ground %.3f  water %.3f  §eaccel§r %.3f",
                    airSpeed, groundSpeed, waterSpeed, acceleration),
            String.format("§dagility§r %.3f  §dground turn§r %.2f  §dinertia§r %.2f", agility, groundTurn, inertia),
            String.format("§cmelee§r %.1f  §cknockback resist§r %.2f  §cbreath§r power %.2f cost %.2f",
                    meleeDamage, knockbackResist, breathPower, breathCost),
            String.format("§astamina§r %.0f  §aregen§r %.2f", stamina, staminaRegen)
        };
    }
}
