/*
 * Registers the single custom particle type, cold mist, in the "vettura" namespace through a
 * deferred register.
 */
package com.ixrebex.vettura.registry;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class VetturaParticles {

    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "vettura");

    /**
     * Passing false leaves this particle subject to the client's particle-amount limiting instead
     * of always spawning.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> COLD_MIST =
            PARTICLES.register("cold_mist", () -> new SimpleParticleType(false));

    private VetturaParticles() {
    }
}
