/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.properties.BlockStateProperties: shared block state properties. */
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    public static final DirectionProperty HORIZONTAL_FACING =
            DirectionProperty.create("facing", Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
}
