// Stand-in for Minecraft's net.minecraft.world.entity.npc.VillagerTrades: only what this project calls.
package net.minecraft.world.entity.npc;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.trading.MerchantOffer;

public class VillagerTrades {
    /** Trades by profession, then level (1-5); filled when the server data loads (GameSession posts VillagerTradesEvent). */
    public static final java.util.Map<VillagerProfession, it.unimi.dsi.fastutil.ints.Int2ObjectMap<java.util.List<ItemListing>>> TRADES = new java.util.LinkedHashMap<>();

    public interface ItemListing {
        @Nullable
        MerchantOffer getOffer(Entity trader, RandomSource random);
    }
}
