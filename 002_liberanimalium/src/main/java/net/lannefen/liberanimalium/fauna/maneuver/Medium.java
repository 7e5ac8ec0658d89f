package net.lannefen.liberanimalium.fauna.maneuver;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.minecraft.util.Mth;

/**
 * The combat-manoeuvre ground/air medium election: whether to reach the quarry on foot or by air, expressed as a verdict and a
 * movement-cost bias.
 */
public final class Medium {

    private Medium() {
    }

    /** A ground/air verdict. */
    public enum Verdict {
        /** Walking route. */
        GROUND,
        /** Flown route. */
        AIR
    }

    /** The election's answer: the medium, the movement-cost bias it carries, and the reason, for diagnostics. */
    public record Choice(Verdict verdict, Map<MoveMode, Float> bias, String why) {
        /** Whether the choice carries any bias. */
        public boolean biased() {
            // A map with any entry counts as biased, whatever its values. Only an empty map is
            // unbiased.
            return !bias.isEmpty();
        }
    }

    /**
     * Shared answer for a body without aerial pathing. Its empty map makes biased() false.
     */
    private static final Choice PLAIN = new Choice(Verdict.GROUND, Map.of(), "ground");

    /**
     * The quarry as the election reads it: its air-gap below, its height above the body, its distance, its speed, how fast it is
     * closing, and whether it is afloat.
     */
    public record Quarry(double gapBelow, double heightAbove, double distance, double speed, double closing, boolean afloat) {
        /** Four-arg form, {@code closing} defaulting to zero. */
        public Quarry(double gapBelow, double heightAbove, double distance, double speed) {
            this(gapBelow, heightAbove, distance, speed, 0.0);
        }

        /** Five-arg form, {@code afloat} defaulting to false. */
        public Quarry(double gapBelow, double heightAbove, double distance, double speed, double closing) {
            this(gapBelow, heightAbove, distance, speed, closing, false);
        }
    }

    /**
     * The election, with hysteresis: a fresh verdict that differs from {@code incumbent} is only taken once the incumbent has been
     * held for {@code dwell} ticks. {@code incumbent} is {@code null} when there is no verdict yet.
     */
    public static Choice elect(Situation situation, SpeciesProfile.Movement movement, Posture.TraitReader traits,
            @Nullable Quarry quarry, boolean canTakeOff, boolean afloat,
            double runSpeed, @Nullable Verdict incumbent, long heldFor, long dwell) {
        // Delegates with settling false, and through the next form with fear zero. A FLEE election
        // made here therefore weighs only groundLost.
        return elect(situation, movement, traits, quarry, canTakeOff, afloat, runSpeed, incumbent, heldFor, dwell, false);
    }

    /** As the full form, at zero fear. */
    public static Choice elect(Situation situation, SpeciesProfile.Movement movement, Posture.TraitReader traits,
            @Nullable Quarry quarry, boolean canTakeOff, boolean afloat,
            double runSpeed, @Nullable Verdict incumbent, long heldFor, long dwell, boolean settling) {
        return elect(situation, movement, traits, quarry, canTakeOff, afloat, runSpeed, incumbent, heldFor, dwell, settling, 0f);
    }

    /** As the first form, with {@code settling} and the body's current {@code fear}. */
    public static Choice elect(Situation situation, SpeciesProfile.Movement movement, Posture.TraitReader traits,
            @Nullable Quarry quarry, boolean canTakeOff, boolean afloat,
            double runSpeed, @Nullable Verdict incumbent, long heldFor, long dwell, boolean settling, float fear) {
        // A quarry afloat pulls the body into the water, unless it is fleeing.
        if (quarry != null && quarry.afloat() && situation != Situation.FLEE) {
            // Runs before the flight checks and before the hysteresis. It overrides an incumbent
            // AIR verdict and applies even to a body without aerial pathing.
            Map<MoveMode, Float> swimIn = swimInBias(movement);
            if (!swimIn.isEmpty()) {
                return new Choice(Verdict.GROUND, swimIn, "quarry afloat");
            }
        }
        // A flier afloat prefers to leave the water when flying out is cheap enough, outside urgent acts.
        if (afloat && canTakeOff && movement.allows(MoveMode.AIR) && !URGENT.contains(situation)) {
            // Reached only when the afloat-quarry check did not return. FLEE and FIGHT skip it.
            Map<MoveMode, Float> swimOut = swimOutBias(movement);
            if (!swimOut.isEmpty()) {
                return new Choice(Verdict.GROUND, swimOut, "swims out");
            }
        }
        Choice fresh = decide(situation, movement, traits, quarry, canTakeOff, runSpeed, settling, fear);
        // Only a change of verdict is held. A fresh verdict equal to the incumbent passes straight
        // through with its own bias and reason. A heldFor equal to dwell releases the hold.
        if (incumbent != null && incumbent != fresh.verdict() && heldFor < dwell) {
            // A held verdict always carries biasFor. A held GROUND therefore has GROUNDED_BIAS
            // even where a fresh ground verdict would be unbiased.
            return new Choice(incumbent, biasFor(incumbent), "held (" + heldFor + "/" + dwell + ")");
        }
        return fresh;
    }

    /** The election before hysteresis. */
    private static Choice decide(Situation situation, SpeciesProfile.Movement movement, Posture.TraitReader traits,
            @Nullable Quarry quarry, boolean canTakeOff, double runSpeed, boolean settling, float fear) {
        // A body with no aerial pathing has one medium.
        if (!movement.allows(MoveMode.AIR)) {
            return PLAIN;
        }
        // A body that cannot take off stays on the ground, unbiased.
        if (!canTakeOff) {
            // Both this and PLAIN carry an empty bias; only the reason differs.
            return new Choice(Verdict.GROUND, Map.of(), "grounded body");
        }
        // Acts performed on the ground keep the ground.
        if (GROUNDED.contains(situation)) {
            // Unlike the two ground answers above, this one carries GROUNDED_BIAS on AIR.
            return new Choice(Verdict.GROUND, biasFor(Verdict.GROUND), "grounded act");
        }
        // FLEE skips the reach tests, so a fleeing body decides only through fear and groundLost
        // below. These tests run before settling, so an unreachable quarry wins over settling.
        if (quarry != null && situation != Situation.FLEE) {
            // A quarry in flight or high above is out of a walker's reach.
            if (quarry.gapBelow() > MediumTuning.FLIGHT_GAP) {
                return new Choice(Verdict.AIR, biasFor(Verdict.AIR), "quarry flies");
            }
            if (quarry.heightAbove() > MediumTuning.GROUND_REACH_CLIMB) {
                return new Choice(Verdict.AIR, biasFor(Verdict.AIR), "quarry above");
            }
            // A distant quarry clearly faster than the body runs cannot be caught on foot.
            if (quarry.distance() > MediumTuning.FLEE_ESCALATE_RANGE
                    && quarry.speed() > runSpeed * MediumTuning.FLEE_SPEED_MARGIN) {
                return new Choice(Verdict.AIR, biasFor(Verdict.AIR), "quarry outruns");
            }
        }
        if (settling) {
            return new Choice(Verdict.GROUND, biasFor(Verdict.GROUND), "settling");
        }
        // Elective flight: disposition times aerial capability against the crossover.
        float willing = willingness(situation, traits, fear, quarry, runSpeed) * affinity(movement);
        if (willing >= MediumTuning.AERIAL_ELECT) {
            return new Choice(Verdict.AIR, biasFor(Verdict.AIR), "elective " + round(willing));
        }
        // An elective ground answer is unbiased, unlike a grounded act or a held GROUND.
        return new Choice(Verdict.GROUND, Map.of(), "ground " + round(willing));
    }

    /** Situations that skip the swim-out preference. */
    private static final Set<Situation> URGENT = EnumSet.of(Situation.FLEE, Situation.FIGHT);

    /**
     * The swim-out preference: a water bias making the water costlier when the air cost plus a fixed toll undercuts the water cost.
     * Empty when either cost is missing or not finite, the water cost is not positive, or flying out is not cheaper.
     */
    public static Map<MoveMode, Float> swimOutBias(SpeciesProfile.Movement movement) {
        Float water = movement.cost().get(MoveMode.WATER);
        Float air = movement.cost().get(MoveMode.AIR);
        if (water == null || air == null || !Float.isFinite(water) || !Float.isFinite(air) || water <= 0f) {
            return Map.of();
        }
        float toll = 12f;
        // toll / SWIM_OUT_RANGE is 0.5. Air 1.0 against water 2.0
        // gives 1.5, which is below water, so the bias is 0.75. Air 1.5 gives 2.0, which is not
        // below, so there is no bias.
        float preference = air + (toll / MediumTuning.SWIM_OUT_RANGE);
        if (preference >= water) {
            return Map.of();
        }
        EnumMap<MoveMode, Float> bias = new EnumMap<>(MoveMode.class);
        bias.put(MoveMode.WATER, preference / water);
        return bias;
    }

    /**
     * The swim-in preference: the grounded bias plus a water bias of {@code ground / water}, capped at one. Empty when either cost is
     * missing, the water cost is not finite, or it is not positive.
     */
    public static Map<MoveMode, Float> swimInBias(SpeciesProfile.Movement movement) {
        Float water = movement.cost().get(MoveMode.WATER);
        Float ground = movement.cost().get(MoveMode.GROUND);
        if (water == null || ground == null || !Float.isFinite(water) || water <= 0f) {
            return Map.of();
        }
        // Starts from the ground verdict's bias, so AIR carries GROUNDED_BIAS alongside WATER.
        EnumMap<MoveMode, Float> bias = new EnumMap<>(biasFor(Verdict.GROUND));
        // Ground 1 against water 4 gives 0.25. Ground 3 against water 2 is capped at 1.0.
        bias.put(MoveMode.WATER, Math.min(1.0f, ground / water));
        return bias;
    }

    /** Aerial capability: the reciprocal of the air cost, or zero without a finite positive air cost. */
    public static float affinity(SpeciesProfile.Movement movement) {
        Float cost = movement.cost().get(MoveMode.AIR);
        if (cost == null || !Float.isFinite(cost) || cost <= 0f) {
            return 0f;
        }
        // An air cost of 0.5 gives 2, and a cost of 4 gives 0.25.
        return 1.0f / cost;
    }

    /** The air bias for a verdict: {@link MediumTuning#ELECT_BIAS} for AIR, {@link MediumTuning#GROUNDED_BIAS} for GROUND. */
    public static Map<MoveMode, Float> biasFor(Verdict verdict) {
        EnumMap<MoveMode, Float> bias = new EnumMap<>(MoveMode.class);
        bias.put(MoveMode.AIR, verdict == Verdict.AIR ? MediumTuning.ELECT_BIAS : MediumTuning.GROUNDED_BIAS);
        return bias;
    }

    // ---- constants ----

    /** Situations performed on the ground. */
    private static final Set<Situation> GROUNDED = EnumSet.of(Situation.POSTURE, Situation.SPACE, Situation.COURT, Situation.SOCIAL, Situation.HUNT);

    /**
     * The same set decide() reads, for callers outside this class.
     */
    public static boolean grounded(Situation situation) {
        return GROUNDED.contains(situation);
    }

    /** Whether a landing heads toward the quarry: true for every situation except FLEE. */
    public static boolean landsToward(Situation situation) {
        return situation != Situation.FLEE;
    }

    // ---- inputs ----

    /** A body's willingness to leave the ground: the mean of its bravery and its energy. */
    public static float willingness(Posture.TraitReader traits) {
        return (traits.get(Trait.BRAVERY) + traits.get(Trait.ENERGY)) * 0.5f;
    }

    /** As the full form with no quarry. */
    public static float willingness(Situation situation, Posture.TraitReader traits, float fear) {
        // With no quarry, groundLost is zero, so FLEE here equals clamped fear.
        return willingness(situation, traits, fear, null, 0.0);
    }

    /**
     * Willingness to leave the ground for this act. FLEE combines fear and {@link #groundLost} as
     * {@code 1 - (1 - fear) * (1 - groundLost)}; every other act uses the bare disposition.
     */
    public static float willingness(Situation situation, Posture.TraitReader traits, float fear,
            @Nullable Quarry quarry, double runSpeed) {
        return switch (situation) {
            case FLEE -> {
                float panic = Mth.clamp(fear, 0f, 1f);
                // Either input at 1 gives 1. Fear 0.5 and groundLost 0.5 give 1 - 0.25 = 0.75.
                yield 1f - (1f - panic) * (1f - groundLost(quarry, runSpeed));
            }
            default -> willingness(traits);
        };
    }

    /**
     * How fast a grounded quarry closes relative to the body's run speed, clamped to [0, 1]. Zero with no quarry, a quarry in flight or
     * one not closing; one when the body cannot run.
     */
    public static float groundLost(@Nullable Quarry quarry, double runSpeed) {
        // Checked before runSpeed, so a null, airborne or receding quarry gives zero even when
        // runSpeed is zero.
        if (quarry == null || quarry.gapBelow() > MediumTuning.FLIGHT_GAP || quarry.closing() <= 0.0) {
            return 0f;
        }
        if (runSpeed <= 0.0) {
            return 1f;
        }
        // Closing 0.1 at runSpeed 0.2 gives 0.5. Closing 0.3 gives 1.5, clamped to 1.
        return (float) Mth.clamp(quarry.closing() / runSpeed, 0.0, 1.0);
    }

    private static String round(double v) {
        // Locale.ROOT keeps a dot as the decimal separator in the reason text, whatever the
        // default locale.
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
