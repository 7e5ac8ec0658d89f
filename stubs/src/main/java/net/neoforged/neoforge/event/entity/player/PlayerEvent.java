// Stand-in for the host API type net.neoforged.neoforge.event.entity.player.PlayerEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.event.entity.player;

public class PlayerEvent {
    public static class PlayerLoggedInEvent {
    }
    public static class PlayerLoggedOutEvent {
    }
    public static class PlayerRespawnEvent {
    }
}
