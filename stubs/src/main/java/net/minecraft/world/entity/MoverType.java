/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.MoverType: what caused a move() call. */
package net.minecraft.world.entity;

public enum MoverType {
    SELF,
    PLAYER,
    PISTON,
    SHULKER_BOX,
    SHULKER
}
