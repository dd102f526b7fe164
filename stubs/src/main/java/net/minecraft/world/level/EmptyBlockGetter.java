/* Stand-in skeleton for net.minecraft.world.level.EmptyBlockGetter: not yet written. */
package net.minecraft.world.level;

public class EmptyBlockGetter {
}
