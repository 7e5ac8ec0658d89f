package net.lannefen.liberanimalium.qte.games;

import net.lannefen.liberanimalium.qte.QteInput;
import net.lannefen.liberanimalium.qte.QteMinigame;
import net.lannefen.liberanimalium.qte.QteOutcome;
import net.lannefen.liberanimalium.qte.QteRenderState;
import net.lannefen.liberanimalium.qte.QteType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * The taming steering QTE.
 *
 * <p>An icon drifts inside a ring under a randomly re-rolled resistance and is
 * pushed outward; the player taps the stick to steer it back. While the icon is
 * off the rim, taming fills, fast inside the inner radius and slowly outside it.
 * Soul drains every tick, faster at the rim. Now and then a skew drags the icon
 * to the ring's edge and must be answered by pressing its key often enough.
 * Taming full wins; soul empty loses.
 */
public class TameCircleQte implements QteMinigame {
    /** Stick deflection an axis needs before it counts as a tap. */
    private static final float DEAD_ZONE = 0.5f;
    // Distance from the centre the icon starts at, in a random direction.
    private static final float START_RADIUS = 0.3f;
    /**
     * Share of the shove applied each tick as a push straight away from the centre.
     */
    public static final float OUT_BIAS = 0.7f;

    /** One skew key per stick direction. */
    public static final int KEY_COUNT = QteInput.Dir.values().length;

    private final Params params;
    /**
     * Set in start(); tick() and the roll helpers use it, so start must run first.
     */
    private RandomSource rng;

    // Offset of the icon from the ring centre; kept within the unit circle.
    private float iconX, iconY;
    // The resistance: a velocity added each tick whether or not the player steers.
    private float resistX, resistY;
    // Ticks until the resistance is re-rolled.
    private int rerollIn;
    private float tame, soul;
    /**
     * Per axis, the last tap direction (-1, 0 or 1) and how many ticks in a row it has been held
     * after the first.
     */
    private int prevDirX, prevDirY, heldTicksX, heldTicksY;

    // The skewed state. -1 means no skew is active.
    private int skewKey = -1;
    private float skewEdgeX, skewEdgeY;
    private int skewHits;
    // Ticks until the next skew, and ticks of recovery still left.
    private int nextSkewIn;
    private int recoverLeft;

    public record Params(
            float shove,
            int rerollMin, int rerollMax,
            float tapImpulse,
            float innerRadius,
            float fillFast, float fillSlow,
            float soulDrain, float rimDrain,
            int skewGapMin, int skewGapMax,
            float skewPull,
            float skewDrainMultiple,
            int skewMashCount,
            int recoverTicks,
            int assistPeriod,
            float jitter) {
    }

    public TameCircleQte(Params params) {
        this.params = params;
    }

    @Override
    public QteType type() {
        return QteType.TAME_CIRCLE;
    }

    @Override
    public void start(RandomSource rng) {
        this.rng = rng;
        float ang = rng.nextFloat() * Mth.TWO_PI;
        this.iconX = Mth.cos(ang) * START_RADIUS;
        this.iconY = Mth.sin(ang) * START_RADIUS;
        this.tame = 0f;
        this.soul = 1f;
        this.prevDirX = this.prevDirY = 0;
        this.heldTicksX = this.heldTicksY = 0;
        this.skewKey = -1;
        this.skewHits = 0;
        this.recoverLeft = 0;
        // Reset so a restarted game does not report the previous result.
        this.score = 0f;
        rollResist();
        scheduleNextSkew();
    }

    @Override
    public QteOutcome tick(QteInput input) {
        // Captured before anything changes, so a skew that begins or ends this tick only takes
        // effect next tick.
        boolean skewed = skewKey >= 0;

        if (skewed) {
            // The skew drags the icon toward the edge it chose at a fixed speed,
            // snapping onto the edge once within one step of it.
            float dx = skewEdgeX - iconX;
            float dy = skewEdgeY - iconY;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            // Snapping keeps the icon from overshooting the edge point and bouncing around it.
            if (len <= params.skewPull()) {
                iconX = skewEdgeX;
                iconY = skewEdgeY;
            } else {
                iconX += dx / len * params.skewPull();
                iconY += dy / len * params.skewPull();
            }
        } else if (recoverLeft > 0) {
            // Recovery eases the icon back to the centre over the remaining recovery ticks.
            float k = 1f / recoverLeft;
            iconX -= iconX * k;
            iconY -= iconY * k;
            recoverLeft--;
        } else {
            // The resistance's drift plus per-tick jitter; the resistance is
            // re-rolled when its timer runs out.
            if (--rerollIn <= 0) {
                rollResist();
            }
            // Jitter is uniform in [-jitter, jitter] on each axis.
            iconX += resistX + (rng.nextFloat() * 2f - 1f) * params.jitter();
            iconY += resistY + (rng.nextFloat() * 2f - 1f) * params.jitter();
            // Push outward, away from the centre.
            float len = (float) Math.sqrt(iconX * iconX + iconY * iconY);
            // Near the centre there is no usable outward direction, and dividing by a tiny length
            // would blow up.
            if (len > 1e-4f) {
                // Scaling the offset this way adds exactly shove * OUT_BIAS to its length.
                float scale = params.shove() * OUT_BIAS / len;
                iconX += iconX * scale;
                iconY += iconY * scale;
            }
        }

        // --- Steering -----------------------------------------------------------
        // Each axis taps independently, so a diagonal steers both at once. Assist
        // re-taps a held direction on its own beat.
        int dx = tapDir(input.axisX());
        // Held means the same direction as last tick; neutral to neutral also counts, but fires()
        // rejects neutral.
        boolean hx = dx == prevDirX;
        boolean fx = fires(dx, hx, heldTicksX);
        // A tap moves the icon by a fixed impulse.
        if (fx) iconX -= params.tapImpulse() * dx;
        // Resets on release or a change of direction, so it counts only ticks after the first tap.
        heldTicksX = dx != 0 && hx ? heldTicksX + 1 : 0;
        prevDirX = dx;

        int dy = tapDir(input.axisY());
        boolean hy = dy == prevDirY;
        boolean fy = fires(dy, hy, heldTicksY);
        if (fy) iconY += params.tapImpulse() * dy;
        heldTicksY = dy != 0 && hy ? heldTicksY + 1 : 0;
        prevDirY = dy;

        float r = (float) Math.sqrt(iconX * iconX + iconY * iconY);
        // Taken before normalising, so a push past the edge still counts as being on the rim.
        boolean atRim = r >= 1f;
        if (r > 1f) {
            iconX /= r;
            iconY /= r;
        }

        // Taming fills only while the icon is off the rim.
        if (!atRim) {
            tame += r <= params.innerRadius() ? params.fillFast() : params.fillSlow();
        }

        if (skewed) {
            // While skewed soul drains faster. Presses of the skew key count toward
            // recovery, as do assisted re-taps of a held direction matching it.
            soul -= params.soulDrain() * params.skewDrainMultiple();
            // Only presses of the skew key count; -1 never matches, because skewKey is at least 0
            // here.
            if (input.pressed() == skewKey) skewHits += input.presses();
            // Only assisted re-taps count here; a fresh tap is counted only through input.pressed.
            if (hx && fx) {
                int ix = keyOf(dx, QteInput.Dir.LEFT, QteInput.Dir.RIGHT);
                if (ix == skewKey) skewHits++;
            }
            if (hy && fy) {
                int iy = keyOf(dy, QteInput.Dir.UP, QteInput.Dir.DOWN);
                if (iy == skewKey) skewHits++;
            }
            // Recovery refills soul before the loss check below, so answering on the last drop of
            // soul keeps the game going.
            if (skewHits >= params.skewMashCount()) {
                recover();
            }
        } else {
            soul -= params.soulDrain();
            // Sitting on the rim costs extra soul.
            if (atRim) soul -= params.rimDrain();

            // The countdown to the next skew pauses while recovering.
            if (recoverLeft == 0 && nextSkewIn > 0 && --nextSkewIn <= 0) beginSkew();
        }

        // Win is checked first, so filling tame on the tick soul runs out is a win with score 0.
        if (tame >= 1f) {
            score = Math.max(0f, soul);
            return QteOutcome.WON;
        }
        if (soul <= 0f) {
            score = 0f;
            return QteOutcome.LOST;
        }
        return QteOutcome.RUNNING;
    }

    /** Start a skew: pick the key to press and a point on the ring to drag the icon to. */
    private void beginSkew() {
        // An index into QteInput.Dir, matching the ordinals keyOf returns.
        skewKey = rng.nextInt(KEY_COUNT);
        skewHits = 0;
        // Driven to a random point on the ring, so the edge it presses to varies.
        float ang = rng.nextFloat() * Mth.TWO_PI;
        skewEdgeX = Mth.cos(ang);
        skewEdgeY = Mth.sin(ang);
    }

    /** Skew answered: soul refills, the icon eases back to the centre, and a new resistance and skew timer are rolled. */
    private void recover() {
        skewKey = -1;
        skewHits = 0;
        soul = 1f;
        // At least 1, so with recoverTicks 0 the icon still snaps to the centre on the next tick.
        recoverLeft = Math.max(1, params.recoverTicks());
        rollResist();
        scheduleNextSkew();
    }

    /** The direction key for a signed axis, or {@code -1} when the axis is neutral. */
    private static int keyOf(int sign, QteInput.Dir ifPositive, QteInput.Dir ifNegative) {
        return sign == 0 ? -1 : (sign > 0 ? ifPositive : ifNegative).ordinal();
    }

    /** The tap a stick deflection asks for, by the threshold the whole mode steers by. */
    private static int tapDir(float axis) {
        return axis > DEAD_ZONE ? 1 : axis < -DEAD_ZONE ? -1 : 0;
    }

    /** Whether this axis applies its impulse this tick. */
    private boolean fires(int dir, boolean held, int heldTicks) {
        if (dir == 0) return false;
        if (!held) return true;
        // With period 2, heldTicks 1, 3, 5… fire, so a held direction re-taps every second tick
        // after the first tap.
        return params.assistPeriod() > 0 && (heldTicks + 1) % params.assistPeriod() == 0;
    }

    /** Fresh resistance: random heading, a magnitude of 0.6 to 1.3 times the shove, and a new re-roll timer. */
    private void rollResist() {
        float ang = rng.nextFloat() * Mth.TWO_PI;
        // Magnitude varies so some passes hurt more than others.
        float mag = params.shove() * (0.6f + rng.nextFloat() * 0.7f);
        resistX = Mth.cos(ang) * mag;
        resistY = Mth.sin(ang) * mag;
        // The bound is the inclusive span, so rerollIn lies in [min, max]; for 5 and 11 that is 5
        // to 11. Math.max keeps the bound positive if max is below min.
        rerollIn = params.rerollMin() + rng.nextInt(Math.max(1, params.rerollMax() - params.rerollMin() + 1));
    }

    /** Schedule the next skew; a zero minimum gap disables skews. */
    private void scheduleNextSkew() {
        nextSkewIn = params.skewGapMin() > 0
                ? params.skewGapMin() + rng.nextInt(Math.max(1, params.skewGapMax() - params.skewGapMin() + 1))
                : 0;
    }

    /** Whether a skew is currently active. */
    public boolean skewed() {
        return skewKey >= 0;
    }

    private float score;

    /** The result: soul left on a win, 0 on a loss. */
    @Override
    public float score() {
        return score;
    }

    @Override
    public QteRenderState renderState() {
        // Soothing progress 0..1 toward recovery while skewed; 0 otherwise. The client draws it
        // as the count toward clearing the skew (e.g. pips filling), not as the prompt itself.
        float skewProgress = skewKey >= 0 && params.skewMashCount() > 0
                ? Math.min(1f, (float) skewHits / params.skewMashCount())
                : 0f;
        // Index order is the contract with QteOverlay.tameCircle: 0-1 icon, 2 tame, 3 soul, 4
        // inner radius, 5 skew key, 6 skew progress.
        return new QteRenderState(QteType.TAME_CIRCLE, new float[] {
                iconX, iconY, tame, soul, params.innerRadius(), skewKey, skewProgress
        });
    }
}
