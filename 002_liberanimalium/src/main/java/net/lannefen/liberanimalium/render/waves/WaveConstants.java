/*
 * Fixed sizes and tuning values for the wave simulation, with chunk and pixel sizes that
 * FaunaWaveManager uses for indexing.
 */
package net.lannefen.liberanimalium.render.waves;

public class WaveConstants {
    public static final int BLOCKS_PER_CHUNK = 16;
    public static final int PIXELS_PER_BLOCK = 4;
    /**
     * 64 cells per side; FaunaWaveManager indexes interior cells 1..64 and border cells 0 and 65.
     */
    public static final int SIMULATION_RESOLUTION = BLOCKS_PER_CHUNK * PIXELS_PER_BLOCK;
    public static final float DAMPING = 0.935f;
    public static final float WAVE_SPEED = 0.42f;
    public static final float CREST = 0.6f;
    public static final float SWELL = 0.04f;
    public static final float TROUGH = -0.04f;
    /**
     * Follows CREST; FaunaWaveManager keeps its own CREST, which does not change with this one.
     */
    public static final float LIFT_MOST = CREST;
    public static final float LIFT_GAIN  = 0.26f;
    public static final float LIFT_HEIGHT = 0.25f;
    public static final float LIFT_LEVEL = 0.2f;
    public static final float LIFT_SLOPE = 0.50f;
    public static final float LIFT_SKEW = 0.35f;
    public static final float LIFT_RISE = 0.12f;

    /**
     * Added to a chunk's block y to place crest spray.
     */
    public static final float WATER_HEIGHT_OFFSET = 0.89088887f;

    public static final float MIN_ENERGY_THRESHOLD = 0.0015f;
    public static final int IDLE_TICKS_BEFORE_SLEEP = 25;
    public static final int IDLE_TICKS_BEFORE_REMOVAL = 100;
}
