/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.Explosion: only passed to explosion-resistance hooks; nothing explodes here. */
package net.minecraft.world.level;

public class Explosion {
}
