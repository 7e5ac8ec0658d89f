package net.lannefen.liberanimalium.qte.games;

import net.lannefen.liberanimalium.qte.QteInput;
import net.lannefen.liberanimalium.qte.QteMinigame;
import net.lannefen.liberanimalium.qte.QteOutcome;
import net.lannefen.liberanimalium.qte.QteRenderState;
import net.lannefen.liberanimalium.qte.QteType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * TAME_CIRCLE: az ikon egy korben mozog, mindket tengelyen {@code -1..1}.
 * Egy veletlen sodrodas es egy kifele lokes viszi a szel fele, a jatekos
 * tengely-tapokkal tolja vissza. Amig az ikon nincs a szelen, a {@code tame}
 * toltodik (a belso korben gyorsabban); a {@code soul} folyamatosan fogy, a
 * szelen jobban. Idonkent skew indul: az ikont a kor egy szelso pontja fele
 * huzza, amig a jatekos eleg nyomast nem ad a kert betura.
 */
public class TameCircleQte implements QteMinigame {

    /** A tap kuszobe irany-tengelyen. */
    private static final float DEAD_ZONE = 0.5F;

    /** Az ikon kezdo tavolsaga a kozepponttol. */
    private static final float START_RADIUS = 0.3F;

    /** A kifele lokes a {@code shove} ennyiszerese. */
    public static final float OUT_BIAS = 0.7F;

    /** A skew-betuk szama; a {@code skewLetter} a {@link #renderState}
     *  {@code data[5]}-ben kerul a kliens overlay-ehez. */
    public static final int LETTER_COUNT = "FGHJKL".length();

    private final Params p;
    private RandomSource rng;

    private float iconX, iconY;     // Icon position, -1..1 on both axes.
    private float resistX, resistY; // Current drift added each tick.
    private int rerollIn;
    private float tame;             // 0 .. 1, won at 1
    private float soul;             // 0 .. 1, lost at 0

    private int prevDirX, prevDirY, heldTicksX, heldTicksY;

    private float score;

    /** A jatek hangolasa.
     *
     *  @param shove          a sodrodas alapereje
     *  @param rerollMin/Max  ennyi tick utan sorsol uj sodrodast
     *  @param tapImpulse     egy tap ennyit tol az ikonon
     *  @param innerRadius    a belso kor sugara, ahol a {@code tame} gyorsan tolt
     *  @param fillFast       tame-toltes tickenkent a belso korben
     *  @param fillSlow       tame-toltes tickenkent a belso koron kivul
     *  @param soulDrain      lelek-fogyas tickenkent
     *  @param rimDrain       tobblet lelek-fogyas a szelen
     *  @param skewGapMin/Max ennyi tick a kovetkezo skew-ig ({@code skewGapMin <= 0}: nincs skew)
     *  @param skewPull       a skew huzasa tickenkent
     *  @param skewDrainMultiple a lelek-fogyas szorzoja skew alatt
     *  @param skewMashCount  ennyi betu-nyomas szunteti meg a skew-t
     *  @param skewRefund     ennyi lelket ad vissza a skew megszuntetese
     *  @param recoverTicks   ennyi tick alatt huzza vissza az ikont a kozepre skew utan
     *  @param assistPeriod   tartott iranynal ennyi tickenkent ismetlodik a tap ({@code 0}: nincs)
     */
    public record Params(
            float shove,
            int rerollMin, int rerollMax,
            float tapImpulse,
            float innerRadius,
            float fillFast, float fillSlow,
            float soulDrain, float rimDrain,
            int skewGapMin, int skewGapMax,
            float skewPull,
            float skewDrainMultiple, int skewMashCount, float skewRefund, int recoverTicks,
            int assistPeriod) {}

    /** Az aktiv skew betuje, vagy {@code -1} ha nincs skew. */
    private int skewLetter = -1;
    private float skewEdgeX, skewEdgeY;   // The rim point the skew pulls toward.
    private int skewHits;                 // Letter presses during the current skew.
    private int nextSkewIn;
    private int recoverLeft;              // Ticks left of pulling back to the centre.

    public TameCircleQte(Params params) {
        this.p = params;
    }

    @Override
    public QteType type() {
        return QteType.TAME_CIRCLE;
    }

    @Override
    public void start(RandomSource rng) {
        // Kept for later drift rerolls and skews.
        this.rng = rng;
        // Starts 0.3 from the centre at a random angle.
        float a = rng.nextFloat() * (float) (Math.PI * 2);
        iconX = Mth.cos(a) * START_RADIUS;
        iconY = Mth.sin(a) * START_RADIUS;
        tame = 0F;
        soul = 1F;
        prevDirX = prevDirY = 0;
        heldTicksX = heldTicksY = 0;
        skewLetter = -1;
        skewHits = 0;
        recoverLeft = 0;
        score = 0F;
        // Both draw from rng, so swapping them changes the run for a given seed.
        rollResist();
        scheduleNextSkew();
    }

    @Override
    public QteOutcome tick(QteInput input) {
        // Mozgas
        boolean skewing = skewLetter >= 0;
        // Movement has three exclusive modes: skew pull, recovery toward the centre, or drift plus
        // outward push.
        if (skewing) {
            // skew alatt az ikon a szelso pont fele halad, legfeljebb skewPull-lal
            float dx = skewEdgeX - iconX;
            float dy = skewEdgeY - iconY;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            // Snaps to the rim point once it is within one step, which also avoids dividing by
            // zero when already there.
            if (len <= p.skewPull()) {
                iconX = skewEdgeX;
                iconY = skewEdgeY;
            } else {
                iconX += dx / len * p.skewPull();
                iconY += dy / len * p.skewPull();
            }
        } else if (recoverLeft > 0) {
            // skew utan egyenletesen vissza a kozepre
            float k = 1f / recoverLeft;
            // Removing 1/n of what remains each tick reaches the centre exactly in n ticks; e.g.
            // with n = 4, each tick removes a quarter of the starting offset.
            iconX -= iconX * k;
            iconY -= iconY * k;
            recoverLeft--;
        } else {
            // A new drift is rolled once rerollIn runs out.
            if (--rerollIn <= 0) rollResist();
            iconX += resistX;
            iconY += resistY;
            float r = (float) Math.sqrt(iconX * iconX + iconY * iconY);
            // The push is skipped near the centre to avoid dividing by a near-zero radius.
            if (r > 1.0E-4F) {
                // Dividing by r makes the outward step shove * 0.7 at any distance; e.g. shove
                // 0.01 moves 0.007 per tick.
                float push = p.shove() * OUT_BIAS / r;
                iconX += iconX * push;
                iconY += iconY * push;
            }
        }

        // Tengely-tapok: X-en ellentetes, Y-on azonos iranyba tolnak.
        int tx = tapDir(input.axisX());
        // fires reads heldTicks before it is updated for this tick.
        if (fires(tx, tx == prevDirX, heldTicksX)) iconX -= p.tapImpulse() * tx;
        // Counts consecutive ticks holding the same non-zero direction, and resets on release or
        // change.
        heldTicksX = (tx != 0 && tx == prevDirX) ? heldTicksX + 1 : 0;
        prevDirX = tx;
        int ty = tapDir(input.axisY());
        if (fires(ty, ty == prevDirY, heldTicksY)) iconY += p.tapImpulse() * ty;
        heldTicksY = (ty != 0 && ty == prevDirY) ? heldTicksY + 1 : 0;
        prevDirY = ty;

        float r = (float) Math.sqrt(iconX * iconX + iconY * iconY);
        // Exactly 1 counts as the rim; anything beyond is projected back onto the unit circle.
        boolean onRim = r >= 1F;
        if (onRim) {
            iconX /= r;
            iconY /= r;
        }

        // A szelen nem tolt a tame.
        if (!onRim) tame += r <= p.innerRadius() ? p.fillFast() : p.fillSlow();

        // Uses the skew flag from the start of the tick, so the tick that ends a skew still drains
        // at the skew rate.
        if (skewing) {
            soul -= p.soulDrain() * p.skewDrainMultiple();
            // Only presses of the requested letter count, and they accumulate across ticks.
            if (input.letter() == skewLetter && input.letterPresses() > 0) {
                skewHits += input.letterPresses();
                if (skewHits >= p.skewMashCount()) recover();
            }
        } else {
            soul -= p.soulDrain();
            if (onRim) soul -= p.rimDrain();
            // The countdown pauses during recovery, and nextSkewIn 0 disables skews. A new skew
            // moves the icon from the next tick on.
            if (recoverLeft == 0 && nextSkewIn > 0 && --nextSkewIn <= 0) {
                beginSkew();
            }
        }

        // Win is checked first, so reaching full tame on the tick soul runs out still wins, with
        // score 0.
        if (tame >= 1F) {
            score = Math.max(0F, soul);
            return QteOutcome.WON;
        }
        if (soul <= 0F) {
            score = 0F;
            return QteOutcome.LOST;
        }
        return QteOutcome.RUNNING;
    }

    private void beginSkew() {
        skewLetter = rng.nextInt(LETTER_COUNT);
        skewHits = 0;
        float a = rng.nextFloat() * (float) (Math.PI * 2);
        skewEdgeX = Mth.cos(a);
        skewEdgeY = Mth.sin(a);
    }

    /** Megszunteti a skew-t, visszaad lelket, elinditja a kozepre huzast
     *  es utemezi a kovetkezo skew-t. */
    private void recover() {
        skewLetter = -1;
        skewHits = 0;
        soul = Math.min(1F, soul + p.skewRefund());
        // At least 1, so the recovery step never divides by zero.
        recoverLeft = Math.max(1, p.recoverTicks());
        rollResist();
        scheduleNextSkew();
    }

    /** A tengely erteke iranykent: {@code 1}, {@code -1} vagy {@code 0}. */
    private static int tapDir(float axis) {
        return axis > DEAD_ZONE ? 1 : (axis < -DEAD_ZONE ? -1 : 0);
    }

    /** Tap tortenik-e: uj iranynal mindig, tartott iranynal {@code assistPeriod} tickenkent. */
    private boolean fires(int dir, boolean same, int heldTicks) {
        if (dir == 0) return false;
        if (!same) return true;
        // With assistPeriod 3, holding a direction fires on ticks 1, 4, 7 and so on; 0 or less
        // never repeats.
        return p.assistPeriod() > 0 && (heldTicks + 1) % p.assistPeriod() == 0;
    }

    /** Uj veletlen sodrodas ({@code shove * 0.6..1.3}) es uj idotartam
     *  {@code rerollMin..rerollMax} tick. */
    private void rollResist() {
        float a = rng.nextFloat() * (float) (Math.PI * 2);
        // Between 0.6 and 1.3 times shove.
        float mag = p.shove() * (0.6F + rng.nextFloat() * 0.7F);
        resistX = Mth.cos(a) * mag;
        resistY = Mth.sin(a) * mag;
        // Gives rerollMin..rerollMax. max(1, ...) keeps the bound positive when max is below min,
        // which yields exactly rerollMin.
        rerollIn = p.rerollMin() + rng.nextInt(Math.max(1, p.rerollMax() - p.rerollMin() + 1));
    }

    /** A kovetkezo skew idopontja {@code skewGapMin..skewGapMax} tick mulva;
     *  {@code skewGapMin <= 0} eseten {@code 0}, vagyis nincs tobb skew. */
    private void scheduleNextSkew() {
        // Same range rule as rollResist; 0 stops the countdown in tick.
        nextSkewIn = p.skewGapMin() > 0
                ? p.skewGapMin() + rng.nextInt(Math.max(1, p.skewGapMax() - p.skewGapMin() + 1))
                : 0;
    }

    /** {@code true} ha eppen skew tart. */
    public boolean skewed() {
        return skewLetter >= 0;
    }

    @Override
    public float score() {
        return score;
    }

    /** data: {@code iconX, iconY, tame, soul, innerRadius, skewLetter, skewProgress}.
     *  A {@code skewProgress} a {@code skewHits / skewMashCount} arany (0..1),
     *  skew nelkul {@code 0}.
     */
    @Override
    public QteRenderState renderState() {
        float maxHits = TameCircleQte.this.p.skewMashCount();
        // e.g. 3 of 5 hits gives 0.6; the maxHits check avoids dividing by zero.
        float skewProgress = skewLetter >= 0 && maxHits > 0 ? Math.min(1F, skewHits / maxHits) : 0F;
        return new QteRenderState(QteType.TAME_CIRCLE,
                new float[] {iconX, iconY, tame, soul, p.innerRadius(), skewLetter, skewProgress});
    }

}
