package net.lannefen.liberanimalium.render.membrane;

/**
 * One quad of the membrane mesh, loaded by {@link MembraneUvLoader}. The corner bones span
 * the quad; {@link #foldRef} optionally names three bones used to measure the fold instead
 * of the corners, and {@link #restRatio} is the rest outer:shaft ratio the fold is measured
 * against.
 */
public record MembranePanel(
        String[]  corner,   // corner bone names, P1..P4
        float[][] uvTop,    // [[u1,v1],[u2,v2],[u3,v3],[u4,v4]] — top texture face
        float[][] uvBottom,
        float[]   localDorsal, // dorsal direction in the anchor bone's local space
        float     restRatio,   // rest outer:shaft ratio; the fold is the shortfall against it
        // Optional [anchor, shaft end, outer end] bones used to measure the fold; null when absent.
        String[]  foldRef,
        // True when a corner name contains "fingertip".
        boolean   tip,
        // Bone whose matrix carries localDorsal into render space. Defaults to corner[0].
        String    dorsalAnchor,
        // Crease placement: with creasePeak=1 the taper grows toward uEnd, otherwise toward uStart.
        // uStart/uEnd map the panel's u range onto the taper span.
        int       creasePeak,
        float     uStart,
        float     uEnd
) {}
