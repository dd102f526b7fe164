/* Stand-in for Minecraft 1.21.1's net.minecraft.network.syncher.SyncedDataHolder: what owns a SynchedEntityData (an entity) and hears about changed values. */
package net.minecraft.network.syncher;

import java.util.List;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);

    /** Called once after assignValues took a batch of values; does nothing unless overridden. */
    default void onSyncedDataUpdated(final List<SynchedEntityData.DataValue<?>> values) {
    }
}
