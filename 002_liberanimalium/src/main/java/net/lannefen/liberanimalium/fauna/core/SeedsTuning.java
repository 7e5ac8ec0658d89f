package net.lannefen.liberanimalium.fauna.core;

/**
 * The hash constants of {@link Seeds} — the multipliers, shifts and strides.
 */
public final class SeedsTuning {

    /** Stride between salts in the hash space. */
    public static final long SALT_STRIDE = 0x9E3779B9L;
    /** First xorshift32 step inside the creature draws. */
    public static final int SHIFT_A = 15;
    /** The odd multiplier of the creature draws. */
    public static final int MULTIPLIER = 0x85EBCA6B;
    /** Second xorshift32 step inside the creature draws. */
    public static final int SHIFT_B = 13;
    /** First finalizer shift of the SplitMix64 mixer. */
    public static final int MIX64_SHIFT_A = 30;
    /** First odd multiplier of the SplitMix64 mixer. */
    public static final long MIX64_MULTIPLIER_A = 0xBF58476D1CE4E5B9L;
    /** Second finalizer shift of the SplitMix64 mixer. */
    public static final int MIX64_SHIFT_B = 27;
    /** Second odd multiplier of the SplitMix64 mixer. */
    public static final long MIX64_MULTIPLIER_B = 0x94D049BB133111EBL;
    /** Final shift of the SplitMix64 mixer. */
    public static final int MIX64_SHIFT_C = 31;

    /**
     * Constants only; the private constructor means no instances.
     */
    private SeedsTuning() {}
}
