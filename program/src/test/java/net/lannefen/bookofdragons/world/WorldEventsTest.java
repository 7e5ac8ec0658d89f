/*
 * These tests drive a running game world through console commands sent to Host and check the mod's
 * world features against the live server objects. An advancement event spawns a trader carrying
 * the expected wares. A roost map points at a generated roost that a summoned dragon claims and
 * that keeps its occupant through save and load. Other tests check that a tamed dragon stays in
 * the registry after a reload, the hooligan's trades by level, buying from the drifter, and a
 * villager taking a profession at an anvil. Tests that move the player far out teleport back to
 * 0.5 64 0.5 in a finally block, so a failed assertion still leaves the player where the next test
 * expects.
 */
package net.lannefen.bookofdragons.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import net.lannefen.bookofdragons.block.ModBlocks;
import net.lannefen.bookofdragons.block.entity.RoostControllerBlockEntity;
import net.lannefen.bookofdragons.datagen.data.DragonRegistryData;
import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.custom.HooliganDrifterEntity;
import net.lannefen.bookofdragons.item.ModItems;
import net.lannefen.start.Host;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.neoforged.fml.loading.standin.GameSession;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import org.junit.jupiter.api.Test;

/** Traders, roosts and the dragon registry in a running world. */
class WorldEventsTest {

    /**
     * Fetched fresh on each call: after a "load" command the level and server objects are new, so
     * callers read overworld again rather than keeping an old reference.
     */
    static GameSession session() {
        return Host.launcher().session();
    }

    /**
     * Height is fixed at 64. Concatenating doubles gives, for example, summon("gronckle", 12, 12)
     * -> "bookofdragons:gronckle 12.0 64 12.0". The returned entity id is what the "use" and
     * "kill" commands take.
     */
    static int summon(String species, double x, double z) {
        return Host.summon("bookofdragons:" + species + " " + x + " 64 " + z);
    }

    @Test
    void smeltingIronBringsTheDrifterWithItsWares() {
        // Far from the origin, so the search box below only sees drifters brought to this spot.
        Host.run("tp 7000 64 7000");
        try {
            ServerPlayer player = session().player;
            // The game posts this when "Acquire Hardware" is earned.
            NeoForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(player, new AdvancementHolder(
                    ResourceLocation.parse("minecraft:story/smelt_iron"), new Advancement(List.of("iron")))));
            assertTrue(player.getPersistentData().getBoolean("bookofdragons_drifter_unlocked"));
            // The box is the player's bounding box grown by 100 blocks each way; exactly one
            // drifter must be inside, so a second spawn from the same event fails the count.
            List<HooliganDrifterEntity> drifters = session().overworld.getEntitiesOfClass(
                    HooliganDrifterEntity.class, player.getBoundingBox().inflate(100));
            assertEquals(1, drifters.size());
            // Each offer's result stack becomes its registry id string, so wares are compared as
            // plain ids.
            List<String> wares = drifters.get(0).getOffers().stream()
                    .map(MerchantOffer::getResult).map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).toString()).toList();
            assertTrue(wares.contains("bookofdragons:book_of_dragons") && wares.contains("bookofdragons:viking_anvil"), wares.toString());
        } finally {
            Host.run("tp 0.5 64 0.5");
        }
    }

    @Test
    void aRoostMapFindsAGeneratedRoostThatADragonClaimsAndALoadKeeps() {
        // The chunks around the player generate as it arrives, with the roosts of the mountains.
        Host.run("biome minecraft:jagged_peaks", "tp 20000.5 64 20000.5", "tick 1");
        try {
            // Gives and uses the map, then prints the player's NBT to show it became a filled map,
            // then sets the biome back to plains.
            String map = Host.run("give bookofdragons:strike_roost_map", "use", "nbt player", "biome minecraft:plains");
            assertTrue(map.contains("minecraft:filled_map"), map);
            // The map's first target marks where the roost controller block entity must stand.
            BlockPos at = MapItemSavedData.targetsOf(session().player.getMainHandItem()).get(0).pos();
            ServerLevel level = session().overworld;
            RoostControllerBlockEntity controller = assertInstanceOf(RoostControllerBlockEntity.class, level.getBlockEntity(at));
            assertEquals("strike", controller.archetype());
            Host.run("tp " + (at.getX() + 30) + " 64 " + (at.getZ() + 30)); // out of the way, so the wild terror has no one to shy from
            // A roost is looked for within 8 blocks; a wild terror that flies off first is replaced.
            int id = -1;
            // Up to 3 terrors are tried, each one killed before the next is summoned. The inner
            // loop waits at most 60 × 20 = 1200 ticks per terror. It stops early once the roost
            // has an occupant or the terror leaves the 8-block radius.
            for (int tries = 0; tries < 3 && controller.occupants().isEmpty(); tries++) {
                if (id >= 0) Host.run("kill " + id);
                id = summon("terrible_terror", at.getX() + 2, at.getZ() + 2);
                for (int i = 0; i < 60 && controller.occupants().isEmpty()
                        && level.getEntity(id).blockPosition().closerThan(at, 8); i++) Host.run("tick 20");
            }
            // id is the last terror summoned, and it must be the roost's only occupant.
            List<UUID> occupants = List.of(level.getEntity(id).getUUID());
            assertEquals(occupants, controller.occupants());
            Host.run("save", "load", "tick 1");
            // The level is re-read after the load, and the block entity is looked up again at the
            // same position.
            level = session().overworld;
            assertEquals(occupants, assertInstanceOf(RoostControllerBlockEntity.class, level.getBlockEntity(at)).occupants());
            int piles = 0;
            // The scale module scatters its piles up to 15 blocks out and 6 up or down.
            for (BlockPos pos : BlockPos.betweenClosed(at.offset(-15, -6, -15), at.offset(15, 6, 15))) {
                if (BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).getPath().contains("scale")) piles++;
            }
            assertTrue(piles > 0, "scale piles around the claimed roost");
        } finally {
            Host.run("tp 0.5 64 0.5");
        }
    }

    @Test
    void aTamedDragonStaysInTheRegistryAfterSaveAndLoad() {
        int id = summon("gronckle", 12, 12);
        // 200 ticks pass after the debug stick is used, before the registry is read.
        Host.run("op 2", "give bookofdragons:debug_tame_stick", "use " + id, "tick 200");
        UUID dragon = session().overworld.getEntity(id).getUUID();
        // The registry is keyed by UUID, which survives the reload, while entity ids are only used
        // before it.
        assertNotNull(DragonRegistryData.get(session().server).getDragon(dragon));
        Host.run("save", "load", "tick 1");
        assertNotNull(DragonRegistryData.get(session().server).getDragon(dragon));
        assertEquals(session().player.getUUID(), DragonRegistryData.get(session().server).getDragon(dragon).getOwnerUUID());
    }
    /** VillagerTradesEvent fills the hooligan's levels 1-5: a plain and a map trade per level, 5 has two maps. */
    @Test
    void hooliganTradesByLevel() {
        String out = Host.run("trades bookofdragons:hooligan");
        assertTrue(out.contains("level 1: 1 minecraft:iron_ingot -> 1 bookofdragons:book_of_dragons uses 1 xp 5"), out);
        assertTrue(out.contains("level 2: 20 minecraft:emerald + 16 minecraft:stone -> 1 bookofdragons:cave_roost_map uses 1 xp 10"), out);
        assertTrue(out.contains("level 4: 4 minecraft:emerald -> 8 minecraft:cod uses 24 xp 30"), out);
        assertTrue(out.contains("level 5: 20 minecraft:emerald + 4 minecraft:diamond -> 1 bookofdragons:cliff_roost_map uses 1 xp 50"), out);
        // Each level must appear exactly twice, so a missing or extra trade at any of levels 1-5
        // fails.
        for (int level = 1; level <= 5; level++)
            assertEquals(2, Pattern.compile("level " + level + ": ").matcher(out).results().count(), out);
    }

    /** Using a drifter opens its trades: a bought offer is paid from the inventory and used up; one without its cost is refused. */
    @Test
    void buyingFromTheDrifter() {
        Host.run("tp 7400.5 64 7400.5");
        try {
            int id = summon("hooligan_drifter", 7402.5, 7400.5);
            // The player holds a single iron ingot. Trade 0 spends it on the book; trade 1 has no
            // emeralds to pay with and must be refused.
            Host.run("give minecraft:iron_ingot", "use " + id, "trade 0", "trade 1");
            List<MerchantOffer> offers = ((HooliganDrifterEntity) session().overworld.getEntity(id)).getOffers();
            var inventory = session().player.getInventory();
            assertEquals(0, inventory.countItem(Items.IRON_INGOT));
            assertEquals(1, inventory.countItem(ModItems.BOOK_OF_DRAGONS.get()));
            assertEquals(1, offers.get(0).getUses());
            assertEquals(0, offers.get(1).getUses(), "no emeralds, no viking anvil");
            assertEquals(0, inventory.countItem(ModBlocks.VIKING_ANVIL.get().asItem()));
        } finally {
            // "close" shuts the trading screen before the teleport.
            Host.run("close", "tp 0.5 64 0.5");
        }
    }

    @Test
    void aVillagerTakesTheHooliganProfessionAtAVikingAnvil() {
        // The anvil is used on the top face of the block at 7302 63 7300, so it rests beside where
        // the villager appears at 7303 64 7300.
        Host.run("tp 7300.5 64 7300.5", "give bookofdragons:viking_anvil", "useon 7302 63 7300 up");
        try {
            // Host.summon runs while this argument list is built, before "tick 100", so the
            // villager exists during those 100 ticks.
            String out = Host.run("tick 100", "nbt " + Host.summon("minecraft:villager 7303 64 7300"));
            assertTrue(out.contains("profession:\"bookofdragons:hooligan\""), out);
        } finally {
            Host.run("tp 0.5 64 0.5");
        }
    }
}
