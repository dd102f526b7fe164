/* Stand-in skeleton for net.minecraft.client.KeyMapping: not yet written. */
package net.minecraft.client;

public class KeyMapping {
}
