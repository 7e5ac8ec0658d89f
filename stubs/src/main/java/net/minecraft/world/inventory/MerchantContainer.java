// Stand-in for Minecraft's net.minecraft.world.inventory.MerchantContainer: the two payment slots and the result slot of a
// merchant menu; the result shows the offer the payment satisfies (the selected one first).
package net.minecraft.world.inventory;

import javax.annotation.Nullable;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public class MerchantContainer extends SimpleContainer {
    private final Merchant merchant;
    @Nullable private MerchantOffer activeOffer;
    private int selectionHint;

    public MerchantContainer(Merchant merchant) {
        super(3);
        this.merchant = merchant;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        super.setItem(slot, stack);
        if (slot != 2) updateSellItem();
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = super.removeItem(slot, amount);
        if (slot != 2 && !taken.isEmpty()) updateSellItem();
        return taken;
    }

    /** The result slot shows the result of the first offer in stock that the payment satisfies, trying the selected one first. */
    public void updateSellItem() {
        activeOffer = null;
        ItemStack a = getItem(0), b = getItem(1);
        if (a.isEmpty()) {
            a = b;
            b = ItemStack.EMPTY;
        }
        MerchantOffers offers = merchant.getOffers();
        for (int i = -1; i < offers.size() && activeOffer == null && !a.isEmpty(); i++) {
            int index = i < 0 ? selectionHint : i;
            if (index < 0 || index >= offers.size()) continue;
            MerchantOffer offer = offers.get(index);
            if (!offer.isOutOfStock() && (offer.satisfiedBy(a, b) || offer.satisfiedBy(b, a))) activeOffer = offer;
        }
        super.setItem(2, activeOffer == null ? ItemStack.EMPTY : activeOffer.assemble());
    }

    @Nullable
    public MerchantOffer getActiveOffer() {
        return activeOffer;
    }

    public void setSelectionHint(int index) {
        selectionHint = index;
        updateSellItem();
    }
}
