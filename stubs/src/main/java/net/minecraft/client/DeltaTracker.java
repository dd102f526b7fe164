/* Stand-in skeleton for net.minecraft.client.DeltaTracker: not yet written. */
package net.minecraft.client;

public class DeltaTracker {
}
