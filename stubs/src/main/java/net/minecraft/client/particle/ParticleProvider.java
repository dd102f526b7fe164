/* Stand-in for Minecraft 1.21.1's net.minecraft.client.particle.ParticleProvider: makes a particle for an options
   value at a position with a velocity (or null for none). */
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface ParticleProvider<T extends ParticleOptions> {
    @Nullable
    Particle createParticle(T options, ClientLevel level, double x, double y, double z, double xd, double yd,
                            double zd);
}
