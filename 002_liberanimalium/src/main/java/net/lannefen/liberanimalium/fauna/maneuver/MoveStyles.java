package net.lannefen.liberanimalium.fauna.maneuver;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Armament;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.maneuver.pattern.AirFlankManeuver;
import net.lannefen.liberanimalium.fauna.maneuver.pattern.ArcManeuver;
import net.lannefen.liberanimalium.fauna.maneuver.pattern.BreakManeuver;
import net.lannefen.liberanimalium.fauna.maneuver.pattern.CloseManeuver;
import net.lannefen.liberanimalium.fauna.maneuver.pattern.CoverManeuver;
import net.lannefen.liberanimalium.fauna.maneuver.pattern.CreepManeuver;
import net.lannefen.liberanimalium.fauna.maneuver.pattern.FlankManeuver;
import net.lannefen.liberanimalium.fauna.maneuver.pattern.OrbitManeuver;
import net.lannefen.liberanimalium.fauna.maneuver.pattern.StillManeuver;
import net.lannefen.liberanimalium.fauna.maneuver.pattern.StoopManeuver;
import net.lannefen.liberanimalium.fauna.maneuver.pattern.TargetedManeuver;
import net.lannefen.liberanimalium.fauna.maneuver.pattern.WithdrawManeuver;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Move styles</b> -- WHICH way to move about the subject, and the policy that picks it. {@link Posture} describes
 * the felt stance; a {@code Primitive} is one kind of move (CLOSE / ARC / FLANK / WITHDRAW / COVER / CREEP / FREEZE /
 * HOLD).
 *
 * <p>A primitive is a REGION in the 4-axis posture space ({@link Posture}), with a peak {@link Posture} <em>anchor</em>.
 * The pick is the trait-weighted argmax over the primitives legal in the situation:
 *
 * <pre>    score(primitive) = aptitude(primitive) * prior(traits, primitive) * affinity(primitive | posture)</pre>
 *
 * <p>where {@code aptitude} is supplied by the caller; a primitive with zero aptitude can never be picked.
 */
public final class MoveStyles {
    /**
     * Static entry points only; never instantiated.
     */
    private MoveStyles() {}

    /**
     * A primitive's behavioral PROFILE: a 4-axis {@link Posture} anchor (the region of movement-space it occupies).
     * Affinity is the posture's closeness to this anchor. The anchor VALUES live in {@code MoveStylesTuning}.
     */
    public enum Primitive {
        /**
         * Declaration order matters: select() walks values() in this order and only a strictly
         * higher score displaces the leader, so on a tie the earlier constant wins.
         */
        CLOSE(MoveStylesTuning.CLOSE), ARC(MoveStylesTuning.ARC), FLANK(MoveStylesTuning.FLANK), WITHDRAW(MoveStylesTuning.WITHDRAW),
        COVER(MoveStylesTuning.COVER), CREEP(MoveStylesTuning.CREEP), FREEZE(MoveStylesTuning.FREEZE), HOLD(MoveStylesTuning.HOLD);

        private final Posture anchor;
        Primitive(Posture anchor) {
            this.anchor = anchor;
        }

        /** Its peak position in 4-space -- a region, not a point: affinity decays smoothly around it. */
        public Posture anchor() {
            return anchor;
        }

        /**
         * 0..1, how apt this primitive is from the current {@code posture}: the squared linear falloff of the
         * posture-anchor distance, normalized by the unit-hypercube diagonal.
         */
        public float affinity(Posture posture) {
            // Example: the NONE posture (1,0,0,1) against the CLOSE anchor (0.9,0.05,0.05,0.62)
            // gives a distance of about 0.40, so 1 - 0.40/2 = 0.80 and affinity 0.64.
            float dr = posture.radial() - anchor.radial();
            float dt = posture.tangential() - anchor.tangential();
            float dc = posture.covert() - anchor.covert();
            float dg = posture.grip() - anchor.grip();
            float distance = (float) Math.sqrt(dr * dr + dt * dt + dc * dc + dg * dg);
            // Axes in [0,1] keep the distance at or below 2. The max only matters for a posture
            // built out of range, which the constructor does not prevent.
            float linear = Math.max(0f, 1f - distance / MAX_POSTURE_DISTANCE);
            // Squaring sharpens the peak: distance 1 gives 0.5 linear but 0.25 affinity.
            return linear * linear;
        }

        /**
         * Locale.ROOT keeps the lower-casing independent of the default locale.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The diagonal of the unit 4-cube the {@link Posture} lives on
     * (= {@code sqrt(MoveStylesTuning.POSTURE_AXES)}).
     * {@code affinity} normalizes the distance by it so affinity stays in [0,1].
     */
    private static final float MAX_POSTURE_DISTANCE = (float) Math.sqrt(MoveStylesTuning.POSTURE_AXES);

    /** The grip at or above which the ground CLOSE maneuver is built with its follow-through flag set. */
    public static final float THROUGH_GRIP = 0.5f;

    // --- Legality: which primitives a situation ever emits ----------------------------------

    /**
     * The primitives legal in a situation: {@code FIGHT} = {@code CLOSE}/{@code ARC}/{@code FLANK}/{@code WITHDRAW}/
     * {@code COVER}/{@code CREEP}, {@code FLEE} = {@code WITHDRAW}/{@code COVER}, {@code POSTURE} =
     * {@code ARC}/{@code WITHDRAW}/{@code CLOSE}, {@code SPACE} = {@code WITHDRAW}/{@code ARC}, {@code COURT} =
     * {@code CLOSE}/{@code ARC}/{@code FLANK}, {@code SOCIAL} = {@code ARC}/{@code HOLD}/{@code FLANK}/{@code WITHDRAW}/
     * {@code CLOSE}; every other situation allows all primitives.
     */
    private static Set<Primitive> legal(Situation situation) {
        // A fresh EnumSet per call. A Situation added later falls into the default arm and allows
        // every primitive.
        return switch (situation) {
            case FIGHT -> EnumSet.of(Primitive.CLOSE, Primitive.ARC, Primitive.FLANK, Primitive.WITHDRAW, Primitive.COVER, Primitive.CREEP);
            case FLEE -> EnumSet.of(Primitive.WITHDRAW, Primitive.COVER);
            case POSTURE -> EnumSet.of(Primitive.ARC, Primitive.WITHDRAW, Primitive.CLOSE);
            case SPACE -> EnumSet.of(Primitive.WITHDRAW, Primitive.ARC);
            case COURT -> EnumSet.of(Primitive.CLOSE, Primitive.ARC, Primitive.FLANK);
            case SOCIAL -> EnumSet.of(Primitive.ARC, Primitive.HOLD, Primitive.FLANK, Primitive.WITHDRAW, Primitive.CLOSE);
            // HUNT, TRAVEL, IDLE: every primitive.
            default -> EnumSet.allOf(Primitive.class);
        };
    }

    // --- Spring: is the subject close enough to hold station? ---------------------

    /** Whether {@code target} is within the body's own spring ({@link #springRange}). */
    public static boolean withinSpring(AnimalHandle body, Subject target, double springMargin) {
        // Straight-line distance in blocks from body to the estimate, inclusive at the edge.
        return body.bodyPosition().distanceTo(target.estimate()) <= springRange(body, springMargin);
    }

    /**
     * The spring range: the larger of 1.5 body widths and one block, plus {@code springMargin}
     * (which {@code ManeuverTuning.springMargin} derives from the {@code AGGRESSION} trait).
     */
    public static double springRange(AnimalHandle body, double springMargin) {
        // Example: a 0.6-wide body gets max(0.9, 1.0) = 1.0, plus margin 3.0 = 4.0; a 2-wide body
        // gets 3.0 + 3.0 = 6.0.
        return Math.max(body.bounds().getXsize() * ManeuverTuning.SPRING_BODIES, 1.0) + springMargin;
    }

    /** Convenience form with a fixed spring margin of 3 blocks. */
    public static boolean withinSpring(AnimalHandle body, Subject target) {
        // Ignores traits; the select(body, ...) path uses the AGGRESSION-derived margin instead.
        return withinSpring(body, target, ManeuverTuning.SPRING_MARGIN);
    }

    // --- Primitive selection: the trait-weighted argmax over the four-axis posture -----------------------

    /** The pick, its score, and the runner-up. */
    public record Choice(Primitive primitive, float score, @Nullable Primitive runnerUp, float runnerUpScore) {
        /** {@code (best - second) / best}: 0 = coin flip, near 1 = distinct pick; 0 when nothing scored. */
        public float margin() {
            // Example: score 1.0 with runner-up 0.8 gives 0.2. With no runner-up, runnerUpScore is
            // 0 and the margin is 1.
            return score <= 0f ? 0f : (score - runnerUpScore) / score;
        }
    }

    /**
     * Reads airborne and within-spring off the body (the spring margin from the {@code AGGRESSION} trait via
     * {@code ManeuverTuning.springMargin}) and delegates to the pure selection.
     */
    public static Choice select(AnimalHandle body, Subject target, Situation situation, Posture.TraitReader traits, Posture posture,
                                 @Nullable Primitive incumbent, Function<Primitive, Float> policy) {
        // Same AGGRESSION-derived margin that build() hands to the maneuvers, so selection and
        // execution agree on the spring.
        double springMargin = ManeuverTuning.springMargin(traits.get(Trait.AGGRESSION));
        return select(situation, traits, posture, incumbent, Ground.airborne(body),
                withinSpring(body, target, springMargin), policy);
    }

    /**
     * The pure argmax of {@code aptitude * prior * affinity} over the legal primitives: {@code airborne} prunes
     * {@code HOLD}/{@code FREEZE}/{@code COVER}/{@code CREEP}, {@code withinSpring} prunes
     * {@code COVER}/{@code CREEP}/{@code FREEZE}, and the {@code incumbent} keeps a slim edge
     * ({@code MoveStylesTuning.HOLD_BONUS}). Falls back to {@code CLOSE} with score 0 when nothing scores.
     */
    public static Choice select(Situation situation, Posture.TraitReader traits, Posture posture,
                                 @Nullable Primitive incumbent, boolean airborne, boolean withinSpring,
                                 Function<Primitive, Float> policy) {
        Set<Primitive> legal = legal(situation);
        // Both slots start at 0, so a primitive needs a strictly positive score to enter either
        // one.
        Primitive best = null;
        float bestScore = 0f;
        Primitive second = null;
        float secondScore = 0f;
        for (Primitive p : Primitive.values()) {
            if (!legal.contains(p)) continue;
            // Airborne pruning leaves only CLOSE/ARC/FLANK/WITHDRAW, exactly the primitives
            // build() gives aerial maneuvers.
            if (airborne && (p == Primitive.HOLD || p == Primitive.FREEZE)) continue;
            if (airborne && (p == Primitive.COVER || p == Primitive.CREEP)) continue;
            // Inside the spring, hiding or freezing is ruled out and only the moving, engaging
            // primitives stay.
            if (withinSpring && (p == Primitive.COVER || p == Primitive.CREEP || p == Primitive.FREEZE)) continue;
            // the GATE: 0 = impossible for this body, never picked.
            float able = policy.apply(p);
            // A NaN aptitude passes this check, but its NaN score never compares greater, so it is
            // still never picked.
            if (able <= 0f) continue;
            // the WEIGHT: the personality's prior + the felt posture's affinity.
            float s = able * prior(traits, p) * p.affinity(posture);
            // The bonus applies only while the incumbent is still legal and able. Example: an
            // incumbent at 0.50 becomes 0.54 and holds against a challenger at 0.52.
            if (p == incumbent) s *= MoveStylesTuning.HOLD_BONUS;
            if (s > bestScore) {
                // A new leader demotes the old one to runner-up, so the second slot is never lost.
                second = best;
                secondScore = bestScore;
                best = p;
                bestScore = s;
            } else if (s > secondScore) {
                second = p;
                secondScore = s;
            }
        }
        // CLOSE is returned even where it is not legal, such as FLEE. Its score of 0 makes
        // margin() 0.
        if (best == null) return new Choice(Primitive.CLOSE, 0f, null, 0f); // nothing scored: close is the floor of intent
        return new Choice(best, bestScore, second, secondScore);
    }

    /**
     * The trait-derived PRIOR over the primitives: bravery and aggression favor CLOSE and HOLD; nervousness favors
     * ARC/FLANK and the cover arms (COVER/CREEP/FREEZE); aggression holds off WITHDRAW. Bounded so it tilts, never dictates.
     */
    private static float prior(Posture.TraitReader traits, Primitive p) {
        float bravery = traits.get(Trait.BRAVERY);
        float aggression = traits.get(Trait.AGGRESSION);           // to press
        float nervousness = traits.get(Trait.NERVOUSNESS);           // to brace / cover
        // Example at bravery, aggression and nervousness 0.5: CLOSE 1.0, ARC/FLANK 1.1, WITHDRAW
        // 1.0, hiding arms 0.95, HOLD 1.0.
        float bias = switch (p) {
            case CLOSE -> MoveStylesTuning.PRESS_BASE + MoveStylesTuning.PRESS_BRAVERY * bravery + MoveStylesTuning.PRESS_TENACITY * aggression;
            case ARC, FLANK -> MoveStylesTuning.ANGLE_BASE - MoveStylesTuning.ANGLE_BRAVERY * bravery + MoveStylesTuning.ANGLE_CONCERN * nervousness;
            case WITHDRAW -> MoveStylesTuning.LETGO_BASE - MoveStylesTuning.LETGO_TENACITY * aggression; // let go only when not tenacious
            case COVER, CREEP, FREEZE -> MoveStylesTuning.HIDE_BASE + MoveStylesTuning.HIDE_CONCERN * nervousness - MoveStylesTuning.HIDE_BRAVERY * bravery;
            case HOLD -> MoveStylesTuning.PRESS_BASE + MoveStylesTuning.STAND_BRAVERY * bravery + MoveStylesTuning.STAND_TENACITY * aggression;
        };
        // The clamp bounds a prior at 0.6..1.4, so the personality can scale a score by at most
        // about 2.3x against another.
        return Mth.clamp(bias, MoveStylesTuning.PRIOR_MIN, MoveStylesTuning.PRIOR_MAX);
    }

    // --- Primitive -> maneuver --------------------

    /** Builds the maneuver for a primitive at the default trait reading (0.5 for every trait). */
    public static TargetedManeuver build(AnimalHandle body, Subject target, Primitive p,
                                         double[] standoffRange, float speed, float grip, int side, int dwellRemaining) {
        // Every trait reads 0.5, so the margins and thresholds come out at their mid-trait values.
        return build(body, target, p, standoffRange, speed, grip, side, dwellRemaining, t -> 0.5f);
    }

    /**
     * Builds the executable maneuver for a primitive: the standoff band is widened by the body's clearance to the
     * subject; airborne bodies get the aerial CLOSE/ARC/FLANK/WITHDRAW maneuvers, everything else the ground ones.
     */
    public static TargetedManeuver build(AnimalHandle body, Subject target, Primitive p,
                                         double[] standoffRange, float speed, float grip, int side, int dwellRemaining,
                                         Posture.TraitReader traits) {
        double clearance = body.clearanceTo(target.girth());
        // The clearance is added to both ends, so the band is measured from the body's edge rather
        // than its centre.
        double engageMin = standoffRange[0] + clearance;
        double engageMax = standoffRange[1] + clearance;
        double width = body.bounds().getXsize(); // the body's width: the reposition ring
        // Example: engageMin 2, engageMax 3, width 1.5 gives max(3, 3.5) = 3.5.
        double ring = ring(engageMin, engageMax, width);
        double springMargin = ManeuverTuning.springMargin(traits.get(Trait.AGGRESSION));
        double withdrawHopMax = ManeuverTuning.withdrawHopMax(traits.get(Trait.NERVOUSNESS));
        double arcOpening = ManeuverTuning.arcRetreatOpeningThreshold(traits.get(Trait.AGGRESSION));
        double arcExtra = ManeuverTuning.arcRetreatDistanceExtra(traits.get(Trait.AGGRESSION));
        // airborne bodies stand off by their air turn radius (at least 4 blocks)
        if (Ground.airborne(body)) {
            double turnR = Math.max(ManeuverTuning.FLIGHT_CLEARANCE, body.turnRadius(body.topSpeed(MoveMode.AIR)));
            Armament arms = Arms.of(body).armament();
            // unarmed or stream-armed bodies pass through the orbit point: cap the standoff by the slanted band
            boolean pass = !arms.present() || arms.stream();
            // With a pass, the floor of 4 wins over the cap, so crown is never under 4. Without
            // one, crown is turnR + engageMax, e.g. 6 + 3 = 9.
            double crown = pass ? Math.max(ManeuverTuning.FLIGHT_CLEARANCE, Math.min(turnR, engageMax / ManeuverTuning.STREAM_PASS_SLANT)) : turnR + engageMax;
            switch (p) {
                case CLOSE:  // stoop onto the subject
                    return new StoopManeuver(target, engageMin, engageMax, speed, ring, crown);
                case ARC:
                    return new OrbitManeuver(target, engageMin, engageMax, speed * MoveStylesTuning.ARC_PACE, side, crown);
                case FLANK:
                    return new AirFlankManeuver(target, engageMin, engageMax, speed, side, crown);
                case WITHDRAW: // a flight break out to the ring
                    return new BreakManeuver(target, ring, speed);
                // select() never yields these when airborne; they arrive here only from a caller
                // naming the primitive directly.
                default: break; // COVER, CREEP, FREEZE, HOLD: the ground maneuvers below
            }
        }
        // No default arm, so a new Primitive fails to compile until it gets a maneuver.
        return switch (p) {
            case CLOSE  -> new CloseManeuver(target, engageMin, engageMax, speed, ring,
                    grip >= THROUGH_GRIP, dwellRemaining);
            case ARC    -> new ArcManeuver(target, engageMin, engageMax, speed * MoveStylesTuning.ARC_PACE, side,
                    arcOpening, arcExtra);
            case FLANK  -> new FlankManeuver(target, engageMin, engageMax, speed);
            case WITHDRAW -> new WithdrawManeuver(target, ring, speed, withdrawHopMax);
            case COVER  -> new CoverManeuver(target, engageMin, engageMax, speed, springMargin);
            case CREEP  -> new CreepManeuver(target, engageMin, engageMax, speed, springMargin);
            // FREEZE and HOLD share the still maneuver and differ only in this flag.
            case FREEZE -> new StillManeuver(target, dwellRemaining, true, springMargin);
            case HOLD   -> new StillManeuver(target, dwellRemaining, false, springMargin);
        };
    }

    /** The reposition ring radius: {@code engageMax}, or {@code engageMin + girth} when that is farther. */
    public static double ring(double engageMin, double engageMax, double girth) {
        // Keeps the ring at least one girth outside engageMin, even when the band is narrower than
        // that.
        return Math.max(engageMax, engageMin + girth);
    }

    // --- Medium choice (Medium.elect) -----------------------

    /** The medium election without fear. */
    public static Medium.Choice medium(AnimalHandle body, Situation situation, Posture.TraitReader traits,
                                        @Nullable Subject target, @Nullable Medium.Verdict current, long heldFor) {
        // Fear 0 makes this equal to the full form with no fear term.
        return medium(body, situation, traits, target, current, heldFor, 0f);
    }

    /**
     * Elects the medium via {@link Medium#elect} from the body's movement profile, the quarry read off {@code target}
     * (none without a target), the body's take-off and water state, the current verdict and how long it has been held,
     * whether the halter's {@link Halter#freeFor()} is under 600 ticks, and {@code fear}.
     */
    public static Medium.Choice medium(AnimalHandle body, Situation situation, Posture.TraitReader traits,
                                        @Nullable Subject target, @Nullable Medium.Verdict current, long heldFor,
                                        float fear) {
        // Without a target there is no quarry; Medium.elect receives null.
        Medium.Quarry quarry = target == null ? null : new Medium.Quarry(
                Wings.of(body).airGapBelow(target.estimate()), target.estimate().y - body.bodyPosition().y,
                body.bodyPosition().distanceTo(target.estimate()), target.velocity().length(),
                closing(target.velocity(), target.estimate(), body.bodyPosition()),
                Wings.of(body).overWater(target.estimate()));
        return Medium.elect(situation, body.species().movement(), traits, quarry,
                Wings.of(body).canTakeOff(), body.currentMode() == MoveMode.WATER,
                body.topSpeed(MoveMode.GROUND), current, heldFor, mediumDwell(body), Halter.of(body).freeFor() < 600L,
                fear);
    }

    /** The speed at which velocity {@code closing} carries {@code subject} toward {@code body}; the full speed when the two points coincide. */
    static double closing(Vec3 closing, Vec3 subject, Vec3 body) {
        Vec3 toward = body.subtract(subject);
        double d = toward.length();
        // Positive while the subject moves toward the body, negative while moving away. Example:
        // body 10 blocks along +x, velocity (2,0,1) gives 2. When the points coincide, the full
        // speed, never negative, is returned.
        return d < 1e-6 ? closing.length() : closing.dot(toward) / d;
    }

    /** How long a medium is held before it may change: twice the body's mode-change time. */
    public static long mediumDwell(AnimalHandle body) {
        // Example: a 20-tick mode change holds a medium for 40 ticks.
        return body.modeChangeTicks() * 2L;
    }

}
