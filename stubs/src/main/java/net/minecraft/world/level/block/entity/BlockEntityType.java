/* Stand-in skeleton for net.minecraft.world.level.block.entity.BlockEntityType: not yet written. */
package net.minecraft.world.level.block.entity;

public class BlockEntityType {
}
