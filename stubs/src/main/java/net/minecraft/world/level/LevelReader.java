/* Stand-in skeleton for net.minecraft.world.level.LevelReader: not yet written. */
package net.minecraft.world.level;

public interface LevelReader {
}
