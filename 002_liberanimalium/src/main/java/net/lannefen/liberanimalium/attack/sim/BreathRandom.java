package net.lannefen.liberanimalium.attack.sim;

import net.lannefen.liberanimalium.fauna.core.Seeds;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;

/**
 * Deterministic {@link RandomSource} for the breath. Every draw is a pure function
 * of the seed and a fixed sequence, so a particle can carry a seed instead of
 * random state and be re-stepped from it with the same result.
 *
 * <p>An xorshift64*-style generator: of no statistical pretension, which is fine for
 * particle jitter, and tiny besides. {@link #forkPositional()} is unsupported.
 */
public final class BreathRandom implements RandomSource {

    private long seed;

    public BreathRandom(long seed) {
        // A zero state would never leave zero under xorshift, so zero is swapped for a fixed
        // non-zero state.
        this.seed = seed == 0L ? 0x9E3779B97F4A7C15L : seed;
    }

    /** Derive a stable seed for particle {@code ordinal} spawned at {@code tick}
     *  by {@code emitterIndex}. Each coordinate is mixed in separately. */
    public static long seedFor(long runSeed, int emitterIndex, int tick, int ordinal) {
        long h = runSeed;
        h = Seeds.mix(h ^ ((long) emitterIndex * 0x9E3779B97F4A7C15L));
        h = Seeds.mix(h ^ ((long) tick * 0xC2B2AE3D27D4EB4FL));
        h = Seeds.mix(h ^ ((long) ordinal * 0x14057B7EF767814FL));
        return h;
    }

    public long state() { return seed; }

    private long next() {
        long z = seed;
        z ^= z >>> 12; z ^= z << 25; z ^= z >>> 27;
        seed = z;
        // The stored state is the unmultiplied xorshift value; only the returned output is
        // multiplied.
        return z * 0x2545F4914F6CDD1DL;
    }

    /**
     * Forking advances this stream by one draw, so the parent's later draws differ from an
     * unforked run.
     */
    @Override public RandomSource fork() { return new BreathRandom(next()); }

    @Override public PositionalRandomFactory forkPositional() {
        throw new UnsupportedOperationException("BreathRandom is not positional");
    }

    @Override public void setSeed(long s) { this.seed = s == 0L ? 0x9E3779B97F4A7C15L : s; }

    @Override public int nextInt() { return (int) (next() >>> 32); }

    @Override public int nextInt(int bound) {
        // A non-positive bound returns 0 instead of throwing.
        if (bound <= 0) return 0;
        // Shifting by 33 keeps 31 bits, so the value is non-negative before the modulo.
        return (int) ((next() >>> 33) % bound);
    }

    @Override public long nextLong() { return next(); }

    @Override public boolean nextBoolean() { return (next() & 1L) != 0L; }

    @Override public float nextFloat() {
        // The top 24 bits times 2^-24 give a value in [0, 1).
        return (next() >>> 40) * 0x1.0p-24f;
    }

    @Override public double nextDouble() {
        // The top 53 bits times 2^-53 give a value in [0, 1).
        return (next() >>> 11) * 0x1.0p-53;
    }

    @Override public double nextGaussian() {
        // The floor keeps log away from zero. Only the cosine half of the Box–Muller pair is used,
        // so each call consumes two draws.
        double u1 = Math.max(1e-12, nextDouble()), u2 = nextDouble();
        return Math.sqrt(-2.0 * Math.log(u1)) * Math.cos(2.0 * Math.PI * u2);
    }
}
