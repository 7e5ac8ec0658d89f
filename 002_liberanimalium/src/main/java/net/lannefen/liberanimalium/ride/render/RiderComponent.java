package net.lannefen.liberanimalium.ride.render;

import java.util.HashMap;
import java.util.Map;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.IFaunaComponent;
import net.minecraft.world.entity.Entity;

/**
 * The mount's bookkeeping for its riders: one {@link RiderAnimator.State} per player.
 * <p>
 * The state lives on the mount and not the player, so springs and smoothed loads belong to one ridden body. An entry is
 * dropped on the client tick once its player is no longer among the passengers.
 */
public final class RiderComponent implements IFaunaComponent {
    public static RiderComponent of(FaunaBase body) {
        // Null when there is no body.
        return body == null ? null : body.componentRegistry.get(RiderComponent.class);
    }

    /**
     * Keyed by entity id, so a state is reused only while that id rides this body.
     */
    private final Map<Integer, RiderAnimator.State> riders = new HashMap<>();
    private FaunaBase host;

    @Override public void onAttach(FaunaBase host) { this.host = host; }

    /** The rider's state, created fresh on first sight. */
    RiderAnimator.State state(int playerId) {
        // A new state's bodyId is MIN_VALUE, so its first step always starts the rider over.
        return riders.computeIfAbsent(playerId, id -> new RiderAnimator.State());
    }

    /** The rider's state if it exists — the debug surface reads without creating one. */
    RiderAnimator.State peek(int playerId) { return riders.get(playerId); }

    @Override
    public void clientTick() {
        if (riders.isEmpty()) return;
        // Each rider is kept only while its id is still among this body's passengers; otherwise
        // its state is dropped.
        riders.keySet().removeIf(id -> {
            for (Entity p : host.getPassengers()) if (p.getId() == id.intValue()) return false;
            return true;
        });
    }
}
