/* Stand-in skeleton for net.minecraft.client.MouseHandler: not yet written. */
package net.minecraft.client;

public class MouseHandler {
}
