/* Stand-in skeleton for net.minecraft.world.level.ClipContext: not yet written. */
package net.minecraft.world.level;

public class ClipContext {
}
