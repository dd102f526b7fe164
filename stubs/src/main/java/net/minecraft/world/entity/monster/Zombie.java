/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.monster.Zombie: a plain walking mob
   (no attacking, no burning). */
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Extends Mob with no goals, unlike the game's zombie, a Monster that targets and attacks.
 */
public class Zombie extends Mob {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        getAttribute(Attributes.ARMOR).setBaseValue(2.0);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.23);
    }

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
