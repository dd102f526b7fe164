/*
 * On every client tick while the game is not paused, finds pickup trucks within RANGE of the
 * camera entity and spawns smoke on those whose body condition is below SMOKE_FROM. The number of
 * particles per tick rises linearly as the body value falls, and jumps to a fixed higher rate once
 * the truck is wrecked. Each particle gets a random spawn point in the truck's frame, a slow
 * upward drift, and a grey tone, lifetime and other settings chosen by whether the truck is
 * wrecked.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.client.fx.ColdMistParticle;
import com.ixrebex.vettura.registry.VetturaParticles;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Smoke from damaged pickup trucks near the camera, drawn with {@link ColdMistParticle}.
 * Starts once the body is below {@link #SMOKE_FROM}, thickens as it falls further, and turns
 * dark and heavy once the truck is wrecked.
 */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class VehicleDamageFx {

    private VehicleDamageFx() {
    }

    /** Body condition below which the smoke starts. */
    private static final float SMOKE_FROM = 0.35F;

    /** Distance from the camera within which trucks smoke. */
    private static final double RANGE = 64;

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        var level = mc.level;
        var camera = mc.getCameraEntity();
        // Without a level or a camera entity there is nothing to place smoke relative to.
        if (level == null || camera == null || mc.isPaused()) {
            return;
        }
        for (Entity e : level.entitiesForRendering()) {
            // Squared distances are compared, so RANGE 64 becomes 4096 and no square root is
            // needed.
            if (e instanceof PickupTruckEntity truck && truck.distanceToSqr(camera) < RANGE * RANGE) {
                smoke(level, truck);
            }
        }
    }

    private static void smoke(net.minecraft.client.multiplayer.ClientLevel level,
                              PickupTruckEntity truck) {
        float body = truck.damage().body();
        if (body >= SMOKE_FROM) {
            return;
        }
        boolean wrecked = truck.damage().wrecked();
        RandomSource r = level.random;
        // Particles per tick; the fractional part is spawned by chance.
        float rate = wrecked ? 1.6F : (0.15F + (0.9F * (1.0F - (body / SMOKE_FROM))));
        // For 1.6, the integer part gives one particle and a roll below 0.6 adds a second; for
        // 0.6, the result is zero or one particle.
        int want = (int) rate + (r.nextFloat() < rate - (int) rate ? 1 : 0);
        for (int i = 0; i < want; i++) {
            // A random spawn point in the truck's frame.
            Vec3 at = truck.framePoint(1.0 + (r.nextDouble() * 1.0), (r.nextDouble() - 0.5) * 1.4,
                1.12, 1.0F);
            // The velocity drifts sideways by up to ±0.005 on x and z and rises by 0.03 to 0.05.
            Particle made = mc().particleEngine.createParticle(VetturaParticles.COLD_MIST.get(),
                at.x, at.y, at.z,
                (r.nextDouble() - 0.5) * 0.01, 0.03 + (r.nextDouble() * 0.02),
                (r.nextDouble() - 0.5) * 0.01);
            // The extra settings are applied only when a ColdMistParticle comes back; anything
            // else keeps its defaults.
            if (made instanceof ColdMistParticle mist) {
                // Wrecked: dark, longer-lived and larger; only damaged: light grey and thinner.
                float grey = wrecked ? 0.12F + (0.08F * r.nextFloat()) : 0.55F + (0.15F * r.nextFloat());
                // The lifetime argument is 70 to 109 when wrecked and 40 to 64 otherwise, because
                // nextInt(n) gives 0 to n-1.
                mist.configure(
                    wrecked ? 70 + r.nextInt(40) : 40 + r.nextInt(25),
                    0.16F + (0.08F * r.nextFloat()),
                    wrecked ? 6.0F : 4.0F,
                    wrecked ? 0.5F : 0.22F,
                    -0.0006, 0.96, 0.004);
                mist.setColor(grey, grey, grey);
            }
        }
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }
}
