/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.BlockAndTintGetter: a block view that also answers light levels. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {
    int getBrightness(LightLayer layer, BlockPos pos);
}
