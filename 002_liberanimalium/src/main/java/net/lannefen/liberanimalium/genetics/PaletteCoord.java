package net.lannefen.liberanimalium.genetics;

import java.util.List;
import java.util.Objects;

/**
 * A position in the 4-axis palette coordinate system (primary hue, saturation, temperature, lightness).
 * <p>
 * {@link #tierDistance} gives a coarse distance, {@link #fineDistance} the finest discriminating distance.
 * <p>
 * <b>Neutral clause:</b> {@code primary = "neutral"} contributes penalty
 * {@value #NEUTRAL_PENALTY} to any pairwise {@code hueDistance} involving neutral.
 */
public final class PaletteCoord {

    /** The hue ring in canonical order: red → orange → yellow → green → blue → purple. */
    private static final List<String> HUE_RING = List.of(
            "red", "orange", "yellow", "green", "blue", "purple"
    );

    /** Distance penalty when either primary is {@code "neutral"}. */
    public static final int NEUTRAL_PENALTY = 3;

    /** Multiplier for hue distance in the distance metrics. */
    public static final int HUE_PENALTY_MULTIPLIER = 2;

    /** The neutral primary hue identifier. */
    public static final String NEUTRAL = "neutral";

    private final String primary;
    private final int sat;
    private final int temp;
    private final int light;

    public PaletteCoord(String primary, int sat, int temp, int light) {
        // Lowercasing lets "Red" match the ring. The static hueDistance compares strings as given,
        // so only lowercase names match there.
        this.primary = Objects.requireNonNull(primary, "Primary hue cannot be null").toLowerCase();
        this.sat = sat;
        this.temp = temp;
        this.light = light;
    }

    /**
     * Returns the hue distance between two primaries in ring-steps with neutral penalty.
     * <p>
     * Distance is the shorter arc on the 6-hue color wheel (red ↔ purple wraps).
     * If either primary is {@code "neutral"}, returns fixed penalty
     * {@value #NEUTRAL_PENALTY} regardless of the other.
     */
    public static int hueDistance(String p1, String p2) {
        // Neutral against neutral also returns 3, even though the two are identical.
        if (NEUTRAL.equals(p1) || NEUTRAL.equals(p2)) {
            return NEUTRAL_PENALTY;
        }
        int idx1 = HUE_RING.indexOf(p1);
        int idx2 = HUE_RING.indexOf(p2);
        if (idx1 < 0 || idx2 < 0) {
            // Two equal unknown hues also get 3, not 0.
            return NEUTRAL_PENALTY; // unknown hue → treat as neutral penalty
        }
        int size = HUE_RING.size();
        // Red (0) against purple (5) gives clockwise 5 and counterclockwise 1, so the result is 1.
        // Opposite hues such as red and green give the maximum of 3.
        int clockwise = (idx2 - idx1 + size) % size;
        int counterclockwise = (idx1 - idx2 + size) % size;
        return Math.min(clockwise, counterclockwise);
    }

    /**
     * Coarse distance metric.
     * <p>
     * {@code tierDistance = max(|sat1 - sat2|, |temp1 - temp2|, |light1 - light2|) + HUE_PENALTY_MULTIPLIER * hueDistance(...)}
     */
    public int tierDistance(PaletteCoord other) {
        int satDiff = Math.abs(this.sat - other.sat);
        int tempDiff = Math.abs(this.temp - other.temp);
        int lightDiff = Math.abs(this.light - other.light);
        // Two neutral coordinates with equal axes still get 6 here, so neither metric is zero for
        // them even though equals returns true.
        int huePenalty = hueDistance(this.primary, other.primary) * HUE_PENALTY_MULTIPLIER;
        // Axis differences of 2, 1 and 4 with red against orange give 4 + 2 = 6. fineDistance
        // gives 2 + 1 + 4 + 2 = 9 for the same values.
        return Math.max(Math.max(satDiff, tempDiff), lightDiff) + huePenalty;
    }

    /**
     * Fine distance metric.
     * <p>
     * {@code fineDistance = |sat1 - sat2| + |temp1 - temp2| + |light1 - light2| + HUE_PENALTY_MULTIPLIER * hueDistance(...)}
     */
    public int fineDistance(PaletteCoord other) {
        int satDiff = Math.abs(this.sat - other.sat);
        int tempDiff = Math.abs(this.temp - other.temp);
        int lightDiff = Math.abs(this.light - other.light);
        int huePenalty = hueDistance(this.primary, other.primary) * HUE_PENALTY_MULTIPLIER;
        return satDiff + tempDiff + lightDiff + huePenalty;
    }

    /**
     * Two coordinates are equal when their axis values and primary hue are identical.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PaletteCoord that)) return false;
        return sat == that.sat && temp == that.temp && light == that.light && primary.equals(that.primary);
    }

    @Override
    public int hashCode() {
        // This hashes the lowercased primary, consistent with equals.
        return Objects.hash(primary, sat, temp, light);
    }

    @Override
    public String toString() {
        return "PaletteCoord{" + primary + ", sat=" + sat + ", temp=" + temp + ", light=" + light + "}";
    }
}
