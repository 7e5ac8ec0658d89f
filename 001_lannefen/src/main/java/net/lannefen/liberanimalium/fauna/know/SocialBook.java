/*
 * Keeps one creature's social memory of other individuals, keyed by UUID: live opinion rows, an
 * insertion-ordered archive of well-known individuals, per-kind leanings built from rows that left
 * memory, held relations, last-seen ticks and decision times. Event methods such as note, fed,
 * shaken or bonded read a row with of, derive a clamped copy and write it back through put, which
 * also gives the row a seen tick once age has set the clock. saw refreshes an individual's
 * last-seen tick, restores its archived row and trims the live book to its size limit. age, called
 * with the game time, periodically archives or decays rows not seen for a whole period, and rows
 * leaving memory fold their sentiment into the per-kind totals that lean reads back. save and load
 * round-trip this state through NBT.
 */
package net.lannefen.liberanimalium.fauna.know;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.Relation;
import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;

public final class SocialBook {

    /**
     * Live rows. Reading an unknown UUID through of never adds it; writes through put, settle or
     * forgive do.
     */
    private final Map<UUID, Opinion> book = new HashMap<>();

    /**
     * Each with and knownBetter method returns a copy with one field clamped: like to [-1, 1],
     * fear, anger and familiarity to [0, 1], bond to [its current value, BOND_MAX]. The canonical
     * constructor clamps nothing, so rows read from NBT keep whatever values were saved.
     */
    public record Opinion(float like, float fear, float anger, float familiarity, float bond, boolean ritual) {
        public static final Opinion NONE = new Opinion(0F, 0F, 0F, 0F, 0F, false);

        /**
         * Overall salience of a row: absolute like plus familiarity plus bond as a share of its
         * maximum plus weighted fear and anger; the NONE row scores 0.
         */
        public float weight() {
            return Math.abs(like) + familiarity + bond / SocialBookTuning.BOND_MAX + (fear + anger) * SocialBookTuning.FEELING_WEIGHT;
        }

        Opinion withLike(float l) { return new Opinion(Mth.clamp(l, -1F, 1F), fear, anger, familiarity, bond, ritual); }
        Opinion withFear(float f) { return new Opinion(like, Mth.clamp(f, 0F, 1F), anger, familiarity, bond, ritual); }
        /**
         * Every anger update also sets the ritual flag, so callers that mean to keep it pass the
         * current value.
         */
        Opinion withAnger(float a, boolean r) { return new Opinion(like, fear, Mth.clamp(a, 0F, 1F), familiarity, bond, r); }
        Opinion knownBetter(float by) { return new Opinion(like, fear, anger, Mth.clamp(familiarity + by, 0F, 1F), bond, ritual); }
        /**
         * The lower clamp bound is the current bond, so this method can only raise a bond; a
         * smaller value leaves it unchanged.
         */
        Opinion withBond(float b) { return new Opinion(like, fear, anger, familiarity, Mth.clamp(b, bond, SocialBookTuning.BOND_MAX), ritual); }
    }

    /**
     * Records which kind an individual belongs to so lean can group rows by it; null arguments are
     * ignored and a later call overwrites the kind.
     */
    public void kind(UUID who, String type) {
        if (who != null && type != null) kinds.put(who, type);
    }

    /**
     * Aggregate stance toward a kind: warmth from liking, with dislike split into fear and anger.
     */
    public record Lean(float warmth, float fear, float anger) {
        public static final Lean NONE = new Lean(0F, 0F, 0F);
    }

    /**
     * Per-kind totals folded in from rows that were dropped or evicted from the archive; they keep
     * counting in lean after the individual is gone.
     */
    private final Map<String, Lean> taught = new HashMap<>();

    /**
     * Starts from the kind's learned totals, adds part of each live row of that kind, then divides
     * each component by KIND_ACQUAINTANCES and caps it at 1. Example: if that constant were 4 and
     * two liked acquaintances gave warmth 0.5 and 0.3, warmth would be 0.2.
     */
    public Lean lean(String type, @Nullable UUID except) {
        Lean sum = taught.getOrDefault(type, Lean.NONE);
        // Only individuals with a recorded kind are walked, so rows without one never contribute.
        for (var e : kinds.entrySet()) {
            // equals(null) is false, so a null except excludes nobody.
            if (!e.getValue().equals(type) || e.getKey().equals(except)) continue;
            Opinion l = book.get(e.getKey());
            if (l != null) sum = plus(sum, part(l));
        }
        float known = SocialBookTuning.KIND_ACQUAINTANCES;
        return new Lean(
                Math.min(sum.warmth() / known, 1F),
                Math.min(sum.fear() / known, 1F),
                Math.min(sum.anger() / known, 1F));
    }

    /**
     * Turns a row into its share of a kind's lean, weighted by familiarity so a row with no
     * familiarity adds nothing. Negative like becomes dislike, split by the row's fear-to-anger
     * ratio, evenly when both are zero. Example: like -0.6 and familiarity 0.5 give dislike 0.3;
     * fear 0.2 and anger 0.6 give feared 0.25, so fear 0.075 and anger 0.225.
     */
    private static Lean part(Opinion l) {
        if (l.familiarity() <= 0F) return Lean.NONE;
        if (l.like() >= 0F) return new Lean(l.like() * l.familiarity(), 0F, 0F);
        float dislike = -l.like() * l.familiarity();
        float felt = l.fear() + l.anger();
        float feared = felt > 0F ? l.fear() / felt : 0.5F;
        return new Lean(0F, dislike * feared, dislike * (1F - feared));
    }

    private static Lean plus(Lean a, Lean b) {
        return new Lean(a.warmth() + b.warmth(), a.fear() + b.fear(), a.anger() + b.anger());
    }

    /**
     * Removes an individual from every live map; when it had both a row and a kind, the row's lean
     * is added to that kind's learned totals first. The archive entry in kept is left in place.
     */
    private void drop(UUID who) {
        Opinion l = book.remove(who);
        String k = kinds.remove(who);
        if (l != null && k != null) taught.merge(k, part(l), SocialBook::plus);
        bands.remove(who);
        decided.remove(who);
        seen.remove(who);
    }

    /**
     * The only place a last-seen tick is overwritten, since stamp fills only missing ones; any
     * archived row is then restored and the live book trimmed.
     */
    public void saw(UUID who, long now) {
        if (who == null) return;
        seen.put(who, now);
        thaw(who);
        press(now);
    }

    /**
     * The archived memory is removed in every case, but it replaces the live row only when there
     * is none or the live row is less familiar; on a tie the live row wins. Kind and band are
     * restored only when archived with one.
     */
    private void thaw(UUID who) {
        Memory rested = kept.remove(who);
        if (rested == null) return;
        Opinion live = book.get(who);
        if (live != null && live.familiarity() >= rested.row().familiarity()) return;
        book.put(who, rested.row());
        if (rested.kind() != null) kinds.put(who, rested.kind());
        if (rested.band() != null) bands.put(who, rested.band());
    }

    /**
     * Acts only while the live book exceeds recentRows. Walking from the least recently seen, it
     * archives rows at or above keptLine and drops faded ones, stopping once under the limit;
     * bonded rows and rows neither familiar enough nor faded stay, so the book can remain above
     * the limit.
     */
    private void press(long now) {
        int max = MemorySheet.recentRows();
        if (book.size() <= max) return;
        float line = MemorySheet.keptLine();
        float floor = MemorySheet.forgetFloor();
        List<UUID> all = byOldestSeen(now);
        for (UUID who : all) {
            if (book.size() <= max) break;
            Opinion row = book.get(who);
            if (row == null || row.bond() > 0F) continue;
            if (row.familiarity() >= line) consolidate(who, now);
            else if (nothingLeft(row.familiarity(), row.like(), row.fear(), row.anger(), floor)) drop(who);
        }
    }

    /**
     * Sorts live UUIDs by last-seen tick, ascending; seenAt gives unstamped rows the tick now and
     * stores it.
     */
    private List<UUID> byOldestSeen(long now) {
        List<UUID> all = new ArrayList<>(book.keySet());
        all.sort(java.util.Comparator.comparingLong(who -> seenAt(who, now)));
        return all;
    }

    /**
     * Returns the stored tick, or stores and returns the fallback, so an unstamped row keeps the
     * first fallback any caller supplies.
     */
    private long seenAt(UUID who, long fallback) {
        Long at = seen.get(who);
        if (at != null) return at;
        seen.put(who, fallback);
        return fallback;
    }

    /**
     * Moves a live row into the archive together with its kind and current band; the band entry
     * also stays in bands while the memory is archived.
     */
    private void consolidate(UUID who, long now) {
        Opinion row = book.remove(who);
        if (row == null) return;
        // Removing before putting moves a re-archived UUID to the end of the LinkedHashMap; a
        // plain put would keep its earlier position and make it an early eviction candidate.
        kept.remove(who);
        kept.put(who, new Memory(row, kinds.remove(who), bands.get(who), now));
        decided.remove(who);
        int archive = MemorySheet.keptRows();
        // Evicts from the front, longest archived first, until keptRows is met; an evicted
        // memory's lean is folded into its kind's totals and its seen tick deleted.
        while (kept.size() > archive && !kept.isEmpty()) {
            UUID oldest = kept.keySet().iterator().next();
            Memory forgotten = kept.remove(oldest);
            if (forgotten != null && forgotten.kind() != null) taught.merge(forgotten.kind(), part(forgotten.row()), SocialBook::plus);
            seen.remove(oldest);
        }
    }

    /**
     * Last tick a decision was recorded per individual; decidedWithin deletes entries lazily once
     * they expire.
     */
    private final Map<UUID, Long> decided = new HashMap<>();

    /**
     * Held relations, limited by holdBand to individuals with a live row; while an individual has
     * one, age does not decay its row.
     */
    private final Map<UUID, Relation> bands = new HashMap<>();
    /**
     * Tick of the last aging pass; Long.MIN_VALUE means age has not yet anchored a period.
     */
    private long lastAged = Long.MIN_VALUE;

    @Nullable public Relation band(UUID who) { return bands.get(who); }

    /**
     * Only UNCOMFORTABLE, IGNORES and PACK relations are held, and only for an individual with a
     * live row; any other type clears the held band, while a held type for an unknown individual
     * leaves the map unchanged.
     */
    public void holdBand(UUID who, Relation band) {
        switch (band.type()) {
            case UNCOMFORTABLE -> { if (book.containsKey(who)) bands.put(who, band); }
            case IGNORES, PACK -> { if (book.containsKey(who)) bands.put(who, band); }
            default -> bands.remove(who);
        }
    }

    public Opinion of(UUID who) { return book.getOrDefault(who, Opinion.NONE); }

    public boolean knows(UUID who) { return book.containsKey(who); }

    /**
     * Event writes pass through here so a row gets a seen tick the first time it is written.
     */
    private void put(UUID who, Opinion next) {
        book.put(who, next);
        stamp(who);
    }
    /**
     * Fills only a missing tick, with the time from the latest age call; until age runs after
     * construction or load, nothing is stamped.
     */
    private void stamp(UUID who) { if (clock != Long.MIN_VALUE) seen.putIfAbsent(who, clock); }
    private long clock = Long.MIN_VALUE;
    /**
     * Set by load when rows exist but no seen ticks were saved; the next age stamps every row with
     * its time.
     */
    private boolean stampsMissing;
    /**
     * A positive change to a disliked individual counts a quarter. Example: like -0.5 and delta
     * 0.4 add 0.1; once like is 0 or more, full deltas apply.
     */
    private static float earned(float like, float delta) { return like < 0F && delta > 0F ? delta * 0.25F : delta; }

    /**
     * Both deltas are scaled by absorb, which falls as familiarity rises, so known individuals
     * change opinion more slowly; absorb uses the familiarity from before this note adds
     * FAMILIARITY_PER_NOTE.
     */
    public void note(UUID who, float likeDelta, float fearDelta) {
        Opinion l = of(who);
        float absorb = 1F - SocialBookTuning.STICKINESS * l.familiarity();
        put(who, l.withLike(l.like() + earned(l.like(), likeDelta * absorb))
                .withFear(l.fear() + fearDelta * absorb)
                .knownBetter(SocialBookTuning.FAMILIARITY_PER_NOTE));
    }

    /**
     * The gain shrinks as liking grows: the lerp runs from the full like at liked 0 to like times
     * FEED_FLOOR_SHARE at liked 1. Fear eases by gain times eased, floored at 0.
     */
    public void fed(UUID who, float like, float eased) {
        Opinion l = of(who);
        float liked = Mth.clamp(l.like(), 0F, 1F);
        float gain = like * Mth.lerp(liked, 1F, SocialBookTuning.FEED_FLOOR_SHARE);
        put(who, l.withLike(l.like() + earned(l.like(), gain))
                .withFear(l.fear() - gain * eased)
                .knownBetter(SocialBookTuning.FAMILIARITY_PER_NOTE));
    }

    /**
     * Only the positive parts of like and familiarity count toward wooed, which is subtracted in
     * full from both fear and anger; the ritual flag is kept and familiarity grows by the positive
     * familiarity argument.
     */
    public void courted(UUID who, float like, float familiarity) {
        Opinion l = of(who);
        float wooed = Math.max(0F, like) + Math.max(0F, familiarity);
        put(who, l.withLike(l.like() + earned(l.like(), like))
                .withFear(l.fear() - wooed * 1F)
                .withAnger(l.anger() - wooed * 1F, l.ritual())
                .knownBetter(Math.max(0F, familiarity)));
    }

    /**
     * Sets first-meeting fear and anger only when the row is absent or has zero familiarity, fear
     * and anger; otherwise nothing changes. kin becomes the ritual flag.
     */
    public void introduce(UUID who, float fear, float anger, boolean kin) {
        Opinion l = book.get(who);
        if (l != null && (l.familiarity() > 0F || l.fear() > 0F || l.anger() > 0F)) return;
        put(who, (l == null ? Opinion.NONE : l).withFear(fear).withAnger(anger, kin));
    }

    /**
     * Negative loss counts as zero, and familiarity is not raised.
     */
    public void betrayed(UUID who, float loss) {
        Opinion l = of(who);
        put(who, l.withLike(l.like() - Math.max(0F, loss)));
    }

    /**
     * Like grows by the non-negative bond amount and familiarity by one note step; the bond field
     * itself is not touched.
     */
    public void rite(UUID who, float bond) {
        Opinion l = of(who);
        put(who, l.withLike(l.like() + Math.max(0F, bond))
                .knownBetter(SocialBookTuning.FAMILIARITY_PER_NOTE));
    }

    /**
     * Non-positive amounts return before any row is created.
     */
    public void shaken(UUID who, float amount) {
        if (amount <= 0F) return;
        Opinion l = of(who);
        put(who, l.withFear(l.fear() + amount));
    }

    /**
     * The rival argument replaces the ritual flag.
     */
    public void angered(UUID who, float amount, boolean rival) {
        if (amount <= 0F) return;
        Opinion l = of(who);
        put(who, l.withAnger(l.anger() + amount, rival));
    }

    /**
     * Writes only when the value differs, so an unknown individual set to exact 0 gets no row.
     */
    public void fearTo(UUID who, float exact) {
        Opinion l = of(who);
        if (l.fear() != exact) put(who, l.withFear(exact));
    }
    /**
     * Writes when either the anger value or the flag differs.
     */
    public void angerTo(UUID who, float exact, boolean rival) {
        Opinion l = of(who);
        if (l.anger() != exact || l.ritual() != rival) put(who, l.withAnger(exact, rival));
    }

    /**
     * Pulls fear and anger toward calm targets, keeping the given share of the distance. Example:
     * calmFear 0, fear 0.8 and keepFear 0.5 give 0.4; keep 1 leaves the value, keep 0 snaps to the
     * target. An unknown individual gets a row only when a target is positive.
     */
    public void settle(UUID who, float calmFear, float calmAnger, double keepFear, double keepAnger) {
        Opinion l = book.get(who);
        if (l == null) {
            if (calmFear <= 0F && calmAnger <= 0F) return;
            l = Opinion.NONE;
        }
        float fear = calmFear + (float) ((l.fear() - calmFear) * keepFear);
        float anger = calmAnger + (float) ((l.anger() - calmAnger) * keepAnger);
        book.put(who, l.withFear(fear).withAnger(anger, l.ritual()));
        stamp(who);
    }

    /**
     * Lifts like to a floor; when like is already there, only familiarity grows, through
     * habituate.
     */
    public void atLeast(UUID who, float like) {
        Opinion l = of(who);
        if (l.like() >= like) {
            habituate(who);
            return;
        }
        put(who, l.withLike(like).knownBetter(SocialBookTuning.FAMILIARITY_PER_NOTE));
    }

    /**
     * Sets like directly, clamped, without raising familiarity.
     */
    public void stage(UUID who, float like) { put(who, of(who).withLike(like)); }

    /**
     * Only existing rows gain familiarity; an unknown individual stays unknown.
     */
    public void habituate(UUID who) {
        Opinion l = book.get(who);
        if (l == null) return;
        book.put(who, l.knownBetter(SocialBookTuning.FAMILIARITY_PER_NOTE));
        stamp(who);
    }

    /**
     * Non-positive deposits return early; withBond also caps the result at BOND_MAX.
     */
    public void bonded(UUID who, float deposit) {
        if (deposit <= 0F) return;
        Opinion l = of(who);
        put(who, l.withBond(l.bond() + deposit));
    }

    /**
     * Raises bond to at least amount; a smaller amount leaves it unchanged.
     */
    public void seedBond(UUID who, float amount) { put(who, of(who).withBond(Math.max(of(who).bond(), amount))); }

    /**
     * Looks at live rows only, so archived bonds are ignored and an empty book gives 0.
     */
    public float highestBond() {
        float top = 0F;
        for (Opinion v : book.values()) top = Math.max(top, v.bond());
        return top;
    }

    public void soured(UUID who, float amount) {
        if (amount <= 0F) return;
        Opinion l = of(who);
        put(who, l.withLike(l.like() - amount));
    }

    public void decided(UUID who, long gameTime) { decided.put(who, gameTime); }

    /**
     * True while fewer than window ticks have passed since the recorded decision; an expired entry
     * is removed. Example: decided at 100 with window 40 is true at 139, then false and cleared at
     * 140.
     */
    public boolean decidedWithin(UUID who, long gameTime, long window) {
        Long at = decided.get(who);
        if (at == null) return false;
        if (gameTime - at < window) return true;
        decided.remove(who);
        return false;
    }

    /**
     * Ages without sparing any individual.
     */
    public void age(long now) { age(now, null); }

    /**
     * Sets the stamp clock and fills missing seen ticks once after a load. A pass then runs at
     * most once per awayTicks: rows that are neither bonded nor the awake one and were unseen for
     * a whole period are handled least recently seen first, familiar ones archived, others decayed
     * unless a band is held.
     */
    public void age(long now, @Nullable UUID awake) {
        clock = now;
        if (stampsMissing) {
            stampsMissing = false;
            for (UUID had : book.keySet()) seen.putIfAbsent(had, now);
        }
        // The first call after construction, or after a load without SocialAged, only anchors the
        // period.
        if (lastAged == Long.MIN_VALUE) {
            lastAged = now;
            return;
        }
        long period = MemorySheet.awayTicks();
        // Calls within a period do nothing; a pass after a longer gap still fades by one period's
        // worth, because the factors use period, not the elapsed time.
        if (now - lastAged < period) return;
        long previous = lastAged;
        lastAged = now;
        float line = MemorySheet.keptLine();
        float halving = MemorySheet.awayHalving();
        float floor = MemorySheet.forgetFloor();
        // Per-pass retention derived from per-day rates. Example: if DAY_RETENTION were 0.5 and a
        // period half a day, fade would be 0.5^0.5, about 0.71.
        float fade = (float) Math.pow(SocialBookTuning.DAY_RETENTION, period / (double) SocialBookTuning.DAY_TICKS);
        float grudge = (float) Math.pow(SocialBookTuning.GRUDGE_DAY_RETENTION, period / (double) SocialBookTuning.DAY_TICKS);
        List<UUID> away = new ArrayList<>();
        for (var e : book.entrySet()) {
            UUID who = e.getKey();
            if (who.equals(awake) || e.getValue().bond() > 0F) continue;
            // An unstamped row gets the previous pass tick, at least one period back, so it counts
            // as away.
            if (now - seenAt(who, previous) >= period) away.add(who);
        }
        away.sort(java.util.Comparator.comparingLong(who -> seenAt(who, previous)));
        for (UUID who : away) {
            Opinion row = book.get(who);
            if (row == null) continue;
            if (row.familiarity() >= line) consolidate(who, now);
            else if (!bands.containsKey(who)) decay(who, row, halving, floor, fade, grudge);
        }
        // Drops side entries for individuals neither live nor archived, such as the bands and seen
        // ticks of evicted memories.
        bands.keySet().removeIf(who -> !book.containsKey(who) && !kept.containsKey(who));
        kinds.keySet().removeIf(who -> !book.containsKey(who) && !kept.containsKey(who));
        seen.keySet().removeIf(who -> !book.containsKey(who) && !kept.containsKey(who));
    }

    /**
     * Familiarity is scaled by halving, fear and anger by fade, and like through fade. If the
     * result is negligible the row is dropped, and drop folds the stored, undecayed row into its
     * kind's totals.
     */
    private void decay(UUID who, Opinion row, float halving, float floor, float fade, float grudge) {
        float familiarity = row.familiarity() * halving;
        float fear = row.fear() * fade;
        float anger = row.anger() * fade;
        float like = bands.containsKey(who) ? row.like() : fade(row.like(), halving, grudge);
        if (nothingLeft(familiarity, like, fear, anger, floor)) {
            drop(who);
            return;
        }
        book.put(who, new Opinion(like, fear, anger, familiarity, row.bond(), row.ritual()));
    }

    /**
     * True only when familiarity is under floor and like, fear and anger are all under
     * FORGET_BELOW in magnitude.
     */
    private static boolean nothingLeft(float familiarity, float like, float fear, float anger, float floor) {
        return familiarity < floor && Math.abs(like) < SocialBookTuning.FORGET_BELOW && fear < SocialBookTuning.FORGET_BELOW && anger < SocialBookTuning.FORGET_BELOW;
    }

    /**
     * Liking at or above PERMANENT_BAND never fades, dislike at or below its negative fades by
     * grudge, and everything between by halving.
     */
    private static float fade(float like, float halving, float grudge) {
        if (like >= SocialBookTuning.PERMANENT_BAND) return like;
        if (like <= -SocialBookTuning.PERMANENT_BAND) return like * grudge;
        return like * halving;
    }

    /**
     * Raises like linearly with passed ticks up to ceiling and never lowers it; it writes without
     * stamping a seen tick and creates a row for an unknown individual.
     */
    public void forgive(UUID who, float ceiling, long passed) {
        if (who == null || passed <= 0L) return;
        Opinion l = of(who);
        if (l.like() >= ceiling) return;
        book.put(who, l.withLike(Math.min(ceiling, l.like() + SocialBookTuning.FORGIVE_LIKE_PER_TICK * passed)));
    }

    /**
     * Adds deposit to like, capped at ceiling and at 1; at or above that cap, nothing changes.
     */
    public void warm(UUID who, float deposit, float ceiling) {
        if (deposit <= 0F) return;
        Opinion l = of(who);
        float top = Math.min(ceiling, 1F);
        if (l.like() >= top) return;
        put(who, l.withLike(Math.min(top, l.like() + deposit)));
    }

    /**
     * Removes the live row only; an archived memory for the same UUID stays, and saw would restore
     * it.
     */
    public void forget(UUID who) { drop(who); }

    public int size() { return book.size(); }

    public int keptSize() { return kept.size(); }

    public boolean stored(UUID who) { return kept.containsKey(who); }

    /**
     * Anger, bond, ritual and kind are written only when set, and load reads absent floats as 0
     * and absent flags as false, so zero values round-trip. Side lists are omitted when empty, and
     * the archive is written in iteration order so eviction order survives a reload.
     */
    public void save(CompoundTag tag) {
        ListTag list = new ListTag();
        for (var e : book.entrySet()) {
            CompoundTag t = new CompoundTag();
            Opinion l = e.getValue();
            t.putUUID("Id", e.getKey());
            t.putFloat("L", l.like());
            t.putFloat("F", l.fear());
            t.putFloat("K", l.familiarity());
            if (l.anger() > 0F) t.putFloat("A", l.anger());
            if (l.bond() > 0F) t.putFloat("B", l.bond());
            if (l.ritual()) t.putBoolean("R", true);
            String k = kinds.get(e.getKey());
            if (k != null) t.putString("Kd", k);
            list.add(t);
        }
        tag.put("Social", list);
        ListTag bouts = new ListTag();
        for (var e : decided.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("Id", e.getKey());
            t.putLong("At", e.getValue());
            bouts.add(t);
        }
        if (!bouts.isEmpty()) tag.put("SocialBouts", bouts);
        ListTag held = new ListTag();
        for (var e : bands.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("Id", e.getKey());
            t.putString("T", e.getValue().type().name());
            t.putFloat("I", e.getValue().intensity());
            held.add(t);
        }
        if (!held.isEmpty()) tag.put("SocialBands", held);
        ListTag lessons = new ListTag();
        for (var e : taught.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putString("Kd", e.getKey());
            t.putFloat("W", e.getValue().warmth());
            t.putFloat("F", e.getValue().fear());
            t.putFloat("A", e.getValue().anger());
            lessons.add(t);
        }
        if (!lessons.isEmpty()) tag.put("SocialTaught", lessons);
        ListTag stored = new ListTag();
        for (var e : kept.entrySet()) {
            CompoundTag t = new CompoundTag();
            Opinion l = e.getValue().row();
            t.putUUID("Id", e.getKey());
            t.putFloat("L", l.like());
            t.putFloat("F", l.fear());
            t.putFloat("K", l.familiarity());
            if (l.anger() > 0F) t.putFloat("A", l.anger());
            if (l.bond() > 0F) t.putFloat("B", l.bond());
            if (l.ritual()) t.putBoolean("R", true);
            if (e.getValue().kind() != null) t.putString("Kd", e.getValue().kind());
            if (e.getValue().band() != null) {
                t.putString("T", e.getValue().band().type().name());
                t.putFloat("I", e.getValue().band().intensity());
            }
            t.putLong("Away", e.getValue().away());
            stored.add(t);
        }
        if (!stored.isEmpty()) tag.put("SocialKept", stored);
        ListTag stamps = new ListTag();
        for (var e : seen.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("Id", e.getKey());
            t.putLong("At", e.getValue());
            stamps.add(t);
        }
        if (!stamps.isEmpty()) tag.put("SocialSeen", stamps);
        // Written even when Long.MIN_VALUE, which load restores as not yet aged.
        tag.putLong("SocialAged", lastAged);
    }

    /**
     * Replaces the saved maps from the tag; fear is clamped to non-negative when read, while other
     * fields are taken as stored.
     */
    public void load(CompoundTag tag) {
        book.clear();
        kinds.clear();
        ListTag list = tag.getList("Social", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            if (t.hasUUID("Id")) {
                book.put(t.getUUID("Id"), new Opinion(
                        t.getFloat("L"),
                        Math.max(0F, t.getFloat("F")),
                        t.getFloat("A"),
                        t.getFloat("K"),
                        t.getFloat("B"),
                        t.getBoolean("R")));
                if (t.contains("Kd")) kinds.put(t.getUUID("Id"), t.getString("Kd"));
            }
        }
        // Runs after the live rows are loaded, so it raises their fear and anger rather than being
        // overwritten by them.
        loadStandings(tag);
        bands.clear();
        ListTag held = tag.getList("SocialBands", Tag.TAG_COMPOUND);
        for (int i = 0; i < held.size(); i++) {
            CompoundTag t = held.getCompound(i);
            // An unknown relation type name makes valueOf throw, and that entry is skipped.
            if (t.hasUUID("Id")) try {
                bands.put(
                        t.getUUID("Id"),
                        new Relation(RelationType.valueOf(t.getString("T")), t.getFloat("I")));
            } catch (IllegalArgumentException ignored) {
            }
        }
        taught.clear();
        ListTag lessons = tag.getList("SocialTaught", Tag.TAG_COMPOUND);
        for (int i = 0; i < lessons.size(); i++) {
            CompoundTag t = lessons.getCompound(i);
            taught.put(
                    t.getString("Kd"),
                    new Lean(t.getFloat("W"), t.getFloat("F"), t.getFloat("A")));
        }
        decided.clear();
        ListTag bouts = tag.getList("SocialBouts", Tag.TAG_COMPOUND);
        for (int i = 0; i < bouts.size(); i++) {
            CompoundTag t = bouts.getCompound(i);
            if (t.hasUUID("Id")) decided.put(t.getUUID("Id"), t.getLong("At"));
        }
        kept.clear();
        ListTag stored = tag.getList("SocialKept", Tag.TAG_COMPOUND);
        for (int i = 0; i < stored.size(); i++) {
            CompoundTag t = stored.getCompound(i);
            if (t.hasUUID("Id")) {
                Relation band = null;
                if (t.contains("T")) {
                    try {
                        band = new Relation(RelationType.valueOf(t.getString("T")), t.getFloat("I"));
                    } catch (IllegalArgumentException ignored) { band = null; }
                }
                kept.put(t.getUUID("Id"), new Memory(
                        new Opinion(
                                t.getFloat("L"),
                                Math.max(0F, t.getFloat("F")),
                                t.getFloat("A"),
                                t.getFloat("K"),
                                t.getFloat("B"),
                                t.getBoolean("R")),
                        t.contains("Kd") ? t.getString("Kd") : null, band, t.getLong("Away")));
            }
        }
        seen.clear();
        ListTag stamps = tag.getList("SocialSeen", Tag.TAG_COMPOUND);
        for (int i = 0; i < stamps.size(); i++) {
            CompoundTag t = stamps.getCompound(i);
            if (t.hasUUID("Id")) seen.put(t.getUUID("Id"), t.getLong("At"));
        }
        // Rows without any saved seen ticks are stamped by the next age call.
        stampsMissing = seen.isEmpty() && !book.isEmpty();
        // Stamping waits until the next age supplies the time.
        clock = Long.MIN_VALUE;
        lastAged = tag.contains("SocialAged") ? tag.getLong("SocialAged") : Long.MIN_VALUE;
    }

    /**
     * Turns entries of a Standings list into anger or fear, keeping the larger of the existing
     * value and the given intensity; RIVAL sets the ritual flag, ATTACKS clears it, and other
     * types are ignored.
     */
    private void loadStandings(CompoundTag tag) {
        ListTag list = tag.getList("Standings", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            if (!t.hasUUID("Id")) continue;
            UUID who = t.getUUID("Id");
            float intensity = t.getFloat("I");
            Opinion l = of(who);
            switch (t.getString("Type")) {
                case "ATTACKS" -> book.put(who, l.withAnger(Math.max(l.anger(), intensity), false));
                case "RIVAL" -> book.put(who, l.withAnger(Math.max(l.anger(), intensity), true));
                case "AFRAID" -> book.put(who, l.withFear(Math.max(l.fear(), intensity)));
                default -> {
                }
            }
        }
    }

    /**
     * An archived row with its kind, its band and the tick at which it was archived.
     */
    private record Memory(Opinion row, @Nullable String kind, @Nullable Relation band, long away) {}

    /**
     * Archive in insertion order, oldest first; consolidate evicts from the front.
     */
    private final Map<UUID, Memory> kept = new LinkedHashMap<>();

    /**
     * Kind per individual; moved into the Memory when its row is archived.
     */
    private final Map<UUID, String> kinds = new HashMap<>();

    /**
     * Last-seen tick per individual, overwritten only by saw and otherwise filled when missing; it
     * orders both press and age.
     */
    private final Map<UUID, Long> seen = new HashMap<>();

}
