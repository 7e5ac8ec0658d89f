package net.lannefen.liberanimalium.attack.client;

import net.lannefen.liberanimalium.attack.runtime.AttackPhaseClock;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.ranged.IPrimaryAttackHandler;
import net.lannefen.liberanimalium.chassis.component.ranged.OmniAttackHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

/** Hands a server-simulated breath tick to the client's attack handler. */
public final class BreathReplay {
    private BreathReplay() {}

    /**
     * Replays a tick on the client's entity through its {@link OmniAttackHandler}.
     */
    public static void apply(int entityId, int serverTick, AttackPhaseClock.Phase phase,
            float phaseRatio, Vec3 mouth, Vec3 heading) {
        // The level is null when the client is not in a world, so the tick is dropped.
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) {
            return;
        }
        if (!(world.getEntity(entityId) instanceof FaunaBase animal)) {
            return; // Entity not present on this client.
        }
        // Only entities whose primary attack handler is an OmniAttackHandler replay the tick; any
        // other handler ignores it.
        if (animal.componentRegistry.get(IPrimaryAttackHandler.class) instanceof OmniAttackHandler omni) {
            omni.emitFromServer(serverTick, phase, phaseRatio, mouth, heading);
        }
    }
}
