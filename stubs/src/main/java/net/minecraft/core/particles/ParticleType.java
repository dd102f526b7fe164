/* Stand-in skeleton for net.minecraft.core.particles.ParticleType: not yet written. */
package net.minecraft.core.particles;

public class ParticleType {
}
