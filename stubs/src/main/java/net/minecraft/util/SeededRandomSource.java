// Stand-in helper for Minecraft's RandomSource: the default seeded implementation (a 48-bit LCG).
package net.minecraft.util;

import net.minecraft.world.level.levelgen.PositionalRandomFactory;

final class SeededRandomSource implements RandomSource {
    private static final long MULT = 0x5DEECE66DL;
    private static final long MASK = (1L << 48) - 1;

    private long seed;
    private double nextNextGaussian;
    private boolean haveNextNextGaussian;

    SeededRandomSource(long seed) { setSeed(seed); }

    @Override
    public RandomSource fork() { return new SeededRandomSource(nextLong()); }

    @Override
    public PositionalRandomFactory forkPositional() {
        // Always throws here, whereas Minecraft's legacy source returns a positional factory
        // seeded from its next long.
        throw new UnsupportedOperationException("forkPositional is not part of this stand-in");
    }

    @Override
    public void setSeed(long s) {
        this.seed = (s ^ MULT) & MASK;
        this.haveNextNextGaussian = false;
    }

    private int next(int bits) {
        seed = (seed * MULT + 0xBL) & MASK;
        return (int) (seed >>> (48 - bits));
    }

    @Override
    public int nextInt() { return next(32); }

    @Override
    public int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
        if ((bound & -bound) == bound) return (int) ((long) bound * next(31) >> 31);
        int bits, val;
        do {
            bits = next(31);
            val = bits % bound;
        } while (bits - val + (bound - 1) < 0);
        return val;
    }

    @Override
    public long nextLong() { return ((long) next(32) << 32) + next(32); }

    @Override
    public boolean nextBoolean() { return next(1) != 0; }

    @Override
    public float nextFloat() { return next(24) * 5.9604645E-8F; }

    @Override
    public double nextDouble() { return (((long) next(26) << 27) + next(27)) * 0x1.0p-53; }

    @Override
    public double nextGaussian() {
        if (haveNextNextGaussian) {
            haveNextNextGaussian = false;
            return nextNextGaussian;
        }
        double v1, v2, s;
        do {
            v1 = 2 * nextDouble() - 1;
            v2 = 2 * nextDouble() - 1;
            s = v1 * v1 + v2 * v2;
        } while (s >= 1 || s == 0);
        double m = StrictMath.sqrt(-2 * StrictMath.log(s) / s);
        nextNextGaussian = v2 * m;
        haveNextNextGaussian = true;
        return v1 * m;
    }
}
