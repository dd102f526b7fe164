/* Stand-in skeleton for net.minecraft.client.multiplayer.ClientLevel: not yet written. */
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
