package net.lannefen.liberanimalium.fauna.know;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;

/**
 * A mind's personal ledger of opinions about individuals, bounded to a fixed capacity.
 */
public final class SocialBook {

    public record Opinion(float like, float fear, float familiarity) {
        public static final Opinion NONE = new Opinion(0.0F, 0.0F, 0.0F);

        /** Total intensity regardless of sign — what an eviction has to weigh. */
        public float weight() {
            // Sign is ignored: a liking of -0.6 weighs as much as +0.6. Familiarity does not
            // count.
            return Math.abs(like) + Math.abs(fear);
        }
    }

    private final Map<UUID, Opinion> book = new HashMap<>();
    /** The last tick the book aged; MIN until the first age sets the timebase. */
    private long lastAged = Long.MIN_VALUE;

    public Opinion of(UUID who) {
        return book.getOrDefault(who, Opinion.NONE);
    }

    public boolean knows(UUID who) {
        return book.containsKey(who);
    }

    /** Fold an already-judged delta into the record, damped by familiarity. */
    public void note(UUID who, float likeDelta, float fearDelta) {
        Opinion was = of(who);
        // Familiarity 0.5 gives absorb 0.55, so a like delta of 0.2 lands as 0.11.
        float absorb = 1.0F - SocialBookTuning.STICKINESS * was.familiarity();
        Opinion now = new Opinion(
                Mth.clamp(was.like() + likeDelta * absorb, -1.0F, 1.0F),
                Mth.clamp(was.fear() + fearDelta * absorb, -1.0F, 1.0F),
                Mth.clamp(was.familiarity() + SocialBookTuning.FAMILIARITY_PER_NOTE, 0.0F, 1.0F));
        book.put(who, now);
        // Trimming after the put means the id just written is never the one evicted.
        trim(who);
    }

    /** A feeding: raises liking and lowers fear by a share of {@code charm}. */
    public void fed(UUID who, float charm, float bashful) {
        Opinion was = of(who);
        // The share shrinks from full to FEED_FLOOR_SHARE as the liking already earned grows.
        float earned = Mth.clamp(was.like(), 0.0F, 1.0F);
        // Liking 0.5 gives share 0.625, so charm 0.4 adds 0.25 liking. Liking at or below zero
        // banks the full charm.
        float share = Mth.lerp(earned, 1.0F, SocialBookTuning.FEED_FLOOR_SHARE);
        // Unlike note(), feeding is not damped by familiarity.
        float delta = charm * share;
        book.put(who, new Opinion(
                Mth.clamp(was.like() + delta, -1.0F, 1.0F),
                Mth.clamp(was.fear() - delta * bashful, -1.0F, 1.0F),
                Mth.clamp(was.familiarity() + SocialBookTuning.FAMILIARITY_PER_NOTE, 0.0F, 1.0F)));
        trim(who);
    }

    /** A directed social act (court/play); positive gains wear fear down, but never below zero. */
    public void courted(UUID who, float like, float familiarity) {
        Opinion was = of(who);
        // Only positive gains wear fear. Fear 0.3 with like 0.1 and familiarity 0.05 drops to
        // 0.15, and fear already negative is left as it is.
        float net = Math.max(0.0F, like) + Math.max(0.0F, familiarity);
        book.put(who, new Opinion(
                Mth.clamp(was.like() + like, -1.0F, 1.0F),
                Math.max(Math.min(was.fear(), 0.0F),
                        was.fear() - net * 1.0F),
                Mth.clamp(was.familiarity() + Math.max(0.0F, familiarity), 0.0F, 1.0F)));
        trim(who);
    }

    /** Seeds a first record holding only fear; a known id is left as it is. */
    public void introduce(UUID who, float fear) {
        // A known id keeps even its fear.
        if (book.containsKey(who)) return;
        book.put(who, new Opinion(0.0F, Mth.clamp(fear, 0.0F, 1.0F), 0.0F));
        trim(who);
    }

    /** Lowers liking by the cost, keeping fear; familiarity still grows. */
    public void betrayed(UUID who, float grief) {
        Opinion was = of(who);
        book.put(who, new Opinion(
                Mth.clamp(was.like() - Math.max(0.0F, grief), -1.0F, 1.0F),
                was.fear(),
                Mth.clamp(was.familiarity() + SocialBookTuning.FAMILIARITY_PER_NOTE, 0.0F, 1.0F)));
        trim(who);
    }

    /** A rite kept: raises liking by a non-negative amount, leaving fear untouched. */
    public void rite(UUID who, float amount) {
        Opinion was = of(who);
        book.put(who, new Opinion(
                Mth.clamp(was.like() + Math.max(0.0F, amount), -1.0F, 1.0F),
                was.fear(),
                Mth.clamp(was.familiarity() + SocialBookTuning.FAMILIARITY_PER_NOTE, 0.0F, 1.0F)));
        trim(who);
    }

    /** RAISE the liking to a floor, never lowering it; a liking already there only habituates. */
    public void atLeast(UUID who, float floor) {
        Opinion was = of(who);
        // Liking at or above the floor only gains familiarity.
        if (was.like() >= floor) { habituate(who); return; }
        book.put(who, new Opinion(
                Mth.clamp(floor, -1.0F, 1.0F),
                was.fear(),
                Mth.clamp(was.familiarity() + SocialBookTuning.FAMILIARITY_PER_NOTE, 0.0F, 1.0F)));
        trim(who);
    }

    /** Write an EXACT liking, keeping fear and familiarity. */
    public void stage(UUID who, float like) {
        Opinion was = of(who);
        // Familiarity is not raised by staging.
        book.put(who, new Opinion(Mth.clamp(like, -1.0F, 1.0F), was.fear(), was.familiarity()));
        trim(who);
    }

    /** A kind act toward a line you know, with no change of standing — deepens
     *  familiarity only. Unknown ids are ignored. */
    public void habituate(UUID who) {
        Opinion was = book.get(who);
        // No record is created, so no trim is needed.
        if (was == null) return;
        book.put(who, new Opinion(was.like(), was.fear(),
                Mth.clamp(was.familiarity() + SocialBookTuning.FAMILIARITY_PER_NOTE, 0.0F, 1.0F)));
    }

    /** Ages the book with no one exempt. */
    public void age(long now) { age(now, null); }

    /** Once per whole day elapsed, shallow feelings fade and faint, unfamiliar records are
     *  forgotten. {@code exempt} keeps its liking unfaded and is never forgotten here. */
    public void age(long now, @Nullable UUID exempt) {
        // The first call only sets the timebase, so nothing fades on it.
        if (lastAged == Long.MIN_VALUE) {
            lastAged = now;
            return;
        }
        long elapsed = now - lastAged;
        if (elapsed < SocialBookTuning.DAY_TICKS) return;
        // lastAged jumps to now, so a partial day is not carried: 1.5 days elapsed counts as one.
        lastAged = now;
        int days = (int) (elapsed / SocialBookTuning.DAY_TICKS);
        // 50,000 ticks is 2 days, giving retention 0.85^2 ≈ 0.72.
        float retention = (float) Math.pow(SocialBookTuning.DAY_RETENTION, days);
        book.replaceAll((who, was) -> new Opinion(
                who.equals(exempt) ? was.like() : fade(was.like(), retention),
                fade(was.fear(), retention),
                was.familiarity()));
        // Runs after the fade, so freshly faded records can be forgotten here in the same pass.
        book.entrySet().removeIf(e -> !e.getKey().equals(exempt)
                && Math.abs(e.getValue().like()) < SocialBookTuning.FORGET_BELOW
                && Math.abs(e.getValue().fear()) < SocialBookTuning.FORGET_BELOW
                && e.getValue().familiarity() < SocialBookTuning.KEEP_FAMILIAR);
    }

    /** Feelings inside the permanent band keep; shallower ones shrink by the retention. */
    private static float fade(float value, float retention) {
        // A feeling of 0.4 becomes 0.34 after one day; 0.5 stays 0.5.
        return Math.abs(value) >= SocialBookTuning.PERMANENT_BAND ? value : value * retention;
    }

    /** Raises liking toward {@code cap} by a fixed amount per elapsed tick; never lowers it. */
    public void forgive(UUID who, float cap, long elapsed) {
        if (who == null || elapsed <= 0L) return;
        Opinion was = of(who);
        if (was.like() >= cap) return;
        // 1,200 ticks regain 0.04 of liking.
        float up = Math.min(cap, was.like() + SocialBookTuning.FORGIVE_LIKE_PER_TICK * elapsed);
        // An id not yet in the book gets a record here.
        book.put(who, new Opinion(up, was.fear(), was.familiarity()));
        trim(who);
    }

    /** Warm {@code who}'s liking by {@code amount} up to {@code ceiling} (at most 1).
     *  Never lowers it (a line already warmer keeps its own). */
    public void warm(UUID who, float amount, float ceiling) {
        if (amount <= 0.0F) return;
        Opinion was = of(who);
        // A ceiling above 1 is treated as 1.
        float top = Math.min(ceiling, 1.0F);
        if (was.like() >= top) return;
        float hot = Math.min(top, was.like() + amount);
        book.put(who, new Opinion(hot, was.fear(), was.familiarity()));
        trim(who);
    }

    /** Wipe the record for one id. */
    public void forget(UUID who) {
        book.remove(who);
    }

    public int size() {
        return book.size();
    }

    /** Over capacity, the weakest record other than the one just written is dropped. */
    private void trim(UUID justWritten) {
        // Each write adds at most one id, so dropping one restores the cap.
        if (book.size() <= SocialBookTuning.CAPACITY) return;
        UUID weakest = null;
        float least = Float.MAX_VALUE;
        for (var entry : book.entrySet()) {
            // Ties go to whichever record HashMap iteration reaches first.
            if (entry.getKey().equals(justWritten)) continue;
            float weight = entry.getValue().weight();
            if (weight < least) {
                least = weight;
                weakest = entry.getKey();
            }
        }
        if (weakest != null) book.remove(weakest);
    }

    public void save(CompoundTag tag) {
        ListTag list = new ListTag();
        for (var entry : book.entrySet()) {
            CompoundTag row = new CompoundTag();
            row.putUUID("Id", entry.getKey());
            row.putFloat("L", entry.getValue().like());
            row.putFloat("F", entry.getValue().fear());
            row.putFloat("K", entry.getValue().familiarity());
            list.add(row);
        }
        tag.put("Social", list);
        tag.putLong("SocialAged", lastAged);
    }

    public void load(CompoundTag tag) {
        book.clear();
        // Type 10 selects compound rows.
        ListTag list = tag.getList("Social", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag row = list.getCompound(i);
            if (!row.hasUUID("Id")) continue;
            book.put(row.getUUID("Id"), new Opinion(
                    row.getFloat("L"), row.getFloat("F"), row.getFloat("K")));
        }
        // Without a saved timebase, the next age call only restarts it.
        lastAged = tag.contains("SocialAged") ? tag.getLong("SocialAged") : Long.MIN_VALUE;
    }
}
