/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.model.data.ModelDataManager: model data at a position
   is asked of the block entity there (null when there is none). */
package net.neoforged.neoforge.client.model.data;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public class ModelDataManager {
    private final Level level;

    public ModelDataManager(Level level) {
        this.level = level;
    }

    @Nullable
    public ModelData getAt(BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity == null ? null : blockEntity.getModelData();
    }
}
