/*
 * Builds merchant offers from ItemStack prices by turning each price stack into an ItemCost of its
 * item and count; the result, max uses, experience and price multiplier go into MerchantOffer
 * unchanged.
 */
package net.lannefen.bookofdragons.compat.v21;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;

/** MC 1.21: offer prices are {@link ItemCost}s built from the item and count of each stack. */
public final class TradesImpl {

    private TradesImpl() {
    }

    public static MerchantOffer offer(ItemStack price, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        return new MerchantOffer(cost(price), result, maxUses, xp, priceMultiplier);
    }

    public static MerchantOffer offer(ItemStack price, ItemStack price2, ItemStack result, int maxUses, int xp,
                                      float priceMultiplier) {
        // An empty second stack becomes Optional.empty(), which gives an offer with a single
        // price.
        Optional<ItemCost> second = price2.isEmpty() ? Optional.empty() : Optional.of(cost(price2));
        return new MerchantOffer(cost(price), second, result, maxUses, xp, priceMultiplier);
    }

    private static ItemCost cost(ItemStack price) {
        // Any other data on the price stack is not carried into the cost.
        return new ItemCost(price.getItem(), price.getCount());
    }
}
