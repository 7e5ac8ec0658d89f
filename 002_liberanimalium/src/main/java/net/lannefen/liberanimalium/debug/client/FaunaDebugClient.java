package net.lannefen.liberanimalium.debug.client;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.debug.FaunaSnapshot;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The overlay's client-side state: the received snapshots, when the last batch arrived,
 * and the panel toggle. The overlay counts as enabled while batches keep arriving.
 */
public final class FaunaDebugClient {

    private FaunaDebugClient() {}

    /** No snapshot batch for this long → overlay off. */
    private static final long LIVE_WINDOW_MS = 1500;

    /**
     * The whole map is replaced by reference, so a reader sees either the old batch or the new
     * one, never a mix.
     */
    private static volatile Map<UUID, FaunaSnapshot> snapshots = Map.of();
    private static volatile long lastPacketAt;
    /** Shown by default. */
    private static volatile boolean panel = true;

    // -- data in --

    public static void accept(List<FaunaSnapshot> received) {
        // Keyed by animal id. If one batch holds the same animal twice, the later snapshot wins.
        Map<UUID, FaunaSnapshot> next = new ConcurrentHashMap<>();
        for (FaunaSnapshot s : received) {
            next.put(s.animalId(), s);
        }
        snapshots = next;
        lastPacketAt = System.currentTimeMillis();
    }

    /** A batch arrived within the live window. */
    public static boolean enabled() {
        // lastPacketAt starts at 0, so this is false until the first batch arrives. A batch at t
        // ms keeps it true until t + 1500.
        return System.currentTimeMillis() - lastPacketAt < LIVE_WINDOW_MS;
    }

    /**
     * Off clears the snapshots and the last-arrival time, so the overlay turns off at once.
     * On does nothing; the overlay turns on when the next batch arrives.
     */
    public static void setEnabled(boolean on) {
        if (!on) {
            snapshots = Map.of();
            // Zero ends the live window at once. The next batch turns the overlay back on.
            lastPacketAt = 0;
        }
    }

    public static boolean panelShown() { return panel; }

    public static void togglePanel() { panel = !panel; }

    /**
     * A copy, so callers cannot change the stored batch; order is unspecified.
     */
    public static List<FaunaSnapshot> snapshots() { return List.copyOf(snapshots.values()); }

    @Nullable
    public static FaunaSnapshot get(UUID id) { return snapshots.get(id); }

    /**
     * The snapshot of the nearest entity in front of the player whose center lies within
     * half its width plus 2 blocks of the look ray.
     */
    @Nullable
    public static FaunaSnapshot lookedAt() {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || snapshots.isEmpty()) return null;
        Vec3 eye = mc.player.getEyePosition();
        Vec3 look = mc.player.getLookAngle();
        FaunaSnapshot best = null;
        double bestAlong = Double.MAX_VALUE;
        for (Entity e : mc.level.entitiesForRendering()) {
            FaunaSnapshot snap = snapshots.get(e.getUUID());
            if (snap == null) continue;
            // Aims at the box's mid-height rather than its feet.
            Vec3 toEntity = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(eye);
            double along = toEntity.dot(look);
            // Entities behind the eye, or exactly beside it, are skipped.
            if (along <= 0) continue;
            // Distance of the center from the look ray. A 1.0-wide entity is accepted within 2.5
            // blocks of it.
            double perpendicular = toEntity.subtract(look.scale(along)).length();
            if (perpendicular > e.getBbWidth() * 0.5 + 2.0) continue;
            // Picks the nearest along the ray, not the nearest to the ray.
            if (along < bestAlong) { bestAlong = along; best = snap; }
        }
        return best;
    }

    /** The snapshot's entity in the client world, or null if it is not there. */
    @Nullable
    public static Entity entityOf(FaunaSnapshot snap) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        // Linear scan of loaded entities; null if this client does not have the entity loaded.
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e.getUUID().equals(snap.animalId())) return e;
        }
        return null;
    }

}
