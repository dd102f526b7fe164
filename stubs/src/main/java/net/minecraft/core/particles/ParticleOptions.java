/* Stand-in for Minecraft 1.21.1's net.minecraft.core.particles.ParticleOptions: one particle to spawn and its settings, as data. */
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
