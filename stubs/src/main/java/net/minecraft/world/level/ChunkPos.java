/* Stand-in skeleton for net.minecraft.world.level.ChunkPos: not yet written. */
package net.minecraft.world.level;

public class ChunkPos {
}
