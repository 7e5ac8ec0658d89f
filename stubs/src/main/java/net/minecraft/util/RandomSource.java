// Stand-in for Minecraft's net.minecraft.util.RandomSource: only what this project calls.
package net.minecraft.util;

import net.minecraft.world.level.levelgen.PositionalRandomFactory;

public interface RandomSource {
    static RandomSource create() { return new SeededRandomSource(System.nanoTime() ^ Double.doubleToLongBits(Math.random())); }

    static RandomSource create(long seed) { return new SeededRandomSource(seed); }

    static RandomSource createNewThreadLocalInstance() { return create(); }

    /**
     * Returns the same unsynchronized source as create(), where Minecraft returns a separate type
     * meant for use from several threads.
     */
    static RandomSource createThreadSafe() { return create(); }

    RandomSource fork();

    PositionalRandomFactory forkPositional();

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    default int nextInt(int min, int maxExclusive) {
        if (min >= maxExclusive) throw new IllegalArgumentException("bound - origin is non positive");
        return min + nextInt(maxExclusive - min);
    }

    default int nextIntBetweenInclusive(int min, int max) { return nextInt(max - min + 1) + min; }

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    default double triangle(double center, double spread) { return center + spread * (nextDouble() - nextDouble()); }

    default void consumeCount(int n) {
        for (int i = 0; i < n; i++) nextInt();
    }
}
