/* Stand-in skeleton for net.minecraft.client.Minecraft: not yet written. */
package net.minecraft.client;

public class Minecraft {
}
