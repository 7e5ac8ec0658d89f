// Stand-in for the host API type net.minecraft.world.item.trading.MerchantOffer (skeleton; no registry serves it).
package net.minecraft.world.item.trading;

public class MerchantOffer {
}
