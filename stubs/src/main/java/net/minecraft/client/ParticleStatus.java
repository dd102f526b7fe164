/* Stand-in skeleton for net.minecraft.client.ParticleStatus: not yet written. */
package net.minecraft.client;

public enum ParticleStatus {
}
