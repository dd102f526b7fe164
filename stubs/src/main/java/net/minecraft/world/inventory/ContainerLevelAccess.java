/* Stand-in skeleton for net.minecraft.world.inventory.ContainerLevelAccess: not yet written. */
package net.minecraft.world.inventory;

public class ContainerLevelAccess {
}
