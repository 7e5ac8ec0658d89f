/*
 * Adds trades for the hooligan villager profession when the shared villager-trade event fires,
 * once init has registered the listener. Every trade goes through event.add with the profession,
 * an integer tier from 1 to 5, and a factory that builds the offer. Plain item swaps are built
 * with Trades.offer. Roost-map trades are built with DragonRoostMapTrade.fromMapItem, and each one
 * is added only if its registered item really is a DragonRoostMapItem.
 */
package net.lannefen.bookofdragons.event;

import net.lannefen.bookofdragons.compat.Trades;
import net.lannefen.bookofdragons.item.ModItems;
import net.lannefen.bookofdragons.item.custom.DragonRoostMapItem;
import net.lannefen.bookofdragons.villager.DragonRoostMapTrade;
import net.lannefen.bookofdragons.villager.ModVillagers;
import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.lannefen.liberanimalium.platform.world.GameRegistrar;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class ModForgeEvents {
    /**
     * Must run before the villager-trade event fires, or the hooligan ends up with none of these
     * trades.
     */
    public static void init() {
        CommonEvents.VILLAGER_TRADES.register(ModForgeEvents::addCustomTrades);
    }

    /**
     * Resolves the hooligan profession once, so its registry entry must already be filled when the
     * event fires.
     */
    public static void addCustomTrades(GameRegistrar.TradeSink event) {
        VillagerProfession hooligan = ModVillagers.HOOLIGAN.get();
        // Each factory builds fresh ItemStacks on every call, so generated offers never share a
        // mutable stack.
        event.add(hooligan, 1, (pTrader, pRandom) -> Trades.offer(
                new ItemStack(Items.IRON_INGOT, 1),
                new ItemStack(ModItems.BOOK_OF_DRAGONS.get(), 1), 1, 5, 0.02f));
        event.add(hooligan, 1, (pTrader, pRandom) -> Trades.offer(
                new ItemStack(Items.EMERALD, 4),
                new ItemStack(Items.IRON_AXE, 1), 12, 5, 0.02f));
        // The pattern check both casts the map item and guards it, so if the entry holds some
        // other item this trade is skipped without an error.
        if (ModItems.CAVE_ROOST_MAP.get() instanceof DragonRoostMapItem caveDragonMap)
            event.add(hooligan, 2, DragonRoostMapTrade.fromMapItem(new ItemStack(Items.EMERALD, 20),
                    new ItemStack(Items.STONE, 16), caveDragonMap, 1, 10, 0.02f));
        event.add(hooligan, 2, (pTrader, pRandom) -> Trades.offer(
                new ItemStack(Items.EMERALD, 8),
                new ItemStack(Items.MUTTON, 4), 24, 10, 0.02f));
        if (ModItems.GLADE_ROOST_MAP.get() instanceof DragonRoostMapItem gladeDragonMap)
            event.add(hooligan, 3, DragonRoostMapTrade.fromMapItem(new ItemStack(Items.EMERALD, 20),
                    new ItemStack(Items.IRON_INGOT, 8), gladeDragonMap, 1, 20, 0.02f));
        event.add(hooligan, 3, (pTrader, pRandom) -> Trades.offer(
                new ItemStack(Items.EMERALD, 6),
                new ItemStack(Items.CHICKEN, 4), 24, 20, 0.02f));
        if (ModItems.WETLAND_ROOST_MAP.get() instanceof DragonRoostMapItem wetlandDragonMap)
            event.add(hooligan, 4, DragonRoostMapTrade.fromMapItem(new ItemStack(Items.EMERALD, 20),
                    new ItemStack(Items.ENDER_PEARL, 4), wetlandDragonMap, 1, 30, 0.02f));
        event.add(hooligan, 4, (pTrader, pRandom) -> Trades.offer(
                new ItemStack(Items.EMERALD, 4),
                new ItemStack(Items.COD, 8), 24, 30, 0.02f));
        if (ModItems.BARRENS_ROOST_MAP.get() instanceof DragonRoostMapItem barrensDragonMap)
            event.add(hooligan, 5, DragonRoostMapTrade.fromMapItem(new ItemStack(Items.EMERALD, 20),
                    new ItemStack(Items.BLAZE_POWDER, 4), barrensDragonMap, 1, 50, 0.02f));
        if (ModItems.CLIFF_ROOST_MAP.get() instanceof DragonRoostMapItem cliffDragonMap)
            event.add(hooligan, 5, DragonRoostMapTrade.fromMapItem(new ItemStack(Items.EMERALD, 20),
                    new ItemStack(Items.DIAMOND, 4), cliffDragonMap, 1, 50, 0.02f));
    }
}
