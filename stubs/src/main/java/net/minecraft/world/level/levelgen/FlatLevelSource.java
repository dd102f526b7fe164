/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.levelgen.FlatLevelSource: the superflat generator; the level itself supplies the flat layers. */
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.chunk.ChunkGenerator;

public class FlatLevelSource extends ChunkGenerator {
}
