/* Stand-in skeleton for net.minecraft.client.model.PlayerModel: not yet written. */
package net.minecraft.client.model;

public class PlayerModel {
}
