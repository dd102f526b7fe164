/* Stand-in skeleton for net.minecraft.client.player.LocalPlayer: not yet written. */
package net.minecraft.client.player;

public class LocalPlayer {
}
