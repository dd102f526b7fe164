/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.Rotation: quarter turns about the vertical axis. */
package net.minecraft.world.level.block;

public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90
}
