/* Stand-in skeleton for net.minecraft.world.level.LevelAccessor: not yet written. */
package net.minecraft.world.level;

public interface LevelAccessor {
}
