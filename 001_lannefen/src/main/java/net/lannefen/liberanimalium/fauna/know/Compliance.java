package net.lannefen.liberanimalium.fauna.know;

import net.lannefen.liberanimalium.fauna.drive.BidShape;
import net.minecraft.util.Mth;

/** How far an animal's reserve opens for a keeper, and how far its present
 *  needs and feelings wear that down. */
public final class Compliance {

    private Compliance() {
    }

    /** The most a mind will comply: a share set by its nature, opened toward
     *  full by the bond and shut again by estrangement. */
    public static float ceiling(float bond, float steadiness, float sympathy, float estrangement) {
        // With both traits in 0..1 this share runs from 0.15 to 0.40.
        float nature = ObedienceTuning.C_EQ_BASE + ObedienceTuning.C_EQ_STEADINESS_WEIGHT * steadiness + ObedienceTuning.C_EQ_SYMPATHY_WEIGHT * sympathy;
        // A bond of 1000 counts as fully earned; 500 opens half the gap above nature.
        float earned = Mth.clamp(bond / 1000f, 0f, 1f);
        // Example: nature 0.3 and bond 500 give 0.65, and estrangement 0.25 halves that to 0.325.
        return (nature + (1f - nature) * earned) * (1f - Mth.clamp(estrangement / BendTuning.TOLERANCE_SPAN, 0f, 1f));
    }

    /** The share left standing once a need is felt as urgent, scaled by its weight. */
    private static float wear(float weight, float need, float theta) {
        return 1f - weight * BidShape.feltUrgent(need, theta);
    }

    /** Compliance left by the current hunger, fatigue, boredom, fear and anger. */
    public static float temper(float hunger, float fatigue, float boredom, float fear, float anger, float hungerLine,
            float fearLine, float angerLine) {
        // The factors multiply, so needs felt together compound. Fatigue and boredom use a fixed
        // line of 0.9.
        return wear(ObedienceTuning.W_HUNGER, hunger, hungerLine) * wear(ObedienceTuning.W_FATIGUE, fatigue, ObedienceTuning.LATE_LINE) * wear(ObedienceTuning.W_BOREDOM, boredom, ObedienceTuning.LATE_LINE)
                * wear(ObedienceTuning.W_FEAR, fear, fearLine) * wear(ObedienceTuning.W_ANGER, anger, angerLine);
    }

    /** Halves for every span the keeper stays away; higher levels hold longer. */
    public static float away(long ticksGone, int level) {
        // A zero or negative gap gives full compliance instead of a factor above 1.
        if (ticksGone <= 0L) {
            return 1f;
        }
        // Level 1 halves every 12000 ticks; level 4 halves every 96000, since 4^1.5 is 8. Level 0
        // makes the divisor zero, so any absence gives 0.
        return (float) Math.pow(0.5, ticksGone / (ObedienceTuning.ABSENCE_TICKS * Math.pow(level, ObedienceTuning.ABSENCE_POWER)));
    }

}
