package net.lannefen.liberanimalium.render.gpu;

/**
 * Per-frame counts of entity-pass stages and body draws, split into camera and
 * shadow passes. Diagnostic only.
 */
public final class RenderPasses {

    private RenderPasses() {}

    /**
     * These are plain statics without synchronization, so the counts hold only while every call
     * comes from one thread.
     */
    private static int cameraStages, shadowStages;
    private static int cameraDraws,  shadowDraws;
    private static int lastCameraStages, lastShadowStages;
    private static int lastCameraDraws,  lastShadowDraws;

    /** Something staged itself onto the entity target; {@code shadow} if it was a shadow pass. */
    static void stage(boolean shadow) {
        if (shadow) shadowStages++; else cameraStages++;
    }

    /** A body drew into whatever target is bound. */
    static void drew(boolean shadow) {
        if (shadow) shadowDraws++; else cameraDraws++;
    }

    /** Roll the frame's counts over. */
    static void frameEnd() {
        lastCameraStages = cameraStages;
        lastShadowStages = shadowStages;
        lastCameraDraws  = cameraDraws;
        lastShadowDraws  = shadowDraws;
        // The counters are reset after copying, so the report shows the last complete frame and
        // never one in progress.
        cameraStages = shadowStages = cameraDraws = shadowDraws = 0;
    }

    /** The camera-pass draw count for the frame just ended — {@code 0} until one has. */
    public static int cameraDrawsLastFrame() { return lastCameraDraws; }

    /** A one-line summary of the last frame's counts. */
    public static String report() {
        return lastCameraStages + " camera / " + lastShadowStages
            + " shadow entity-pass ends, " + lastCameraDraws + " camera / "
            + lastShadowDraws + " shadow body draws";
    }
}
