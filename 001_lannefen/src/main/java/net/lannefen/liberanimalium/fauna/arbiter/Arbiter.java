/*
 * Chooses which one of a fixed list of drives controls the animal. score fills a raw and a
 * smoothed score for each drive from the context. pick reads the values score last wrote. It
 * elects the highest smoothed score above the noise floor and keeps the incumbent unless a
 * challenger clears the preemption barrier. It also runs the onStart, onTick and onStop callbacks.
 * A satiating drive with a store records its store level on entry and a drawn release threshold;
 * once the store falls to that threshold, the holder's score counts as zero so another drive can
 * take over.
 */
package net.lannefen.liberanimalium.fauna.arbiter;

import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.drive.Drive;
import net.lannefen.liberanimalium.fauna.drive.DriveContext;
import net.minecraft.util.Mth;

public final class Arbiter {
    private final List<Drive> drives;
    /**
     * Smoothed and raw scores, indexed like drives, so slot i in each array belongs to
     * drives.get(i).
     */
    private final float[] smoothed;
    private final float[] raw;

    @Nullable private Drive holder;
    /**
     * Stays -1 whenever holder is null, and is kept in step with holder so the arrays can be read
     * for it.
     */
    private int holderIndex = -1;
    /**
     * Marks that score has never run, so the first call treats exactly one tick as elapsed.
     */
    private long lastScoreAge = Long.MIN_VALUE;
    private float entryLevel;
    /**
     * The store level at or below which the holder counts as sated; -1 means no threshold is in
     * force.
     */
    private float releaseLevel = -1.0f;
    private boolean released;

    private static final float EMPTY_ENTRY = .001f;

    public Arbiter(List<Drive> drives) {
        this.drives = List.copyOf(drives);
        this.smoothed = new float[this.drives.size()];
        this.raw = new float[drives.size()];
    }

    @Nullable public Drive holder() { return this.holder; }
    public float scoreOf(int driveIndex) { return this.smoothed[driveIndex]; }
    // Unsmoothed score as of the last score() call.
    public float rawOf(int driveIndex) { return this.raw[driveIndex]; }
    public List<Drive> drives() { return this.drives; }
    public float releaseLevel() { return this.releaseLevel; }
    public boolean released() { return this.released; }

    public void score(DriveContext ctx) {
        long age = ctx.age();
        // Decay scales with the ticks since the previous call, at least 1, so scoring every few
        // ticks decays as far as scoring every tick.
        long elapsed = this.lastScoreAge == Long.MIN_VALUE ? 1L : Math.max(1L, age - this.lastScoreAge);
        this.lastScoreAge = age;
        for (int i = 0; i < this.drives.size(); i++) {
            Drive drive = this.drives.get(i);
            float target = Mth.clamp(drive.score(ctx)
                    * ctx.speciesWeight(drive.id())
                    * (1.0f - ctx.restraint(drive.id())), 0.0f, 1.0f);
            this.raw[i] = target;
            SpeciesProfile.Smoothing shape = smoothingFor(ctx, drive);
            // A rising score closes a share of the gap to its target, while a falling score drops
            // linearly but never below its target. With smoothed 0.2, target 0.6 and rise 0.25 the
            // result is 0.3; with smoothed 0.5, target 0.1, decay 0.01, five ticks elapsed and
            // settles 1 it is 0.45.
            if (target > this.smoothed[i]) {
                float toward = drive.instant() ? 1.0f : rise(shape);
                this.smoothed[i] += (target - this.smoothed[i]) * toward;
            } else {
                this.smoothed[i] = Math.max(target, this.smoothed[i] - decay(shape) * elapsed * drive.settles(ctx));
            }
        }
    }

    @Nullable
    public Drive pick(DriveContext ctx) {
        boolean wasReleased = this.released;
        this.released = hasHadEnough(ctx);
        // On the tick the holder becomes sated, its smoothed score snaps to its raw score instead
        // of staying high after release.
        if (this.released && !wasReleased && this.holderIndex >= 0) {
            this.smoothed[this.holderIndex] = this.raw[this.holderIndex];
        }
        // A drive that needs a subject drops to zero the same tick its raw score falls to the floor,
        // instead of waiting for the smoothed score to decay.
        if (this.holderIndex >= 0 && this.holder != null && this.holder.needsASubject()
                && this.raw[this.holderIndex] <= ArbiterTuning.NOISE_FLOOR && this.smoothed[this.holderIndex] > 0.0f) {
            this.smoothed[this.holderIndex] = 0.0f;
        }
        int bestIndex = -1;
        // A score must beat the noise floor strictly; if none does, bestIndex stays -1.
        float bestScore = ArbiterTuning.NOISE_FLOOR;
        for (int i = 0; i < this.drives.size(); i++) {
            float score = effective(i);
            if (score > bestScore) {
                bestScore = score;
                bestIndex = i;
            }
        }
        if (bestIndex < 0) {
            // When no other drive wants the act, a sated holder is reseated. This clears released,
            // draws a fresh threshold from the current store, and lets the holder keep running.
            if (this.holder != null && this.released) {
                reseat(ctx, this.holderIndex);
                this.holder.onTick(ctx);
                return this.holder;
            }
            release(ctx);
            return null;
        }
        Drive winner = this.drives.get(bestIndex);
        if (this.holder != null && winner != this.holder) {
            // A released holder's effective score is 0, so its barrier is 0 and any winner takes
            // over. A challenger exactly at the barrier also wins, because the test is strict.
            if (bestScore < preemptBarrier(effective(this.holderIndex))) {
                this.holder.onTick(ctx);
                return this.holder;
            }
            this.holder.onStop(ctx);
            this.holder = null;
            this.holderIndex = -1;
        }
        if (this.holder == null) {
            this.holder = winner;
            this.holderIndex = bestIndex;
            reseat(ctx, bestIndex);
            this.holder.onStart(ctx);
        }
        this.holder.onTick(ctx);
        return this.holder;
    }

    // A challenger overtakes the incumbent only above a renewed margin, the guard against two near-equal
    // needs trading the act back and forth.
    public static float preemptBarrier(float incumbent) {
        // An incumbent of 0.5 gives 0.65 when the ceiling is at least that. Once 1.3 times the
        // incumbent passes the ceiling, the barrier is the ceiling, and it is never less than the
        // incumbent itself.
        return Math.max(incumbent, Math.min(1.3f * incumbent, ArbiterTuning.EMERGENCY_CEILING));
    }

    private float effective(int driveIndex) {
        if (driveIndex < 0) return 0.0f;
        if (driveIndex == this.holderIndex && this.released) return 0.0f;
        return this.smoothed[driveIndex];
    }

    private boolean hasHadEnough(DriveContext ctx) {
        if (this.holder == null || this.releaseLevel < 0.0f) return false;
        // A drive from an empty need has nothing to deplete; without this, the resume threshold (a fraction
        // of an empty store) would sit at the floor and the drive would never release.
        if (this.entryLevel <= EMPTY_ENTRY) return false;
        String store = this.holder.store();
        if (store == null) return false;
        // The holder is sated once the clamped store has drained to the release level.
        return Mth.clamp(ctx.reservoir(store), 0.0f, 1.0f) <= this.releaseLevel;
    }

    private void reseat(DriveContext ctx, int driveIndex) {
        Drive drive = this.drives.get(driveIndex);
        this.released = false;
        String store = drive.store();
        // A drive without a store, or one that does not satiate, never releases, because a
        // negative release level makes hasHadEnough return false.
        if (store == null || !drive.satiates()) {
            this.entryLevel = 0.0f;
            this.releaseLevel = -1.0f;
            return;
        }
        this.entryLevel = Mth.clamp(ctx.reservoir(store), 0.0f, 1.0f);
        // The resume threshold sits at a drawn share of the entry store.
        float draw = ctx.draw(ArbiterTuning.RELEASE_DRAW_SALT + ctx.age());
        // Mth.lerp gives RELEASE_LO plus draw times the span to RELEASE_HI. For example, an entry
        // of 0.8 with a lerp of 0.5 releases at 0.4.
        this.releaseLevel = this.entryLevel * Mth.lerp(draw, ArbiterTuning.RELEASE_LO, ArbiterTuning.RELEASE_HI);
    }

    private void release(DriveContext ctx) {
        if (this.holder != null) {
            this.holder.onStop(ctx);
            this.holder = null;
            this.holderIndex = -1;
        }
        this.released = false;
        this.releaseLevel = -1.0f;
        this.entryLevel = 0.0f;
    }

    @Nullable
    private static SpeciesProfile.Smoothing smoothingFor(DriveContext ctx, Drive drive) {
        return ctx.smoothing(drive.id());
    }

    private static float rise(@Nullable SpeciesProfile.Smoothing shape) {
        // A missing or NaN shape falls back to the tuned default, and a given rate is clamped to
        // 0..1 so a rise never overshoots its target.
        if (shape == null || Float.isNaN(shape.rise())) return ArbiterTuning.RISE_RATE;
        return Mth.clamp(shape.rise(), 0.0f, 1.0f);
    }

    private static float decay(@Nullable SpeciesProfile.Smoothing shape) {
        // A negative decay is clamped to 0, so the decay step can only hold or lower a score,
        // never raise it.
        if (shape == null || Float.isNaN(shape.decay())) return ArbiterTuning.DECAY_PER_TICK;
        return Math.max(0.0f, shape.decay());
    }
}
