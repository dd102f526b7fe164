/* Stand-in skeleton for net.minecraft.world.level.Explosion: not yet written. */
package net.minecraft.world.level;

public class Explosion {
}
