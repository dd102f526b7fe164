/* Stand-in skeleton for net.minecraft.core.particles.BlockParticleOption: not yet written. */
package net.minecraft.core.particles;

public class BlockParticleOption {
}
