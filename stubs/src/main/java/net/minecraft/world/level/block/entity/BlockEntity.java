/* Stand-in skeleton for net.minecraft.world.level.block.entity.BlockEntity: not yet written. */
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
}
