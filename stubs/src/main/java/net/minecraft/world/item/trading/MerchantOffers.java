// Stand-in for the host API type net.minecraft.world.item.trading.MerchantOffers (skeleton; no registry serves it).
package net.minecraft.world.item.trading;

public class MerchantOffers {
}
