/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.material.PushReaction: how a block reacts to a piston. */
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL,
    DESTROY,
    BLOCK,
    IGNORE,
    PUSH_ONLY
}
