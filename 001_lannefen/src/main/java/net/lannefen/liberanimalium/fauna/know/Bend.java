package net.lannefen.liberanimalium.fauna.know;

import net.lannefen.liberanimalium.fauna.api.Relation;
import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.minecraft.util.Mth;

/**
 * Named bends of feeling: courage for a fight, the pull of pressure, the effect of health and
 * wounds on fear, wearing of feelings, goodwill, and how liking projects a held relation onto
 * the live one.
 */
public final class Bend {
    private Bend() {}

    // === courage, rivalry ================================================================================

    /**
     * The share of a fight the animal takes on: mettle, the mean of bravery and aggression,
     * against a line of 0.5 (0.4 when cornered), ramped over a band of 0.2.
     */
    public static float fightShare(float bravery, float aggression, boolean cornered) {
        float mettle = 0.5f * (net.minecraft.util.Mth.clamp(bravery, 0f, 1f)
                                + net.minecraft.util.Mth.clamp(aggression, 0f, 1f));
        float line = cornered ? BendTuning.CORNERED_LINE : BendTuning.FIGHT_LINE;
        return Mth.clamp((mettle - line + 0.1f) / 0.2f, 0f, 1f);
    }

    /**
     * How far the lead rises toward pressure reduced by warmth over the elapsed ticks; zero when
     * the target is not above the lead or no time passed.
     */
    public static float pressRise(float lead, float pressure, float warmth, long elapsed) {
        float target = Mth.clamp(pressure, 0f, 1f) * (1f - Mth.clamp(warmth, 0f, 1f));
        if (target <= lead || elapsed <= 0L) return 0f;
        return (float) ((1.0 - Math.pow(1.0 - MannerTuning.PRESS_RISE_PER_TICK, elapsed)) * (target - lead));
    }

    // === fighting, the bars, fear ===========================================================================

    /** Health as a factor from 0.35 (dying) to 1 (whole). */
    public static float condition(float health) {
        float floor = 0.35f;
        return floor + (1f - floor) * Mth.clamp(health, 0f, 1f);
    }

    /**
     * Fear from a wound: the share-gated part grows as health falls.
     * {@code severity*(1-share+share*(1-health))*gain}.
     */
    public static float woundFear(float severity, float share, float health,
                                  float gain) {
        return severity * (1f - share + share * (1f - net.minecraft.util.Mth.clamp(health, 0f, 1f))) * gain;
    }

    /**
     * A standing feeling worn down: familiarity removes up to half of it, liking the rest in
     * proportion.
     */
    public static float worn(float prior, float familiarity, float like) {
        return prior * (1f - 0.5f * net.minecraft.util.Mth.clamp(familiarity, 0f, 1f))
                     * (1f - net.minecraft.util.Mth.clamp(like, 0f, 1f));
    }

    // === friendship, befriending, favors, the provoked stray =====================================

    /**
     * Goodwill: liking plus familiarity, none while liking is negative. A packmate gets at least
     * its bond's intensity.
     */
    public static float goodwill(float like, float familiarity, Relation held) {
        float grown = like < 0f ? 0f : net.minecraft.util.Mth.clamp(like + familiarity, 0f, 1f);
        return held.type() == RelationType.PACK
                ? Math.max(grown, net.minecraft.util.Mth.clamp(held.intensity(), 0f, 1f)) : grown;
    }

    /** How much a stray keeps away: lowered by goodwill and by anger at the mark. */
    public static float strayKept(float goodwill, float angerAtMark) {
        return (1f - net.minecraft.util.Mth.clamp(goodwill, 0f, 1f))
               * (1f - net.minecraft.util.Mth.clamp(angerAtMark, 0f, 1f));
    }

    /** Rivalry and attack are the fighting relations. */
    public static boolean isFighting(RelationType type) {
        return type == RelationType.RIVAL || type == RelationType.ATTACKS;
    }

    /** A negative relation is tolerated once liking reaches its plain pack line. */
    public static boolean tolerates(Relation held, float like) {
        return isNegative(held.type()) && like >= packLine(held.intensity());
    }

    /** The plain pack line: the held intensity clamped to [0.2, 0.5]. */
    public static float packLine(float heldIntensity) {
        return net.minecraft.util.Mth.clamp(heldIntensity, BendTuning.PACK_LINE_FLOOR, 0.5f);
    }

    /** The pack line with no aloofness. */
    public static float packLine(Relation held) {
        return packLine(held, 0f);
    }

    /**
     * The liking needed to count as pack. Positive relations use the plain line; negative ones
     * add half their intensity (capped at 0.8) and their intensity times aloofness.
     */
    public static float packLine(Relation held, float aloofness) {
        float plain = packLine(held.intensity());
        if (!isNegative(held.type())) return plain;
        return Math.min(plain + held.intensity() * 0.5f, BendTuning.TOLERANCE_PACK_MAX)
               + held.intensity() * net.minecraft.util.Mth.clamp(aloofness, 0f, 1f);
    }

    /** The ignore line: midway between the plain and the full pack line, capped at 0.8. */
    public static float ignoreLine(Relation held, float aloofness) {
        return Math.min((packLine(held.intensity()) + packLine(held, aloofness)) / 2f,
                BendTuning.TOLERANCE_PACK_MAX);
    }

    /** The projection with no aloofness. */
    public static Relation projection(Relation underlying, Relation live, float like) {
        return projection(underlying, live, like, 0f);
    }

    /**
     * Projects liking onto the live relation. A positive underlying relation becomes PACK once
     * liking reaches its line; a live PACK or IGNORES that differs from it holds within a margin of
     * 0.1 below the line. A negative one climbs bands (UNCOMFORTABLE, IGNORES, PACK) by liking,
     * and a higher band already held is kept within a margin of 0.1 below its line.
     */
    public static Relation projection(Relation underlying, Relation live, float like, float aloofness) {
        if (!isNegative(underlying.type())) {
            if (like >= packLine(underlying))
                return new Relation(RelationType.PACK,
                        net.minecraft.util.Mth.clamp(like, 0f, 1f));
            if (live.type() != RelationType.PACK && live.type() != RelationType.IGNORES
                    || underlying.type() == live.type())
                return live;
            return like >= packLine(underlying) - BendTuning.BEFRIEND_SLACK ? live : underlying;
        }
        int held = band(live.type());
        int reached = like >= packLine(underlying, aloofness) ? 3
                : like >= ignoreLine(underlying, aloofness) ? 2
                : like >= packLine(underlying.intensity()) ? 1 : 0;
        int band = held > reached
                   && like >= bandLine(underlying, held, aloofness) - BendTuning.BEFRIEND_SLACK ? held : reached;
        return switch (band) {
            case 3 -> new Relation(RelationType.PACK, net.minecraft.util.Mth.clamp(like, 0f, 1f));
            case 2 -> new Relation(RelationType.IGNORES, 0f);
            case 1 -> new Relation(RelationType.UNCOMFORTABLE, underlying.intensity());
            default -> held == 0 ? live : underlying;
        };
    }

    /** The tolerance band a relation type stands in, 0 for none. */
    private static int band(RelationType type) {
        return switch (type) {
            case PACK -> 3;
            case IGNORES -> 2;
            case UNCOMFORTABLE -> 1;
            default -> 0;
        };
    }

    /** The liking line of a band. */
    private static float bandLine(Relation underlying, int band, float aloofness) {
        return switch (band) {
            case 3 -> packLine(underlying, aloofness);
            case 2 -> ignoreLine(underlying, aloofness);
            default -> packLine(underlying.intensity());
        };
    }

    /**
     * An uneasy or hostile species relation scaled by share while nothing answers or presses;
     * other relations, or a full share, pass unchanged.
     */
    public static Relation unanswered(Relation species, boolean answers, boolean pressing,
                                      float share) {
        if (answers || pressing || share >= 1f) return species;
        return switch (species.type()) {
            case UNCOMFORTABLE, AFRAID, ATTACKS, RIVAL -> new Relation(species.type(),
                    species.intensity() * Math.max(0f, share));
            default -> species;
        };
    }

    // === toys ==============================================================================================

    /**
     * Prey turns into a toy while the animal is rough and wants play more than food, and back
     * into prey otherwise. Only applies where the underlying relation is EATS.
     */
    public static Relation toyedWith(Relation underlying, Relation live, Wants wants, float hunger) {
        if (underlying.type() != RelationType.EATS) return live;
        boolean toy = live.type() == RelationType.PLAYS_WITH;
        if (live.type() != RelationType.EATS && !toy) return live;
        if (wants.rough() && wants.playWant() > hunger)
            return toy ? live : new Relation(RelationType.PLAYS_WITH, underlying.intensity());
        return toy ? underlying : live;
    }

    // === taking sides and keeping the peace =============================================================

    /** Negative relations and discomfort. */
    public static boolean uneasy(RelationType type) {
        return isNegative(type) || type == RelationType.UNCOMFORTABLE;
    }

    /** Relations that pressure can work on. */
    public static boolean isPressable(RelationType type) {
        return isNegative(type) || type == RelationType.EATS || type == RelationType.IGNORES
                || type == RelationType.UNCOMFORTABLE;
    }

    /**
     * Turning on whoever hurt a friend: rivalry within the species, attack otherwise, at least
     * 0.4 plus the severity.
     */
    public static Relation defendingFriend(Relation current, float severity, boolean sameSpecies) {
        RelationType type = sameSpecies ? RelationType.RIVAL : RelationType.ATTACKS;
        return new Relation(type,
                Mth.clamp(Math.max(current.type() == type ? current.intensity() : 0f, BendTuning.DEFEND_FLOOR + severity), 0f, 1f));
    }

    /** Being urged on: rivalry or attack at least as strong as the word. */
    public static Relation urgedOn(Relation current, float word, boolean sameSpecies) {
        float worth = Mth.clamp(word, 0f, 1f);
        if (worth <= 0f) return current;
        RelationType type = sameSpecies ? RelationType.RIVAL : RelationType.ATTACKS;
        return new Relation(type, Math.max(current.type() == type ? current.intensity() : 0f, worth));
    }

    /** Being called off: a fight's intensity lowered by the word. */
    public static Relation calledOff(Relation current, float word) {
        if (current.type() != RelationType.ATTACKS && current.type() != RelationType.RIVAL) return current;
        float intensity = Math.max(0f, current.intensity() - Mth.clamp(word, 0f, 1f));
        return intensity == current.intensity() ? current : new Relation(current.type(), intensity);
    }

    /** Fighting or eating turned into fear of the same intensity. */
    public static Relation peaceful(Relation live) {
        if (!isFighting(live.type()) && live.type() != RelationType.EATS) return live;
        return new Relation(RelationType.AFRAID, live.intensity());
    }

    /** Fear and the fighting relations. */
    public static boolean isNegative(RelationType type) {
        return type == RelationType.AFRAID || isFighting(type);
    }

    /**
     * What a word from someone does to a species relation: net warmth projects it upward (but no
     * further than IGNORES from a non-pack start); net sourness of at least 0.2, or above a negative
     * relation's intensity, turns it to fear or a fight.
     */
    public static Relation kindWord(Relation species, SocialBook.Lean lean) {
        if (species.type() == RelationType.EATS) return species;
        float sour = Math.max(lean.fear(), lean.anger());
        float net = lean.warmth() - sour;
        if (net > 0f) {
            Relation warmed = projection(species, species, net);
            return warmed.type() == RelationType.PACK && species.type() != RelationType.PACK
                    ? new Relation(RelationType.IGNORES, 0f) : warmed;
        }
        float soured = -net;
        if (isNegative(species.type()) ? soured <= species.intensity() : soured < 0.2f) return species;
        RelationType quarrel = species.type() == RelationType.RIVAL ? RelationType.RIVAL : RelationType.ATTACKS;
        return new Relation(lean.fear() >= lean.anger() ? RelationType.AFRAID : quarrel, Mth.clamp(soured, 0f, 1f));
    }

}
