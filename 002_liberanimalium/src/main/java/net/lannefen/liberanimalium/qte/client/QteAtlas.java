package net.lannefen.liberanimalium.qte.client;

/**
 * Megosztott atlas primitiv: egy regio pixelben egy QTE-atlas PNG-jen.
 */
public final class QteAtlas {

    /**
     * Static holder for Region only; never instantiated.
     */
    private QteAtlas() {}

    /** Atlas regio pixelben: {@code (u, v)} balfelso sarok + meret. */
    public record Region(int u, int v, int w, int h) {}
}
