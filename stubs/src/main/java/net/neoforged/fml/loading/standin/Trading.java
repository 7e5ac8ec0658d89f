// Stand-in host: the console verbs for the open merchant menu (a trader's or villager's, opened by using it): list its
// offers and buy one as the player does (pick the offer, its costs move in from the inventory, take the result).
package net.neoforged.fml.loading.standin;

import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

final class Trading {
    private Trading() {
    }

    static void registerVerbs(Launcher launcher) {
        launcher.addVerb("offers", "print the offers of the open merchant menu (index, costs, result, uses)", (host, args) -> {
            MerchantMenu menu = openMenu(host.requireSession());
            for (int i = 0; i < menu.getOffers().size(); i++) host.out().println("  " + i + ": " + describe(menu.getOffers().get(i)));
        });
        launcher.addVerb("trade", "trade <index>: buy the offer once from the open merchant menu (the player pays its costs)", (host, args) -> {
            GameSession s = host.requireSession();
            MerchantMenu menu = openMenu(s);
            int index = Integer.parseInt(args.trim());
            if (index < 0 || index >= menu.getOffers().size()) throw new IllegalArgumentException("no offer " + index);
            MerchantOffer offer = menu.getOffers().get(index);
            menu.setSelectionHint(index);
            menu.tryMoveItems(index);
            // The result slot shows whichever offer the payment satisfies; only this offer's result is taken.
            boolean shown = ItemStack.isSameItemSameComponents(menu.getSlot(2).getItem(), offer.getResult());
            ItemStack got = shown ? menu.quickMoveStack(s.player, 2) : ItemStack.EMPTY;
            s.syncClient();
            s.printNewMessages();
            host.log("trade " + index + ": " + (got.isEmpty() ? "refused" : "bought " + got) + "; " + describe(offer));
        });
    }

    private static MerchantMenu openMenu(GameSession s) {
        if (!(s.player.containerMenu instanceof MerchantMenu menu)) throw new IllegalStateException("no merchant menu is open");
        return menu;
    }

    private static String describe(MerchantOffer offer) {
        return offer.getCostA() + (offer.getCostB().isEmpty() ? "" : " + " + offer.getCostB()) + " -> " + offer.getResult()
                + ", uses " + offer.getUses() + "/" + offer.getMaxUses() + (offer.isOutOfStock() ? " (out of stock)" : "");
    }
}
