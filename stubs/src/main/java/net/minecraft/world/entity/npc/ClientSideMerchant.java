// Stand-in for Minecraft's net.minecraft.world.entity.npc.ClientSideMerchant: the client's side of an open merchant menu.
package net.minecraft.world.entity.npc;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public class ClientSideMerchant implements Merchant {
    private final Player source;
    private final MerchantOffers offers = new MerchantOffers();

    public ClientSideMerchant(Player source) {
        this.source = source;
    }

    @Override
    public void setTradingPlayer(@Nullable Player player) {
    }

    @Override
    public Player getTradingPlayer() {
        return source;
    }

    @Override
    public MerchantOffers getOffers() {
        return offers;
    }

    @Override
    public void notifyTrade(MerchantOffer offer) {
        offer.increaseUses();
    }
}
