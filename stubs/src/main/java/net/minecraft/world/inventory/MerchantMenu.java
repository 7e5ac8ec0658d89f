// Stand-in for Minecraft's net.minecraft.world.inventory.MerchantMenu: the trading menu over a merchant's offers, with two
// payment slots (0, 1) and the result slot (2); picking an offer moves its costs in from the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.npc.ClientSideMerchant;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public class MerchantMenu extends AbstractContainerMenu {
    private final Merchant trader;
    private final MerchantContainer tradeContainer;
    private final Inventory inventory;

    /** The client's menu (MenuType.MERCHANT). */
    public MerchantMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new ClientSideMerchant(inventory.player));
    }

    public MerchantMenu(int containerId, Inventory inventory, Merchant trader) {
        super(MenuType.MERCHANT, containerId);
        this.trader = trader;
        this.inventory = inventory;
        this.tradeContainer = new MerchantContainer(trader);
        addSlot(new Slot(tradeContainer, 0, 136, 37));
        addSlot(new Slot(tradeContainer, 1, 162, 37));
        addSlot(new MerchantResultSlot(trader, tradeContainer, 2, 220, 37));
    }

    public MerchantOffers getOffers() {
        return trader.getOffers();
    }

    public void setSelectionHint(int index) {
        tradeContainer.setSelectionHint(index);
    }

    /** The select-trade request: what lies in the payment slots goes back to the inventory, then the offer's costs come from it. */
    public void tryMoveItems(int selected) {
        if (selected < 0 || selected >= getOffers().size()) return;
        for (int i = 0; i < 2; i++) {
            ItemStack back = tradeContainer.removeItemNoUpdate(i);
            if (!back.isEmpty()) inventory.placeItemBackInInventory(back);
        }
        MerchantOffer offer = getOffers().get(selected);
        moveFromInventoryToPaymentSlot(0, offer.getCostA());
        if (!offer.getCostB().isEmpty()) moveFromInventoryToPaymentSlot(1, offer.getCostB());
        tradeContainer.updateSellItem();
    }

    private void moveFromInventoryToPaymentSlot(int slot, ItemStack cost) {
        ItemStack paid = ItemStack.EMPTY;
        for (int i = 0; i < Inventory.INVENTORY_SIZE && paid.getCount() < cost.getCount(); i++) {
            ItemStack here = inventory.getItem(i);
            if (here.isEmpty() || !ItemStack.isSameItemSameComponents(here, cost)) continue;
            ItemStack taken = inventory.removeItem(i, Math.min(here.getCount(), here.getMaxStackSize() - paid.getCount()));
            if (paid.isEmpty()) paid = taken;
            else paid.grow(taken.getCount());
        }
        tradeContainer.setItem(slot, paid);
    }

    /** Shift-click: the result (bought once) or a payment stack goes into the player's inventory. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = getSlot(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack moved = stack.copy();
        if (index == 2) {
            tradeContainer.removeItemNoUpdate(2);
            slot.onTake(player, moved);
            inventory.placeItemBackInInventory(stack);
        } else {
            inventory.placeItemBackInInventory(slot.remove(stack.getCount()));
        }
        return moved;
    }

    @Override
    public boolean stillValid(Player player) {
        return trader.getTradingPlayer() == player;
    }

    /** Closing hands the payment back and ends the trade. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        trader.setTradingPlayer(null);
        for (int i = 0; i < 2; i++) {
            ItemStack back = tradeContainer.removeItemNoUpdate(i);
            if (!back.isEmpty()) player.getInventory().placeItemBackInInventory(back);
        }
    }
}
