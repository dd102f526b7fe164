/* Stand-in skeleton for net.minecraft.client.Camera: not yet written. */
package net.minecraft.client;

public class Camera {
}
