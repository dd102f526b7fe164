/* Stand-in skeleton for net.minecraft.client.Screenshot: not yet written. */
package net.minecraft.client;

public class Screenshot {
}
