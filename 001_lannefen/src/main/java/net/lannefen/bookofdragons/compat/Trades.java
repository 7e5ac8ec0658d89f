package net.lannefen.bookofdragons.compat;

import net.lannefen.bookofdragons.compat.v21.TradesImpl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

/** Merchant offer construction; delegates to the version-specific implementation. */
public final class Trades {

    private Trades() {
    }

    /** Offer with a single price item. */
    public static MerchantOffer offer(ItemStack price, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        // The price stack gives only its item and count to the offer; other data on it is not
        // kept.
        return TradesImpl.offer(price, result, maxUses, xp, priceMultiplier);
    }

    /** Offer with two price items; an empty {@code price2} means no second price. */
    public static MerchantOffer offer(ItemStack price, ItemStack price2, ItemStack result, int maxUses, int xp,
                                      float priceMultiplier) {
        // Passing ItemStack.EMPTY as price2 gives the same offer as the single-price overload.
        return TradesImpl.offer(price, price2, result, maxUses, xp, priceMultiplier);
    }
}
