package net.lannefen.liberanimalium.genetics.client;

import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.genetics.Allele;
import net.lannefen.liberanimalium.genetics.GeneticsLayer;
import net.lannefen.liberanimalium.genetics.Genotype;
import net.lannefen.liberanimalium.genetics.ModifierConfig;
import net.lannefen.liberanimalium.genetics.PhenotypeResolver;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfig;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves texture instructions from genetics data.
 * 
 * Returns texture locations instead of ready-baked textures.
 */
public class PaletteLayerResolver {
    
    /**
     * The logger name is a plain string rather than the class, so log configuration must match
     * "PaletteLayerResolver" exactly.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("PaletteLayerResolver");
    /**
     * Only used for layers without structure variants, as BASE_PATH + speciesId + "/" + prefix +
     * ".png".
     */
    private static final String BASE_PATH = "textures/entity/genetics/";
    
    private final PhenotypeResolver phenotypeResolver;
    
    /**
     * Each resolver built this way owns its own PhenotypeResolver; the other constructor lets
     * several resolvers share one.
     */
    public PaletteLayerResolver() {
        this.phenotypeResolver = new PhenotypeResolver();
    }
    
    public PaletteLayerResolver(PhenotypeResolver phenotypeResolver) {
        this.phenotypeResolver = phenotypeResolver;
    }
    
    /**
     * Get grayscale texture location for a genetic layer.
     * Delegates to the PaletteDraws system with default expression index 0.
     */
    public ResourceLocation getGrayscaleTexture(GeneticsLayer layer, Genotype genotype,
                                                 SpeciesGeneticsConfig config, String speciesId,
                                                 net.lannefen.liberanimalium.genetics.PaletteDraws paletteDraws) {
        // Same as the full overload with structure expression index 0.
        return getGrayscaleTexture(layer, genotype, config, speciesId, 0, paletteDraws);
    }
    
    public ResourceLocation getGrayscaleTexture(GeneticsLayer layer, Genotype genotype,
                                                 SpeciesGeneticsConfig config, String speciesId,
                                                 int structureExprIndex,
                                                 net.lannefen.liberanimalium.genetics.PaletteDraws paletteDraws) {
        
        LOGGER.trace("[GeneticsDebug] Resolving Grayscale: layer={}, exprIndex={}", layer, structureExprIndex);

        // Only textured layers with variants use PaletteDraws
        if (layer.hasStructureVariants() && paletteDraws != null) {
            net.lannefen.liberanimalium.genetics.Locus structureLocus = layer.getStructureLocus();
            ResourceLocation draw = paletteDraws.getC1(structureLocus, structureExprIndex);
            if (draw != null) return draw;
            // The key is assembled only for this message, as locus name + "_" + index + "_c1"; for
            // index 2 the suffix is "_2_c1".
            LOGGER.debug("Grayscale key missing in PaletteDraws: layer={}, locus={}, exprIndex={}, key={}", 
                layer, structureLocus, structureExprIndex, 
                structureLocus.name() + "_" + structureExprIndex + "_c1");
        } else if (layer.hasStructureVariants() && paletteDraws == null) {
            // A structured layer with no PaletteDraws falls through to the null return below.
            LOGGER.debug("Grayscale failed: paletteDraws is null for layer={}, locus={}", layer, layer.getStructureLocus());
        } else if (!layer.hasStructureVariants()) {
            // Layers without structure variants use a fixed per-species texture
            String path = BASE_PATH + speciesId + "/" + layer.getTexturePrefix() + ".png";
            // Unstructured layers never consult PaletteDraws, so they resolve even when
            // paletteDraws is null.
            return SpeciesAssets.locate(path);
        }
        
        // Reached only for structured layers whose draw is missing or whose PaletteDraws is null;
        // callers must handle null.
        LOGGER.debug("Missing grayscale draw for layer={}, returning null.", layer);
        return null;
    }
    
    /**
     * Result of palette blend resolution.
     * Contains textures and percentage for codominance rendering.
     */
    public static class PaletteBlendResult {
        public final ResourceLocation palette1;
        /**
         * Callers should check isSinglePalette before reading palette2.
         */
        public final ResourceLocation palette2;  // null if single palette
        public final int percent1;
        public final int percent2;               // 0 if single palette
        public final boolean isSinglePalette;
        
        /**
         * Single palette: palette2 is null, percent2 is 0 and isSinglePalette is true.
         */
        public PaletteBlendResult(ResourceLocation p1, int pct1) {
            this.palette1 = p1;
            this.palette2 = null;
            this.percent1 = pct1;
            this.percent2 = 0;
            this.isSinglePalette = true;
        }
        
        public PaletteBlendResult(ResourceLocation p1, ResourceLocation p2, int pct1, int pct2) {
            this.palette1 = p1;
            this.palette2 = p2;
            this.percent1 = pct1;
            this.percent2 = pct2;
            this.isSinglePalette = false;
        }
    }
    
    /**
     * Get palette location(s) for a layer from the genotype.
     * Uses the config's pair index offset for the color locus and expression index 0.
     */
    public PaletteBlendResult getPaletteBlend(GeneticsLayer layer, Genotype genotype,
                                               SpeciesGeneticsConfig config, String speciesId,
                                               net.lannefen.liberanimalium.genetics.PaletteDraws paletteDraws) {
        
        net.lannefen.liberanimalium.genetics.Locus colorLocus = layer.getColorLocus();
        // A layer with no color locus falls back to pair index 0.
        int colorPairIndex = colorLocus != null ? config.getPairIndexOffset(colorLocus) : 0;
        return getPaletteBlend(layer, genotype, config, speciesId, colorPairIndex, 0, paletteDraws);
    }
    
    /**
     * Get palette location(s) for a layer from the genotype.
     * 
     * Returns a PaletteBlendResult containing:
     * - For codominant cases: two palettes with mixing percentages
     * - For non-codominant cases: single palette at 100%
     * 
     * Logic:
     * 1. Look up the layer's c1/c2 palettes in PaletteDraws
     * 2. Read the two modifier pairs following the color pair
     * 3. Convert modifier alleles to tiers and resolve the color blend
     * 4. If the blend is a single palette, return it at 100%
     * 5. Otherwise return both palettes with mixing percentages
     * 
     * Returns null if paletteDraws is null or no c1 palette exists.
     */
    public PaletteBlendResult getPaletteBlend(GeneticsLayer layer, Genotype genotype,
                                               SpeciesGeneticsConfig config, String speciesId,
                                               int colorPairIndex, int colorExprIndex,
                                               net.lannefen.liberanimalium.genetics.PaletteDraws paletteDraws) {
        
        net.lannefen.liberanimalium.genetics.Locus colorLocus = layer.getColorLocus();
        
        // Step 1: Get the two palette PNGs for this layer
        if (paletteDraws == null) {
            // No PaletteDraws means no palettes at all, so callers get null rather than a result.
            return null;
        }

        ResourceLocation c1 = paletteDraws.getC1(colorLocus, colorExprIndex);
        ResourceLocation c2 = paletteDraws.getC2(colorLocus, colorExprIndex);

        if (c1 == null) {
            return null;
        }

        // Without a c2 palette no blending is possible
        if (c2 == null) {
            // A missing c2 becomes c1, so the equality check below returns a single palette.
            c2 = c1;
        }
        
        // Identical palettes need no blending
        if (c1.equals(c2)) {
            // Equal locations skip the genotype entirely, so the modifier pairs are never read.
            return new PaletteBlendResult(c1, 100);
        }
        
        // Step 2: Get the modifier pairs immediately after the color pair
        // Color at pair N, modifier pair 1 at N+1, modifier pair 2 at N+2
        if (colorPairIndex + 2 >= genotype.getPairCount()) {
            return new PaletteBlendResult(c1, 100);
        }
        
        Allele mod1A = genotype.getAllele1(colorPairIndex + 1);
        Allele mod1B = genotype.getAllele2(colorPairIndex + 1);
        String tier1 = ModifierConfig.resolveTier(mod1A, mod1B);
        
        Allele mod2A = genotype.getAllele1(colorPairIndex + 2);
        Allele mod2B = genotype.getAllele2(colorPairIndex + 2);
        String tier2 = ModifierConfig.resolveTier(mod2A, mod2B);
        
        Allele colorAllele1 = genotype.getAllele1(colorPairIndex);
        Allele colorAllele2 = genotype.getAllele2(colorPairIndex);
        
        // The last argument is true only when both color alleles are equal, i.e. homozygous.
        PhenotypeResolver.ColorBlendResult blend = phenotypeResolver.resolveColorBlend(tier1, tier2, colorAllele1.equals(colorAllele2));
        
        if (blend.isSinglePalette) {
            // Check for dormancy: if dormant, favor c2
            if (paletteDraws.isDormant(colorLocus, colorExprIndex, "c1")) {
                return new PaletteBlendResult(c2, 100);
            }
            return new PaletteBlendResult(c1, 100);
        } else {
            LOGGER.trace("[GeneticsDebug] Blend resolved codominant: c1={} ({}%), c2={} ({}%) | Tiers: {}, {}", 
                c1, blend.allele1Percent, c2, blend.allele2Percent, tier1, tier2);
            // The percentages are passed through as the PhenotypeResolver returned them, without
            // checking their sum.
            return new PaletteBlendResult(c1, c2, blend.allele1Percent, blend.allele2Percent);
        }
    }
    
    /**
     * Get native texture for a layer.
     */
    public ResourceLocation getNativeTexture(GeneticsLayer layer, Genotype genotype,
                                              SpeciesGeneticsConfig config, String speciesId,
                                              net.lannefen.liberanimalium.genetics.PaletteDraws paletteDraws) {
        
        LOGGER.trace("[GeneticsDebug] Resolving NativeTexture: layer={}", layer);
        
        if (paletteDraws != null) {
            net.lannefen.liberanimalium.genetics.Locus colorLocus = layer.getColorLocus();
            if (colorLocus != null) {
                // Always reads c1 at expression index 0, with no per-species path fallback as in
                // getGrayscaleTexture.
                ResourceLocation draw = paletteDraws.getC1(colorLocus, 0);
                if (draw != null) return draw;
                LOGGER.debug("NativeTexture null in PaletteDraws: layer={}, colorLocus={}", layer, colorLocus);
            }
        }
        
        LOGGER.debug("Missing native draw for layer={}, returning null.", layer);
        return null;
    }
    
    /**
     * Check if a layer should be rendered based on the species config.
     */
    public boolean shouldRenderLayer(GeneticsLayer layer, SpeciesGeneticsConfig config) {
        // Disabled layers never render
        if (config.isLayerDisabled(layer)) {
            // This check comes first, so a disabled layer stays hidden even if it is BASE or an
            // enabled optional layer.
            return false;
        }
        
        // BASE, EYES and UNDERBELLY always render (unless disabled)
        if (layer == GeneticsLayer.BASE) return true;
        if (layer == GeneticsLayer.EYES) return true;
        if (layer == GeneticsLayer.UNDERBELLY) return true;
        
        // GRADIENT requires the OptionalLayer to be enabled
        if (layer == GeneticsLayer.GRADIENT) {
            // Optional layers render only when the species config enables them.
            return config.hasOptionalLayer(SpeciesGeneticsConfig.OptionalLayer.GRADIENT);
        }
        
        // WING_GRADIENT requires the OptionalLayer to be enabled
        if (layer == GeneticsLayer.WING_GRADIENT) {
            return config.hasOptionalLayer(SpeciesGeneticsConfig.OptionalLayer.WING_GRADIENT);
        }

        if (layer == GeneticsLayer.MEMBRANE) {
            return config.hasOptionalLayer(SpeciesGeneticsConfig.OptionalLayer.MEMBRANE);
        }
        
        if (layer == GeneticsLayer.GLOW) {
            return config.hasOptionalLayer(SpeciesGeneticsConfig.OptionalLayer.GLOW);
        }
        
        // All other layers always render (if not disabled)
        return true;
    }
}
