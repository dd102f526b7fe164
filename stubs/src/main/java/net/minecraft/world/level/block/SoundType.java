/* Stand-in skeleton for net.minecraft.world.level.block.SoundType: not yet written. */
package net.minecraft.world.level.block;

public class SoundType {
}
