/* Stand-in skeleton for net.minecraft.client.particle.Particle: not yet written. */
package net.minecraft.client.particle;

public abstract class Particle {
}
