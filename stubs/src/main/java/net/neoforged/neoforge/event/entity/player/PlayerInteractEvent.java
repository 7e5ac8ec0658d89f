// Stand-in for the host API type net.neoforged.neoforge.event.entity.player.PlayerInteractEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.event.entity.player;

public class PlayerInteractEvent {
    public static class EntityInteract {
    }
    public static class EntityInteractSpecific {
    }
    public static class LeftClickBlock {
    }
    public static class RightClickBlock {
    }
    public static class RightClickItem {
    }
}
