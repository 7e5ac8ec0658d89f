package net.lannefen.bookofdragons.entity.genetics.data;

import java.util.Base64;

/**
 * The fixed seed for the genetics.
 */
public final class GeneticsSequenceData {
    // 32 bytes, base64.
    private static final String SEED = "TTh7EWdRMciyR/HjLCspgzSH3hySXuv8kHImb4Grgp8=";

    /**
     * Each call decodes into a new array, so a caller may change its copy freely.
     */
    public static byte[] seed() {
        return Base64.getDecoder().decode(SEED);
    }
}
