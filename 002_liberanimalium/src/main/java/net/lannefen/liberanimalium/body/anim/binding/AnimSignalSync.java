package net.lannefen.liberanimalium.body.anim.binding;

import net.lannefen.liberanimalium.fauna.api.Stance;
import net.lannefen.liberanimalium.fauna.drive.Drives;
import net.minecraft.util.Mth;

/** Codec for the synced animation signals, packed into ints: a 6×5-bit trait vector, a dynamic word (wariness | activity | flags) and a social word (regard | stance band). */
public final class AnimSignalSync {
    /**
     * Six slots of 5 bits use bits 0-29, so the packed word never reaches the sign bit; TRAIT_MAX
     * is 31.
     */
    private static final int TRAIT_BITS = 5, TRAIT_MAX = (1 << TRAIT_BITS) - 1;
    public static final int TRAIT_SLOTS = 6;
    /**
     * Each flag is one bit of the dynamic word's top byte; callers pass the OR of the ones that
     * hold.
     */
    public static final int FLAG_BEGGING = 1 << 1, FLAG_EATING = 1 << 3, FLAG_REFUSING = 1 << 5;
    /** Bit offset of the stance band ordinal inside the social word's third byte. */
    private static final int STANCE_SHIFT = 3;

    private AnimSignalSync() {}

    /** Activity index ↔ key: 0 = "NONE", otherwise the position in the {@link Drives} registry plus one. */
    public static int activityIndex(String name) { return Drives.indexOf(name) + 1; }
    /**
     * An index with no Drives entry reads "NONE".
     */
    public static String activityName(int idx) { String id = Drives.at(idx - 1); return id == null ? "NONE" : id; }

    /** Quantizes up to 6 normalized [0,1] trait values into one int (5 bits each); missing slots stay 0. */
    public static int packTraits(float[] traits5) {
        int packed = 0;
        // Entries past the sixth are ignored, and a shorter array leaves the remaining slots 0.
        for (int i = 0; i < TRAIT_SLOTS && i < traits5.length; i++) {
            // Values outside [0,1] clamp to 0 or 31. For example, 0.5 * 31 = 15.5 rounds to 16,
            // which traitOf reads back as 16/31 ≈ 0.516.
            int q = Mth.clamp(Math.round(traits5[i] * TRAIT_MAX), 0, TRAIT_MAX);
            packed |= (q << (i * TRAIT_BITS));
        }
        return packed;
    }

    /** One quantized trait (slots: aggression, bravery, dominance, energy, nervousness, sympathy); out-of-range slots read 0. */
    public static float traitOf(int packedTraits, int ordinal) {
        if (ordinal < 0 || ordinal >= TRAIT_SLOTS) return 0f;
        return ((packedTraits >> (ordinal * TRAIT_BITS)) & TRAIT_MAX) / (float) TRAIT_MAX;
    }

    /** Byte 0: wariness 0-255 | byte 2: activity index | byte 3: flags. */
    public static int packDynamic(float wariness, int activityIdx, int flags) {
        // Byte 1 is never written. For example, wariness 0.5 gives 127.5, which rounds to 128.
        // Flags at bit 24 can make the word negative, but the readers mask after shifting.
        return Mth.clamp(Math.round(wariness * 255f), 0, 255)
                | ((activityIdx & 0xFF) << 16)
                | ((flags & 0xFF) << 24);
    }

    public static float warinessOf(int packed) { return (packed & 0xFF) / 255f; }

    public static int activityOf(int packed) { return (packed >> 16) & 0xFF; }

    public static boolean beggingOf(int packed) { return (((packed >> 24) & 0xFF) & FLAG_BEGGING) != 0; }

    public static boolean eatingOf(int packed) { return (((packed >> 24) & 0xFF) & FLAG_EATING) != 0; }

    public static boolean refusingOf(int packed) { return (((packed >> 24) & 0xFF) & FLAG_REFUSING) != 0; }

    /** The stance band's ordinal, placed in bits 19-21 of the social word. */
    public static int packStance(Stance stance) {
        // Only 3 bits are kept, so at most 8 band ordinals stay distinct; any higher ordinal
        // wraps.
        return (stance.ordinal() & 0x7) << STANCE_SHIFT << 16;
    }

    /** Social word: regard as a signed byte in byte 0, stance band above it. */
    public static int packSocial(Stance stance, float regardNorm) {
        // Clamping keeps r in [-127, 127], so -128 is never written. For example, -1 becomes -127,
        // stored as 0x81, and the (byte) cast reads it back as -1.
        int r = Math.round(Math.max(-1f, Math.min(1f, regardNorm)) * 127f);
        return packStance(stance) | (r & 0xFF);
    }

    /** The signed regard, in [-1..1]. */
    public static float regardOf(int packed) { return (byte) (packed & 0xFF) / 127f; }

    /** The stance band read from the social word; unknown ordinals read NONE. */
    public static Stance stanceOf(int packed) {
        // This mirrors packStance: it takes byte 2, then 3 bits at offset 3.
        int ordinal = (packed >> 16 & 0xFF) >> STANCE_SHIFT & 0x7;
        Stance[] bands = Stance.values();
        // A stored ordinal beyond the declared bands reads NONE.
        return ordinal < bands.length ? bands[ordinal] : Stance.NONE;
    }

    /** The stance band's name. */
    public static String stanceName(int packed) { return stanceOf(packed).name(); }
}
