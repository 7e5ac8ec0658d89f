package net.lannefen.liberanimalium.qte.client;

import net.minecraft.resources.ResourceLocation;

/**
 * Texture sheet and regions used to draw
 * {@link net.lannefen.liberanimalium.qte.games.TameCircleQte}: the arena ring,
 * the steering icon, and the frame and fills of the soul and tame meters.
 */
public final class TameCircleAtlas {

    private TameCircleAtlas() {}

    public static final ResourceLocation SHEET =
            ResourceLocation.fromNamespaceAndPath("faunaengine", "textures/gui/qte/tame_circle.png");
    /**
     * Must equal the PNG's pixel size, because blit divides the region UVs by these values.
     */
    public static final int SHEET_W = 256;
    public static final int SHEET_H = 128;

    // --- Measured regions ----------------------------------------------------------------
    // The arena steering circle
    public static final QteAtlas.Region ARENA = new QteAtlas.Region(0, 0, 84, 84);
    // The steering icon.
    public static final QteAtlas.Region ICON = new QteAtlas.Region(88, 0, 12, 12);

    /**
     * The frame is 84 pixels tall to wrap the 80-pixel fills with 2 pixels above and below,
     * matching the y - 2 offset in QteOverlay.
     */
    public static final QteAtlas.Region BAR_FRAME = new QteAtlas.Region(88, 24, 16, 84);
    public static final QteAtlas.Region FILL_SOUL = new QteAtlas.Region(108, 24, 12, 80);
    public static final QteAtlas.Region FILL_TAME = new QteAtlas.Region(124, 24, 12, 80);
}
