/* Stand-in skeleton for net.minecraft.world.level.Level: not yet written. */
package net.minecraft.world.level;

public abstract class Level {
}
