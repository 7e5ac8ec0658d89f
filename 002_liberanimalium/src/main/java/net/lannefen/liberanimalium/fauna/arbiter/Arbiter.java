package net.lannefen.liberanimalium.fauna.arbiter;

import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.drive.Drive;
import net.lannefen.liberanimalium.fauna.drive.DriveContext;
import net.minecraft.util.Mth;

/**
 * The urgency arbiter: each tick it scores every {@link Drive} against the current {@link DriveContext}, smooths the scores against their temporal dynamics, and hands control to the single winner.
 *
 * <p>Two gates keep the holder from thrashing between close drives:
 *
 * <ul>
 *   <li><b>Noise floor</b> - a drive that scores at or below {@link ArbiterTuning#NOISE_FLOOR} is off the table outright.</li>
 *   <li><b>Hysteresis</b> - a new drive must reach the {@link #preemptBarrier(float) barrier} over the current holder's effective score to take over. The barrier is clamped to {@link ArbiterTuning#EMERGENCY_CEILING} so the top band always reaches.</li>
 * </ul>
 *
 * <p>Each drive carries a smoothed score of its own, raised quickly when its raw score climbs using its species' rise rate, and shed slowly when it falls using its decay.
 */
public final class Arbiter {

    /** Entry levels at or below this leave no rise owed, so the release gate never opens. */
    private static final float EMPTY_ENTRY = 0.001F;

    /**
     * The copy fixes the drive order, so smoothed[i] and raw[i] stay aligned with drives.get(i)
     * for the arbiter's whole life.
     */
    private final List<Drive> drives;
    private final float[] smoothed;
    /** This tick's raw score per drive, kept alongside the {@link #smoothed} ones. */
    private final float[] raw;
    @Nullable
    private Drive holder;
    /** Index of the current holder in {@link #drives}, or -1 while idle. */
    private int holderIndex = -1;
    /**
     * The world age the previous tick scored at - the basis for how much real time the decay spans.
     * <p>{@link Long#MIN_VALUE} is the unseen marker, which makes the first scored tick settle for just one tick's worth.
     */
    private long lastScoreAge = Long.MIN_VALUE;
    /** The holder's store level at seizure, clamped to {@code [0, 1]}. */
    private float entryLevel;
    /**
     * The store level the holder is released at - a share of its entry level drawn at seizure.
     * <p>Negative means unarmed: the drive never sates, or has no store, and the gate never opens.
     */
    private float releaseLevel = -1F;
    /** Set while the holder's store has fallen to its release level. */
    private boolean released;

    public Arbiter(List<Drive> drives) {
        // The arrays below are sized from this list and indexed by registration position, so the
        // drive order must not change afterwards.
        this.drives = List.copyOf(drives);
        this.smoothed = new float[this.drives.size()];
        this.raw = new float[drives.size()];
    }

    /**
     * The drive currently in control, or {@code null} when the animal is idle.
     *
     * @return the holder, else null
     */
    @Nullable
    public Drive holder() {
        return holder;
    }

    /**
     * The smoothed score a drive carries, in {@code [0, 1]}: the figure the arbiter races drives against.
     *
     * @param index the drive's registration position
     * @return its smoothed score
     */
    public float scoreOf(int index) {
        // An index outside the registered drives throws ArrayIndexOutOfBoundsException. Valid
        // indices are 0 to drives().size() - 1.
        return smoothed[index];
    }

    /**
     * The raw score a drive emitted this tick, in {@code [0, 1]}, before smoothing.
     *
     * @param index the drive's registration position
     * @return its raw score
     */
    public float rawOf(int index) {
        return raw[index];
    }

    /**
     * Every registered drive in scoring order, for a display that pairs them with their smoothed and raw scores by position.
     *
     * @return the drive list
     */
    public List<Drive> drives() {
        return drives;
    }

    /**
     * The store level the holder is released at, or a negative number when the holder is unarmed and never sates.
     *
     * @return the release threshold in {@code [0, 1]}, or a negative value while unarmed
     */
    public float releaseLevel() {
        return releaseLevel;
    }

    /**
     * Whether the holder's store has fallen to its release level.
     *
     * @return true once the holder has had enough
     */
    public boolean released() {
        return released;
    }

    /**
     * One scoring pass: raw scores and the temporal smoothing.
     *
     * @param context the drive's-eye view this tick
     */
    public void score(DriveContext context) {
        long now = context.age();
        // how much real time the decay settles across, so a gap between scoring passes is not counted as one tick
        long elapsed = lastScoreAge == Long.MIN_VALUE ? 1L : Math.max(1L, now - lastScoreAge);
        lastScoreAge = now;
        for (int i = 0; i < drives.size(); i++) {
            Drive drive = drives.get(i);
            // Multiplying by the species weight can push past 1. For example, 0.8 × 1.5 = 1.2,
            // which clamps to 1.0.
            float target = Mth.clamp(drive.score(context) * context.speciesWeight(drive.id()), 0F, 1F);
            raw[i] = target;
            // rise and decay come from the drive's species smoothing, falling back to the baked default
            SpeciesProfile.Smoothing shape = smoothingFor(context, drive);
            // An equal target takes the else branch, where Math.max leaves the smoothed score
            // exactly at the target.
            if (target > smoothed[i]) {
                // a climbing score closes a fixed fraction of the gap each tick
                smoothed[i] += (target - smoothed[i]) * riseRate(shape);
            } else {
                // a falling score trickles away, never below the raw target
                smoothed[i] = Math.max(target, smoothed[i] - decayPerTick(shape) * elapsed * drive.settles(context));
            }
        }
    }

    /**
     * One decision pass over the scores {@link #score scored} for it: runs the winner, holds it against challengers below the barrier, releases what has had enough, and returns the winner.
     *
     * @param context the drive's-eye view this tick
     * @return the winning drive, or {@code null} when nothing clears the noise floor
     */
    @Nullable
    public Drive pick(DriveContext context) {
        // Comparing with the previous tick makes the snap below happen only on the tick the
        // release first fires, not on every released tick.
        boolean wasReleased = released;
        released = hasHadEnough(context);
        if (released && !wasReleased && holderIndex >= 0) {
            // the need was answered: settle the lingering pull to this tick's own level
            smoothed[holderIndex] = raw[holderIndex];
        }
        // a holder that needs a subject and no longer reads one must not keep re-asserting on its smoothed pull
        if (holderIndex >= 0 && holder != null && holder.needsASubject()
            && raw[holderIndex] <= ArbiterTuning.NOISE_FLOOR && smoothed[holderIndex] > 0F) {
            smoothed[holderIndex] = 0F;
        }
        int bestIndex = -1;
        // Starting at the floor with a strict > excludes a drive that scores exactly at the floor.
        // On a tie, the earlier-registered drive wins.
        float bestScore = ArbiterTuning.NOISE_FLOOR;
        for (int i = 0; i < drives.size(); i++) {
            float score = effective(i);
            if (score > bestScore) {
                bestScore = score;
                bestIndex = i;
            }
        }
        if (bestIndex < 0) {
            // A released holder scores zero in effective(), so it reaches this branch whenever no
            // other drive clears the floor.
            if (holder != null && released) {
                // released with nothing contesting: keep the holder running and re-arm its gate
                reseat(context, holderIndex);
                holder.onTick(context);
                return holder;
            }
            release(context);
            return null;
        }
        Drive winner = drives.get(bestIndex);
        // When the winner is already the holder, this block is skipped and the holder simply ticks
        // on below.
        if (holder != null && winner != holder) {
            // hysteresis: hold the current drive unless the challenger reaches the preempt barrier over its effective standing
            if (bestScore < preemptBarrier(effective(holderIndex))) {
                holder.onTick(context);
                return holder;
            }
            // onStop runs while the old holder is still set, before the new winner's onStart.
            holder.onStop(context);
            holder = null;
            holderIndex = -1;
        }
        if (holder == null) {
            holder = winner;
            holderIndex = bestIndex;
            // The gate is armed before onStart, so the entry level is the store as it was at
            // seizure.
            reseat(context, bestIndex);
            holder.onStart(context);
        }
        holder.onTick(context);
        return holder;
    }

    /**
     * The bar a challenger must reach to take over: the holder's standing raised by 30% of itself, capped at {@link ArbiterTuning#EMERGENCY_CEILING} so even the highest band is reachable, but never below the standing itself.
     *
     * @param incumbent the holder's standing
     * @return the barrier a challenger must reach to preempt
     */
    public static float preemptBarrier(float incumbent) {
        // Examples: 0.5 gives 0.65; 0.8 gives min(1.04, 0.95) = 0.95; 0.97 gives 0.97, the
        // standing itself.
        return Math.max(incumbent, Math.min(1.3F * incumbent, ArbiterTuning.EMERGENCY_CEILING));
    }

    /**
     * The score the hysteresis weighs a drive by: its smoothed score, except that a released holder stands at zero.
     *
     * @param index the drive to score
     * @return the effective standing, or zero for no drive
     */
    private float effective(int index) {
        // The -1 idle index scores zero, so an absent holder never blocks a challenger.
        if (index < 0) return 0F;
        // a released holder no longer outbids challengers; it only re-asserts by rising again
        if (index == holderIndex && released) return 0F;
        return smoothed[index];
    }

    /**
     * True once the holder's live store has fallen to its armed release threshold.
     *
     * @param context this tick's view of the world and reservoirs
     * @return whether the holder has had enough
     */
    private boolean hasHadEnough(DriveContext context) {
        // An unarmed gate (negative releaseLevel) never reports the holder as having had enough.
        if (holder == null || releaseLevel < 0F) return false;
        // an empty store at seizure leaves nothing to release from
        if (entryLevel <= EMPTY_ENTRY) return false;
        String store = holder.store();
        if (store == null) return false;
        // The live store is clamped the same way as the entry level, so both sides of the
        // comparison lie in [0, 1].
        return Mth.clamp(context.reservoir(store), 0F, 1F) <= releaseLevel;
    }

    /**
     * Arms the release gate for the drive at {@code index}: reads its store level once and draws the release threshold as a jittered share of it.
     *
     * <p>A drive without a store, or one that does not satiate, leaves the gate unarmed.
     *
     * @param context this tick's view of the world and reservoirs
     * @param index the winning drive's position
     */
    private void reseat(DriveContext context, int index) {
        Drive drive = drives.get(index);
        // Any new seizure or re-arm starts unreleased, whatever the previous holder's state was.
        released = false;
        String store = drive.store();
        if (store != null && drive.satiates()) {
            // the jittered share keeps a herd from releasing all at once
            entryLevel = Mth.clamp(context.reservoir(store), 0F, 1F);
            float draw = context.draw(ArbiterTuning.RELEASE_DRAW_SALT + context.age());
            // Example: entry 0.8, draw 0.5 gives lerp 0.55, so the holder releases at 0.44. With
            // the draw in [0, 1], the share spans 0.35 to 0.75.
            releaseLevel = entryLevel * Mth.lerp(draw, ArbiterTuning.RELEASE_LO, ArbiterTuning.RELEASE_HI);
        } else {
            entryLevel = 0F;
            releaseLevel = -1F;
        }
    }

    /**
     * Stops any holder and returns the gate to unarmed, so the next seizure starts from a clean
     * state.
     */
    private void release(DriveContext context) {
        if (holder != null) {
            holder.onStop(context);
            holder = null;
            holderIndex = -1;
        }
        released = false;
        releaseLevel = -1F;
        entryLevel = 0F;
    }

    /**
     * The smoothing tuning a drive's species carries, or {@code null} when it declares none.
     *
     * @param context this tick's view
     * @param drive the drive being smoothed
     * @return the species' smoothing tuning, else {@code null}
     */
    @Nullable
    private static SpeciesProfile.Smoothing smoothingFor(DriveContext context, Drive drive) {
        return context.smoothing(drive.id());
    }

    /**
     * The rise rate a tuning bundle implies: the baked default when the bundle is absent or its rate is NaN, otherwise its rate clamped to {@code [0, 1]}.
     *
     * @param tuning the bundle, or {@code null}
     * @return the fraction of the gap closed per tick, in {@code [0, 1]}
     */
    private static float riseRate(@Nullable SpeciesProfile.Smoothing tuning) {
        // The NaN check matters because a NaN rate would carry through the arithmetic into the
        // smoothed score.
        return tuning == null || Float.isNaN(tuning.rise()) ? ArbiterTuning.RISE_RATE : Mth.clamp(tuning.rise(), 0F, 1F);
    }

    /**
     * The per-tick decay a tuning bundle implies: the baked default when the bundle is absent or its rate is NaN, otherwise its rate floored at zero.
     *
     * @param tuning the bundle, or {@code null}
     * @return the score shed per tick, never negative
     */
    private static float decayPerTick(@Nullable SpeciesProfile.Smoothing tuning) {
        return tuning == null || Float.isNaN(tuning.decay()) ? ArbiterTuning.DECAY_PER_TICK : Math.max(0F, tuning.decay());
    }
}
