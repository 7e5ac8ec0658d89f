// Stand-in for Minecraft's net.minecraft.world.item.trading.MerchantOffer: a trade with costs, result and use counts.
package net.minecraft.world.item.trading;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemCost baseCostA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;
    private int demand;
    private int specialPriceDiff;

    public MerchantOffer(ItemCost costA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(costA, Optional.empty(), result, maxUses, xp, priceMultiplier);
    }

    public MerchantOffer(ItemCost costA, Optional<ItemCost> costB, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(costA, costB, result, 0, maxUses, xp, priceMultiplier);
    }

    public MerchantOffer(ItemCost costA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses, int xp, float priceMultiplier) {
        this.baseCostA = costA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    public ItemStack getBaseCostA() {
        return baseCostA.itemStack();
    }

    public ItemStack getCostA() {
        ItemStack stack = baseCostA.itemStack();
        int extra = Math.max(0, (int) Math.floor(stack.getCount() * demand * priceMultiplier));
        stack.setCount(Math.max(1, Math.min(stack.getCount() + extra + specialPriceDiff, stack.getMaxStackSize())));
        return stack;
    }

    public ItemStack getCostB() {
        return costB.map(ItemCost::itemStack).orElse(ItemStack.EMPTY);
    }

    public ItemCost getItemCostA() {
        return baseCostA;
    }

    public Optional<ItemCost> getItemCostB() {
        return costB;
    }

    public ItemStack getResult() {
        return result;
    }

    public ItemStack assemble() {
        return result.copy();
    }

    public int getUses() {
        return uses;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public void increaseUses() {
        uses++;
    }

    public void resetUses() {
        uses = 0;
    }

    public boolean isOutOfStock() {
        return uses >= maxUses;
    }

    public void setToOutOfStock() {
        uses = maxUses;
    }

    public int getXp() {
        return xp;
    }

    public float getPriceMultiplier() {
        return priceMultiplier;
    }

    public int getDemand() {
        return demand;
    }

    public void addToSpecialPriceDiff(int diff) {
        specialPriceDiff += diff;
    }

    public boolean satisfiedBy(ItemStack a, ItemStack b) {
        if (!baseCostA.test(a) || a.getCount() < getCostA().getCount()) return false;
        if (costB.isEmpty()) return b.isEmpty();
        return costB.get().test(b) && b.getCount() >= costB.get().count();
    }

    public boolean take(ItemStack a, ItemStack b) {
        if (!satisfiedBy(a, b)) return false;
        a.shrink(getCostA().getCount());
        if (!getCostB().isEmpty()) b.shrink(getCostB().getCount());
        return true;
    }

    /**
     * specialPriceDiff is not written here, so an offer rebuilt with of starts again at 0, whereas
     * Minecraft saves the special price together with demand.
     */
    public CompoundTag createTag() {
        CompoundTag tag = new CompoundTag();
        tag.put("buy", getBaseCostA().save(new CompoundTag()));
        if (costB.isPresent()) tag.put("buyB", getCostB().save(new CompoundTag()));
        tag.put("sell", result.save(new CompoundTag()));
        tag.putInt("uses", uses);
        tag.putInt("maxUses", maxUses);
        tag.putInt("xp", xp);
        tag.putFloat("priceMultiplier", priceMultiplier);
        tag.putInt("demand", demand);
        return tag;
    }

    public static MerchantOffer of(CompoundTag tag) {
        ItemStack a = ItemStack.parseOptional(null, tag.getCompound("buy"));
        ItemStack b = tag.contains("buyB") ? ItemStack.parseOptional(null, tag.getCompound("buyB")) : ItemStack.EMPTY;
        MerchantOffer offer = new MerchantOffer(new ItemCost(a.getItem(), a.getCount()),
                b.isEmpty() ? Optional.empty() : Optional.of(new ItemCost(b.getItem(), b.getCount())),
                ItemStack.parseOptional(null, tag.getCompound("sell")), tag.getInt("uses"), tag.getInt("maxUses"),
                tag.getInt("xp"), tag.getFloat("priceMultiplier"));
        offer.demand = tag.getInt("demand");
        return offer;
    }
}
