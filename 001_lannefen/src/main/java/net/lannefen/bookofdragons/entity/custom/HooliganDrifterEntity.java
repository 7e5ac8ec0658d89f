/*
 * A wandering-trader mob that builds its own offer list instead of using the vanilla trade tables.
 * When trades are rolled, the current offers are cleared and two fixed offers go in first. Three
 * distinct listings are then drawn from a common pool of six and two from a rare pool of five,
 * each pool shuffled and read from the front. Attribute overrides and vanilla wandering-trader
 * sounds complete the mob.
 */
package net.lannefen.bookofdragons.entity.custom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.lannefen.bookofdragons.block.ModBlocks;
import net.lannefen.bookofdragons.compat.Trades;
import net.lannefen.bookofdragons.item.ModItems;
import net.lannefen.bookofdragons.villager.FixedTrade;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

/**
 * Hooligan Drifter Entity - Custom Wandering Trader with guaranteed, common and rare trades
 */
public class HooliganDrifterEntity extends WanderingTrader {
    public HooliganDrifterEntity(EntityType<? extends WanderingTrader> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
    }

    /**
     * Starts from the generic mob attribute set and sets 30 health, 1.0 movement speed and a
     * 48-block follow range; the builder is returned unbuilt so the caller can finish it.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return WanderingTrader.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.MOVEMENT_SPEED, 1.0)
                .add(Attributes.FOLLOW_RANGE, 48.0);
    }

    @Override
    protected void updateTrades() {
        MerchantOffers offers = this.getOffers();
        // Without the clear, a second roll would append to the offers already present instead of
        // replacing them.
        offers.clear();

        // GUARANTEED TRADES (appear in every Drifter):
        addGuaranteedTrades(offers);

        // COMMON TRADES (3 selected from this pool):
        List<VillagerTrades.ItemListing> commonPool = getCommonTrades();
        // Shuffling is safe because getCommonTrades builds a new list on every call, so no shared
        // pool is reordered. Reading the first three after a shuffle picks three different
        // listings, never the same one twice; Math.min keeps the loop in bounds if the pool ever
        // holds fewer than three.
        Collections.shuffle(commonPool);
        for (int i = 0; i < Math.min(3, commonPool.size()); i++) {
            // A listing may return null, and a null is skipped rather than replaced, so a roll can
            // end with fewer than three common offers.
            MerchantOffer offer = commonPool.get(i).getOffer(this, this.random);
            if (offer != null) {
                offers.add(offer);
            }
        }

        // RARE TRADES (2 selected from this pool):
        List<VillagerTrades.ItemListing> rarePool = getRareTrades();
        // With five map listings and two picks, a single trader never offers the same map twice in
        // one roll.
        Collections.shuffle(rarePool);
        for (int i = 0; i < Math.min(2, rarePool.size()); i++) {
            MerchantOffer offer = rarePool.get(i).getOffer(this, this.random);
            if (offer != null) {
                offers.add(offer);
            }
        }
    }

    /**
     * Runs before the random draws, so these two offers always lead the list; the second one costs
     * two stacks, ten emeralds plus an iron block.
     */
    private void addGuaranteedTrades(MerchantOffers offers) {
        // Book of Dragons:
        offers.add(Trades.offer(
                new ItemStack(Items.IRON_INGOT, 1),
                new ItemStack(ModItems.BOOK_OF_DRAGONS.get(), 1),
                1, 5, 0.05f
        ));

        // Viking Anvil:
        offers.add(Trades.offer(
                new ItemStack(Items.EMERALD, 10),
                new ItemStack(Items.IRON_BLOCK, 1),
                new ItemStack(ModBlocks.VIKING_ANVIL.get(), 1),
                6, 10, 0.05f
        ));
    }

    /**
     * Six single-cost listings, all priced in emeralds, rebuilt on each call so the caller may
     * shuffle the result.
     */
    private List<VillagerTrades.ItemListing> getCommonTrades() {
        List<VillagerTrades.ItemListing> trades = new ArrayList<>();

        trades.add(new FixedTrade(new ItemStack(Items.EMERALD, 4), new ItemStack(Items.MUTTON, 8), 12, 5, 0.05f));
        trades.add(new FixedTrade(new ItemStack(Items.EMERALD, 3), new ItemStack(Items.CHICKEN, 8), 12, 5, 0.05f));
        trades.add(new FixedTrade(new ItemStack(Items.EMERALD, 2), new ItemStack(Items.COD, 8), 12, 5, 0.05f));
        trades.add(new FixedTrade(new ItemStack(Items.EMERALD, 12), new ItemStack(Items.SADDLE, 1), 6, 10, 0.05f));
        trades.add(new FixedTrade(new ItemStack(Items.EMERALD, 3), new ItemStack(Items.LEAD, 4), 12, 5, 0.05f));
        trades.add(new FixedTrade(new ItemStack(Items.EMERALD, 6), new ItemStack(Items.IRON_AXE, 1), 12, 5, 0.05f));

        return trades;
    }

    /**
     * Five map listings, each costing 60 emeralds plus a second, different stack, with the map's
     * ItemStack built from its registry supplier on each call.
     */
    private List<VillagerTrades.ItemListing> getRareTrades() {
        List<VillagerTrades.ItemListing> trades = new ArrayList<>();

        trades.add(new FixedTrade(
                new ItemStack(Items.EMERALD, 60),
                new ItemStack(Items.STONE, 48),
                new ItemStack(ModItems.CAVE_ROOST_MAP.get()),
                1, 20, 0.05f
        ));

        trades.add(new FixedTrade(
                new ItemStack(Items.EMERALD, 60),
                new ItemStack(Items.IRON_INGOT, 24),
                new ItemStack(ModItems.GLADE_ROOST_MAP.get()),
                1, 20, 0.05f
        ));

        trades.add(new FixedTrade(
                new ItemStack(Items.EMERALD, 60),
                new ItemStack(Items.ENDER_PEARL, 12),
                new ItemStack(ModItems.WETLAND_ROOST_MAP.get()),
                1, 20, 0.05f
        ));

        trades.add(new FixedTrade(
                new ItemStack(Items.EMERALD, 60),
                new ItemStack(Items.BLAZE_POWDER, 12),
                new ItemStack(ModItems.BARRENS_ROOST_MAP.get()),
                1, 20, 0.05f
        ));

        trades.add(new FixedTrade(
                new ItemStack(Items.EMERALD, 60),
                new ItemStack(Items.DIAMOND, 12),
                new ItemStack(ModItems.CLIFF_ROOST_MAP.get()),
                1, 20, 0.05f
        ));

        return trades;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.WANDERING_TRADER_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource pDamageSource) {
        return SoundEvents.WANDERING_TRADER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.WANDERING_TRADER_DEATH;
    }

    /**
     * Picks the yes or no jingle from the flag; the notify sound below always uses the yes jingle.
     */
    @Override
    protected SoundEvent getTradeUpdatedSound(boolean isYes) {
        return isYes ? SoundEvents.WANDERING_TRADER_YES : SoundEvents.WANDERING_TRADER_NO;
    }

    @Override
    public SoundEvent getNotifyTradeSound() {
        return SoundEvents.WANDERING_TRADER_YES;
    }
}
