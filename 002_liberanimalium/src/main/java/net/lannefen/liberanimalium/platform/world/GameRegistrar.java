package net.lannefen.liberanimalium.platform.world;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Registration-time sinks that have no registry of their own: pack sources,
 * villager trades, attribute sheets and spawn placements.
 */
public final class GameRegistrar {

    /**
     * Only a namespace for the sink interfaces; never instantiated.
     */
    private GameRegistrar() {
    }

    /** Adds a repository source for the given pack type. */
    public interface PackSourceSink {
        /**
         * Pack types keep client resources and server data apart, so a sink accepts sources for
         * only one of them.
         */
        PackType getPackType();

        void addRepositorySource(RepositorySource source);
    }

    /** Add a tier of trades to a villager profession. */
    @FunctionalInterface
    public interface TradeSink {
        /**
         * The level is the villager trade tier the listing is added to.
         */
        void add(VillagerProfession profession, int level, VillagerTrades.ItemListing listing);
    }

    /** Declare a type's attribute sheet. */
    @FunctionalInterface
    public interface AttributeSink {
        /**
         * Registers the attribute sheet that mobs of this type are built with.
         */
        void put(EntityType<? extends LivingEntity> type, AttributeSupplier attributes);
    }

    /** Ground spawn placement with a heightmap and a spawn predicate. */
    public interface SpawnPlacementSink {
        <T extends Mob> void registerOnGround(
                EntityType<T> type,
                Heightmap.Types heightmap,
                SpawnPlacements.SpawnPredicate<T> predicate
        );
    }
}
