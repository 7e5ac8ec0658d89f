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
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class PaletteDraws {

    /**
     * saveTo nests the compound under this key. fromNBT reads "Draws" straight from the tag it is
     * given, so it expects the inner compound.
     */
    private static final String NBT_KEY = "PaletteDraws";

    // The Draws wire word packs the locus ordinal into five bits. An entry
    // past this bound would alias into the neighbouring fields and hand the
    // wrong palette back, so such a locus fails at the save instead.
    private static final int MAX_PACKABLE_ORDINAL = 31;

    private final Map<String, ResourceLocation> draws;
    private final Set<String> dormantKeys;
    private final Map<String, Integer> unresolvedDraws;

    // Multi-channel depth counts, recorded at the moment the colour was seen.
    // Indexed by Locus.GENOTYPE_ORDER — only structure slots carry a value,
    // every other slot is 0. Null on a palette read without this record;
    // channels then answers from the config. Rides the PaletteDraws
    // compound as the parallel "Channels" int array.
    private int[] channels;

    private static boolean isDrawable(Locus locus) {
        return locus.getCategory() == Locus.LocusCategory.COLOR || locus.getCategory() == Locus.LocusCategory.STRUCTURE;
    }

    // Key format: "<LOCUS_NAME>_<exprIndex>_<c1|c2>".

    public PaletteDraws() {
        this.draws = new HashMap<>();
        this.dormantKeys = new HashSet<>();
        this.unresolvedDraws = new HashMap<>();
    }

    private PaletteDraws(Map<String, ResourceLocation> draws, Set<String> dormantKeys,
                         Map<String, Integer> unresolvedDraws) {
        this.draws = new HashMap<>(draws);
        this.dormantKeys = new HashSet<>(dormantKeys);
        this.unresolvedDraws = new HashMap<>(unresolvedDraws);
    }

    // ==================== Unified accessors (structure locus owns c1/c2) ====================

    /**
     * Records one draw at a key. A {@code null} {@code c1} or {@code c2}
     * leaves that key's draw untouched. Any pending unresolved hash for
     * either key is dropped. {@code dormantSlot} ({@code "c1"} / {@code "c2"}
     * / {@code null}) marks the slot that is hidden behind a dominant partner.
     */
    public void setDraw(Locus locus, int exprIndex, ResourceLocation c1,
                        ResourceLocation c2, String dormantSlot) {
        String prefix = locus.name() + "_" + exprIndex;
        String c1Key = prefix + "_c1";
        String c2Key = prefix + "_c2";

        if (c1 != null) draws.put(c1Key, c1);
        if (c2 != null) draws.put(c2Key, c2);

        // Pending hashes for both slots are dropped even when that slot's argument is null. A null
        // c1 therefore clears an unresolved c1 without putting anything in its place.
        unresolvedDraws.remove(c1Key);
        unresolvedDraws.remove(c2Key);

        // Dormant marks are rebuilt on every call, so passing null for dormantSlot clears an
        // earlier mark.
        dormantKeys.remove(c1Key);
        dormantKeys.remove(c2Key);
        if ("c1".equals(dormantSlot)) dormantKeys.add(c1Key);
        else if ("c2".equals(dormantSlot)) dormantKeys.add(c2Key);
    }

    public void setDraw(Locus locus, int exprIndex, ResourceLocation c1, ResourceLocation c2) {
        setDraw(locus, exprIndex, c1, c2, null);
    }

    // Named wrappers. Behaviour is identical to setDraw.
    public void setColorDraw(Locus locus, int exprIndex, ResourceLocation c1,
                             ResourceLocation c2, String dormantSlot) {
        setDraw(locus, exprIndex, c1, c2, dormantSlot);
    }

    public void setColorDraw(Locus locus, int exprIndex, ResourceLocation c1, ResourceLocation c2) {
        setDraw(locus, exprIndex, c1, c2, null);
    }

    /**
     * Returns the draw for a slot. A slot known only by its texture hash is
     * looked up in the palette registry; once found it is moved into the
     * resolved draws.
     */
    public ResourceLocation getColorDraw(Locus locus, int exprIndex, String slot) {
        String key = locus.name() + "_" + exprIndex + "_" + slot;
        ResourceLocation rl = draws.get(key);
        // A lookup can change state: a hash that now resolves moves from unresolvedDraws into
        // draws. A hash that still misses stays pending and returns null.
        if (rl == null && unresolvedDraws.containsKey(key)) {
            int hash = unresolvedDraws.get(key);
            rl = PalettePoolRegistry.getByHash(hash);
            if (rl != null) {
                draws.put(key, rl);
                unresolvedDraws.remove(key);
            }
        }
        return rl;
    }

    public ResourceLocation getC1(Locus locus, int exprIndex) {
        return getColorDraw(locus, exprIndex, "c1");
    }

    public ResourceLocation getC2(Locus locus, int exprIndex) {
        return getColorDraw(locus, exprIndex, "c2");
    }

    public void setStructureDraw(Locus locus, int exprIndex, ResourceLocation primary,
                                 ResourceLocation secondary, String dormantSlot) {
        setDraw(locus, exprIndex, primary, secondary, dormantSlot);
    }

    public boolean isDormant(Locus locus, int exprIndex, String slot) {
        return dormantKeys.contains(locus.name() + "_" + exprIndex + "_" + slot);
    }

    public boolean isDormant(String key) { return dormantKeys.contains(key); }

    /**
     * Each key lives in at most one of the two maps, since every path that fills one clears the
     * other. The sum counts each slot once.
     */
    public int size() { return draws.size() + unresolvedDraws.size(); }

    public boolean isEmpty() { return draws.isEmpty() && unresolvedDraws.isEmpty(); }

    /**
     * Drops every entry (resolved, unresolved and dormant markers) whose
     * expression index is not expressed for its locus under the config.
     */
    public void retainExpressed(SpeciesGeneticsConfig config) {
        Predicate<String> gone = key -> !expressed(key, config);
        draws.keySet().removeIf(gone);
        unresolvedDraws.keySet().removeIf(gone);
        dormantKeys.removeIf(gone);
    }

    /**
     * Tries to resolve every pending texture hash against the palette
     * registry, and reports whether any draw still names a hash that the
     * registry does not contain.
     */
    public boolean hasLostArt() {
        // Each entry that resolves is moved into draws and removed in the same pass. Only hashes
        // the registry still lacks remain.
        unresolvedDraws.entrySet().removeIf(entry -> {
            ResourceLocation rl = PalettePoolRegistry.getByHash(entry.getValue());
            if (rl != null) draws.put(entry.getKey(), rl);
            return rl != null;
        });
        return !unresolvedDraws.isEmpty();
    }

    // The draw key names its own slot: "<LOCUS>_<exprIndex>_<side>". A key is
    // expressed when its index is below the locus's expression count.
    private static boolean expressed(String key, SpeciesGeneticsConfig config) {
        // The key is split from the right, so a locus name that itself contains underscores still
        // parses.
        int lastUnderscore = key.lastIndexOf('_');
        int prevUnderscore = key.lastIndexOf('_', lastUnderscore - 1);
        // A key with fewer than two underscores, or an empty locus name, counts as not expressed
        // and is removed.
        if (prevUnderscore <= 0) return false;
        try {
            Locus locus = Locus.valueOf(key.substring(0, prevUnderscore));
            return Integer.parseInt(key.substring(prevUnderscore + 1, lastUnderscore))
                    < config.getExpressionCount(locus);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Per-part channel depth: the recorded count when this palette carries a
     * positive one for the locus, else the live count from the config.
     */
    public int channels(Locus structureLocus, SpeciesGeneticsConfig config) {
        int i = Arrays.asList(Locus.GENOTYPE_ORDER).indexOf(structureLocus);
        // A recorded count of 0 or less, or a locus missing from GENOTYPE_ORDER (index -1), falls
        // back to the live config value.
        if (channels != null && i >= 0 && channels[i] > 0) return channels[i];
        return config.getMultiChannelCount(structureLocus);
    }

    public boolean hasChannels() {
        return channels != null;
    }

    /**
     * Records the live channel counts from the config. Colour loci record
     * nothing; their columns are 0.
     */
    public void recordChannels(SpeciesGeneticsConfig config) {
        // A fresh array each call, so the snapshot does not follow later config changes.
        int[] out = new int[Locus.GENOTYPE_ORDER.length];
        for (int i = 0; i < out.length; i++) {
            Locus locus = Locus.GENOTYPE_ORDER[i];
            out[i] = locus.getCategory() == Locus.LocusCategory.STRUCTURE
                    ? config.getMultiChannelCount(locus) : 0;
        }
        channels = out;
    }

    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();

        // Sized for every entry. Keys that fail to parse are skipped, and the unused tail is
        // trimmed below.
        long[] packedArray = new long[draws.size() + unresolvedDraws.size()];
        int i = 0;

        for (Map.Entry<String, ResourceLocation> entry : draws.entrySet()) {
            String key = entry.getKey();
            ResourceLocation rl = entry.getValue();
            // The stored value is the String hash of the location's text form. On load the draw
            // comes back only if PalettePoolRegistry.getByHash maps that same number back;
            // otherwise it stays pending.
            int textureHash = rl.toString().hashCode();
            // Any key not ending in "c2" is written as the c1 slot.
            boolean isC2 = key.endsWith("c2");
            boolean isDormant = dormantKeys.contains(key);

            int lastUnderscore = key.lastIndexOf('_');
            int prevUnderscore = key.lastIndexOf('_', lastUnderscore - 1);
            if (prevUnderscore == -1 || lastUnderscore == -1) continue;

            String locusName = key.substring(0, prevUnderscore);
            int exprIndex;
            try {
                exprIndex = Integer.parseInt(key.substring(prevUnderscore + 1, lastUnderscore));
            } catch (NumberFormatException e) {
                continue;
            }

            Locus locus;
            try {
                locus = Locus.valueOf(locusName);
            } catch (IllegalArgumentException e) {
                continue;
            }

            // Pack into 64 bits: locus ordinal in high bits, then expression index, slot, dormant flag, then the 32-bit texture hash in the lowest bits.
            int locusOrdinal = locus.ordinal();
            if (locusOrdinal > MAX_PACKABLE_ORDINAL) {
                throw new IllegalStateException(
                    "Locus " + locus + " has ordinal " + locusOrdinal + ", past the five-bit palette field (max "
                    + MAX_PACKABLE_ORDINAL + "). Declare non-drawing loci after the drawing ones, or widen the field.");
            }
            // Worked example: ordinal 3, index 2, slot c2, not dormant, hash -1 packs to
            // 0x1940_0000_FFFF_FFFF. Bits 52 to 32 stay zero. Only expression indices 0 to 15
            // round-trip; index 17 is stored, and read back, as 1.
            long packed = ((long)(locusOrdinal & 0x1F) << 59)
                        | ((long)(exprIndex & 0x0F) << 55)
                        | ((long)(isC2 ? 1 : 0) << 54)
                        | ((long)(isDormant ? 1 : 0) << 53)
                        | ((long)textureHash & 0xFFFFFFFFL);
            packedArray[i++] = packed;
        }
        // Pending entries are written with their original hash, so art that was missing at load
        // survives a save and reload unchanged.
        for (Map.Entry<String, Integer> entry : unresolvedDraws.entrySet()) {
            String key = entry.getKey();
            int textureHash = entry.getValue();
            boolean isC2 = key.endsWith("c2");
            boolean isDormant = dormantKeys.contains(key);

            int lastUnderscore = key.lastIndexOf('_');
            int prevUnderscore = key.lastIndexOf('_', lastUnderscore - 1);
            if (prevUnderscore == -1 || lastUnderscore == -1) continue;

            String locusName = key.substring(0, prevUnderscore);
            int exprIndex;
            try {
                exprIndex = Integer.parseInt(key.substring(prevUnderscore + 1, lastUnderscore));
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
                throw new IllegalStateException("Locus " + locus + " has ordinal " + locusOrdinal + ", past the five-bit palette field (max " + MAX_PACKABLE_ORDINAL + ")");
            }
            long packed = ((long)(locusOrdinal & 0x1F) << 59)
                        | ((long)(exprIndex & 0x0F) << 55)
                        | ((long)(isC2 ? 1 : 0) << 54)
                        | ((long)(isDormant ? 1 : 0) << 53)
                        | ((long)textureHash & 0xFFFFFFFFL);
            packedArray[i++] = packed;
        }
        
        // Copy only when entries were skipped. The copy keeps stray zero words from being read
        // back as ordinal 0, index 0 draws.
        if (i < packedArray.length) {
            packedArray = Arrays.copyOf(packedArray, i);
        }
        tag.putLongArray("Draws", packedArray);

        // Only a palette that has recorded its channels writes them.
        if (channels != null) {
            tag.putIntArray("Channels", channels);
        }

        return tag;
    }

    public static PaletteDraws fromNBT(CompoundTag tag) {
        Map<String, ResourceLocation> draws = new HashMap<>();
        Set<String> dormant = new HashSet<>();
        Map<String, Integer> unresolved = new HashMap<>();

        // A store that is not a long array is read as "no draws".
        if (tag.getTagType("Draws") != Tag.TAG_LONG_ARRAY) return withChannels(new PaletteDraws(draws, dormant, unresolved), tag);

        Locus[] locusValues = Locus.values();
        long[] packedArray = tag.getLongArray("Draws");
        for (long packed : packedArray) {
            // An ordinal of 16 or more sets bit 63, so the arithmetic shift sign-extends. The 0x1F
            // mask cuts the value back to five bits.
            int locusOrdinal = (int)((packed >> 59) & 0x1F);
            int exprIndex = (int)((packed >> 55) & 0x0F);
            boolean isC2 = ((packed >> 54) & 1) == 1;
            boolean isDormant = ((packed >> 53) & 1) == 1;
            // The int cast keeps the low 32 bits, which is the texture hash. The mask alone widens
            // to -1L and changes nothing.
            int textureHash = (int)(packed & 0xFFFFFFFF);

            // Ordinals past the current enum length are dropped rather than mapped to another
            // locus.
            if (locusOrdinal >= locusValues.length) continue;
            Locus locus = locusValues[locusOrdinal];
            // Skip entries recorded against loci that do not carry colour or
            // structure art; they are dropped at load.
            if (!isDrawable(locus)) continue;

            String slot = isC2 ? "c2" : "c1";
            String key = locus.name() + "_" + exprIndex + "_" + slot;
            ResourceLocation rl = PalettePoolRegistry.getByHash(textureHash);
            if (rl != null) draws.put(key, rl);
            else unresolved.put(key, textureHash);
            if (isDormant) dormant.add(key);
        }

        return withChannels(new PaletteDraws(draws, dormant, unresolved), tag);
    }

    private static PaletteDraws withChannels(PaletteDraws read, CompoundTag tag) {
        if (tag.contains("Channels", Tag.TAG_INT_ARRAY)) {
            int[] saved = tag.getIntArray("Channels");
            // An array whose length differs from GENOTYPE_ORDER is ignored. Channels then stays
            // null and counts come from the config.
            if (saved.length == Locus.GENOTYPE_ORDER.length) read.channels = saved;
        }
        return read;
    }

    public void saveTo(CompoundTag parent) {
        parent.put(NBT_KEY, toNBT());
    }

    // Canonical form for the cache digest — every resolved entry, sorted so
    // map order can never split one look across two keys.
    public String toCacheString() {
        StringBuilder sb = new StringBuilder();
        draws.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(e -> {
                    if (sb.length() > 0) sb.append("|");
                    sb.append(e.getKey()).append("=").append(e.getValue());
                    if (dormantKeys.contains(e.getKey())) sb.append("[D]");
                });
        // The recorded depths are part of the key when present.
        if (channels != null) sb.append("|channels=").append(Arrays.toString(channels));
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PaletteDraws that)) return false;
        // Pending hashes take no part in equality or hashCode. Resolving one through getColorDraw
        // or hasLostArt moves it into draws, so the result can change on a later call.
        return draws.equals(that.draws)
            && dormantKeys.equals(that.dormantKeys)
            && Arrays.equals(channels, that.channels);
    }

    @Override
    public int hashCode() {
        return Objects.hash(draws, dormantKeys, Arrays.hashCode(channels));
    }

    @Override
    public String toString() {
        return "PaletteDraws{" + draws.size() + " entries, " + dormantKeys.size() + " dormant}";
    }
}
