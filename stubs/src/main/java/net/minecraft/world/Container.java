/* Stand-in skeleton for net.minecraft.world.Container: not yet written. */
package net.minecraft.world;

public interface Container {
}
