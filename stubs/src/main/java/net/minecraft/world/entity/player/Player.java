/* Stand-in skeleton for net.minecraft.world.entity.player.Player: not yet written. */
package net.minecraft.world.entity.player;

public abstract class Player {
}
