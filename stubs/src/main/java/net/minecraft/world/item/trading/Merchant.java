// Stand-in for Minecraft's net.minecraft.world.item.trading.Merchant: one that trades its offers through a merchant menu.
package net.minecraft.world.item.trading;

import java.util.OptionalInt;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MerchantMenu;

public interface Merchant {
    void setTradingPlayer(@Nullable Player player);

    @Nullable
    Player getTradingPlayer();

    MerchantOffers getOffers();

    void notifyTrade(MerchantOffer offer);

    /** Opens the merchant menu over this merchant's offers for the player (on the server). */
    default void openTradingScreen(Player player, Component name, int level) {
        if (!(player instanceof ServerPlayer server)) return;
        OptionalInt id = server.openMenu(new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return name;
            }

            @Override
            public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player p) {
                return new MerchantMenu(containerId, inventory, Merchant.this);
            }
        });
        if (id.isEmpty()) setTradingPlayer(null);
    }
}
