/*
 * Keeps one world-space camera anchor per entity id; storing again replaces the earlier position,
 * and get returns null when none is stored.
 */
package net.lannefen.liberanimalium.body.anim.extraction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Per-body storage for a camera anchor position in world space.
 */
public class CameraBoneExtractor {
    /**
     * Static and shared by every caller, so entries stay until remove or clearAll drops them.
     */
    private static final Map<Integer, Vec3> CAMERA_POSITIONS = new ConcurrentHashMap<>();

    public static void store(int entityId, Vec3 position) {
        CAMERA_POSITIONS.put(entityId, position);
    }

    @Nullable
    public static Vec3 get(int entityId) {
        return CAMERA_POSITIONS.get(entityId);
    }

    /** Drops a body's entry. */
    public static void remove(int entityId) {
        CAMERA_POSITIONS.remove(entityId);
    }

    public static void clearAll() {
        CAMERA_POSITIONS.clear();
    }
}
