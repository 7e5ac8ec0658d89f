/*
 * Tracks, per courter UUID, how far each courter has climbed one creature's courtship ladder, and
 * prices each courting act as like and familiarity. observe raises the rung while pack membership
 * and familiarity hold, and drops it back to 0 when pack membership is lost; pass is where rungs
 * are added and where the caller's Rite is told. guide keeps or picks a standing ask from the
 * ladder pool through askable and choose. answered marks that ask met, and court pays for an act
 * through the static pay formula while raising the decaying per-act counts. age(long) should be
 * kept current, because count decay and pass timing read it; save and load keep only rungs and
 * open asks.
 */
package net.lannefen.liberanimalium.fauna.know;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.Check;
import net.lannefen.liberanimalium.fauna.api.Checks;
import net.lannefen.liberanimalium.fauna.api.Delivery;
import net.lannefen.liberanimalium.fauna.api.ExpressionKey;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.Ladder;
import net.lannefen.liberanimalium.fauna.api.TamingMatrix;
import net.lannefen.liberanimalium.fauna.api.Valence;
import net.lannefen.liberanimalium.fauna.identity.Temper;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;

public final class Courtship {

    /**
     * Values that rung(courter) can hold: 0 means the courter is not yet accepted, and each pass
     * adds one. Passing 0 reaches FAMILIAR, passing 1 reaches RIDE, and at RIDE a rideable
     * creature still needs bucks to reach 3.
     */
    public static final int ACCEPTED = 0;
    public static final int FAMILIAR = 1;
    public static final int RIDE = 2;

    /**
     * Passes per courter. trim keeps the map near CourtshipTuning.RUNGS entries by evicting the
     * lowest rung.
     */
    private final Map<UUID, Integer> rungs = new HashMap<>();
    /**
     * Running counts toward a per-game target (catches, hits, bucks). Each is removed when its
     * target is reached; games keeps the count of finished tag games.
     */
    private final Map<UUID, Integer> catches = new HashMap<>();
    private final Map<UUID, Integer> games = new HashMap<>();
    private final Map<UUID, Integer> hits = new HashMap<>();
    private final Map<UUID, Integer> bucks = new HashMap<>();
    /**
     * One standing ask per courter, stamped with the rung it was asked at so that asks from an
     * earlier rung are dropped.
     */
    private final Map<UUID, Ask> asks = new HashMap<>();
    /**
     * Accumulators for together(): ticks spent resting beside, and blocks travelled along.
     */
    private final Map<UUID, Integer> rested = new HashMap<>();
    private final Map<UUID, Float> walked = new HashMap<>();
    private final Map<UUID, float[]> had = new HashMap<>();     // counts per Act
    /**
     * Age at which that courter's counts were last decayed; counts() restamps it on every read.
     */
    private final Map<UUID, Long> hadAt = new HashMap<>();
    /**
     * Courters currently tolerated. tolerated() reports only the moment a courter enters this set.
     */
    private final Set<UUID> tolerated = new HashSet<>();

    /**
     * told records whether rite.asks announced the ask; done records whether answered() has
     * matched it.
     */
    private record Ask(int rung, Check check, boolean told, boolean done) {}

    /**
     * Unknown courters read as 0 without creating an entry.
     */
    public int rung(UUID courter) {
        return rungs.getOrDefault(courter, 0);
    }

    /**
     * Counts courters with a rung entry, including explicit 0 entries written by observe or
     * forceRung.
     */
    public int size() {
        return rungs.size();
    }

    public static int length(boolean rideable) {
        // A rideable creature has a third rung: the ride.
        return rideable ? 3 : 2;
    }

    public boolean complete(UUID courter, boolean rideable) {
        return rung(courter) >= length(rideable);
    }

    public int observe(UUID courter, boolean pack, float familiarity, float line,
                       boolean rideable, Rite rite) {
        int length = length(rideable);
        int rung = rung(courter);
        if (rung >= length) {
            return rung;
        }
        if (rung > 0 && !pack) {
            rungs.put(courter, ACCEPTED);
            bucks.remove(courter);
            catches.remove(courter);
            hits.remove(courter);
            rested.remove(courter);
            walked.remove(courter);
            rite.undone(courter);
            return ACCEPTED;
        }
        while (rung < length && rung < RIDE) {
            boolean holds = rung == ACCEPTED ? pack : familiarity >= line;
            if (!holds) {
                break;
            }
            pass(courter, rideable, rite);
            rung = rung(courter);
        }
        return rung;
    }

    /**
     * Drops every trace of the courter from all eleven collections, unlike observe's reset, which
     * keeps asks, games and had counts.
     */
    public void forget(UUID courter) {
        rungs.remove(courter);
        asks.remove(courter);
        bucks.remove(courter);
        catches.remove(courter);
        games.remove(courter);
        hits.remove(courter);
        rested.remove(courter);
        walked.remove(courter);
        had.remove(courter);
        hadAt.remove(courter);
        tolerated.remove(courter);
    }

    /**
     * Returns true only on the call where the courter first enters the set. It returns false for
     * repeated holds, and when holds is false, which also removes the courter.
     */
    public boolean tolerated(UUID courter, boolean holds) {
        if (holds) {
            return tolerated.add(courter);
        }
        tolerated.remove(courter);
        return false;
    }

    /**
     * Returns the act earned this call, or null. Resting beside adds ticks, and 400 ticks yields
     * REST and restarts the count; any call without both flags clears it. Travel along adds
     * blocks, and 32 blocks yields WALK; travelling without along clears it, while not travelling
     * keeps it. Negative inputs add nothing. When REST fires, the walk branch is skipped for that
     * call.
     */
    @Nullable
    public Act together(UUID courter, boolean resting, boolean beside,
                        boolean travelling, boolean along, long ticks, float blocks) {
        if (resting && beside) {
            int companion = rested.merge(courter, (int) Math.max(ticks, 0L), Integer::sum);
            if (companion >= 400) {
                rested.remove(courter);
                return Act.REST;
            }
        } else {
            rested.remove(courter);
        }
        if (travelling && along) {
            float walking = walked.merge(courter, Math.max(0.0F, blocks), Float::sum);
            if (walking >= 32.0F) {
                walked.remove(courter);
                return Act.WALK;
            }
        } else if (travelling) {
            walked.remove(courter);
        }
        return null;
    }

    /**
     * Repetition fraction 1 - HAD_PAY_RETAIN^count, which is 0 for an act never counted. Reading
     * it decays the counts and restamps hadAt through counts().
     */
    public float had(UUID courter, Act act) {
        return 1.0F - (float) Math.pow(CourtshipTuning.HAD_PAY_RETAIN, counts(courter)[act.ordinal()]);
    }

    /**
     * Returns the live per-Act array, created on first use, after halving it once per
     * HAD_HALF_LIFE_TICKS elapsed. For example, two half-lives multiply every count by 0.25. A
     * first read or an age that did not advance applies no decay.
     */
    private float[] counts(UUID courter) {
        float[] counts = had.computeIfAbsent(courter, c -> new float[Act.values().length]);
        long last = hadAt.getOrDefault(courter, age);
        if (age > last) {
            float keep = (float) Math.pow(0.5D, (age - last) / (double) CourtshipTuning.HAD_HALF_LIFE_TICKS);
            for (int i = 0; i < counts.length; i++) {
                counts[i] *= keep;
            }
        }
        hadAt.put(courter, age);
        return counts;
    }

    // The age at which a rung was last completed, so a caller can ask
    // "did I just pass?" without wiring a time source.
    private long lastPassAge = -1L;
    /**
     * Clock for pass timing and count decay; it stays 0 until age(long) is called.
     */
    private long age;

    /** Sets the current age used for pass timing and count decay. */
    public void age(long age) {
        this.age = age;
    }

    /** Did a rung complete within the last {@code ticks}. True only after a pass,
     *  never before any pass (even on the tick the clock is 0). */
    public boolean passedWithin(int ticks) {
        // Example: with a pass at age 100 and ticks 20, age 119 gives true and age 120 gives
        // false.
        return lastPassAge >= 0L && age - lastPassAge < ticks;
    }

    /**
     * The only place a rung is added; observe, forceRung and bucked all pass through it. performed
     * fires with the new rung before completed, and completed fires only once the rung reaches
     * length. trim runs after the write so the newly passed courter is never the one evicted.
     */
    public void pass(UUID courter, boolean rideable, Rite rite) {
        int length = length(rideable);
        int rung = rungs.merge(courter, 1, Integer::sum);
        lastPassAge = age;
        trim(courter);
        rite.performed(courter, rung, length);
        if (rung >= length) {
            rite.completed(courter);
        }
    }

    /**
     * Callbacks for rung changes and asks. Only performed must be supplied, and NONE ignores every
     * callback.
     */
    public interface Rite {
        void performed(UUID courter, int rung, int length);
        default void completed(UUID courter) {}
        default void undone(UUID courter) {}
        default void asks(UUID courter, Check check) {}

        Rite NONE = (courter, rung, length) -> {};
    }

    /**
     * Clamps the target to 0..length and replays passes from scratch, so the rite sees every rung
     * performed. For example, a target of 5 on a non-rideable creature gives two passes and then
     * completed. A target of 0 leaves an explicit 0 entry. Asks and counters are untouched.
     */
    public void forceRung(UUID courter, int target, boolean rideable, Rite rite) {
        int want = net.minecraft.util.Mth.clamp(target, 0, length(rideable));
        rungs.remove(courter);
        for (int i = 0; i < want; i++) {
            pass(courter, rideable, rite);
        }
        if (want == 0) {
            rungs.put(courter, 0);
        }
    }

    /**
     * Returns the check even after it has been answered; done is not consulted.
     */
    @Nullable
    public Check asking(UUID courter) {
        Ask ask = asks.get(courter);
        return ask == null ? null : ask.check();
    }

    /**
     * Same as the full guide, assuming there is quarry to hunt.
     */
    @Nullable
    public Check guide(UUID courter, Ladder pool, Wants wants, float hunger, float wary,
                       Temper temper, boolean rideable, boolean present, Rite rite) {
        return guide(courter, pool, wants, hunger, wary, temper, rideable, present, rite, true);
    }

    /**
     * May return null. A standing ask is kept while it is unanswered, from the current rung and
     * still askable. A situational ask whose desire fell to DESIRE_FLOOR or below is re-chosen,
     * and kept if the re-choice is empty or the same. A kept ask is announced once, on the first
     * present call. A new ask is stored as told only when present, so an absent courter hears it
     * later. When nothing fits, the ask is cleared.
     */
    public Check guide(UUID courter, Ladder pool, Wants wants, float hunger, float wary,
                       Temper temper, boolean rideable, boolean present, Rite rite,
                       boolean quarry) {
        int rung = rung(courter);
        List<Check> list = askable(pool, rung, rideable);
        Ask ask = asks.get(courter);
        if (ask != null && !ask.done() && ask.rung() == rung && list.contains(ask.check())) {
            // Keep the standing ask unless it is situational and its desire has
            // lapsed; then re-choose, keeping it if nothing else wins.
            Act asked = actOf(ask.check());
            boolean lapsed = asked != null && asked.situational()
                    && desire(asked, wants, hunger, wary, quarry) <= CourtshipTuning.DESIRE_FLOOR;
            Check instead = lapsed ? choose(list, wants, hunger, wary, temper, counts(courter), quarry) : null;
            if (instead == null || instead == ask.check()) {
                if (present && !ask.told()) {
                    asks.put(courter, new Ask(rung, ask.check(), true, false));
                    rite.asks(courter, ask.check());
                }
                return ask.check();
            }
            // else: fall through and re-ask `instead`
        }
        Check next = choose(list, wants, hunger, wary, temper, counts(courter), quarry);
        if (next == null) {
            asks.remove(courter);
            return null;
        }
        asks.put(courter, new Ask(rung, next, present, false));
        if (present) {
            rite.asks(courter, next);
        }
        return next;
    }

    /**
     * Marks the standing ask done only when the act matches its check, which lets the next guide
     * call choose afresh. A RODEO ask maps to no act, so it never matches.
     */
    public boolean answered(UUID courter, Act act) {
        Ask ask = asks.get(courter);
        if (ask == null || ask.done() || actOf(ask.check()) != act) {
            return false;
        }
        asks.put(courter, new Ask(ask.rung(), ask.check(), ask.told(), true));
        return true;
    }

    /**
     * Filters the pool by rung, keeping pool order. Rung 0 admits approach, feeding, hunting
     * together and gifts. Rung 1 admits everything except approach, rodeo and defend. Rung 2 is
     * only below length when rideable, and admits rodeo alone. The list is empty once the climb is
     * complete.
     */
    public static List<Check> askable(Ladder pool, int rung, boolean rideable) {
        List<Check> out = new ArrayList<>();
        if (rung >= length(rideable)) {
            return out;
        }
        for (Ladder.StageDef stage : pool.stages()) {
            Check.Engagement engages = stage.check().engages();
            boolean fits = switch (rung) {
                case ACCEPTED -> engages == Check.Engagement.APPROACH
                        || engages == Check.Engagement.FEEDING
                        || engages == Check.Engagement.HUNT_TOGETHER
                        || engages == Check.Engagement.GIFT;
                case FAMILIAR -> engages != Check.Engagement.APPROACH
                        && engages != Check.Engagement.RODEO
                        && engages != Check.Engagement.DEFEND;
                default -> engages == Check.Engagement.RODEO;
            };
            if (fits) {
                out.add(stage.check());
            }
        }
        return out;
    }

    /**
     * Returns the highest scorer, or null for an empty list; ties keep the earlier check because
     * the comparison is strict. A check with no act (rodeo) scores 1. Zero desire scores 0.001 and
     * small desire is floored at 0.1, so unwanted acts still win when nothing else is available.
     * Example: TAG with desire 0.5 and given count 1 scores 0.5 × weight × 0.35.
     */
    @Nullable
    static Check choose(List<Check> list, Wants wants, float hunger, float wary,
                        Temper temper, float[] given, boolean quarry) {
        Check best = null;
        float most = -1.0F;
        for (Check check : list) {
            Act act = actOf(check);
            float want = act == null ? 1.0F : desire(act, wants, hunger, wary, quarry);
            // Score by desire, the temper's receptivity weight, and how often
            // the act was already given.
            float score = act == null ? 1.0F
                    : (want > 0.0F ? Math.max(want, 0.1F) : 0.001F)
                        * weight(receptivity(act, temper))
                        * (float) Math.pow(0.35F, given[act.ordinal()]);
            if (score > most) {
                most = score;
                best = check;
            }
        }
        return best;
    }

    /**
     * Assumes quarry is present.
     */
    public static float desire(Act act, Wants wants, float hunger, float wary) {
        return desire(act, wants, hunger, wary, true);
    }

    /**
     * Maps the creature's state to a desire in 0..1. DEFEND is always 0, REST is 1 only when
     * tired, and WALK is 1 when restless and otherwise follows boredom.
     */
    public static float desire(Act act, Wants wants, float hunger, float wary, boolean quarry) {
        float f = switch (act) {
            case MEAL, PREY -> hunger;
            case DEFEND -> 0.0F;
            case HEED -> wary;
            case TOUCH -> wants.company();
            case TAG, SPAR -> wants.boredom();
            case REST -> wants.want() == Wants.Want.TIRED ? 1.0F : 0.0F;
            case WALK -> wants.want() == Wants.Want.RESTLESS ? 1.0F : wants.boredom();
            // Hunting together is only wanted when there is quarry.
            case HUNT_TOGETHER -> quarry ? hunger : 0.0F;
            case GIFT -> wants.boredom();
            default -> throw new MatchException(null, null);
        };
        return net.minecraft.util.Mth.clamp(f, 0.0F, 1.0F);
    }

    /**
     * True from rung 1 on, that is, once accepted.
     */
    public boolean playing(UUID courter) {
        return rung(courter) >= FAMILIAR;
    }

    public boolean atMount(UUID courter, boolean rideable) {
        return rideable && rung(courter) == RIDE;
    }

    /**
     * Counts a catch and returns true on the catch that reaches the target, with the target
     * floored at 1. It then resets the counter and adds one finished game. Example: with target 3,
     * calls one and two return false and call three returns true.
     */
    public boolean caught(UUID courter, int target) {
        int landed = catches.merge(courter, 1, Integer::sum);
        if (landed < Math.max(1, target)) {
            return false;
        }
        catches.remove(courter);
        games.merge(courter, 1, Integer::sum);
        return true;
    }

    public int catchesBy(UUID courter) {
        return catches.getOrDefault(courter, 0);
    }

    public int gamesBy(UUID courter) {
        return games.getOrDefault(courter, 0);
    }

    /**
     * Same counting as caught, but no game tally is kept.
     */
    public boolean sparred(UUID courter, int target) {
        int landed = hits.merge(courter, 1, Integer::sum);
        if (landed < Math.max(1, target)) {
            return false;
        }
        hits.remove(courter);
        return true;
    }

    public int hitsBy(UUID courter) {
        return hits.getOrDefault(courter, 0);
    }

    /**
     * Bucks count only while a rideable creature sits on the RIDE rung. Reaching the target passes
     * that rung, which completes the climb.
     */
    public boolean bucked(UUID courter, int target, boolean rideable, Rite rite) {
        if (!atMount(courter, rideable)) {
            return false;
        }
        int landed = bucks.merge(courter, 1, Integer::sum);
        if (landed < Math.max(1, target)) {
            return false;
        }
        bucks.remove(courter);
        pass(courter, rideable, rite);
        return true;
    }

    /**
     * Keeps buck progress only for the current rider; a null rider clears all of it.
     */
    public void ridingOnly(@Nullable UUID rider) {
        if (bucks.isEmpty()) {
            return;
        }
        if (rider == null) {
            bucks.clear();
            return;
        }
        bucks.keySet().removeIf(id -> !id.equals(rider));
    }

    public int bucksBy(UUID courter) {
        return bucks.getOrDefault(courter, 0);
    }

    /**
     * Precedence matters. Play overrides everything, a hated groom comes next, then a missing,
     * unfit or non-touch stage declines. A touch shows HOLDING until holdTicks and CHECK after
     * that.
     */
    public static TouchFace faceOf(@Nullable Valence groom, @Nullable Ladder.StageDef stage,
                                   boolean fits, int heldTicks, boolean playing) {
        if (playing) {
            return TouchFace.CATCH;
        }
        if (groom == Valence.HATES) {
            return TouchFace.INTRUSION;
        }
        if (stage == null || !fits || stage.check().engages() != Check.Engagement.TOUCH) {
            return TouchFace.DECLINE;
        }
        if (heldTicks < stage.holdTicks()) {
            return TouchFace.HOLDING;
        }
        return TouchFace.CHECK;
    }

    public enum TouchFace {
        INTRUSION, DECLINE, HOLDING, CHECK, CATCH
    }

    /**
     * liking picks the pay channel. Liking acts pay like, plus familiarity once accepted; the
     * other acts pay only familiarity and only once accepted. base is the per-unit pay before any
     * scaling.
     */
    public enum Act {
        MEAL(true, 0.102F), PREY(true, 0.102F), DEFEND(true, 0.10F), HEED(true, 0.06F),
        TOUCH(false, 0.183F), TAG(false, 0.228F), SPAR(false, 0.274F),
        // Counted in `together`: rest while beside, walk while moving along.
        REST(false, 0.183F), WALK(false, 0.228F),
        HUNT_TOGETHER(true, 0.10F),
        GIFT(true, 0.102F);

        private final boolean liking;
        private final float base;

        Act(boolean liking, float base) {
            this.liking = liking;
            this.base = base;
        }

        /**
         * The acts whose standing ask guide may replace once desire lapses.
         */
        public boolean situational() {
            return this == REST || this == WALK || this == HUNT_TOGETHER;
        }

        public boolean liking() {
            return liking;
        }

        public float base() {
            return base;
        }
    }

    /**
     * Like and familiarity deltas for one act; asked tells shown() whether a standing ask was met.
     */
    public record Pay(float like, float familiarity, boolean asked) {

        public static final Pay NOTHING = new Pay(0.0F, 0.0F, false);

        /**
         * Shows nothing when the total pay is zero or less. Otherwise it shows an accept or
         * decline body expression, and for answered asks it also tells the halter.
         */
        public void shown(Halter halter, UUID courter, Consumer<ExpressionKey> moment) {
            if (like + familiarity <= 0.0F) {
                return;
            }
            moment.accept(ExpressionKey.body(asked
                    ? ExpressionKey.Body.TOUCH_ACCEPT
                    : ExpressionKey.Body.TOUCH_DECLINE));
            if (asked) {
                halter.tellAskAnswered(courter);
            }
        }
    }

    /**
     * Feeding splits into PREY or MEAL by whether prey delivery is allowed. RODEO has no act, so
     * it carries no desire and no pay.
     */
    @Nullable
    public static Act actOf(Check check) {
        return switch (check.engages()) {
            case APPROACH -> Act.HEED;
            case FEEDING -> check.fedBy().contains(Delivery.PREY) ? Act.PREY : Act.MEAL;
            case TOUCH -> Act.TOUCH;
            case TAG -> Act.TAG;
            case SPAR -> Act.SPAR;
            case DEFEND -> Act.DEFEND;
            case RODEO -> null;
            case REST -> Act.REST;
            case WALK -> Act.WALK;
            case HUNT_TOGETHER -> Act.HUNT_TOGETHER;
            case GIFT -> Act.GIFT;
            default -> throw new MatchException(null, null);
        };
    }

    /**
     * If the act answers the standing ask, want becomes 1 and asked becomes true, and the ask is
     * marked done as a side effect. Otherwise only DEFEND keeps the caller's want and asked.
     * Counts rise by units clamped to 0..1 only when something was paid, and after had was read,
     * so a failed attempt does not count as repetition. social.courted is told even of zero pay.
     */
    public Pay court(SocialBook social, UUID courter, Act act, float units, Temper temper,
                     Wants wants, float want, boolean asked) {
        if (answered(courter, act)) {
            want = 1.0F;
            asked = true;
        } else if (act != Act.DEFEND) {
            want = 0.0F;
            asked = false;
        }
        SocialBook.Opinion opinion = social.of(courter);
        // `playing(courter)` (rung 1+) is the acceptance check.
        Pay pay = pay(act, units, temper, want, asked, had(courter, act), opinion.fear(),
                opinion, playing(courter));
        if (pay.like() + pay.familiarity() > 0.0F) {
            counts(courter)[act.ordinal()] += Mth.clamp(units, 0.0F, 1.0F);
        }
        social.courted(courter, pay.like(), pay.familiarity());
        return pay;
    }

    /**
     * Clamped to 0..1. Example for MEAL: sympathy 0.8 and aggression 0.2 give (0.8 + 1 - 0.2) / 2
     * = 0.8.
     */
    public static float receptivity(Act act, Temper temper) {
        float f = switch (act) {
            case MEAL -> (temper.get(Trait.SYMPATHY) + 1.0F - temper.get(Trait.AGGRESSION))/2.0F;
            case PREY -> temper.get(Trait.AGGRESSION);
            case DEFEND -> 1.0F - temper.get(Trait.BRAVERY);
            case HEED -> (temper.get(Trait.DOMINANCE) + temper.get(Trait.NERVOUSNESS))/2.0F;
            case TOUCH -> temper.get(Trait.SYMPATHY);
            case TAG -> temper.get(Trait.ENERGY);
            case SPAR -> (temper.get(Trait.DOMINANCE) + temper.get(Trait.AGGRESSION))/2.0F;
            // A sympathetic, calm animal rests beside you most readily.
            case REST -> (temper.get(Trait.SYMPATHY) + 1.0F - temper.get(Trait.NERVOUSNESS)) / 2.0F;
            case WALK -> temper.get(Trait.ENERGY);
            case HUNT_TOGETHER -> temper.get(Trait.AGGRESSION);
            case GIFT -> (temper.get(Trait.ENERGY) + temper.get(Trait.SYMPATHY)) / 2.0F;
            default -> throw new MatchException(null, null);
        };
        return Mth.clamp(f, 0.0F, 1.0F);
    }

    /**
     * Which acts satisfy which want; any other want is satisfied by none.
     */
    public static boolean answers(Wants.Want want, Act act) {
        return switch (want) {
            case HUNGRY -> act == Act.MEAL || act == Act.PREY;
            case PLAYFUL -> act == Act.TAG || act == Act.SPAR;
            case LONELY -> act == Act.TOUCH;
            case THREATENED -> act == Act.DEFEND;
            default -> false;
        };
    }

    /**
     * Interpolates from WEIGHT_LO at receptivity 0 to WEIGHT_HI at 1.
     */
    public static float weight(float receptivity) {
        return net.minecraft.util.Mth.lerp(Mth.clamp(receptivity, 0.0F, 1.0F), CourtshipTuning.WEIGHT_LO, CourtshipTuning.WEIGHT_HI);
    }

    public static boolean asked(float want) {
        return want >= CourtshipTuning.ASK_LINE;
    }

    /**
     * The bar scales with calm. Energy 1 makes the bar 0, so any boredom asks, while energy 0
     * needs boredom of at least PLAY_ASK.
     */
    public static boolean asksToPlay(float boredom, Temper temper) {
        return boredom >= CourtshipTuning.PLAY_ASK * (1.0F - temper.get(Trait.ENERGY));
    }

    /**
     * Hunger only scales the craving. At hunger 0 the result is craving × (1 - HUNGER_SHARE), and
     * at hunger 1 it is the full craving.
     */
    public static float beg(float craving, float hunger) {
        float h = Mth.clamp(hunger, 0.0F, 1.0F);
        return Mth.clamp(craving, 0.0F, 1.0F) * ((1.0F - CourtshipTuning.HUNGER_SHARE) + CourtshipTuning.HUNGER_SHARE * h);
    }

    /**
     * A missing row, or a valence that is neither liked nor disliked, gives 0.66.
     */
    public static float preyCraving(TamingMatrix matrix) {
        Valence row = matrix.act("live_prey");
        if (row == null) {
            return 0.66F;
        }
        return switch (row) {
            case CRAVES, LIKES -> 1.0F;
            case DISLIKES, HATES -> 0.0F;
            default -> 0.66F;
        };
    }

    // Pays like and familiarity for an act, scaled by temper, want, repetition
    // (`had`) and fear, and diminished as the opinion already stands.
    public static Pay pay(Act act, float units, Temper temper,
                          float want, boolean asked, float had, float fear,
                          SocialBook.Opinion opinion, boolean accepted) {
        // The ask factor is 1 at full want and 0.5 at zero want, and it shrinks by the repetition
        // fraction. Example: TOUCH (base 0.183, pace 0.33) when accepted, with units 1, weight 1,
        // want 1, had 0 and no fear, pays 0.0604 familiarity. At familiarity 1, dim cuts that to a
        // quarter.
        if (units <= 0.0F) {
            return Pay.NOTHING;
        }
        // A non-liking act pays nothing until the courter is accepted.
        if (!act.liking() && !accepted) {
            return Pay.NOTHING;
        }
        float w = weight(receptivity(act, temper));
        float ask = (0.5F + 0.5F * Mth.clamp(want, 0.0F, 1.0F))
                * (1.0F - Mth.clamp(had, 0.0F, 1.0F));
        float pace = act.liking() ? 1.0F : 0.33F;
        float paid = act.base() * pace * units * w * ask * damp(fear);
        if (!act.liking()) {
            // Non-liking acts pay familiarity only.
            return new Pay(0.0F, paid * dim(opinion.familiarity()), asked);
        }
        // Liking acts pay like; familiarity only once accepted.
        float familiarity = accepted ? paid * CourtshipTuning.LIKE_FAMILIARITY * dim(opinion.familiarity()) : 0.0F;
        return new Pay(paid * dim(opinion.like()), familiarity, asked);
    }

    /**
     * Familiarity per minute is familiarityLine / companyMinutes, so an unafraid creature that is
     * not following reaches its line after companyMinutes minutes; following doubles the rate.
     * Like is capped at the gap up to packLine and never goes negative. asked is always true.
     */
    public static Pay company(float minutes, boolean following, Temper temper,
                              float fear, SocialBook.Opinion opinion, float packLine) {
        if (minutes <= 0.0F) {
            return Pay.NOTHING;
        }
        float scale = damp(fear) * (following ? 2.0F : 1.0F);
        float familiarity = familiarityLine(temper) / companyMinutes(temper)
                * minutes * scale;
        // Like from company grows with familiarity and never lifts like past `packLine`.
        float known = Mth.clamp(opinion.familiarity() + familiarity, 0.0F, 1.0F);
        float like = Math.min(Math.max(0.0F, packLine - opinion.like()),
                CourtshipTuning.WARM_PER_FAMILIARITY * known * scale * minutes);
        return new Pay(like, familiarity, true);
    }

    /**
     * More comfort moves the minutes toward COMPANY_MINUTES_ALOOF.
     */
    public static float companyMinutes(Temper temper) {
        return net.minecraft.util.Mth.lerp(comfort(temper), CourtshipTuning.COMPANY_MINUTES_MILD, CourtshipTuning.COMPANY_MINUTES_ALOOF);
    }

    /**
     * Example: fear 0.25 keeps 0.75 of the pay.
     */
    public static float damp(float fear) {
        return 1.0F - Mth.clamp(fear, 0.0F, 1.0F);
    }

    // Diminishing returns: full pay at 0, a quarter at 1.
    static float dim(float value) {
        // Example: a value of 0.5 keeps 0.625 of the pay.
        return net.minecraft.util.Mth.lerp(Mth.clamp(value, 0.0F, 1.0F), 1.0F, 0.25F);
    }

    public static float comfort(Temper temper) {
        return comfort(temper.get(Trait.DOMINANCE), temper.get(Trait.NERVOUSNESS),
                temper.get(Trait.SYMPATHY));
    }

    /**
     * Sums dominance, nervousness and lack of sympathy, divides by COMFORT_AXES, and clamps to
     * 0..1.
     */
    public static float comfort(float dominance, float nervousness, float sympathy) {
        return Mth.clamp((dominance + nervousness + 1.0F - sympathy) / CourtshipTuning.COMFORT_AXES, 0.0F, 1.0F);
    }

    public static float familiarityLine(Temper temper) {
        return familiarityLine(comfort(temper));
    }

    public static float familiarityLine(float comfort) {
        // Interpolates by comfort, then clamps the result into the FAMILIAR_LINE_MIN to
        // FAMILIAR_LINE_MAX range.
        return Mth.clamp(
                net.minecraft.util.Mth.lerp(Mth.clamp(comfort, 0.0F, 1.0F), CourtshipTuning.FAMILIAR_LINE_LO, CourtshipTuning.FAMILIAR_LINE_HI),
                CourtshipTuning.FAMILIAR_LINE_MIN, CourtshipTuning.FAMILIAR_LINE_MAX);
    }

    public static int catchTarget(Temper temper) {
        return catchTarget(temper.get(Trait.ENERGY), temper.get(Trait.NERVOUSNESS));
    }

    public static int catchTarget(float energy, float nervousness) {
        // Example: t 0.5 gives floor(1.5) = 1, so the target is TAG_CATCHES_MIN +
        // min(TAG_CATCHES_SPREAD, 1).
        float t = net.minecraft.util.Mth.clamp((energy + nervousness) / CourtshipTuning.TAG_AXES, 0.0F, 1.0F);
        return CourtshipTuning.TAG_CATCHES_MIN + Math.min(CourtshipTuning.TAG_CATCHES_SPREAD, (int) Math.floor(t * 3.0F));
    }

    public static int sparTarget(Temper temper) {
        return sparTarget(temper.get(Trait.AGGRESSION), temper.get(Trait.DOMINANCE));
    }

    public static int sparTarget(float aggression, float dominance) {
        // Example: aggression 0.6 and dominance 0.8 give t 0.7 and floor(2.8) = 2 extra hits,
        // capped by SPAR_HITS_SPREAD.
        float t = net.minecraft.util.Mth.clamp((aggression + dominance) / 2.0F, 0.0F, 1.0F);
        return CourtshipTuning.SPAR_HITS_MIN + Math.min(CourtshipTuning.SPAR_HITS_SPREAD, (int) Math.floor(t * 4.0F));
    }

    // Bolder animals take more bucks before the ride is earned.
    public static int buckTarget(Temper temper) {
        return buckTarget(temper.get(Trait.AGGRESSION), temper.get(Trait.DOMINANCE));
    }

    public static int buckTarget(float aggression, float dominance) {
        float t = net.minecraft.util.Mth.clamp((aggression + dominance) / 2.0F, 0.0F, 1.0F);
        // Ranges from 1 to 6. Example: t 0.5 gives 1 + 3 = 4, and t 1 gives 1 + min(5, 6) = 6.
        return 1 + Math.min(5, (int) Math.floor(t * 6.0F));
    }

    public static float rungRelief(int rung, int length) {
        // Rung 0 gives no relief, rung 1 gives RUNG_RELIEF_FIRST and rung length gives
        // RUNG_RELIEF_LAST. Example: length 3 at rung 2 gives t 0.5, the midpoint.
        if (rung <= 0) {
            return 0.0F;
        }
        float t = length <= 1 ? 1.0F : (float) (rung - 1) / (length - 1);
        return net.minecraft.util.Mth.lerp(Mth.clamp(t, 0.0F, 1.0F), CourtshipTuning.RUNG_RELIEF_FIRST, CourtshipTuning.RUNG_RELIEF_LAST);
    }

    public float reliefFor(UUID courter, boolean rideable) {
        return rungRelief(rung(courter), length(rideable));
    }

    /**
     * Evicts one lowest-rung entry other than the one just written, once the map exceeds RUNGS.
     * Ties go to whichever entry the HashMap yields first. Only the rung is dropped; the other
     * maps keep that courter's data.
     */
    private void trim(UUID justWritten) {
        if (rungs.size() <= CourtshipTuning.RUNGS) {
            return;
        }
        UUID lowest = null;
        int least = Integer.MAX_VALUE;
        for (Map.Entry<UUID, Integer> entry : rungs.entrySet()) {
            if (entry.getKey().equals(justWritten) || entry.getValue() >= least) {
                continue;
            }
            least = entry.getValue();
            lowest = entry.getKey();
        }
        if (lowest != null) {
            rungs.remove(lowest);
        }
    }

    private static final String KEY = "Climb";

    /**
     * One row per courter with a rung or an ask. The ask id is written only while the ask is open
     * and on the current rung. Counters, games, had counts and tolerance are not saved.
     */
    public void save(CompoundTag tag) {
        ListTag list = new ListTag();
        Set<UUID> pairs = new LinkedHashSet<>(rungs.keySet());
        pairs.addAll(asks.keySet());
        for (UUID courter : pairs) {
            CompoundTag row = new CompoundTag();
            row.putUUID("Id", courter);
            row.putInt("R", rung(courter));
            Ask ask = asks.get(courter);
            if (ask != null && !ask.done() && ask.rung() == rung(courter)) {
                row.putString("A", ask.check().id());
            }
            list.add(row);
        }
        tag.put(KEY, list);
    }

    /**
     * Clears only rungs and asks, and clamps negative rungs to 0. A row at rung 0 that carries an
     * ask stores only the ask. Loaded asks are untold, so guide announces them again; an id that
     * Checks.byId cannot resolve leaves no ask.
     */
    public void load(CompoundTag tag) {
        rungs.clear();
        asks.clear();
        ListTag list = tag.getList(KEY, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag row = list.getCompound(i);
            if (!row.hasUUID("Id")) {
                continue;
            }
            UUID id = row.getUUID("Id");
            int rung = Math.max(ACCEPTED, row.getInt("R"));
            if (rung > ACCEPTED || !row.contains("A")) {
                rungs.put(id, rung);
            }
            Checks.byId(row.getString("A")).ifPresent(check ->
                    asks.put(id, new Ask(rung, check, false, false)));
        }
    }
}
