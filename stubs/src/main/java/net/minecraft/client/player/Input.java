/* Stand-in skeleton for net.minecraft.client.player.Input: not yet written. */
package net.minecraft.client.player;

public class Input {
}
