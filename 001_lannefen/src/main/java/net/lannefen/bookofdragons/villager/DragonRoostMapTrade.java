/*
 * Builds villager trade offers that sell one fixed item for one or two price stacks. The
 * constructor stores every trade setting once, and getOffer turns them into a MerchantOffer on
 * each call. An empty second price selects the one-input form of Trades.offer; otherwise both
 * prices are passed. fromMapItem is a factory that uses a DragonRoostMapItem as the sold item.
 */
package net.lannefen.bookofdragons.villager;

import net.lannefen.bookofdragons.compat.Trades;
import net.lannefen.bookofdragons.item.custom.DragonRoostMapItem;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

import org.jetbrains.annotations.Nullable;

/**
 * Trade that sells a dragon roost map item for one or two price stacks.
 */
public class DragonRoostMapTrade implements VillagerTrades.ItemListing {
    private final ItemStack price1;
    /**
     * An empty stack here marks the trade as taking a single price; getOffer checks this on every
     * call.
     */
    private final ItemStack price2;
    private final int maxUses;
    private final int villagerXp;
    private final float priceMultiplier;
    private final Item outputItem;

    public DragonRoostMapTrade(ItemStack price1, ItemStack price2, int maxUses, int villagerXp,
                              float priceMultiplier, Item outputItem) {
        this.price1 = price1;
        this.price2 = price2;
        this.maxUses = maxUses;
        this.villagerXp = villagerXp;
        this.priceMultiplier = priceMultiplier;
        this.outputItem = outputItem;
    }

    @Override
    @Nullable
    public MerchantOffer getOffer(Entity trader, RandomSource random) {
        // A new stack is made on each call, so separate offers never share one output stack.
        ItemStack outputStack = new ItemStack(this.outputItem);

        // Single input
        if (this.price2.isEmpty()) {
            return Trades.offer(this.price1, outputStack, this.maxUses, this.villagerXp, this.priceMultiplier);
        }

        // Two inputs
        return Trades.offer(this.price1, this.price2, outputStack, this.maxUses, this.villagerXp, this.priceMultiplier);
    }

    /**
     * Helper to create a trade for a specific dragon roost map item.
     */
    public static DragonRoostMapTrade fromMapItem(ItemStack price1, ItemStack price2,
                                                  DragonRoostMapItem mapItem, int maxUses, int villagerXp, float priceMultiplier) {
        // The map item moves from the third argument to the last, where the constructor expects
        // the output item.
        return new DragonRoostMapTrade(price1, price2, maxUses, villagerXp, priceMultiplier, mapItem);
    }
}
