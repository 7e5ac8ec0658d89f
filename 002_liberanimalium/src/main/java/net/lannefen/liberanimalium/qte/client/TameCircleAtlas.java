package net.lannefen.liberanimalium.qte.client;

import net.minecraft.resources.ResourceLocation;

/**
 * A {@code TAME_CIRCLE} grafikus UI atlasa: egy PNG regioi
 * {@link QteAtlas.Region}-kent, a {@link QteOverlay} rajzolja ki oket.
 */
public final class TameCircleAtlas {

    private TameCircleAtlas() {}

    public static final ResourceLocation SHEET =
            ResourceLocation.fromNamespaceAndPath("liberanimalium", "textures/gui/qte/tame_circle.png");

    /**
     * These must match the PNG's pixel size, since blit turns them into texture coordinates.
     */
    public static final int SHEET_W = 256;
    public static final int SHEET_H = 128;

    /** A korterseg. */
    public static final QteAtlas.Region ARENA = new QteAtlas.Region(0, 0, 84, 84);
    /** Az ikon a korben. */
    public static final QteAtlas.Region ICON = new QteAtlas.Region(88, 0, 12, 12);

    /** A savok kerete. */
    public static final QteAtlas.Region BAR_FRAME = new QteAtlas.Region(88, 24, 16, 84);
    /** A savok toltese: 12x80, a kereten belul 2 px-tel beljebb rajzolva. */
    public static final QteAtlas.Region FILL_SOUL = new QteAtlas.Region(108, 24, 12, 80);
    public static final QteAtlas.Region FILL_TAME = new QteAtlas.Region(124, 24, 12, 80);
}
