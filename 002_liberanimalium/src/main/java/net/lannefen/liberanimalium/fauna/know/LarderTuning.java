/*
 * Holds Larder's snub duration and cap, its heed range, and the regard given to neutral-mannered
 * creatures.
 */
package net.lannefen.liberanimalium.fauna.know;

public final class LarderTuning {

    public static final long SNUB_TICKS = 6000L;

    public static final int SNUB_CAP = 8;

    public static final float LOOM_HEED_TOLERANT = 0.45F;

    public static final float LOOM_HEED_GUARDED = 0.9F;

    public static final float LOOM_PRESENCE = 0.85F;

    private LarderTuning() {}
}
