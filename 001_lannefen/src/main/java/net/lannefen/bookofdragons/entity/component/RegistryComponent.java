package net.lannefen.bookofdragons.entity.component;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.bookofdragons.datagen.data.DragonRegistryData;
import net.lannefen.bookofdragons.datagen.data.DragonRegistryEntry;
import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.IFaunaComponent;

/**
 * Mirrors a tamed, owned dragon into the server-wide DragonRegistryData and pushes the owner's
 * tamed list when entries change. It holds no state of its own, so save and load are empty.
 */
public class RegistryComponent implements IFaunaComponent {
    protected DragonBase dragon;
    
    // Registry update interval (ticks)
    private static final int REGISTRY_UPDATE_INTERVAL = 200; // 10 seconds
    
    public void onAttach(FaunaBase host) {
        this.dragon = (DragonBase) host;
    }

    @Override
    public void serverTick() {
        // Update registry position periodically (every ~10 seconds) to keep it synced
        if (!dragon.level().isClientSide() && dragon.isTame() && (dragon.tickCount + dragon.getId()) % REGISTRY_UPDATE_INTERVAL == 0) {
            updateRegistryPosition();
        }
    }
    
    public void save(net.minecraft.nbt.CompoundTag tag) {
        // Registry currently doesn't save state on the dragon component directly,
        // it operates on world data (DragonRegistryData) and dragon references.
    }
    
    public void load(net.minecraft.nbt.CompoundTag tag) {
    }
    
    /**
     * Update dragon registry when tamed or on important state changes
     */
    public void registerInRegistry() {
        // Only server-side, tamed dragons with an owner are recorded.
        if (dragon.level().isClientSide() || !dragon.isTame() || dragon.getOwnerUUID() == null) {
            return;
        }
        
        net.minecraft.server.MinecraftServer server = dragon.level().getServer();
        if (server == null) return;
        
        DragonRegistryData registry = DragonRegistryData.get(server);
        DragonRegistryEntry entry = new DragonRegistryEntry(
            dragon.getUUID(),
            dragon.getOwnerUUID(),
            net.lannefen.bookofdragons.entity.data.DragonNames.of(dragon),
            dragon.getDragonType(),
            dragon.blockPosition(),
            dragon.level().dimension(),
            dragon.getHealth(),
            dragon.getMaxHealth(),
            dragon.getBond(dragon.getOwnerUUID()),
            dragon.isSaddled(),
            dragon.hasChest()
        );
        
        // Store genetics for sync to client registry
        entry.setGenetics(dragon.getEntityData().get(FaunaBase.getGenotypeData()));
        // Set on every registration, including the re-registration from updateRegistryPosition
        // when the entry is missing.
        entry.setTamedAt(dragon.level().getGameTime());
        
        registry.registerDragon(entry);
        
        // Sync updates to player
        net.minecraft.server.level.ServerPlayer ownerPlayer = server.getPlayerList().getPlayer(dragon.getOwnerUUID());
        if (ownerPlayer != null) {
            net.lannefen.bookofdragons.datagen.data.DragonDiscoveryProvider.syncTamedDragons(ownerPlayer);
        }
    }
    
    /**
     * Update registry position periodically, registering the dragon if it is missing
     */
    public void updateRegistryPosition() {
        if (dragon.level().isClientSide() || !dragon.isTame() || dragon.getOwnerUUID() == null) {
            return;
        }
        
        net.minecraft.server.MinecraftServer server = dragon.level().getServer();
        if (server == null) return;
        
        DragonRegistryData registry = DragonRegistryData.get(server);
        // A missing entry gets a full registration, which also syncs the owner.
        if (!registry.hasDragon(dragon.getUUID())) {
            registerInRegistry();
            return;
        }
        
        DragonRegistryEntry updatedEntry = new DragonRegistryEntry(
            dragon.getUUID(),
            dragon.getOwnerUUID(),
            net.lannefen.bookofdragons.entity.data.DragonNames.of(dragon),
            dragon.getDragonType(),
            dragon.blockPosition(),
            dragon.level().dimension(),
            dragon.getHealth(),
            dragon.getMaxHealth(),
            dragon.getBond(dragon.getOwnerUUID()),
            dragon.isSaddled(),
            dragon.hasChest()
        );
        
        // Ensure genetics persists in the updated registry entry
        updatedEntry.setGenetics(dragon.getEntityData().get(FaunaBase.getGenotypeData()));
        // Unlike registration, this sets no tamedAt and syncs no player.
        registry.updateDragon(dragon.getUUID(), updatedEntry);
    }
    
    /**
     * Remove dragon from registry and sync its owner
     */
    public void removeFromRegistry() {
        if (dragon.level().isClientSide()) {
            return;
        }
        
        net.minecraft.server.MinecraftServer server = dragon.level().getServer();
        if (server == null) return;
        
        DragonRegistryData registry = DragonRegistryData.get(server);
        // Removal runs even for untamed dragons. Only the sync needs an owner.
        registry.removeDragon(dragon.getUUID());
        
        // Sync for owner if available
        if (dragon.isTame() && dragon.getOwnerUUID() != null) {
            net.minecraft.server.level.ServerPlayer ownerPlayer = server.getPlayerList().getPlayer(dragon.getOwnerUUID());
            if (ownerPlayer != null) {
                net.lannefen.bookofdragons.datagen.data.DragonDiscoveryProvider.syncTamedDragons(ownerPlayer);
            }
        }
    }

    /**
     * Remove the dragon from the registry and sync the former owner.
     * @param formerOwner The previous owner's UUID
     */
    public void removeFromRegistry(UUID formerOwner) {
        if (dragon.level().isClientSide()) return;
        net.minecraft.server.MinecraftServer server = dragon.level().getServer();
        if (server == null) return;

        DragonRegistryData.get(server).removeDragon(dragon.getUUID());
        // Sync to the former owner so their list drops the dragon
        syncTo(server, formerOwner);
    }

    /**
     * Call this after ownership hand-over (new owner assigned).
     */
    public void handedOver(UUID formerOwner) {
        if (dragon.level().isClientSide()) return;
        net.minecraft.server.MinecraftServer server = dragon.level().getServer();
        if (server == null) return;

        // (Re)register under new owner and write a fresh entry
        updateRegistryPosition();
        // Sync to both old and new owner
        syncTo(server, formerOwner);
        syncTo(server, dragon.getOwnerUUID());
    }

    /**
     * A null UUID or an offline player gets no push.
     */
    private static void syncTo(net.minecraft.server.MinecraftServer server, @Nullable UUID player) {
        if (player == null) return;
        net.minecraft.server.level.ServerPlayer online = server.getPlayerList().getPlayer(player);
        if (online != null) {
            net.lannefen.bookofdragons.datagen.data.DragonDiscoveryProvider.syncTamedDragons(online);
        }
    }
}
