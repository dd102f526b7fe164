/* Stand-in skeleton for net.minecraft.client.CloudStatus: not yet written. */
package net.minecraft.client;

public enum CloudStatus {
}
