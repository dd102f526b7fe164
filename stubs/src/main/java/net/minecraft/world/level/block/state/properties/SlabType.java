/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.properties.SlabType: which half a slab fills. */
package net.minecraft.world.level.block.state.properties;

public enum SlabType {
    TOP,
    BOTTOM,
    DOUBLE
}
