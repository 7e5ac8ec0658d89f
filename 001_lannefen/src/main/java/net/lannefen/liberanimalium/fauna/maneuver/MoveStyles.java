/*
 * Chooses a movement primitive and builds the maneuver that carries it out. Selection starts from
 * the primitives allowed in the situation and removes those ruled out by flight or by being near
 * the subject. It scores each remaining one as aptitude × trait prior × posture affinity, scales
 * the incumbent by HOLD_BONUS, and returns the best two as a Choice. build turns the winner into a
 * TargetedManeuver, using the flying variant while airborne, with the band widened by body
 * clearance and adjusted by fear and traits. Spring-range tests and a wrapper that gathers the
 * inputs for Medium.elect complete the set.
 */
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

public final class MoveStyles {

    private MoveStyles() {
    }

    public enum Primitive {
        CLOSE(MoveStylesTuning.CLOSE),
        ARC(MoveStylesTuning.ARC),
        FLANK(MoveStylesTuning.FLANK),
        WITHDRAW(MoveStylesTuning.WITHDRAW),
        COVER(MoveStylesTuning.COVER),
        CREEP(MoveStylesTuning.CREEP),
        FREEZE(MoveStylesTuning.FREEZE),
        HOLD(MoveStylesTuning.HOLD);

        private final Posture anchor;

        Primitive(Posture anchor) {
            this.anchor = anchor;
        }

        public Posture anchor() {
            return anchor;
        }

        /**
         * Affinity is the Euclidean distance over the four posture axes to this primitive's
         * anchor, mapped linearly to 1 at zero distance and 0 at MAX_POSTURE_DISTANCE, then
         * squared. Example: half the maximum distance gives 0.5, which squares to 0.25. Anything
         * at or beyond the maximum gives 0.
         */
        public float affinity(Posture p) {
            float dr = p.radial() - anchor.radial();
            float dt = p.tangential() - anchor.tangential();
            float dc = p.covert() - anchor.covert();
            float dg = p.grip() - anchor.grip();
            float d = (float) Math.sqrt(dr * dr + dt * dt + dc * dc + dg * dg);
            float lin = Math.max(0f, 1f - d / MAX_POSTURE_DISTANCE);
            return lin * lin;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The posture distance at which affinity reaches zero.
     */
    private static final float MAX_POSTURE_DISTANCE = (float) Math.sqrt(MoveStylesTuning.POSTURE_AXES);


    /**
     * build treats any negative fear as no back-off.
     */
    public static final float NOT_A_BACK_OFF = -1F;
    /**
     * CloseManeuver gets its boolean flag set when grip is at least this value.
     */
    public static final float THROUGH_GRIP = 0.5F;

    public record Choice(Primitive primitive, float score, @Nullable Primitive runnerUp, float runnerUpScore) {

        /**
         * The winner's relative lead, which is 0 when the score is not positive. Example: 0.8
         * against 0.6 gives 0.25.
         */
        public float margin() {
            return score <= 0f ? 0f : (score - runnerUpScore) / score;
        }
    }

    /**
     * EnumSet.of returns a new mutable set on each call, so select can remove WITHDRAW without
     * affecting later calls. Situations not listed allow all eight primitives.
     */
    private static Set<Primitive> legal(Situation situation) {
        return switch (situation) {
            case FIGHT -> EnumSet.of(Primitive.CLOSE, Primitive.ARC, Primitive.FLANK, Primitive.WITHDRAW, Primitive.COVER, Primitive.CREEP);
            case SPACE -> EnumSet.of(Primitive.WITHDRAW, Primitive.ARC);
            case FLEE -> EnumSet.of(Primitive.WITHDRAW, Primitive.COVER);
            case COURT -> EnumSet.of(Primitive.CLOSE, Primitive.ARC, Primitive.FLANK);
            case POSTURE -> EnumSet.of(Primitive.ARC, Primitive.WITHDRAW, Primitive.CLOSE);
            case SOCIAL -> EnumSet.of(Primitive.ARC, Primitive.HOLD, Primitive.FLANK, Primitive.WITHDRAW, Primitive.CLOSE);
            default -> EnumSet.allOf(Primitive.class);
        };
    }

    public static boolean withinSpring(AnimalHandle handle, Subject subject, double springMargin) {
        return handle.bodyPosition().distanceTo(subject.estimate()) <= springRange(handle, springMargin);
    }

    /**
     * Example: width 0.6 gives 0.9, which is raised to the floor of 1.0, and margin 3 then gives
     * 4. Width 2 gives 3 + 3 = 6.
     */
    public static double springRange(AnimalHandle handle, double springMargin) {
        double reach = Math.max(handle.bounds().getXsize() * ManeuverTuning.SPRING_BODIES, 1.0);
        return (reach + springMargin) * ManeuverTuning.SPRING_SCALE;
    }

    public static boolean withinSpring(AnimalHandle handle, Subject subject) {
        return withinSpring(handle, subject, ManeuverTuning.SPRING_MARGIN);
    }

    public static Choice select(AnimalHandle handle, Subject subject, Situation situation,
                                Posture.TraitReader traits, Posture posture, @Nullable Primitive incumbent,
                                Function<Primitive, Float> aptitude) {
        return select(handle, subject, situation, traits, posture, incumbent, aptitude, true);
    }

    public static Choice select(AnimalHandle handle, Subject subject, Situation situation,
                                Posture.TraitReader traits, Posture posture, @Nullable Primitive incumbent,
                                Function<Primitive, Float> aptitude, boolean mayWithdraw) {
        // Unlike the two-argument withinSpring, this uses an aggression-scaled margin.
        double margin = ManeuverTuning.springMargin(traits.get(Trait.AGGRESSION));
        return select(situation, traits, posture, incumbent, Ground.airborne(handle),
                withinSpring(handle, subject, margin), aptitude, mayWithdraw);
    }

    public static Choice select(Situation situation, Posture.TraitReader traits, Posture posture,
                                @Nullable Primitive incumbent, boolean airborne, boolean nearSubject,
                                Function<Primitive, Float> aptitude) {
        return select(situation, traits, posture, incumbent, airborne, nearSubject, aptitude, true);
    }

    public static Choice select(Situation situation, Posture.TraitReader traits, Posture posture,
                                @Nullable Primitive incumbent, boolean airborne, boolean nearSubject,
                                Function<Primitive, Float> aptitude, boolean mayWithdraw) {
        Set<Primitive> allowed = legal(situation);
        if (!mayWithdraw) {
            allowed.remove(Primitive.WITHDRAW);
        }
        Primitive best = null;
        float bestScore = 0f;
        Primitive second = null;
        float secondScore = 0f;
        for (Primitive p : Primitive.values()) {
            if (!allowed.contains(p)) {
                continue;
            }
            // While airborne, HOLD, FREEZE, COVER and CREEP are never chosen. Near the subject,
            // COVER, CREEP and FREEZE are never chosen.
            if (airborne && (p == Primitive.HOLD || p == Primitive.FREEZE)) {
                continue;
            }
            if (airborne && (p == Primitive.COVER || p == Primitive.CREEP)) {
                continue;
            }
            if (nearSubject && (p == Primitive.COVER || p == Primitive.CREEP || p == Primitive.FREEZE)) {
                continue;
            }
            // A non-positive aptitude excludes the primitive entirely.
            float able = aptitude.apply(p);
            if (able <= 0f) {
                continue;
            }
            float score = able * prior(traits, p) * p.affinity(posture);
            if (p == incumbent) {
                score *= MoveStylesTuning.HOLD_BONUS;
            }
            // The comparisons are strict, so on a tie the earlier enum constant keeps first place.
            // A zero score can never win because bestScore starts at 0.
            if (score > bestScore) {
                second = best;
                secondScore = bestScore;
                best = p;
                bestScore = score;
            } else if (score > secondScore) {
                second = p;
                secondScore = score;
            }
        }
        // When nothing scores above zero, the result falls back to CLOSE with score 0 and no
        // runner-up, whether or not CLOSE was allowed.
        if (best == null) {
            return new Choice(Primitive.CLOSE, 0f, null, 0f);
        }
        return new Choice(best, bestScore, second, secondScore);
    }

    /**
     * Each group of primitives mixes bravery, aggression and nervousness linearly, and the result
     * is clamped to PRIOR_MIN..PRIOR_MAX. HOLD shares CLOSE's base but uses its own trait weights.
     */
    private static float prior(Posture.TraitReader traits, Primitive primitive) {
        float bold = traits.get(Trait.BRAVERY);
        float tenacity = traits.get(Trait.AGGRESSION);
        float concern = traits.get(Trait.NERVOUSNESS);
        float bias = switch (primitive) {
            case CLOSE -> MoveStylesTuning.PRESS_BASE + MoveStylesTuning.PRESS_BRAVERY * bold + MoveStylesTuning.PRESS_TENACITY * tenacity;
            case ARC, FLANK -> MoveStylesTuning.ANGLE_BASE - MoveStylesTuning.ANGLE_BRAVERY * bold + MoveStylesTuning.ANGLE_CONCERN * concern;
            case WITHDRAW -> MoveStylesTuning.LETGO_BASE - MoveStylesTuning.LETGO_TENACITY * tenacity;
            case COVER, CREEP, FREEZE -> MoveStylesTuning.HIDE_BASE + MoveStylesTuning.HIDE_CONCERN * concern - MoveStylesTuning.HIDE_BRAVERY * bold;
            case HOLD -> MoveStylesTuning.PRESS_BASE + MoveStylesTuning.STAND_BRAVERY * bold + MoveStylesTuning.STAND_TENACITY * tenacity;
        };
        return Mth.clamp(bias, MoveStylesTuning.PRIOR_MIN, MoveStylesTuning.PRIOR_MAX);
    }

    public static TargetedManeuver build(AnimalHandle handle, Subject subject, Primitive primitive,
                                         double[] band, float speed, float grip, int hand, int dwellTicks) {
        // Every trait reads 0.5 here, so the trait formulas give their midpoints: spring margin 3,
        // hop max 16, arc opening 0.35 and arc extra 3.0.
        return build(handle, subject, primitive, band, speed, grip, hand, dwellTicks, t -> 0.5F);
    }

    public static TargetedManeuver build(AnimalHandle handle, Subject subject, Primitive primitive,
                                         double[] band, float speed, float grip, int hand, int dwellTicks,
                                         Posture.TraitReader traits) {
        return build(handle, subject, primitive, band, speed, grip, hand, dwellTicks, traits, NOT_A_BACK_OFF);
    }

    /**
     * Gives the same ring that build computes, so the runner's withdrawal distance matches the
     * maneuver's band.
     */
    public static double workingRing(AnimalHandle handle, Subject subject, double[] band) {
        double clearance = handle.clearanceTo(subject.girth());
        return ring(band[0] + clearance, band[1] + clearance, handle.bounds().getXsize());
    }

    public static TargetedManeuver build(AnimalHandle handle, Subject subject, Primitive primitive,
                                         double[] band, float speed, float grip, int hand, int dwellTicks,
                                         Posture.TraitReader traits, float backOffFear) {
        double clearance = handle.clearanceTo(subject.girth());
        double min = band[0] + clearance;
        double max = band[1] + clearance;
        double width = handle.bounds().getXsize();
        // Example: band 2..3, clearance 1 and width 1.5 give min 3, max 4 and ring max(4, 4.5) =
        // 4.5.
        double ring = ring(min, max, width);
        boolean backOff = backOffFear >= 0f;
        // A back-off pushes the target out by the fear depth, so ring 4.5 with fear 0.5 gives an
        // opening of 16.5.
        double opening = backOff ? ring + ManeuverTuning.backOffDepth(backOffFear) : ring;
        // Back-off pace scales from half speed at fear 0 to full speed at fear 1, so fear 0.2
        // gives 0.6 × speed.
        float gait = backOff ? speed * Mth.lerp(backOffFear, ManeuverTuning.BACK_OFF_PACE, 1.0F) : speed;
        double springMargin = ManeuverTuning.springMargin(traits.get(Trait.AGGRESSION));
        double withdrawHopMax = ManeuverTuning.withdrawHopMax(traits.get(Trait.NERVOUSNESS));
        double arcOpening = ManeuverTuning.arcRetreatOpeningThreshold(traits.get(Trait.AGGRESSION));
        double arcExtra = ManeuverTuning.arcRetreatDistanceExtra(traits.get(Trait.AGGRESSION));

        if (Ground.airborne(handle)) {
            double pullOut = Math.max(ManeuverTuning.FLIGHT_CLEARANCE, handle.turnRadius(handle.topSpeed(MoveMode.AIR)));
            Armament arms = Arms.of(handle).armament();
            boolean stream = !arms.present() || arms.stream();
            // Example: pullOut 6 and max 5. A streaming or unarmed flier gets max(4, min(6, 3.54))
            // = 4, while any other gets 6 + 5 = 11.
            double standoff = stream
                    ? Math.max(ManeuverTuning.FLIGHT_CLEARANCE, Math.min(pullOut, max / ManeuverTuning.STREAM_PASS_SLANT))
                    : pullOut + max;
            switch (primitive) {
                case CLOSE -> {
                    return new StoopManeuver(subject, min, max, speed, ring, standoff);
                }
                case ARC -> {
                    return new OrbitManeuver(subject, min, max, speed * MoveStylesTuning.ARC_PACE, hand, standoff);
                }
                case FLANK -> {
                    return new AirFlankManeuver(subject, min, max, speed, hand, standoff);
                }
                case WITHDRAW -> {
                    return new BreakManeuver(subject, opening, gait);
                }
                // COVER, CREEP, FREEZE and HOLD have no flying form and fall through to the ground
                // switch.
                default -> {
                }
            }
        }
        return switch (primitive) {
            case CLOSE -> new CloseManeuver(subject, min, max, speed, ring, grip >= THROUGH_GRIP, dwellTicks);
            case ARC -> new ArcManeuver(subject, min, max, speed * MoveStylesTuning.ARC_PACE, hand, arcOpening, arcExtra);
            case FLANK -> new FlankManeuver(subject, min, max, speed);
            case WITHDRAW -> new WithdrawManeuver(subject, opening, gait, withdrawHopMax,
                    !backOff || backOffFear >= ManeuverTuning.BACK_OFF_RUN_FEAR);
            case COVER -> new CoverManeuver(subject, min, max, speed, springMargin);
            case CREEP -> new CreepManeuver(subject, min, max, speed, springMargin);
            // FREEZE and HOLD build the same maneuver and differ only in the boolean flag.
            case FREEZE -> new StillManeuver(subject, dwellTicks, true, springMargin);
            case HOLD -> new StillManeuver(subject, dwellTicks, false, springMargin);
        };
    }

    /**
     * The ring reaches at least one body width past min, and never falls inside max.
     */
    public static double ring(double min, double max, double width) {
        return Math.max(max, min + width);
    }

    public static Medium.Choice medium(AnimalHandle handle, Situation situation, Posture.TraitReader traits,
                                       @Nullable Subject subject, @Nullable Medium.Verdict incumbent,
                                       long heldFor) {
        return medium(handle, situation, traits, subject, incumbent, heldFor, 0f);
    }

    public static Medium.Choice medium(AnimalHandle handle, Situation situation, Posture.TraitReader traits,
                                       @Nullable Subject subject, @Nullable Medium.Verdict incumbent,
                                       long heldFor, float fear) {
        // With no subject the quarry is null. Otherwise it records the air gap below the subject,
        // the subject's height above the animal, their distance, the subject's speed, its closing
        // rate and whether it is over water.
        Medium.Quarry quarry = subject == null ? null
                : new Medium.Quarry(Wings.of(handle).airGapBelow(subject.estimate()),
                subject.estimate().y - handle.bodyPosition().y,
                handle.bodyPosition().distanceTo(subject.estimate()),
                subject.velocity().length(),
                closing(subject.velocity(), subject.estimate(), handle.bodyPosition()),
                Wings.of(handle).overWater(subject.estimate()));
        return Medium.elect(situation, handle.species().movement(), traits, quarry,
                Wings.of(handle).canTakeOff(), handle.currentMode() == MoveMode.WATER,
                handle.topSpeed(MoveMode.GROUND), incumbent, heldFor, mediumDwell(handle),
                Halter.of(handle).freeFor() < 600L, fear);
    }

    /**
     * Projects the velocity onto the line from `from` to `at`. Called with the subject as `from`,
     * a positive value means the subject is approaching. Example: velocity (1,0,0) and line
     * (3,0,4) give 3 / 5 = 0.6. When the two points coincide, the speed is returned instead.
     */
    static double closing(Vec3 velocity, Vec3 from, Vec3 at) {
        Vec3 line = at.subtract(from);
        double length = line.length();
        return length < 1.0e-6 ? velocity.length() : velocity.dot(line) / length;
    }

    /**
     * A medium is held for twice the animal's mode-change time.
     */
    public static long mediumDwell(AnimalHandle handle) {
        return handle.modeChangeTicks() * 2L;
    }
}
