/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.WorldGenLevel: a world that features are placed into. */
package net.minecraft.world.level;

public interface WorldGenLevel extends LevelAccessor {
}
