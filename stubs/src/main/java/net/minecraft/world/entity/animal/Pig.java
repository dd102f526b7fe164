/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.animal.Pig: a plain walking mob. */
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Pig extends Mob {
    public Pig(EntityType<? extends Pig> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(10.0);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.25);
        setHealth(getMaxHealth());
    }

    /**
     * Defines no synced data; the game's pig syncs its saddle and boost time here.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
