package net.lannefen.liberanimalium.render;

import javax.annotation.Nullable;

import org.joml.Matrix4f;

/**
 * The extraction window of the body being drawn: opened by the renderer before the model pass and
 * closed after it, so layers store bone positions and seat matrices only for that body, during
 * that pass. It also keeps the pose the pass entered with, so stored matrices can be made relative
 * to it.
 *
 * <p>Drawing happens on the render thread only; one window is open at a time.</p>
 */
public final class RenderPassContext {

    private RenderPassContext() {}

    /** No body: the window is closed. */
    private static final int NONE = Integer.MIN_VALUE;

    private static int body = NONE;
    private static final Matrix4f ENTRY = new Matrix4f();
    private static boolean hasEntry;

    /** Opens the window for the body with this id; the entry pose is cleared until set. */
    public static void beginExtraction(int entityId) {
        body = entityId;
        hasEntry = false;
    }

    /** The pose the pass entered with; copied. */
    public static void setEntryPose(Matrix4f pose) {
        ENTRY.set(pose);
        hasEntry = true;
    }

    /** Whether the open window belongs to the body with this id. */
    public static boolean isExtractionAllowed(int entityId) {
        return body != NONE && body == entityId;
    }

    /** The inverse of the entry pose as a fresh matrix, or {@code null} outside a window or without one. */
    @Nullable
    public static Matrix4f entryInverse() {
        if (body == NONE || !hasEntry) return null;
        return new Matrix4f(ENTRY).invert();
    }

    /** Closes the window. */
    public static void endExtraction() {
        body = NONE;
        hasEntry = false;
    }
}
