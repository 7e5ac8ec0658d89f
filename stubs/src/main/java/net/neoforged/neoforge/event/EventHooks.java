// Stand-in for NeoForge's net.neoforged.neoforge.event.EventHooks: hooks the game calls to post NeoForge events.
package net.neoforged.neoforge.event;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.MobDespawnEvent;

public final class EventHooks {
    private EventHooks() {
    }

    /**
     * Posts MobDespawnEvent. ALLOW despawns the mob now, DENY keeps it; either way true is returned
     * and the caller skips the vanilla despawn rules. DEFAULT returns false.
     */
    public static boolean checkMobDespawn(Mob mob) {
        MobDespawnEvent event = NeoForge.EVENT_BUS.post(new MobDespawnEvent(mob));
        switch (event.getResult()) {
            case ALLOW:
                mob.discard();
                return true;
            case DENY:
                return true;
            default:
                return false;
        }
    }

    /** Posts AnimalTameEvent; true when a listener cancelled the taming. */
    public static boolean onAnimalTame(Animal animal, Player tamer) {
        return NeoForge.EVENT_BUS.post(new AnimalTameEvent(animal, tamer)).isCanceled();
    }
}
