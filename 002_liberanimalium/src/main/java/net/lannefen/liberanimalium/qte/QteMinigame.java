/*
 * Minigame contract: start seeds it, and each tick consumes input and reports running, won or
 * lost.
 */
package net.lannefen.liberanimalium.qte;

import net.minecraft.util.RandomSource;

public interface QteMinigame {

    QteType type();

    void start(RandomSource random);

    QteOutcome tick(QteInput input);

    float score();

    QteRenderState renderState();
}
