package net.lannefen.liberanimalium.anim.core.model.membrane;

/** One source membrane panel: its corner node names, the top and bottom UV quads, the local dorsal
 *  normal, the rest ratio, the optional {@link #foldRef()} (null when absent), the tip flag, the dorsal
 *  anchor node, the crease peak side and the u sub-interval [{@code uStart}, {@code uEnd}] it spans. */
public record MembranePanel(String[] corner, float[][] uvTop, float[][] uvBottom,
        float[] localDorsal, float restRatio, String[] foldRef, boolean tip, String dorsalAnchor,
        int creasePeak, float uStart, float uEnd) {
}
