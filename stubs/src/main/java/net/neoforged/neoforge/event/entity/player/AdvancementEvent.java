// Stand-in for the host API type net.neoforged.neoforge.event.entity.player.AdvancementEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.event.entity.player;

public class AdvancementEvent {
    public static class AdvancementEarnEvent {
    }
}
