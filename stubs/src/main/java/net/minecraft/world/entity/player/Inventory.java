/* Stand-in skeleton for net.minecraft.world.entity.player.Inventory: not yet written. */
package net.minecraft.world.entity.player;

public class Inventory {
}
