/* Stand-in skeleton for net.minecraft.world.level.BlockGetter: not yet written. */
package net.minecraft.world.level;

public interface BlockGetter {
}
