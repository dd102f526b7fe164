/* Stand-in skeleton for net.minecraft.client.player.AbstractClientPlayer: not yet written. */
package net.minecraft.client.player;

public class AbstractClientPlayer {
}
