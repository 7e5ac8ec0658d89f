package net.lannefen.liberanimalium.genetics;

import java.util.Arrays;

/**
 * Représente les différentes couches génétiques qui déterminent l'apparence d'un mob
 * 
 * Chaque couche a un locus de couleur et, optionnellement, un locus de structure.
 */
public enum GeneticsLayer {
    /**
     * renderOrder values 1 to 13 are unique but differ from declaration order, so values() is not
     * the drawing order; use getLayersInRenderOrder.
     */
    BASE(1, "base", Locus.b, null, false),              // Base: couleur du corps
    GLOW(12, "glow", Locus.g, null, false),             // Glow: couche lumineuse
    EYES(13, "eyes", Locus.e, Locus.s, false),           // Eyes: yeux
    GRADIENT(2, "gradient", Locus.n, Locus.h, false),    // Gradient
    DORSAL(4, "dorsal", Locus.r, Locus.d, false),       // Dorsal
    UNDERBELLY(5, "underbelly", Locus.y, Locus.u, false), // Underbelly
    MEMBRANE(6, "membrane", Locus.c, Locus.q, false),   // Membrane
    WING_GRADIENT(7, "winggradient", Locus.v, Locus.k, false), // Wing Gradient
    BODY_MARKINGS(3, "body", Locus.j, Locus.p, false),  // Body Markings
    OVERWING(8, "overwing", Locus.a, Locus.w, false),   // Overwing: couches supérieures des ailes
    UNDERWING(9, "underwing", Locus.i, Locus.x, false), // Underwing: couches inférieures des ailes
    /**
     * FACE and LIMB share colour locus z and differ only by their structure locus.
     */
    FACE(10, "face", Locus.z, Locus.f, false),          // Face
    LIMB(11, "limb", Locus.z, Locus.l, false);          // Limb
    
    private final int renderOrder;           // Ordre de rendu (plus petit au fond, plus grand au premier plan)
    private final String texturePrefix;      // Préfixe pour les noms de textures
    private final Locus colorLocus;          // Locus pour la couleur de cette couche
    private final Locus structureLocus;      // Locus pour la structure (null si pas de variantes de structure)
    /**
     * Every constant here passes false.
     */
    private final boolean usesNativeTexture; // Si true, la texture/mask du species est utilisée; si false, textures custom
    
    GeneticsLayer(int renderOrder, String texturePrefix, Locus colorLocus, Locus structureLocus, boolean usesNativeTexture) {
        this.renderOrder = renderOrder;
        this.texturePrefix = texturePrefix;
        this.colorLocus = colorLocus;
        this.structureLocus = structureLocus;
        this.usesNativeTexture = usesNativeTexture;
    }
    
    /**
     * Préfixe utilisé pour les noms de textures
     */
    public String getTexturePrefix() {
        return texturePrefix;
    }
    
    /**
     * Locus utilisé pour déterminer les couleurs de cette couche
     */
    public Locus getColorLocus() {
        return colorLocus;
    }
    
    /**
     * Locus utilisé pour déterminer la structure/variante de cette couche.
     * Null si la couche n'a pas de variantes de structure (ex: BASE, GLOW).
     */
    public Locus getStructureLocus() {
        return structureLocus;
    }
    
    /**
     * Indique si cette couche possède des variantes de structure via un Locus.
     * Si false, la structure est fixe (ex: BASE).
     */
    public boolean hasStructureVariants() {
        // BASE and GLOW have no structure locus and return false.
        return structureLocus != null;
    }
    
    /**
     * Indique si cette couche utilise la texture/mask native du mob.
     * 
     * Si true: Cette couche colorie simplement la texture/mask du species
     * Si false: Cette couche utilise des textures/mask custom
     */
    public boolean usesNativeTexture() {
        return usesNativeTexture;
    }
    
    /**
     * Retourne toutes les couches du rendu triées par ordre de rendu (renderOrder croissant).
     * Les couches au fond d'abord, au premier plan en dernier.
     */
    public static GeneticsLayer[] getLayersInRenderOrder() {
        // values() returns a fresh copy on each call, so sorting it leaves the enum's own order
        // untouched and callers may modify the returned array.
        GeneticsLayer[] layers = values();
        Arrays.sort(layers, (a, b) -> Integer.compare(a.renderOrder, b.renderOrder));
        return layers;
    }
}
