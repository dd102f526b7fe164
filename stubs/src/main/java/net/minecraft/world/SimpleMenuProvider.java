/* Stand-in skeleton for net.minecraft.world.SimpleMenuProvider: not yet written. */
package net.minecraft.world;

public class SimpleMenuProvider {
}
