/* Stand-in skeleton for net.minecraft.world.level.block.state.properties.SlabType: not yet written. */
package net.minecraft.world.level.block.state.properties;

public enum SlabType {
}
