// Stand-in for the host API type net.minecraft.world.entity.npc.VillagerTrades (skeleton; no registry serves it).
package net.minecraft.world.entity.npc;

public interface VillagerTrades {
    public static class ItemListing {
    }
}
