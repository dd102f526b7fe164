/* Stand-in skeleton for net.minecraft.core.particles.SimpleParticleType: not yet written. */
package net.minecraft.core.particles;

public class SimpleParticleType {
}
