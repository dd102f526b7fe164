/* Stand-in skeleton for net.minecraft.core.particles.ParticleOptions: not yet written. */
package net.minecraft.core.particles;

public interface ParticleOptions {
}
