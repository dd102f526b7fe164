/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.storage.loot.parameters.LootContextParams: the block-drop parameters. */
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only four of Minecraft's loot parameters; the entity and damage ones are absent.
 */
public class LootContextParams {
    public static final LootContextParam<Vec3> ORIGIN = create("origin");
    public static final LootContextParam<BlockState> BLOCK_STATE = create("block_state");
    public static final LootContextParam<BlockEntity> BLOCK_ENTITY = create("block_entity");
    public static final LootContextParam<ItemStack> TOOL = create("tool");

    private static <T> LootContextParam<T> create(final String name) {
        return new LootContextParam<>(ResourceLocation.fromNamespaceAndPath("minecraft", name));
    }
}
