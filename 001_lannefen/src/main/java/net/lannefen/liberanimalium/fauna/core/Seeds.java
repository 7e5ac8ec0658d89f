package net.lannefen.liberanimalium.fauna.core;

import java.util.UUID;

/**
 * Stable pseudo-random draws keyed on ids and salts instead of a random source: the same inputs
 * always give the same value, on every side and after every reload. Constants are in
 * {@link SeedsTuning}.
 */
public final class Seeds {

    private Seeds() {}

    /** The SplitMix64 finalizer: spreads every input bit over the whole result. */
    public static long mix(long z) {
        z = (z ^ (z >>> SeedsTuning.MIX64_SHIFT_A)) * SeedsTuning.MIX64_MULTIPLIER_A;
        z = (z ^ (z >>> SeedsTuning.MIX64_SHIFT_B)) * SeedsTuning.MIX64_MULTIPLIER_B;
        return z ^ (z >>> SeedsTuning.MIX64_SHIFT_C);
    }

    /** A creature's draw for {@code salt}: a well-spread int, possibly negative. */
    public static int mix(UUID id, long salt) {
        return draw(key(id), salt);
    }

    /** A creature's draw for {@code salt} in [0, 1). */
    public static float unit(UUID id, long salt) {
        return toUnit(draw(key(id), salt));
    }

    /**
     * A pair's draw for {@code salt} in [0, 1). The two ids are ordered first, so both members
     * of the pair read the same value.
     */
    public static float unitPair(UUID a, UUID b, long salt) {
        UUID lo = a.compareTo(b) <= 0 ? a : b;
        UUID hi = lo == a ? b : a;
        return toUnit(draw(mix(key(lo) + SeedsTuning.SALT_STRIDE * key(hi)), salt));
    }

    /** Folds an id into one mixed 64-bit key. */
    private static long key(UUID id) {
        return mix(id.getMostSignificantBits() ^ mix(id.getLeastSignificantBits()));
    }

    /** One salted draw from a key, finished with the xorshift32 steps. */
    private static int draw(long key, long salt) {
        long h = mix(key + salt * SeedsTuning.SALT_STRIDE);
        int x = (int) (h ^ (h >>> 32));
        x ^= x >>> SeedsTuning.SHIFT_A;
        x *= SeedsTuning.MULTIPLIER;
        x ^= x >>> SeedsTuning.SHIFT_B;
        return x;
    }

    /** The top 24 bits of a draw as a float in [0, 1). */
    private static float toUnit(int x) {
        return (x >>> 8) * 0x1.0p-24F;
    }
}
