package net.lannefen.liberanimalium.fauna.know;

import java.util.ArrayList;
import java.util.EnumSet;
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

/**
 * The rungs a relationship climbs, per courter: accepted, familiar and, for rideable animals, the mount. Also keeps
 * what each courter is currently asked to do and how much of each act the animal has recently had.
 */
public final class Courtship {

    /**
     * The NBT key the list is saved under. Changing it loses saved climbs.
     */
    private static final String KEY = "Climb";

    private final Map<UUID, Integer> rungs = new HashMap<>();
    // Catches landed in the current game of tag, per courter.
    private final Map<UUID, Integer> catches = new HashMap<>();
    // Finished games of tag, per courter.
    private final Map<UUID, Integer> games = new HashMap<>();
    // Hits landed in the current spar, per courter.
    private final Map<UUID, Integer> hits = new HashMap<>();
    // Bucks landed toward the mount rung, per courter.
    private final Map<UUID, Integer> bucks = new HashMap<>();
    // What each courter was last asked to do.
    private final Map<UUID, Ask> asks = new HashMap<>();
    // Company accruals by courter: [0] ticks paid, [1] ticks spent away while aloft.
    private final Map<UUID, int[]> company = new HashMap<>();
    // Fractional progress of company acts toward a whole count.
    private final Map<UUID, float[]> banked = new HashMap<>();
    // Ticks spent close by, per courter.
    private final Map<UUID, Integer> closed = new HashMap<>();
    // Acts currently read as saturated, per courter; entered at the high mark, left at the low one.
    private final Map<UUID, EnumSet<Act>> full = new HashMap<>();
    // Decaying counts of acts received, per courter, and the age they were last decayed at.
    private final Map<UUID, float[]> had = new HashMap<>();
    private final Map<UUID, Long> hadAt = new HashMap<>();
    // Decaying counts of asks that were left unanswered, per courter.
    private final Map<UUID, float[]> ignored = new HashMap<>();
    private final Set<UUID> tolerated = new HashSet<>();
    /**
     * The only session set that is saved.
     */
    private final Set<UUID> touched = new HashSet<>();

    /** What a courter was last asked at a rung. */
    private record Ask(int rung, Check check, boolean told, boolean done, long since) {
    }

    /** First rung — accepted into the pack. */
    public static final int ACCEPTED = 0;
    /** Second rung — familiar. */
    public static final int FAMILIAR = 1;
    /** The mount rung — only for rideable animals. */
    public static final int RIDE = 2;

    public int rung(UUID courter) {
        // A courter with no entry reads as the first rung.
        return this.rungs.getOrDefault(courter, ACCEPTED);
    }

    /** Distinct courters with a recorded rung. */
    public int size() {
        return this.rungs.size();
    }

    /** How high the ladder goes. */
    public static int length(boolean rideable) {
        // A rideable animal has 3 rungs (0 to 2) and any other animal has 2. Completion is one
        // past the top index.
        return rideable ? RIDE + 1 : FAMILIAR + 1;
    }

    public boolean complete(UUID courter, boolean rideable) {
        // For example, a non-rideable courter is complete at rung 2, and a rideable one only at
        // rung 3.
        return this.rung(courter) >= Courtship.length(rideable);
    }

    /**
     * Climbs whatever rungs currently hold, or drops back to the first one when the courter has left the pack.
     *
     * @return The rung now held.
     */
    public int observe(UUID courter, boolean pack, float familiarity, float line, boolean steed, Rite rite) {
        final int target = Courtship.length(steed);
        int rung = this.rung(courter);
        if (rung >= target) {
            return rung;
        }
        // Leaving the pack above the first rung undoes the climb and the tag, spar, buck and
        // company progress. Finished games, asks and act counts stay.
        if (rung > ACCEPTED && !pack) {
            this.rungs.put(courter, ACCEPTED);
            this.bucks.remove(courter);
            this.catches.remove(courter);
            this.hits.remove(courter);
            this.company.remove(courter);
            rite.undone(courter);
            return ACCEPTED;
        }
        // This loop never climbs past RIDE. A non-rideable courter completes by passing FAMILIAR
        // here, but a rideable one stops at the mount rung, and only bucked can climb that last
        // rung.
        while (rung < target && rung < RIDE) {
            // From ACCEPTED the climb needs only the pack. From FAMILIAR it needs familiarity to reach
            // the line. Each pass rereads the rung, so one call can climb twice.
            final boolean reached = rung == ACCEPTED ? pack : familiarity >= line;
            if (!reached) {
                break;
            }
            this.pass(courter, steed, rite);
            rung = this.rung(courter);
        }
        return rung;
    }

    public void forget(UUID courter) {
        this.rungs.remove(courter);
        this.asks.remove(courter);
        this.bucks.remove(courter);
        this.catches.remove(courter);
        this.games.remove(courter);
        this.hits.remove(courter);
        this.company.remove(courter);
        this.banked.remove(courter);
        this.closed.remove(courter);
        this.full.remove(courter);
        this.had.remove(courter);
        this.hadAt.remove(courter);
        this.ignored.remove(courter);
        this.tolerated.remove(courter);
        // Every per-courter map and set must be cleared here, so new state needs a line.
        this.touched.remove(courter);
    }

    public boolean touched(UUID courter) {
        return this.touched.contains(courter);
    }

    public void touch(UUID courter) {
        this.touched.add(courter);
    }

    /** Whether this stage is an empty-handed, standing touch. */
    public static boolean handOut(@Nullable Ladder.StageDef stage) {
        return stage != null
                && stage.check().engages() == Check.Engagement.TOUCH
                && stage.item() == null
                && !stage.crouched();
    }

    /**
     * @return Whether the grant came fresh this call.
     */
    public boolean tolerated(UUID courter, boolean faithful) {
        if (faithful) {
            // The grant is fresh only on the first faithful call after a revoke, and later
            // faithful calls return false.
            return this.tolerated.add(courter);
        }
        this.tolerated.remove(courter);
        return false;
    }

    /** Company ticks paid out by {@link #together}, and whether they completed the ask. */
    public record Kept(int ticks, boolean answers) {
        public static final Kept NOTHING = new Kept(0, false);
    }

    /**
     * Credits time spent together. Time away while aloft is held and paid once the courter is near again; an asked
     * company act is answered after 1200 ticks.
     */
    public Kept together(UUID courter, Act act, boolean reach, boolean moved, long step) {
        final int since = (int) Math.max(0L, step);
        if (!this.asks(courter, act)) {
            this.company.remove(courter);
            // With no company ask standing, nothing accrues. Time within reach is still returned
            // as ticks, but it never answers.
            return reach && since > 0 ? new Kept(since, false) : Kept.NOTHING;
        }
        final int[] acc = this.company.computeIfAbsent(courter, c -> new int[2]);
        if (!reach) {
            // Away time is held only while moving. Time spent away while standing still is never
            // paid.
            if (moved) {
                acc[1] += since;
            }
            return Kept.NOTHING;
        }
        // Paid time is capped at what the ask still needs, and any held time beyond that is
        // dropped. For example, with 1100 paid, 300 held and a step of 20, this pays 100 and
        // completes the ask.
        final int paid = Math.min(since + acc[1], CourtshipTuning.COMPANY_TICKS - acc[0]);
        acc[0] += paid;
        acc[1] = 0;
        final boolean held = acc[0] >= CourtshipTuning.COMPANY_TICKS;
        if (held) {
            this.company.remove(courter);
        }
        return new Kept(paid, held);
    }

    private boolean asks(UUID courter, Act act) {
        final Ask ask = this.asks.get(courter);
        return ask != null && !ask.done() && Courtship.sameAct(Courtship.actOf(ask.check()), act);
    }

    // Partial results bank and only move into the counts as whole units.
    private void bank(UUID courter, Act act, float fill) {
        final float[] bank = this.banked.computeIfAbsent(courter, c -> new float[Act.values().length]);
        // Company acts bank fractional progress. Three fills of 0.4 make 1.2, which moves one
        // whole count in and leaves 0.2 banked. The bank itself never decays.
        bank[act.slot()] += Mth.clamp(fill, 0.0F, 1.0F);
        while (bank[act.slot()] >= 1.0F) {
            this.counts(courter)[act.slot()]++;
            bank[act.slot()]--;
        }
    }

    /**
     * Tallies ticks spent close by.
     *
     * @return Whether 100 ticks have accumulated; the tally then starts over.
     */
    public boolean approached(UUID courter, long step) {
        // Ticks past 100 are not carried over. For example, 90 then 30 returns true and the next
        // tally starts at 0.
        final int near = this.closed.merge(courter, (int) Math.max(step, 0L), Integer::sum);
        if (near < CourtshipTuning.CAREFUL_TICKS) {
            return false;
        }
        this.closed.remove(courter);
        return true;
    }

    /** Whether this act is saturated, entering at 0.8 and leaving below 0.35 so the state does not flicker. */
    public boolean sated(UUID courter, Act act) {
        final float had = this.had(courter, act);
        final EnumSet<Act> full = this.full.computeIfAbsent(courter, c -> EnumSet.noneOf(Act.class));
        // Since had is 1 - 0.65^count, entering at 0.8 means a count of about 3.74 or more.
        // Leaving below 0.35 means a count under 1. A count between the two keeps whatever state
        // was last recorded.
        if (had >= CourtshipTuning.SATED_HAD) {
            full.add(act);
        } else if (had < CourtshipTuning.SATED_CLEAR) {
            full.remove(act);
        }
        return full.contains(act);
    }

    /** How much of an act this courter has recently given, from 0 toward 1. */
    public float had(UUID courter, Act act) {
        // Worked numbers: count 0 gives 0, count 1 gives 0.35, count 2 gives 0.5775, and count
        // 3.74 gives about 0.8. Reading this also decays the counts through counts().
        return 1.0F - (float) Math.pow(CourtshipTuning.HAD_PAY_RETAIN, this.counts(courter)[act.slot()]);
    }

    // Counts halve every 1200 ticks of age.
    private float[] counts(UUID courter) {
        final float[] counts = this.had.computeIfAbsent(
                courter, c -> new float[Act.values().length]);
        // A courter's first read has no stamp yet, so nothing decays. Age must be set through
        // age() before reading, or decay uses a stale age.
        final long last = this.hadAt.getOrDefault(courter, this.age);
        if (this.age > last) {
            // Decay is exponential in elapsed age. For example, 2400 ticks keep 0.25 of each
            // count, and ignored asks decay by the same factor.
            final float keep = (float) Math.pow(0.5D, (this.age - last) / (double) CourtshipTuning.HAD_HALF_LIFE_TICKS);
            final float[] seen = this.ignored(courter);
            for (int i = 0; i < counts.length; i++) {
                counts[i] *= keep;
                seen[i] *= keep;
            }
        }
        // Every read stamps the current age, so decay is applied once per age step and never
        // twice.
        this.hadAt.put(courter, this.age);
        return counts;
    }

    private float[] ignored(UUID courter) {
        return this.ignored.computeIfAbsent(courter, c -> new float[Act.values().length]);
    }

    /** Acts received plus asks left unanswered, per slot. */
    private float[] endowed(UUID courter) {
        // The clone keeps the ignored tallies out of the received counts.
        final float[] given = this.counts(courter).clone();
        final float[] seen = this.ignored(courter);
        for (int i = 0; i < given.length; i++) {
            given[i] += seen[i];
        }
        return given;
    }

    /**
     * -1 means no climb has happened yet.
     */
    private long lastPassAge = -1L;
    private long age;

    public void age(long age) {
        this.age = age;
    }

    public boolean passedWithin(int window) {
        // -1 means no climb yet, so this stays false until the first pass. For example, a pass at
        // age 1000 read at age 1050 is within a window of 100.
        return this.lastPassAge >= 0L && this.age - this.lastPassAge < window;
    }

    /** Climbs this courter one rung and reports it. */
    public void pass(UUID courter, boolean rideable, Rite rite) {
        final int length = Courtship.length(rideable);
        // Merging from 1 treats a courter with no entry as rung 0, the same as ACCEPTED.
        final int now = this.rungs.merge(courter, 1, Integer::sum);
        this.lastPassAge = this.age;
        // The trim runs before the rite hears of the climb and spares the courter just climbed.
        this.trim(courter);
        rite.performed(courter, now, length);
        if (now >= length) {
            rite.completed(courter);
        }
    }

    public interface Rite {
        void performed(UUID courter, int rung, int length);

        /** The climb finished. */
        default void completed(UUID courter) {
        }

        /** The courter fell back to the first rung. */
        default void undone(UUID courter) {
        }

        /** A buck landed on the mount rung, short of the target. */
        default void bucked(UUID courter, int bucks, int target) {
        }

        /** A check was put to this courter. */
        default void asks(UUID courter, Check check) {
        }

        Rite NONE = (courter, rung, length) -> {
        };
    }

    /** Places a courter at a rung directly. */
    public void forceRung(UUID courter, int rung, boolean rideable, Rite rite) {
        final int clamped = Mth.clamp(rung, ACCEPTED, Courtship.length(rideable));
        // Replaying passes from scratch makes the rite hear each climb, and completion when the
        // top is reached. For example, rung 2 on a non-rideable animal reports rungs 1 and 2, then
        // completion.
        this.rungs.remove(courter);
        for (int i = ACCEPTED; i < clamped; i++) {
            this.pass(courter, rideable, rite);
        }
        // An explicit first rung keeps the courter counted in size() and saved.
        if (clamped == ACCEPTED) {
            this.rungs.put(courter, ACCEPTED);
        }
    }

    /** What this courter is currently asked, or null. */
    @Nullable
    public Check asking(UUID courter) {
        final Ask ask = this.asks.get(courter);
        return ask == null ? null : ask.check();
    }

    /**
     * What this courter is asked to do now. A standing ask is kept until it is answered, given up, or replaced by
     * something more pressing.
     *
     * @return The standing ask, or null when nothing can be asked.
     */
    @Nullable
    public Check guide(UUID courter, Ladder pool, Wants wants, float wanting, float vigilance,
            Temper temper, boolean steed, boolean close, Rite rite) {
        return this.guide(courter, pool, wants, wanting, vigilance, temper, steed, close, rite, true);
    }

    public Check guide(UUID courter, Ladder pool, Wants wants, float wanting, float vigilance,
            Temper temper, boolean steed, boolean close, Rite rite, boolean quarry) {
        return this.guide(courter, pool, wants, wanting, vigilance, temper, steed, close, rite, quarry, false);
    }

    public Check guide(UUID courter, Ladder pool, Wants wants, float wanting, float vigilance,
            Temper temper, boolean steed, boolean close, Rite rite, boolean quarry, boolean heldOff) {
        final int rung = this.rung(courter);
        final List<Check> askable = Courtship.askable(pool, rung, steed);
        // Saturated acts are not asked again.
        askable.removeIf(c -> Courtship.actOf(c) != null
                && this.sated(courter, Courtship.actOf(c)));
        if (heldOff) {
            askable.removeIf(c -> Courtship.actOf(c) == Act.MEAL);
        }
        Ask prior = this.asks.get(courter);
        // Begging for food comes first, then heeding when wary or sniffing.
        Check pressed = courter.equals(wants.begging()) ? Courtship.first(askable, Act.MEAL) : null;
        if (pressed == null && (vigilance > 0.0F || courter.equals(wants.sniffing()))) {
            pressed = Courtship.first(askable, Act.HEED);
        }
        // An ask left unanswered too long is given up and remembered as ignored.
        if (prior != null && !prior.done() && this.outwaited(prior, pressed)) {
            // The pressing ask is never given up. Giving up counts against the act's slot as if it
            // had been received, so choose discounts it the same way.
            this.ignored(courter)[Courtship.actOf(prior.check()).slot()]++;
            // Only the local copy is marked done. That lets answeredOff skip its act below, and
            // the stored ask is then replaced or removed.
            prior = new Ask(prior.rung(), prior.check(), prior.told(), true, prior.since());
        }
        final List<Check> open = Courtship.open(askable, wants, wanting, vigilance, quarry);
        // A standing ask holds unless something pressing or, once its situation has lapsed, something else replaces it.
        if (prior != null && !prior.done() && prior.rung() == rung && askable.contains(prior.check())) {
            final Act held = Courtship.actOf(prior.check());
            final boolean lapsed = held != null && held.situational()
                    && Courtship.desire(held, wants, wanting, vigilance, quarry) <= CourtshipTuning.DESIRE_FLOOR;
            // A lapsed ask with nothing else open gets null here, so it still holds.
            final Check superseded = pressed != null
                    ? pressed
                    : lapsed ? Courtship.choose(open, wants, wanting, vigilance, temper,
                    this.endowed(courter), quarry) : null;
            if (superseded == null || superseded == prior.check()) {
                // rite.asks fires once per ask, the first time the courter is close.
                if (close && !prior.told()) {
                    this.asks.put(courter, new Ask(rung, prior.check(), true, false, prior.since()));
                    rite.asks(courter, prior.check());
                }
                return prior.check();
            }
        }
        final Check next = pressed != null ? pressed : Courtship.choose(
                Courtship.answeredOff(open, prior), wants, wanting, vigilance, temper,
                this.endowed(courter), quarry);
        if (next == null) {
            this.asks.remove(courter);
            return null;
        }
        // A fresh company ask starts its 1200 ticks from nothing.
        if (Courtship.keepsCompany(Courtship.actOf(next))) {
            this.company.remove(courter);
        }
        // A fresh heed ask starts its 100-tick approach tally from nothing.
        if (Courtship.actOf(next) == Act.HEED) {
            this.closed.remove(courter);
        }
        // since starts the 1200-tick outwait clock. told records whether the courter was close
        // enough to be told.
        this.asks.put(courter, new Ask(rung, next, close, false, this.age));
        if (close) {
            rite.asks(courter, next);
        }
        return next;
    }

    /** Drops rest and situational acts that nothing currently calls for. */
    private static List<Check> open(List<Check> askable, Wants wants, float wanting, float vigilance, boolean quarry) {
        final List<Check> open = new ArrayList<>(askable);
        open.removeIf(c -> {
            final Act act = Courtship.actOf(c);
            // Rest and situational acts are dropped only at zero desire. A standing ask lapses
            // already at 0.1 or below.
            return act != null && (act == Act.REST || act.situational())
                    && Courtship.desire(act, wants, wanting, vigilance, quarry) <= 0.0F;
        });
        return open;
    }

    /** Whether a waiting ask has gone unanswered for 1200 ticks and is not the pressing one. */
    private boolean outwaited(Ask prior, @Nullable Check pressed) {
        final Act held = Courtship.actOf(prior.check());
        // The pressing check is compared by identity.
        return held != null && held.waits()
                && pressed != prior.check() && this.age - prior.since() >= CourtshipTuning.ASK_PATIENCE_TICKS;
    }

    @Nullable
    private static Check first(List<Check> askable, Act act) {
        for (final Check check : askable) {
            if (Courtship.actOf(check) == act) {
                return check;
            }
        }
        return null;
    }

    /**
     * Skips the act of an ask already done, unless nothing else is left.
     */
    private static List<Check> answeredOff(List<Check> askable, @Nullable Ask prior) {
        if (prior == null || !prior.done()) {
            return askable;
        }
        final List<Check> fresh = new ArrayList<>(askable);
        fresh.removeIf(c -> Courtship.sameAct(Courtship.actOf(c), Courtship.actOf(prior.check())));
        // Falling back to the full list means a lone remaining act can be asked again.
        return fresh.isEmpty() ? askable : fresh;
    }

    private static boolean sameAct(@Nullable Act a, @Nullable Act b) {
        // Two null acts match, so rodeo checks match each other. Rest and walk answer each other's
        // asks.
        return a == b || Courtship.keepsCompany(a) && Courtship.keepsCompany(b);
    }

    /**
     * Marks the standing ask answered by this act. Repeating acts keep the ask open and restart its wait.
     *
     * @return Whether there was a matching ask.
     */
    public boolean answered(UUID courter, Act act) {
        final Ask ask = this.asks.get(courter);
        if (ask == null || ask.done()) {
            return false;
        }
        if (!Courtship.sameAct(Courtship.actOf(ask.check()), act)) {
            return false;
        }
        // Repeating acts keep the ask open and restart its outwait clock. Every other act closes
        // it and keeps its since.
        this.asks.put(courter, new Ask(
                ask.rung(), ask.check(), ask.told(), !act.repeats(), act.repeats() ? this.age : ask.since()));
        return true;
    }

    /** The checks that may be asked at this rung. */
    public static List<Check> askable(Ladder pool, int rung, boolean steed) {
        final List<Check> out = new ArrayList<>();
        // A complete courter is asked nothing.
        if (rung >= Courtship.length(steed)) {
            return out;
        }
        for (final Ladder.StageDef stage : pool.stages()) {
            final Check.Engagement engages = stage.check().engages();
            // Above FAMILIAR only the rodeo is askable. That rung is reached only by a rideable
            // courter, because for any other it equals the length and returned above.
            final boolean askable = switch (rung) {
                case ACCEPTED -> engages == Check.Engagement.APPROACH
                        || engages == Check.Engagement.FEEDING
                        || engages == Check.Engagement.HUNT_TOGETHER
                        || engages == Check.Engagement.GIFT;
                case FAMILIAR -> engages != Check.Engagement.APPROACH
                        && engages != Check.Engagement.RODEO
                        && engages != Check.Engagement.DEFEND;
                default -> engages == Check.Engagement.RODEO;
            };
            if (askable) {
                out.add(stage.check());
            }
        }
        return out;
    }

    /**
     * The highest scoring check: desire, weighted by receptivity and discounted by what was recently spent on the
     * act. Ties fall to the earlier check.
     */
    @Nullable
    static Check choose(List<Check> askable, Wants wants, float wanting, float vigilance, Temper temper,
            float[] spent, boolean quarry) {
        Check best = null;
        // Starting below every possible score means any non-empty list picks something, and an
        // empty list gives null.
        float bestScore = -1.0F;
        for (final Check check : askable) {
            final Act act = Courtship.actOf(check);
            final float want = act == null ? 1.0F : Courtship.desire(act, wants, wanting, vigilance, quarry);
            // A check with no act, the rodeo, always scores 1. Otherwise wanting is floored at
            // 0.3, so unwanted acts still compete. For example, want 0.8, receptivity 0.5 (weight
            // 0.94) and a spent count of 1 give 0.8 * 0.94 * 0.35 = 0.263.
            final float score = act == null ? 1.0F : Math.max(want, CourtshipTuning.IDLE_WANT)
                    * Courtship.weight(Courtship.receptivity(act, temper))
                    * (float) Math.pow(CourtshipTuning.HAD_ASK_RETAIN, spent[act.slot()]);
            if (score > bestScore) {
                bestScore = score;
                best = check;
            }
        }
        return best;
    }

    /** Whether the act is spent in the courter's company. */
    public static boolean keepsCompany(@Nullable Act act) {
        return act == Act.REST || act == Act.WALK;
    }

    /** Whether the act can be done while asleep or aloft. */
    public static boolean possible(Act act, boolean asleep, boolean aloft) {
        // Company acts go on even while asleep or aloft. Aloft, the only other act allowed is
        // hunting together.
        if (Courtship.keepsCompany(act)) {
            return true;
        }
        if (asleep) {
            return false;
        }
        return !aloft || act == Act.HUNT_TOGETHER;
    }

    public static float desire(Act act, Wants wants, float wanting, float vigilance) {
        return Courtship.desire(act, wants, wanting, vigilance, true);
    }

    /**
     * How much the animal wants this act now, from 0 to 1.
     *
     * @param quarry Whether there is prey to hunt together.
     */
    public static float desire(Act act, Wants wants, float wanting, float vigilance, boolean quarry) {
        final float drive = switch (act) {
            case MEAL, PREY -> wanting;
            case DEFEND, RIDE, COMPANY -> 0.0F;
            case HEED -> vigilance;
            case TOUCH -> wants.company();
            case TAG, SPAR -> wants.boredom();
            case REST -> wants.want() == Wants.Want.TIRED ? 1.0F : 0.0F;
            case WALK -> wants.want() == Wants.Want.RESTLESS ? 1.0F : wants.boredom();
            case HUNT_TOGETHER -> quarry ? wanting : 0.0F;
            case GIFT -> wants.laden() ? 0.0F : wants.boredom();
            case FREED -> 0.0F;
        };
        return Mth.clamp(drive, 0.0F, 1.0F);
    }

    /** Whether this courter is past the first rung. */
    public boolean playing(UUID courter) {
        return this.rung(courter) >= ACCEPTED + 1;
    }

    /** Whether this courter stands at the mount rung. */
    public boolean atMount(UUID courter, boolean steed) {
        return steed && this.rung(courter) == RIDE;
    }

    /** Counts a catch; once the target is reached the game is finished and counted. */
    public boolean caught(UUID courter, int target) {
        final int landed = this.catches.merge(courter, 1, Integer::sum);
        // A target under 1 counts as 1. For example, with a target of 3 the third catch finishes the
        // game.
        if (landed < Math.max(1, target)) {
            return false;
        }
        this.catches.remove(courter);
        this.games.merge(courter, 1, Integer::sum);
        return true;
    }

    public int catchesBy(UUID courter) {
        return this.catches.getOrDefault(courter, 0);
    }

    public int gamesBy(UUID courter) {
        return this.games.getOrDefault(courter, 0);
    }

    /** Counts a hit; true once the target is reached. */
    public boolean sparred(UUID courter, int target) {
        final int count = this.hits.merge(courter, 1, Integer::sum);
        // Unlike tag, a finished spar leaves no tally behind.
        if (count < Math.max(1, target)) {
            return false;
        }
        this.hits.remove(courter);
        return true;
    }

    public int hitsBy(UUID courter) {
        return this.hits.getOrDefault(courter, 0);
    }

    /**
     * Counts a buck at the mount rung; reaching the target climbs the last rung.
     *
     * @return Whether the climb was made.
     */
    public boolean bucked(UUID courter, int need, boolean steed, Rite rite) {
        // Bucks count only at the mount rung of a steed. Reaching the need passes to the
        // completing rung and clears the count.
        if (!this.atMount(courter, steed)) {
            return false;
        }
        final int lands = this.bucks.merge(courter, 1, Integer::sum);
        if (lands < Math.max(1, need)) {
            rite.bucked(courter, lands, need);
            return false;
        }
        this.bucks.remove(courter);
        this.pass(courter, steed, rite);
        return true;
    }

    public int bucksBy(UUID courter) {
        return this.bucks.getOrDefault(courter, 0);
    }

    /** Which face the animal shows to a touch. */
    public static TouchFace faceOf(@Nullable Valence groom, @Nullable Ladder.StageDef stage,
            boolean fits, int gathered, boolean playing) {
        // Play wins over hatred, and hatred wins over every stage check.
        if (playing) {
            return TouchFace.CATCH;
        }
        if (groom == Valence.HATES) {
            return TouchFace.INTRUSION;
        }
        if (stage == null || !fits || stage.check().engages() != Check.Engagement.TOUCH) {
            return TouchFace.DECLINE;
        }
        if (gathered < stage.holdTicks()) {
            return TouchFace.HOLDING;
        }
        return TouchFace.CHECK;
    }

    /** Which face an ordinary pet gets. */
    public static TouchFace petFace(@Nullable Valence groom, boolean close) {
        if (groom == Valence.HATES) {
            return TouchFace.INTRUSION;
        }
        return close ? TouchFace.CHECK : TouchFace.INTRUSION;
    }

    public enum TouchFace {INTRUSION, DECLINE, HOLDING, CHECK, CATCH}

    /**
     * What a courter does with the animal, with whether it pays in liking or only in familiarity, and its base pay.
     */
    public enum Act {
        MEAL(true, 0.05F),
        PREY(true, 0.05F),
        DEFEND(true, 0.15F),
        HEED(true, 0.12F),
        TOUCH(false, 0.183F),
        TAG(false, 0.228F),
        SPAR(false, 0.274F),
        REST(false, 0.183F),
        WALK(false, 0.228F),
        HUNT_TOGETHER(true, 0.15F),
        GIFT(true, 0.16F),
        RIDE(true, 0.018F),
        COMPANY(true, 0.006F),
        FREED(true, 0.05F);

        private final boolean liking;
        private final float base;

        Act(boolean liking, float base) {
            this.liking = liking;
            this.base = base;
        }

        /** Whether the act is only asked while its situation calls for it. */
        public boolean situational() {
            return this == HUNT_TOGETHER || this == PREY || this == GIFT || this == HEED;
        }

        public boolean food() {
            return this == MEAL || this == PREY;
        }

        /** The slot its counts are kept in; both food acts share one. */
        int slot() {
            // Sharing a slot means feeding either food counts and saturates both.
            return this.food() ? MEAL.ordinal() : this.ordinal();
        }

        /** Whether an ask for this act is given up after waiting too long. */
        public boolean waits() {
            return this == MEAL || this == PREY || this == GIFT || this == HEED;
        }

        /** Whether answering the ask leaves it open. */
        public boolean repeats() {
            return this == MEAL || this == HEED;
        }

        /** Whether the act pays in liking rather than only familiarity. */
        public boolean liking() {
            return liking;
        }

        public float base() {
            return base;
        }
    }

    /** What an act pays: liking, familiarity, and whether it answered an ask. */
    public record Pay(float like, float familiarity, boolean asked) {
        public static final Pay NOTHING = new Pay(0.0F, 0.0F, false);

        /** Shows the answer as a body expression and tells the halter when an ask was answered. */
        public void shown(Halter halter, UUID courter, Consumer<ExpressionKey> stamp) {
            // Nothing is shown unless the act paid.
            if (this.like + this.familiarity <= 0.0F) {
                return;
            }
            stamp.accept(ExpressionKey.body(
                    this.asked ? ExpressionKey.Body.TOUCH_ACCEPT : ExpressionKey.Body.TOUCH_DECLINE));
            if (this.asked) {
                halter.tellAskAnswered(courter);
            }
        }
    }

    /** The act this check makes the courter do, or null for the rodeo. */
    @Nullable
    public static Act actOf(Check check) {
        // This switch must name every engagement to compile, so a new engagement needs an act
        // here.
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
        };
    }

    /**
     * Applies one act and credits what it pays to the social book.
     */
    public Pay court(SocialBook social, UUID courter, Act act, float fill, Temper temper,
            Wants wants, float want, boolean asked) {
        return this.court(social, courter, act, fill, temper, wants, want, asked, true);
    }

    public Pay court(SocialBook social, UUID courter, Act act, float fill, Temper temper,
            Wants wants, float want, boolean asked, boolean closes) {
        // With closes false, a matching ask is read but left open. With closes true, answered may
        // close it.
        if (closes ? this.answered(courter, act) : this.asks(courter, act)) {
            want = 1.0F;
            asked = true;
        } else if (act != Act.DEFEND) {
            want = 0.0F;
            asked = false;
        }
        // A sated act returns before the social book is credited, and nothing is counted.
        if (this.sated(courter, act)) {
            return Pay.NOTHING;
        }
        final SocialBook.Opinion opinion = social.of(courter);
        // The pay is computed from saturation before this act is counted.
        final float had = this.had(courter, act);
        Pay raw = Courtship.pay(act, fill, temper, want, asked, had,
                opinion.fear(), opinion, this.playing(courter));
        if (raw.like() + raw.familiarity() > 0.0F) {
            if (act.food()) {
                raw = this.sitting(courter, raw, Courtship.raw(act, fill, temper, want, had, opinion.fear()));
            } else if (Courtship.keepsCompany(act)) {
                this.bank(courter, act, fill);
            } else {
                this.counts(courter)[act.slot()] += Mth.clamp(fill, 0.0F, 1.0F);
            }
            // Re-read saturation with the act counted.
            this.sated(courter, act);
        }
        // The social book is credited even when the pay is zero.
        social.courted(courter, raw.like(), raw.familiarity());
        return raw;
    }

    /** Credits setting the animal free; pays less each time it is repeated. */
    public Pay freed(SocialBook social, UUID courter) {
        // This pays less each time: the first release pays 0.05, and a second one before any decay
        // pays 0.05 * 0.65 = 0.0325.
        final float like = Act.FREED.base() * (1.0F - this.had(courter, Act.FREED));
        this.counts(courter)[Act.FREED.slot()]++;
        social.courted(courter, like, 0.0F);
        return new Pay(like, 0.0F, false);
    }

    /**
     * Eats only as much of a meal as there is room for and scales the pay to the part eaten.
     */
    private Pay sitting(UUID courter, Pay raw, float fed) {
        final float[] had = this.counts(courter);
        // Room shrinks linearly with the food count. A count of 0 leaves 0.12, 1.87 leaves 0.06,
        // and 3.74 or more leaves none.
        final float slack = CourtshipTuning.SITTING_WORTH * Math.max(0.0F, 1.0F - had[Act.MEAL.slot()] / CourtshipTuning.SATED_COUNT);
        final float kept = Math.min(fed, slack);
        // Eating the whole room lifts the count to exactly 3.74, the point where had reaches 0.8
        // and the act saturates. For example, from count 0 a fed worth of 0.2 keeps 0.12, the
        // count becomes 3.74 and the pay is scaled by 0.6.
        had[Act.MEAL.slot()] += CourtshipTuning.SATED_COUNT * kept / CourtshipTuning.SITTING_WORTH;
        final float share = fed <= 0.0F ? 0.0F : kept / fed;
        return new Pay(raw.like() * share, raw.familiarity() * share, raw.asked());
    }

    /** How receptive this temper is to the act, from 0 to 1. */
    public static float receptivity(Act act, Temper temper) {
        return Mth.clamp(switch (act) {
            case MEAL -> (temper.get(Trait.SYMPATHY) + 1.0F - temper.get(Trait.AGGRESSION)) / 2.0F;
            case PREY -> temper.get(Trait.AGGRESSION);
            case DEFEND -> 1.0F - temper.get(Trait.BRAVERY);
            case HEED -> (temper.get(Trait.DOMINANCE) + temper.get(Trait.NERVOUSNESS)) / 2.0F;
            case TOUCH -> temper.get(Trait.SYMPATHY);
            case TAG -> temper.get(Trait.ENERGY);
            case SPAR -> (temper.get(Trait.DOMINANCE) + temper.get(Trait.AGGRESSION)) / 2.0F;
            case REST -> (temper.get(Trait.SYMPATHY) + 1.0F - temper.get(Trait.NERVOUSNESS)) / 2.0F;
            case WALK -> temper.get(Trait.ENERGY);
            case HUNT_TOGETHER -> temper.get(Trait.AGGRESSION);
            case GIFT -> (temper.get(Trait.ENERGY) + temper.get(Trait.SYMPATHY)) / 2.0F;
            case RIDE -> temper.get(Trait.ENERGY);
            case COMPANY -> temper.get(Trait.SYMPATHY);
            case FREED -> 1.0F;
        }, 0.0F, 1.0F);
    }

    /** Whether the act answers this want. */
    public static boolean answers(Wants.Want want, Act act) {
        return switch (want) {
            case HUNGRY -> act == Act.MEAL || act == Act.PREY;
            case LONELY -> act == Act.TOUCH;
            case PLAYFUL -> act == Act.TAG || act == Act.SPAR;
            case THREATENED -> act == Act.DEFEND;
            default -> false;
        };
    }

    /** Maps receptivity onto a pay weight between 0.4 and 1.48. */
    public static float weight(float receptivity) {
        // Receptivity 0.5 gives a weight of 0.94.
        return Mth.lerp(Mth.clamp(receptivity, 0.0F, 1.0F), CourtshipTuning.WEIGHT_LO, CourtshipTuning.WEIGHT_HI);
    }

    /** Whether a want is strong enough to read as asked. */
    public static boolean asked(float want) {
        return want >= CourtshipTuning.ASK_LINE;
    }

    /** Whether an animal with this much boredom asks to play. */
    public static boolean asksToPlay(float boredom, Temper temper) {
        // Energy 1 asks at any boredom. Energy 0.5 needs 0.4, and energy 0 needs 0.8.
        return boredom >= CourtshipTuning.PLAY_ASK * (1.0F - temper.get(Trait.ENERGY));
    }

    /** How strongly the animal begs: the craving, scaled up with hunger. */
    public static float beg(float craving, float wanting) {
        final float hunger = Mth.clamp(wanting, 0.0F, 1.0F);
        // Begging runs from about a tenth of the craving when not wanting to about all of it when
        // wanting fully.
        return Mth.clamp(craving, 0.0F, 1.0F) * ((1.0F - CourtshipTuning.HUNGER_SHARE) + CourtshipTuning.HUNGER_SHARE * hunger);
    }

    /** Craving for prey, read off the matrix's standing on live prey. */
    public static float preyCraving(TamingMatrix matrix) {
        final Valence valence = matrix.act("live_prey");
        // A matrix with no standing on live prey reads the same as a neutral one.
        if (valence == null) {
            return 0.66F;
        }
        return switch (valence) {
            case CRAVES, LIKES -> 1.0F;
            case DISLIKES, HATES -> 0.0F;
            default -> 0.66F;
        };
    }

    /**
     * The pay for an act. Acts that do not pay in liking pay nothing until the courter is past the first rung.
     */
    public static Pay pay(Act act, float fill, Temper temper, float want, boolean asked,
            float had, float fear, SocialBook.Opinion opinion, boolean playing) {
        if (fill <= 0.0F) {
            return Pay.NOTHING;
        }
        if (!act.liking() && !playing) {
            return Pay.NOTHING;
        }
        final float raw = Courtship.raw(act, fill, temper, want, had, fear);
        if (!act.liking()) {
            // Non-liking acts pay only familiarity, dimmed by the familiarity already held.
            return new Pay(0.0F, raw * Courtship.dim(opinion.familiarity()), asked);
        }
        // Liking acts add familiarity only past the first rung, at 0.586 of their worth.
        final float familiarity = playing ? raw * CourtshipTuning.LIKE_FAMILIARITY
                * Courtship.dim(opinion.familiarity()) : 0.0F;
        return new Pay(raw * Courtship.dim(opinion.like()), familiarity, asked);
    }

    /** The undimmed worth of an act before it is split into liking and familiarity. */
    public static float raw(Act act, float fill, Temper temper,
            float want, float had, float fear) {
        final float w = Courtship.weight(Courtship.receptivity(act, temper));
        final float craving = (0.5F + 0.5F * Mth.clamp(want, 0.0F, 1.0F))
                * (1.0F - Mth.clamp(had, 0.0F, 1.0F));
        final float pace = act.liking() ? 1.0F : CourtshipTuning.KNOWING_PACE;
        // Worked numbers: a touch (base 0.183, pace 0.35) at fill 1, receptivity 0.5, want 1,
        // nothing had and no fear is worth 0.183 * 0.35 * 0.94 = 0.060. Zero want halves it.
        return act.base() * pace * fill * w * craving * Courtship.damp(fear);
    }

    /**
     * The pay for {@code minutes} of company. Liking is paid only up to the pack line.
     */
    public static Pay company(float minutes, boolean following, Temper temper, float fear,
            SocialBook.Opinion opinion, float packLine) {
        if (minutes <= 0.0F) {
            return Pay.NOTHING;
        }
        final float share = Courtship.damp(fear) * (following ? CourtshipTuning.COMPANY_FOLLOW : 1.0F);
        // Comfort 0 gives a line of 0.3 over 15 minutes, so 0.02 familiarity per minute unfeared.
        // Following doubles it.
        final float familiarity = Courtship.familiarityLine(temper)
                / Courtship.companyMinutes(temper) * minutes * share;
        final float known = Mth.clamp(opinion.familiarity() + familiarity, 0.0F, 1.0F);
        // Liking grows with familiarity including this pay, and never lifts liking past the pack
        // line.
        final float like = Math.min(Math.max(0.0F, packLine - opinion.like()),
                CourtshipTuning.WARM_PER_FAMILIARITY * known * share * minutes);
        return new Pay(like, familiarity, true);
    }

    /** Minutes of company needed to reach the familiarity line, between 15 and 30. */
    public static float companyMinutes(Temper temper) {
        return Mth.lerp(Courtship.comfort(temper), CourtshipTuning.COMPANY_MINUTES_MILD, CourtshipTuning.COMPANY_MINUTES_ALOOF);
    }

    /** Fear halves pay at most. */
    public static float damp(float fear) {
        return 1.0F - Mth.clamp(fear, 0.0F, 1.0F) * CourtshipTuning.FEAR_DAMP;
    }

    // Pay shrinks toward a quarter as the value it adds to grows.
    static float dim(float value) {
        // Value 0 keeps the full pay, 0.5 keeps 0.625 of it, and 1 keeps 0.25.
        return Mth.lerp(Mth.clamp(value, 0.0F, 1.0F),
                1.0F, 0.25F);
    }

    /** Comfort from dominance, nervousness and the lack of sympathy. */
    public static float comfort(Temper temper) {
        return Courtship.comfort(
                temper.get(Trait.DOMINANCE),
                temper.get(Trait.NERVOUSNESS),
                temper.get(Trait.SYMPATHY));
    }

    public static float comfort(float dominance, float nervousness, float sympathy) {
        return Mth.clamp((dominance + nervousness + 1.0F - sympathy) / CourtshipTuning.COMFORT_AXES, 0.0F, 1.0F);
    }

    /** The familiarity needed for the second rung. */
    public static float familiarityLine(Temper temper) {
        return Courtship.familiarityLine(Courtship.comfort(temper));
    }

    public static float familiarityLine(float comfort) {
        // The clamp flattens both ends. Comfort 0 gives 0.3, comfort 0.5 gives 0.6715, and comfort
        // 1 gives 0.95.
        return Mth.clamp(Mth.lerp(Mth.clamp(comfort, 0.0F, 1.0F), CourtshipTuning.FAMILIAR_LINE_LO, CourtshipTuning.FAMILIAR_LINE_HI),
                CourtshipTuning.FAMILIAR_LINE_MIN, CourtshipTuning.FAMILIAR_LINE_MAX);
    }

    /** Catches needed to finish a game of tag, from 2 to 4. */
    public static int catchTarget(Temper temper) {
        return Courtship.catchTarget(temper.get(Trait.ENERGY), temper.get(Trait.NERVOUSNESS));
    }

    public static int catchTarget(float spirit, float nerve) {
        final float t = Mth.clamp((spirit + nerve) / CourtshipTuning.TAG_AXES, 0.0F, 1.0F);
        // Averaged traits of 0.5 give 3 catches. Only t = 1 reaches 4, because floor(3) is capped
        // at 2 and added to the base of 2.
        return CourtshipTuning.TAG_CATCHES_MIN + Math.min(CourtshipTuning.TAG_CATCHES_SPREAD, (int) Math.floor(t * 3.0F));
    }

    /** Hits needed to finish a spar, from 3 to 6. */
    public static int sparTarget(Temper temper) {
        return Courtship.sparTarget(temper.get(Trait.AGGRESSION), temper.get(Trait.DOMINANCE));
    }

    public static int sparTarget(float gameness, float pride) {
        final float t = Mth.clamp((gameness + pride) / 2.0F, 0.0F, 1.0F);
        // Averaged traits of 0.5 give 5 hits, and 1 gives 6.
        return CourtshipTuning.SPAR_HITS_MIN + Math.min(CourtshipTuning.SPAR_HITS_SPREAD, (int) Math.floor(t * 4.0F));
    }

    /** Bucks needed at the mount rung, from 1 to 3. */
    public static int buckTarget(Temper temper) {
        return Courtship.buckTarget(temper.get(Trait.AGGRESSION), temper.get(Trait.DOMINANCE));
    }

    public static int buckTarget(float gameness, float pride) {
        final float t = Mth.clamp((gameness + pride) / CourtshipTuning.RODEO_AXES, 0.0F, 1.0F);
        // Averaged traits of 0.5 give 2 bucks, and 1 gives 3.
        return CourtshipTuning.BUCKS_MIN + Math.min(CourtshipTuning.BUCKS_SPREAD, (int) Math.floor(t * 3.0F));
    }

    /**
     * Relief a rung grants: nothing at the first rung, then from 0.3 up to 0.85 at the top.
     */
    public static float rungRelief(int rung, int length) {
        if (rung <= ACCEPTED) {
            return 0.0f;
        }
        // Rung 1 gives 0.3. On a rideable animal rung 2 gives 0.575, and the completing rung gives
        // 0.85 for either kind.
        final float climbed = length <= 1 ? 1.0F : (rung - 1) / (float) (length - 1);
        return Mth.lerp(Mth.clamp(climbed, 0.0f, 1.0f), CourtshipTuning.RUNG_RELIEF_FIRST, CourtshipTuning.RUNG_RELIEF_LAST);
    }

    public float reliefFor(UUID courter, boolean rideable) {
        return Courtship.rungRelief(this.rung(courter), Courtship.length(rideable));
    }

    // Keeps at most 16 rungs, dropping the lowest other than the one just written.
    private void trim(UUID justTouched) {
        // Only the rungs map is trimmed. An evicted courter then reads as ACCEPTED, and its other
        // per-courter state stays.
        if (this.rungs.size() <= CourtshipTuning.RUNGS) {
            return;
        }
        UUID loosest = null;
        int lowest = Integer.MAX_VALUE;
        // Ties fall to whichever courter HashMap iteration meets first, and that order is
        // unspecified.
        for (final Map.Entry<UUID, Integer> entry : this.rungs.entrySet()) {
            if (entry.getKey().equals(justTouched)) {
                continue;
            }
            if (entry.getValue() < lowest) {
                lowest = entry.getValue();
                loosest = entry.getKey();
            }
        }
        if (loosest != null) {
            this.rungs.remove(loosest);
        }
    }

    public void save(CompoundTag tag) {
        final ListTag list = new ListTag();
        // One entry per courter with a rung, an ask, bucks or a touch.
        final Set<UUID> known = new LinkedHashSet<>(this.rungs.keySet());
        known.addAll(this.asks.keySet());
        known.addAll(this.bucks.keySet());
        known.addAll(this.touched);
        for (final UUID courter : known) {
            final CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", courter);
            // rung() writes 0 for courters known only by an ask, bucks or a touch.
            entry.putInt("R", this.rung(courter));
            if (this.bucks.containsKey(courter)) {
                entry.putInt("B", this.bucks.get(courter));
            }
            if (this.touched.contains(courter)) {
                entry.putBoolean("T", true);
            }
            final Ask ask = this.asks.get(courter);
            // Only a standing ask at the current rung is saved. Whether it was told, done and its
            // since are not saved.
            if (ask != null && !ask.done() && ask.rung() == this.rung(courter)) {
                entry.putString("A", ask.check().id());
            }
            list.add(entry);
        }
        tag.put(Courtship.KEY, list);
    }

    public void load(CompoundTag tag) {
        // Only the saved state is reset. Counts, company, catches, games and the other session
        // maps are left as they are.
        this.rungs.clear();
        this.asks.clear();
        this.bucks.clear();
        this.touched.clear();
        // 10 is the NBT compound tag type, so entries of any other type are not read.
        final ListTag list = tag.getList(Courtship.KEY, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            final CompoundTag entry = list.getCompound(i);
            if (!entry.hasUUID("Id")) {
                continue;
            }
            final UUID courter = entry.getUUID("Id");
            // A negative saved rung loads as the first rung.
            final int rung = Math.max(0, entry.getInt("R"));
            // A first-rung entry that only carries an ask gets no rung of its own.
            if (rung > ACCEPTED || !entry.contains("A")) {
                this.rungs.put(courter, rung);
            }
            if (entry.contains("B")) {
                this.bucks.put(courter, entry.getInt("B"));
            }
            if (entry.getBoolean("T")) {
                this.touched.add(courter);
            }
            // A restored ask is untold, so rite.asks fires again once the courter is close. Its
            // outwait clock starts at whatever age was last set.
            Checks.byId(entry.getString("A")).ifPresent(
                    check -> this.asks.put(courter, new Ask(rung, check, false, false, this.age)));
        }
    }
}
