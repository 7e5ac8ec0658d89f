// Stand-in for Minecraft's net.minecraft.network.syncher.SyncedDataHolder: what owns a SynchedEntityData (an entity).
package net.minecraft.network.syncher;

import java.util.List;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);

    void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values);
}
