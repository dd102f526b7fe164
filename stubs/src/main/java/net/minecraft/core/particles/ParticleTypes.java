/* Stand-in skeleton for net.minecraft.core.particles.ParticleTypes: not yet written. */
package net.minecraft.core.particles;

public class ParticleTypes {
}
