package net.lannefen.liberanimalium.anim.core.model.codec;

/** A seeded, stateless SplitMix64 stream: the {@code index}-th draw of {@code seed}. */
public final class SplitMix {

    private SplitMix() {}

    private static final long GAMMA = 0x9E3779B97F4A7C15L;

    /** The {@code index}-th 64-bit value of the stream that starts at {@code seed}. */
    public static long next(long seed, long index) {
        long z = seed + (index + 1) * GAMMA;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
