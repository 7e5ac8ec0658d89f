package net.lannefen.liberanimalium.render.waves.render;

/**
 * Corner lifts, slopes and shading for the raised wave mesh.
 */
public final class WaveRelief {
    /**
     * One more than the 64 cells per side, because lifts sit on cell corners.
     */
    public static final int SIDE = 65;
    /**
     * Lifts at or below this count as flat water.
     */
    public static final float FLAT = 0.012f;

    /** Length of each mesh grid cell, in blocks. */
    private static final float CELL = 0.25f;

    private WaveRelief() {}

    /** Vertical lift for a surface height: logarithmic, capped at 0.6. */
    public static float lift(float height) {
        if (height <= 0) return 0;
        // Height 0.25 gives 0.26 * ln 2 ≈ 0.18. The 0.6 cap is reached at a height of about 2.26.
        return Math.min(0.6f, 0.26f * (float) Math.log1p(height / 0.25f));
    }

    /** Scales the lift by slope, from 0.2 on flat water toward 1. */
    public static float steep(float slope) {
        // Slope 0 gives 0.2 and slope 0.5 gives 0.6. The value approaches 1 but never reaches it
        // for non-negative slopes.
        return 0.2f + 0.8f * slope / (slope + 0.5f);
    }

    /** Tilt factor for a corner's rise, bounded to ±0.35. */
    public static float skew(float rise) {
        // Rise 0.12 gives 0.175, and a rise of the opposite sign tilts by the same amount
        // downward.
        return 0.35f * rise / (Math.abs(rise) + 0.12f);
    }

    /**
     * The corner lifts of one chunk's relief grid. {@code heights} and {@code rises} are cell grids
     * 66 wide; the {@link #SIDE}×{@link #SIDE} lifts are written row-major into {@code out}.
     * Returns the tallest lift.
     *
     * {@code wet} is the simulation cells' water mask (or null): a corner any of whose four cells
     * is dry is not lifted.
     */
    public static float corners(float[] heights, float[] rises, boolean[] wet, float[] out) {
        int stride = 66;
        float tallest = 0;
        for (int j = 0; j < SIDE; j++) {
            for (int i = 0; i < SIDE; i++) {
                // Corner (i, j) lies between cells i..i+1 and j..j+1. The largest index read, a +
                // stride + 1, is 4355, the last cell of the 66×66 grid.
                int a = j * stride + i;
                float lift = 0;
                if (wet == null
                        || (wet[a] && wet[a + 1] && wet[a + stride] && wet[a + stride + 1])) {
                    // Average of the four non-negative cell heights around the corner.
                    float h00 = Math.max(heights[a], 0), h10 = Math.max(heights[a + 1], 0),
                            h01 = Math.max(heights[a + stride], 0), h11 = Math.max(heights[a + stride + 1], 0);
                    float max = (h00 + h10 + h01 + h11) * 0.25f;
                    if (max > 0) {
                        // Half the difference between the two column pairs or row pairs, in cell
                        // units.
                        float sx = (h10 + h11 - h00 - h01) * 0.5f, sz = (h01 + h11 - h00 - h10) * 0.5f;
                        float slope = (float) Math.sqrt(sx * sx + sz * sz);
                        float rise = ((rises[a] + rises[a + 1] + rises[a + stride] + rises[a + stride + 1]) * 0.25f);
                        // The slope is divided by the mean height, so steepness does not grow with
                        // wave size. The max > 0 check keeps that division defined. The skew can
                        // raise the product to 1.35 times, so it is capped at 0.6 again.
                        lift = Math.min(0.6f, WaveRelief.lift(max) * WaveRelief.steep(slope / max) * (1f + WaveRelief.skew(rise)));
                    }
                }
                out[j * SIDE + i] = lift;
                if (lift > tallest) tallest = lift;
            }
        }
        return tallest;
    }

    /** Central-difference slope across mesh corner (i, j), reading a corner grid laid out as {@code [j*WaveRelief.SIDE + i]}. */
    public static float slopeX(float[] lifts, int i, int j) {
        // At the edges this becomes a one-sided difference over one cell instead of two.
        int w = Math.max(i - 1, 0), e = Math.min(i + 1, SIDE - 1);
        return (lifts[j * SIDE + e] - lifts[j * SIDE + w]) / ((e - w) * CELL);
    }

    public static float slopeZ(float[] lifts, int i, int j) {
        int n = Math.max(j - 1, 0), s = Math.min(j + 1, SIDE - 1);
        return (lifts[s * SIDE + i] - lifts[n * SIDE + i]) / ((s - n) * CELL);
    }

    /**
     * Mesh shade for a corner of the given slope: 1 where it is flat.
     */
    public static float shade(float sx, float sz) {
        // Flat gives 1. A slope of 1 along x alone gives 0.5 * 1.6 = 0.8, and along z alone 0.9.
        float mult = 1f / (1 + sx * sx + sz * sz);
        return mult * (1 + sx * sx * 0.6f + sz * sz * 0.8f);
    }
}
