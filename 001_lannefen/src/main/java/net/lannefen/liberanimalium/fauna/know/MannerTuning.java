package net.lannefen.liberanimalium.fauna.know;

import net.lannefen.liberanimalium.fauna.core.MindValue;
import net.minecraft.util.Mth;

/**
 * The tuning for an animal's manner: its yield to a nearby person, the
 * press a close approach lays on it, and how loud a person reads.
 */
public final class MannerTuning {

    /**
     * Holds only constants and a static helper, so it is never built.
     */
    private MannerTuning() {
    }

    /**
     * The share of the charge an animal concedes to a present person.
     */
    public static final MindValue PRESENT = MindValue.of("manner.present", 0.15F);

    /**
     * The share of the display the animal concedes, the complement of
     * {@link #PRESENT}.
     */
    public static final MindValue DISPLAY = MindValue.derived(() -> 1F - PRESENT.f());

    /**
     * The share of a crouching person's charge the animal withholds.
     */
    public static final MindValue CROUCH_DISCOUNT = MindValue.of("manner.crouch_discount", 0.35F);

    /**
     * The share of the armour value a person wears that adds to the charge.
     */
    public static final MindValue ARMOUR_WEIGHT = MindValue.of("manner.armour_weight", 0.3F);

    /**
     * The utmost share the manner alone charges.
     */
    public static final MindValue SOFT_MAX_SHARE = MindValue.of("manner.soft_max_share", 0.4F);

    /**
     * The reference pace an approach is measured against.
     */
    public static final float REFERENCE_SPEED = 0.36F;

    /**
     * How long the press of a close approach takes to ebb by half: a fifth
     * of the alarm half-life.
     */
    public static final MindValue PRESS_HALF_LIFE_TICKS = MindValue.derived(() -> KnowTuning.ALARM_HALF_LIFE_TICKS / 5);

    /**
     * The charge a single close-approach tick adds: half the inverse of the
     * press half-life.
     */
    public static final MindValue PRESS_CHARGE_PER_TICK = MindValue.derived(() -> 1D / (2D * PRESS_HALF_LIFE_TICKS.i()));

    /**
     * The share of the press kept per tick, with the half-life stretched or
     * shrunk by nervousness across {@link KnowTuning#ALARM_HALF_LIFE_SPREAD}.
     *
     * @param nervousness the animal's nervousness.
     * @return the share of the press kept per tick.
     */
    public static double pressRetentionPerTick(float nervousness) {
        // Nervousness is clamped to 0-1 and stretches the press half-life from (1 - spread) to (1
        // + spread) times its base. With a 20-tick base and a spread of 0.5, nervousness 0 gives
        // 10 ticks and nervousness 1 gives 30.
        double halfLife = PRESS_HALF_LIFE_TICKS.i()
                * Mth.lerp(Mth.clamp(nervousness, 0F, 1F),
                1D - KnowTuning.ALARM_HALF_LIFE_SPREAD,
                1D + KnowTuning.ALARM_HALF_LIFE_SPREAD);

        // A per-tick share of 0.5^(1/halfLife) leaves half the press after halfLife ticks. With a
        // 20-tick half-life that is about 0.966 kept per tick. A zero half-life makes the exponent
        // infinite, so nothing is kept.
        return Math.pow(0.5D, 1D / halfLife);
    }

    /**
     * The reach of a loud manner, over the animal's own earshot.
     */
    public static final MindValue REACH_LOUD = MindValue.of("manner.reach_loud", 2D);

    /**
     * The loudness of a present person, over the animal's earshot.
     */
    public static final float GAIN_PRESENT = 1F;

    /**
     * The loudness of a loud person, over the animal's earshot.
     */
    public static final MindValue GAIN_LOUD = MindValue.of("manner.gain_loud", 1.8F);

    /** The per-tick rise of the press: a fortieth of a halving. */
    public static final double PRESS_RISE_PER_TICK = 1D - Math.pow(0.5D, 0.025D);

}
