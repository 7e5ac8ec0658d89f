package net.lannefen.bookofdragons.villager;

import net.lannefen.bookofdragons.compat.Trades;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

import org.jetbrains.annotations.Nullable;

/**
 * Trade with a fixed price of one or two stacks and a fixed result stack; nothing is rolled.
 */
public class FixedTrade implements VillagerTrades.ItemListing {
    private final ItemStack price1;
    private final ItemStack price2;
    private final ItemStack result;
    private final int maxUses;
    private final int villagerXp;
    private final float priceMultiplier;

    /** A single-price trade. */
    public FixedTrade(ItemStack price, ItemStack result, int maxUses, int villagerXp, float priceMultiplier) {
        this(price, ItemStack.EMPTY, result, maxUses, villagerXp, priceMultiplier);
    }

    /** A two-price trade; an empty {@code price2} makes it a single-price one. */
    public FixedTrade(ItemStack price1, ItemStack price2, ItemStack result, int maxUses, int villagerXp,
                      float priceMultiplier) {
        this.price1 = price1;
        this.price2 = price2;
        this.result = result;
        this.maxUses = maxUses;
        this.villagerXp = villagerXp;
        this.priceMultiplier = priceMultiplier;
    }

    @Override
    @Nullable
    public MerchantOffer getOffer(Entity trader, RandomSource random) {
        // Each offer gets its own copy of the result, so offers never share an output stack.
        ItemStack outputStack = this.result.copy();
        if (this.price2.isEmpty()) {
            return Trades.offer(this.price1, outputStack, this.maxUses, this.villagerXp, this.priceMultiplier);
        }
        return Trades.offer(this.price1, this.price2, outputStack, this.maxUses, this.villagerXp, this.priceMultiplier);
    }
}
