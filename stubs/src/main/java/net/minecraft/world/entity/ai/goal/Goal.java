/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.ai.goal.Goal: one AI behaviour of a
   mob; the stand-in mobs are given none. */
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
}
