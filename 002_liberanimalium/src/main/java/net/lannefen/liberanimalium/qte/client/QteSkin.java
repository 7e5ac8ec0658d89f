package net.lannefen.liberanimalium.qte.client;

import net.lannefen.liberanimalium.qte.QteRenderState;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Egy QTE-fajta sajat megjelenitese: a {@link QteOverlay#skin} -nel regisztralva
 * a beepitett renderer helyett rajzol a {@link GuiGraphics}-szal, a
 * {@code s} {@link QteRenderState} alapjan.
 */
@FunctionalInterface
public interface QteSkin {

    /** Rajzolja az UI-t; a {@code (sw, sh)} a kepernyomeret. */
    void render(GuiGraphics g, QteRenderState s, int sw, int sh);
}
