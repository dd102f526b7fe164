/* Stand-in skeleton for net.minecraft.client.Options: not yet written. */
package net.minecraft.client;

public class Options {
}
