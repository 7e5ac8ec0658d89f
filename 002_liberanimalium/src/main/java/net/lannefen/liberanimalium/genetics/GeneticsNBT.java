package net.lannefen.liberanimalium.genetics;

import java.util.HashMap;
import java.util.Map;

import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfig;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfigRegistry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * Sérialise/désérialise le génotype en NBT compact
 * 
 * Format:
 * - "Species": String (resource ID de l'espèce)
 * - "Genotype": ByteArray (un byte par allèle)
 * - "Layout": IntArray (comptes d'expression par locus)
 * - palette draws optionnelles, écrites par PaletteDraws
 * 
 * Le format ByteArray indexe chaque allèle par défaut des loci dans une table de lookup
 * et le mappe à un byte (0 = allèle inconnu).
 */
public class GeneticsNBT {
    private static final String KEY_SPECIES = "Species";
    private static final String KEY_GENOTYPE = "Genotype";
    private static final String KEY_LAYOUT = "Layout";

    private static final Map<String, Byte> ALLELE_TO_ID = new HashMap<>();
    private static final Map<Byte, String> ID_TO_ALLELE = new HashMap<>();

    static {
        // Byte ids follow Locus.values() order and each locus's default order, so reordering
        // either one remaps saved genotypes. A byte holds 255 non-zero ids, and a 256th allele
        // would wrap back to 0. An id shared by two loci is written with its later byte, and both
        // bytes read back to it.
        byte currentId = 1; // 0 réservé pour l'allèle inconnu/vide
        for (Locus locus : Locus.values()) {
            for (Allele allele : locus.getDefaultAlleles()) {
                byte b = currentId++;
                ALLELE_TO_ID.put(allele.getId(), b);
                ID_TO_ALLELE.put(b, allele.getId());
            }
        }
    }

    /**
     * Écrit le génotype et les palette draws de l'entité dans un CompoundTag.
     */
    public static CompoundTag save(Genotype genotype, String speciesId, PaletteDraws paletteDraws) {
        CompoundTag tag = new CompoundTag();
        tag.putString(KEY_SPECIES, speciesId);
        tag.putByteArray(KEY_GENOTYPE, pack(genotype));
        // Layout records the species config's current expression counts, not anything read from
        // the genotype.
        tag.putIntArray(KEY_LAYOUT, SpeciesGeneticsConfigRegistry.getConfig(speciesId).getExpressionCounts());
        if (paletteDraws != null) {
            paletteDraws.saveTo(tag);
        }
        return tag;
    }
    
    /**
     * Version sans palette draws
     */
    public static CompoundTag save(Genotype genotype, String speciesId) {
        return save(genotype, speciesId, null);
    }
    
    /**
     * Désérialise un génotype depuis un CompoundTag.
     */
    public static Genotype load(CompoundTag tag, SpeciesGeneticsConfig config) {
        // A missing or differently typed entry throws instead of yielding an empty genotype.
        if (tag.contains(KEY_GENOTYPE)) {
            if (tag.getTagType(KEY_GENOTYPE) == Tag.TAG_BYTE_ARRAY) {
                return unpack(tag.getByteArray(KEY_GENOTYPE), config);
            } else {
                throw new IllegalStateException("Unknown Genotype NBT array format, expected ByteArrayTag");
            }
        }
        
        throw new IllegalStateException("NBT missing genotype data");
    }
    
    /**
     * Lire l'ID d'espèce depuis un CompoundTag
     */
    public static String getSpeciesId(CompoundTag tag) {
        return tag.getString(KEY_SPECIES);
    }
    
    /**
     * Lire le layout d'une entité depuis un CompoundTag, ou null si absent/invalide.
     * Le layout liste le nombre d'expressions par locus dans l'ordre de {@link Locus#GENOTYPE_ORDER}.
     */
    @Nullable
    public static int[] layout(CompoundTag tag) {
        // An array whose length differs from GENOTYPE_ORDER reads as absent.
        if (!tag.contains(KEY_LAYOUT, Tag.TAG_INT_ARRAY)) {
            return null;
        }
        int[] layout = tag.getIntArray(KEY_LAYOUT);
        return layout.length == Locus.GENOTYPE_ORDER.length ? layout : null;
    }
    
    /**
     * Lire le byte array NBT du génotype.
     */
    public static byte[] bytes(CompoundTag tag) {
        return tag.getByteArray(KEY_GENOTYPE);
    }

    /**
     * Désérialisation d'un génotype sans avoir besoin de la configuration de l'espèce.
     */
    public static Genotype unpackAll(byte[] packed) {
        Genotype.Builder builder = Genotype.builder();
        // Bytes are read in pairs. An odd trailing byte is dropped and unknown ids read as b1.
        for (int i = 0; i + 1 < packed.length; i += 2) {
            builder.addPair(
                    ID_TO_ALLELE.getOrDefault(packed[i], "b1"),
                    ID_TO_ALLELE.getOrDefault(packed[i + 1], "b1")
            );
        }
        return builder.build();
    }
    
    /**
     * Empaquet un génotype en byte array.
     */
    public static byte[] pack(Genotype genotype) {
        int alleleCount = genotype.getAlleleCount();
        byte[] packed = new byte[alleleCount];
        for (int i = 0; i < alleleCount; i++) {
            Allele a = genotype.getAllele(i);
            Byte id = ALLELE_TO_ID.get(a.getId());
            // Alleles outside the default tables are written as 0, so they come back as b1 on
            // load.
            packed[i] = id != null ? id : 0;
        }
        return packed;
    }
    
    /**
     * Dépaquet un byte array en génotype.
     */
    public static Genotype unpack(byte[] packed, SpeciesGeneticsConfig config) {
        int totalAlleles = config.getTotalAlleleCount();
        Genotype.Builder builder = Genotype.builder();
        // At most getTotalAlleleCount() bytes are read and extra bytes are ignored. A missing
        // second byte reads as 0, then as b1.
        for (int i = 0; i < packed.length && i < totalAlleles; i += 2) {
            byte id1 = packed[i];
            byte id2 = (i + 1 < packed.length) ? packed[i + 1] : 0;
            String s1 = ID_TO_ALLELE.getOrDefault(id1, "b1");
            String s2 = ID_TO_ALLELE.getOrDefault(id2, "b1");
            builder.addPair(s1, s2);
        }
        return builder.build();
    }
    
    /**
     * Génère une clé de cache pour un génotype donné avec les palette draws.
     */
    public static String generateCacheKey(Genotype genotype, String speciesId, PaletteDraws paletteDraws) {
        byte[] packed = pack(genotype);
        
        // Clé: speciesId_hexStringAllèles
        StringBuilder sb = new StringBuilder(speciesId);
        sb.append("_");
        for (byte b : packed) {
            // Two hex digits per allele, so bytes 1 and 12 append "010c".
            sb.append(String.format("%02x", b & 0xFF));
        }
        // Palette draws hash — séparateur "_pd" pour distinguer
        if (paletteDraws != null && !paletteDraws.isEmpty()) {
            String pdString = paletteDraws.toCacheString();
            sb.append("_pd").append(Integer.toHexString(Math.abs(pdString.hashCode())));
        }
        return sb.toString();
    }
}
