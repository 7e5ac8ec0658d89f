// Stand-in for Minecraft's net.minecraft.world.item.trading.MerchantOffers: a list of trades.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public class MerchantOffers extends ArrayList<MerchantOffer> {
    public MerchantOffers() {
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (MerchantOffer offer : this) list.add(offer.createTag());
        tag.put("Recipes", list);
        return tag;
    }

    public static MerchantOffers load(CompoundTag tag) {
        MerchantOffers offers = new MerchantOffers();
        ListTag list = tag.getList("Recipes", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) offers.add(MerchantOffer.of(list.getCompound(i)));
        return offers;
    }

    public MerchantOffers copy() {
        MerchantOffers out = new MerchantOffers();
        // Goes through createTag and of, so each copy loses its special price difference, whereas
        // Minecraft's copy keeps every field of each offer.
        for (MerchantOffer o : this) out.add(MerchantOffer.of(o.createTag()));
        return out;
    }
}
