package net.lannefen.liberanimalium.genetics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfig;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Pure data class representing the pre-drawn palette selections for a single organism.
 *
 * <p>This class holds the RESULTS of the palette drawing process, separate from the
 * LOGIC of which palettes are eligible (biome-dependent) or how the draw works (pool resolution).
 *
 * <p><b>Keys:</b> String format {@code "<LOCUS>_<EXPR_INDEX>_<SLOT>"}
 * (e.g. {@code "BASE_COAT_COLOR_0_c1"}).
 *
 * <p><b>Values:</b> {@link ResourceLocation} of the drawn palette PNG.
 *
 * <p><b>Dormancy:</b> A separate Set of String keys marks which slots carry dormant
 * presets. Dormant preset colors ARE saved but the pair renders as its surface slot (c1 or c2).
 *
 * <p>Serialization uses per-entry binary packing into a sequential LongArray (64 bits/long).
 *
 * <p>Bit Layout (Big-Endian, left to right):
 * <pre>
 * [Locus: 5][Expr: 4][Slot: 1][Dormant: 1][Zero/Unused: 21][Texture32: 32]
 * 63      59 58    55 54    54  53       53   52         32   31        0
 * </pre>
 *
 * <p>Max Locus Ordinal: 31. Only COLOR and STRUCTURE loci are read back
 * ({@link #isDrawable}). A stored locus past ordinal 31 throws rather than truncating.
 */
public final class PaletteDraws {

    /** NBT tag key for palette draws in entity/data serialization */
    private static final String NBT_KEY = "PaletteDraws";

    /** The field is five bits wide, so ordinals beyond this cannot be packed faithfully. */
    private static final int MAX_PACKABLE_ORDINAL = 31;

    /** Only drawing loci carry palette draws. */
    private static boolean isDrawable(Locus locus) {
        // Loaded entries whose locus is in neither category are dropped by fromNBT, so only these
        // loci survive a save and reload.
        return locus.getCategory() == Locus.LocusCategory.COLOR
            || locus.getCategory() == Locus.LocusCategory.STRUCTURE;
    }

    /** Pool of drawn ResourceLocations. Key format specified in class Javadoc. */
    private final Map<String, ResourceLocation> draws;

    /**
     * Keys of dormant-preset slots. These slots have colors in {@link #draws} BUT
     * the pair renders as its surface slot (c1 or c2).
     */
    private final Set<String> dormantKeys;
    /** Texture hashes we remember but could not resolve on load. */
    private final Map<String, Integer> unresolvedDraws;

    /** Creates an empty draw set. */
    public PaletteDraws() {
        this.draws = new HashMap<>();
        this.dormantKeys = new HashSet<>();
        this.unresolvedDraws = new HashMap<>();
    }

    /** Internal constructor for NBT deserialization. */
    private PaletteDraws(Map<String, ResourceLocation> draws, Set<String> dormantKeys,
                         Map<String, Integer> unresolvedDraws) {
        // Copies the maps, so this instance owns its state and later changes to the caller's
        // collections do not reach it.
        this.draws = new HashMap<>(draws);
        this.dormantKeys = new HashSet<>(dormantKeys);
        this.unresolvedDraws = new HashMap<>(unresolvedDraws);
    }

    /**
     * Stores a drawn color for a specific locus/expression/slot.
     *
     * @param locus       the genetic locus
     * @param exprIndex   expression index (0-based, < expressionCount)
     * @param c1          primary drawn palette (or null)
     * @param c2          secondary drawn palette (or null)
     * @param dormantSlot "c1" or "c2" to mark that slot as dormant, or null for no dormancy
     */
    public void setDraw(Locus locus, int exprIndex,
                        ResourceLocation c1, ResourceLocation c2,
                        String dormantSlot) {
        // Locus names contain underscores themselves (e.g. BASE_COAT_COLOR), so every parser
        // splits keys at the last two underscores rather than the first.
        String prefix = locus.name() + "_" + exprIndex;
        String c1Key = prefix + "_c1";
        String c2Key = prefix + "_c2";

        // A null palette leaves any existing draw for that slot in place; it does not clear it.
        if (c1 != null) draws.put(c1Key, c1);
        if (c2 != null) draws.put(c2Key, c2);

        // Deterministic dormancy: always clear both keys first,
        // then explicitly set or clear based on the parameter.
        // This ensures a null dormantSlot correctly removes dormancy
        // for slots that were previously dormant.
        unresolvedDraws.remove(c1Key);
        // Both slots' remembered hashes are dropped even when the matching palette argument is
        // null, so an unresolved slot passed as null loses its hash.
        unresolvedDraws.remove(c2Key);
        dormantKeys.remove(c1Key);
        dormantKeys.remove(c2Key);

        // Any value other than exactly "c1" or "c2" leaves both slots non-dormant. Dormancy can be
        // set on a slot that has no drawn palette.
        if ("c1".equals(dormantSlot)) {
            dormantKeys.add(c1Key);
        } else if ("c2".equals(dormantSlot)) {
            dormantKeys.add(c2Key);
        }
    }

    /**
     * Stores a drawn color for a specific locus/expression/slot WITHOUT dormancy.
     */
    public void setDraw(Locus locus, int exprIndex,
                        ResourceLocation c1, ResourceLocation c2) {
        setDraw(locus, exprIndex, c1, c2, null);
    }

    // ── Aliases ──

    /** Same as {@link #setDraw(Locus, int, ResourceLocation, ResourceLocation, String)}. */
    public void setColorDraw(Locus locus, int exprIndex,
                             ResourceLocation c1, ResourceLocation c2,
                             String dormantSlot) {
        setDraw(locus, exprIndex, c1, c2, dormantSlot);
    }

    /** Same as {@link #setDraw(Locus, int, ResourceLocation, ResourceLocation)}. */
    public void setColorDraw(Locus locus, int exprIndex,
                             ResourceLocation c1, ResourceLocation c2) {
        setDraw(locus, exprIndex, c1, c2, null);
    }

    /**
     * Returns the drawn color for a specific locus/expression/slot.
     *
     * @param locus     the genetic locus
     * @param exprIndex expression index (0-based)
     * @param slot      "c1" or "c2"
     * @return the drawn ResourceLocation, or null if not set
     */
    public ResourceLocation getColorDraw(Locus locus, int exprIndex, String slot) {
        // The slot text is used verbatim; anything other than "c1" or "c2" matches no stored key
        // and yields null.
        String key = locus.name() + "_" + exprIndex + "_" + slot;
        ResourceLocation rl = draws.get(key);
        
        // A hash loaded before its palette was registered is looked up again on each read until
        // the registry knows it, so this getter can change the stored state.
        if (rl == null && unresolvedDraws.containsKey(key)) {
            int hash = unresolvedDraws.get(key);
            rl = PalettePoolRegistry.getByHash(hash);
            if (rl != null) {
                // Art found! Move from unresolved to resolved.
                draws.put(key, rl);
                unresolvedDraws.remove(key);
            }
        }
        
        return rl;
    }

    /**
     * Returns the c1 color for a specific locus/expression.
     * Convenience method equivalent to {@code getColorDraw(locus, exprIndex, "c1")}.
     */
    public ResourceLocation getC1(Locus locus, int exprIndex) {
        return getColorDraw(locus, exprIndex, "c1");
    }

    /**
     * Returns the c2 color for a specific locus/expression.
     * Convenience method equivalent to {@code getColorDraw(locus, exprIndex, "c2")}.
     */
    public ResourceLocation getC2(Locus locus, int exprIndex) {
        return getColorDraw(locus, exprIndex, "c2");
    }

    // ── Aliases ──

    /**
     * Stores a drawn structural pattern and its secondary slot for a specific locus/expression.
     *
     * @param locus      the genetic locus
     * @param exprIndex  expression index (0-based)
     * @param primary    primary pattern palette texture (stored as c1)
     * @param secondary  secondary pattern palette texture (stored as c2)
     * @param dormantSlot "c1" or "c2" to mark dormancy, or null
     */
    public void setStructureDraw(Locus locus, int exprIndex,
                                 ResourceLocation primary, ResourceLocation secondary,
                                 String dormantSlot) {
        // Structural patterns share the color draw layout: primary as c1, secondary as c2.
        setDraw(locus, exprIndex, primary, secondary, dormantSlot);
    }

    /**
     * Queries whether a specific slot is dormant.
     *
     * @param locus     the genetic locus
     * @param exprIndex expression index
     * @param slot      "c1" or "c2"
     * @return true if this specific slot is dormant
     */
    public boolean isDormant(Locus locus, int exprIndex, String slot) {
        return dormantKeys.contains(locus.name() + "_" + exprIndex + "_" + slot);
    }

    /**
     * Queries dormancy by raw key.
     *
     * @param key a draw key in format "LOCUS_exprIndex_slot"
     * @return true if this key is dormant
     */
    public boolean isDormant(String key) {
        return dormantKeys.contains(key);
    }

    /**
     * @return total number of resolved and unresolved palette draws
     */
    public int size() {
        // Counts both maps, so a slot whose art is still unresolved still counts as a draw.
        return draws.size() + unresolvedDraws.size();
    }

    /**
     * @return true if no draws are stored
     */
    public boolean isEmpty() {
        return draws.isEmpty() && unresolvedDraws.isEmpty();
    }

    /**
     * Strips every record whose locus or expression index the species config no longer expresses.
     */
    public void retainExpressed(SpeciesGeneticsConfig config) {
        // One predicate is applied to all three collections, so a dropped slot leaves no dormancy
        // flag or remembered hash behind. Keys with an unknown locus or an unparsable index are
        // removed too.
        Predicate<String> gone = k -> !expressed(k, config);
        draws.keySet().removeIf(gone);
        unresolvedDraws.keySet().removeIf(gone);
        dormantKeys.removeIf(gone);
    }

    /**
     * Resolves any records still unknown to the registry, then reports whether
     * any remain unresolved.
     *
     * @return true iff something that was saved could not be found
     */
    public boolean hasLostArt() {
        // Entries that now resolve move into draws and leave the unresolved map in the same pass.
        unresolvedDraws.entrySet().removeIf(e -> {
            ResourceLocation rl = PalettePoolRegistry.getByHash(e.getValue());
            if (rl != null) draws.put(e.getKey(), rl);
            return rl != null;
        });
        return !unresolvedDraws.isEmpty();
    }

    /** Whether the locus and expression index of a {@code LOCUS_exprIndex_slot} key are expressed by the config. */
    private static boolean expressed(String key, SpeciesGeneticsConfig config) {
        // For BASE_COAT_COLOR_2_c1, idx2 sits before c1 and idx1 before 2. idx1 <= 0 means there
        // is no locus part, which also covers keys with fewer than two underscores.
        int idx2 = key.lastIndexOf('_');
        int idx1 = key.lastIndexOf('_', idx2 - 1);
        if (idx1 <= 0) return false;
        // NumberFormatException extends IllegalArgumentException, so one catch treats a bad index
        // and an unknown locus alike as not expressed.
        try {
            Locus locus = Locus.valueOf(key.substring(0, idx1));
            // An index at or above the configured count is no longer expressed; with a count of 2,
            // index 2 is dropped.
            return Integer.parseInt(key.substring(idx1 + 1, idx2)) < config.getExpressionCount(locus);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // ── NBT Serialization ─────────────────────────────────────────────────

    /**
     * Serializes draws to a compact NBT tag using LongArray.
     */
    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        // Sized for every entry; keys skipped below leave unused slots, which are trimmed before
        // writing.
        long[] packedArray = new long[draws.size() + unresolvedDraws.size()];
        int i = 0;

        // 1. Resolved draws
        for (Map.Entry<String, ResourceLocation> entry : draws.entrySet()) {
            String key = entry.getKey();
            ResourceLocation rl = entry.getValue();
            // Stored as the String hash of the location text, the same key PalettePoolRegistry
            // uses in its hash lookup, so fromNBT can map it back. Two locations with equal hashes
            // cannot be told apart.
            int textureHash = rl.toString().hashCode();
            // Any key not ending in c2 is packed as c1.
            boolean isC2 = key.endsWith("c2");
            boolean isDormant = dormantKeys.contains(key);

            int idx2 = key.lastIndexOf('_');
            int idx1 = key.lastIndexOf('_', idx2 - 1);

            // With no underscore, idx2 is -1 and idx1 becomes -1 as well.
            if (idx1 == -1 || idx2 == -1) continue;

            String locusName = key.substring(0, idx1);
            int exprIndex;
            try {
                exprIndex = Integer.parseInt(key.substring(idx1 + 1, idx2));
            } catch (NumberFormatException e) {
                continue; // Skip corrupted key
            }

            Locus locus;
            try {
                locus = Locus.valueOf(locusName);
            } catch (IllegalArgumentException e) {
                continue; // Skip deleted locus
            }

            int locusOrdinal = locus.ordinal();
            // Checked rather than masked: masking ordinal 33 to five bits would save it as ordinal
            // 1, a different locus.
            if (locusOrdinal > MAX_PACKABLE_ORDINAL) {
                throw new IllegalStateException("Locus " + locus + " has ordinal " + locusOrdinal
                        + ", past the five-bit palette field (max " + MAX_PACKABLE_ORDINAL
                        + "). Declare non-drawing loci after the drawing ones, or widen the field.");
            }

            // Only expression indices 0–15 fit; higher ones keep their low four bits (17 packs as
            // 1). The 0xFFFFFFFFL mask stops a negative hash from sign-extending over the upper
            // fields: a hash of -1 fills bits 0–31 only. Bits 32–52 stay zero.
            long packed = ((long)(locusOrdinal & 0x1F) << 59)
                        | ((long)(exprIndex & 0x0F) << 55)
                        | ((isC2 ? 1L : 0L) << 54)
                        | ((isDormant ? 1L : 0L) << 53)
                        | (textureHash & 0xFFFFFFFFL);

            packedArray[i++] = packed;
        }

        // 2. Unresolved (Remembered but can't resolve) draws
        for (Map.Entry<String, Integer> entry : unresolvedDraws.entrySet()) {
            String key = entry.getKey();
            int textureHash = entry.getValue();

            boolean isC2 = key.endsWith("c2");
            boolean isDormant = dormantKeys.contains(key);

            int idx2 = key.lastIndexOf('_');
            int idx1 = key.lastIndexOf('_', idx2 - 1);
            if (idx1 == -1 || idx2 == -1) continue;
            String locusName = key.substring(0, idx1);
            int exprIndex;
            try {
                exprIndex = Integer.parseInt(key.substring(idx1 + 1, idx2));
            } catch (NumberFormatException e) {
                continue;
            }
            Locus locus;
            try {
                locus = Locus.valueOf(locusName);
            } catch (IllegalArgumentException e) {
                continue;
            }

            int locusOrdinal = locus.ordinal();
            if (locusOrdinal > MAX_PACKABLE_ORDINAL) {
                throw new IllegalStateException("Locus " + locus + " has ordinal " + locusOrdinal
                        + ", past the five-bit palette field (max " + MAX_PACKABLE_ORDINAL + ")");
            }

            long packed = ((long)(locusOrdinal & 0x1F) << 59)
                        | ((long)(exprIndex & 0x0F) << 55)
                        | ((isC2 ? 1L : 0L) << 54)
                        | ((isDormant ? 1L : 0L) << 53)
                        | (textureHash & 0xFFFFFFFFL);

            packedArray[i++] = packed;
        }

        // Trims the slots left by skipped keys; a stray zero long would load as ordinal 0,
        // expression 0, slot c1.
        if (i < packedArray.length) {
            packedArray = Arrays.copyOf(packedArray, i);
        }

        // The array sits under Draws inside this tag; saveTo nests the tag under NBT_KEY.
        tag.putLongArray("Draws", packedArray);
        return tag;
    }

    /**
     * Deserializes draws from an NBT tag.
     *
     * <p>Returns an empty PaletteDraws if the tag holds no "Draws" long array.
     * Entries for unknown or non-drawing loci are skipped.
     */
    public static PaletteDraws fromNBT(CompoundTag tag) {
        Map<String, ResourceLocation> draws = new HashMap<>();
        Set<String> dormant = new HashSet<>();
        Map<String, Integer> unresolved = new HashMap<>();

        // A missing or differently typed Draws tag yields an empty set rather than failing.
        if (tag.getTagType("Draws") != net.minecraft.nbt.Tag.TAG_LONG_ARRAY) {
            return new PaletteDraws(draws, dormant, unresolved);
        }

        Locus[] locusValues = Locus.values();
        long[] packedArray = tag.getLongArray("Draws");
        for (long packed : packedArray) {
            // Ordinals 16–31 set bit 63, which makes the long negative; the arithmetic shift then
            // fills with ones, and the 0x1F mask strips them.
            int locusOrdinal = (int)((packed >> 59) & 0x1F);
            int exprIndex = (int)((packed >> 55) & 0x0F);
            boolean isC2 = ((packed >> 54) & 1L) == 1L;
            boolean isDormant = ((packed >> 53) & 1L) == 1L;
            // Casting the low 32 bits back to int restores the original signed hash.
            int textureHash = (int)(packed & 0xFFFFFFFFL);

            // Ordinals beyond the current Locus list and non-drawing loci are dropped.
            if (locusOrdinal >= locusValues.length || !isDrawable(locusValues[locusOrdinal])) continue;

            Locus locus = locusValues[locusOrdinal];
            String slot = isC2 ? "c2" : "c1";
            String key = locus.name() + "_" + exprIndex + "_" + slot;

            // Unknown hashes are kept, so they are written back on save and can resolve later.
            ResourceLocation rl = PalettePoolRegistry.getByHash(textureHash);
            if (rl != null) {
                draws.put(key, rl);
            } else {
                unresolved.put(key, textureHash);
            }

            // Dormancy is restored whether or not the art resolved.
            if (isDormant) {
                dormant.add(key);
            }
        }

        return new PaletteDraws(draws, dormant, unresolved);
    }

    /**
     * Saves draws to a parent NBT tag under the "PaletteDraws" key.
     */
    public void saveTo(CompoundTag parent) {
        parent.put(NBT_KEY, toNBT());
    }

    // ── Cache Key ─────────────────────────────────────────────────────────

    /**
     * Returns a deterministic string for use as a texture cache key.
     *
     * <p>Keys are sorted alphabetically so the same draws always
     * produce the same string regardless of insertion order.
     * Dormant slots are appended with a [D] flag.
     *
     * <p>Example: {@code BASE_COAT_COLOR_0_c1=palette_1|BASE_COAT_COLOR_0_c2=palette_2[D]}
     */
    public String toCacheString() {
        StringBuilder sb = new StringBuilder();
        // Only resolved draws appear; unresolved hashes do not affect the key. Sorting makes the
        // string independent of HashMap iteration order.
        draws.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .forEach(e -> {
                if (sb.length() > 0) sb.append("|");
                sb.append(e.getKey()).append("=").append(e.getValue());
                if (dormantKeys.contains(e.getKey())) {
                    sb.append("[D]");
                }
            });
        return sb.toString();
    }

    // ── Object methods ────────────────────────────────────────────────────

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PaletteDraws other)) return false;
        // Unresolved hashes take no part. A read that resolves one adds it to draws, which can
        // change equality and the hash code.
        return draws.equals(other.draws) && dormantKeys.equals(other.dormantKeys);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals.
        return Objects.hash(draws, dormantKeys);
    }

    @Override
    public String toString() {
        return "PaletteDraws{" + draws.size() + " entries, " + dormantKeys.size() + " dormant}";
    }
}
