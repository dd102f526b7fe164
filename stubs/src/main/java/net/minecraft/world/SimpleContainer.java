/* Stand-in skeleton for net.minecraft.world.SimpleContainer: not yet written. */
package net.minecraft.world;

public class SimpleContainer {
}
