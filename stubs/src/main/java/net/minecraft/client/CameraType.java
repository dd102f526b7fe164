/* Stand-in skeleton for net.minecraft.client.CameraType: not yet written. */
package net.minecraft.client;

public enum CameraType {
}
