/* Stand-in skeleton for net.minecraft.client.renderer.entity.player.PlayerRenderer: not yet written. */
package net.minecraft.client.renderer.entity.player;

public class PlayerRenderer {
}
