/* Stand-in skeleton for net.minecraft.world.level.block.BaseEntityBlock: not yet written. */
package net.minecraft.world.level.block;

public abstract class BaseEntityBlock {
}
