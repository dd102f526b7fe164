/* Stand-in for Minecraft 1.21.1's net.minecraft.client.CloudStatus: the cloud rendering setting. */
package net.minecraft.client;

public enum CloudStatus {
    OFF, FAST, FANCY
}
