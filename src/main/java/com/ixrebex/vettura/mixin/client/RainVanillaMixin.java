/*
 * Three hooks on LevelRenderer plus a helper. renderSnowAndRain is cancelled outright when the
 * mod's rain is active (RainRenderer or RainShaderPack) and RainRenderer.snowNear, given the
 * camera's block column and 10, reports no snow. Otherwise vanilla runs, and its per-column
 * precipitation lookup is redirected so rain columns can become NONE while snow columns stay.
 * tickRain's rain particles are filtered by the same active test. While VehicleMirrors.rendering()
 * is true, the whole-pass cancel is skipped and the column rule uses the mirrors' own flag
 * instead.
 */
package com.ixrebex.vettura.mixin.client;

import com.ixrebex.vettura.client.rain.RainRenderer;
import com.ixrebex.vettura.client.rain.RainShaderPack;
import com.ixrebex.vettura.client.vehicle.VehicleMirrors;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Turns vanilla rain off where this mod's own rain takes over, and keeps vanilla rain
// out of the truck the camera entity is riding. All injections are optional (require = 0).
@Mixin(LevelRenderer.class)
public abstract class RainVanillaMixin {
    // Skips vanilla rain and snow entirely while our rain is active and there is no
    // snow near the camera.
    @Inject(method = "renderSnowAndRain", at = @At("HEAD"), cancellable = true, require = 0)
    private void vettura$skipWithoutSnow(LightTexture light, float partialTick, double camX, double camY, double camZ, CallbackInfo ci) {
        if (VehicleMirrors.rendering()) return; // the mirror pass is decided per column below
        if ((RainRenderer.active()
                || RainShaderPack.active())
                && !RainRenderer.snowNear(
                        Mth.floor(camX), Mth.floor(camZ), 10))
            ci.cancel();
    }

    // Per column: snow is left alone; rain is removed while our rain is active, or over
    // the camera entity's truck.
    @Redirect(method = "renderSnowAndRain", require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/biome/Biome;getPrecipitationAt(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/biome/Biome$Precipitation;"))
    private Biome.Precipitation vettura$noRainSheets(Biome biome, BlockPos pos) {
        // The real precipitation is read first, so snow and NONE columns come back untouched on
        // every path.
        Biome.Precipitation p = biome.getPrecipitationAt(pos);
        if (p != Biome.Precipitation.RAIN)
            return p;
        // in the mirror pass, rain stays unless the mirrors draw their own or the column
        // is over the truck
        if (VehicleMirrors.rendering())
            return VehicleMirrors.ownRain()
                    || vettura$overOwnVehicle(pos) ? Biome.Precipitation.NONE : p;
        // Outside the mirror pass, active mod rain removes every rain column; the truck test is
        // reached only when it is off.
        if (RainRenderer.active()
                || RainShaderPack.active()) return Biome.Precipitation.NONE;
        return vettura$overOwnVehicle(pos) ? Biome.Precipitation.NONE : p;
    }

    // Drops vanilla rain particles while our rain is active.
    @Redirect(method = "tickRain", require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"))
    private void vettura$noRainParticles(ClientLevel level, ParticleOptions particle, double x, double y, double z, double vx, double vy, double vz) {
        // Only plain rain particles are dropped; any other particle type tickRain spawns is still
        // added.
        if (particle == ParticleTypes.RAIN
                && (RainRenderer.active()
                        || RainShaderPack.active())) return;
        // Forwarding the call keeps vanilla's behaviour in every case this redirect does not
        // filter.
        level.addParticle(particle, x, y, z, vx, vy, vz);
    }

    private static boolean vettura$overOwnVehicle(BlockPos pos) {
        // The camera entity is used, not the player, so while spectating another entity the test
        // uses that entity's vehicle.
        Entity camera = Minecraft.getInstance().getCameraEntity();
        // true when the block column overlaps the ridden truck's collision bounds horizontally
        if (camera != null && camera.getVehicle() instanceof PickupTruckEntity truck) {
            AABB b = truck.collisionBounds();
            // The block column x to x+1 is tested against the box with strict bounds. For a box
            // spanning x from 10.2 to 12.8, columns 10, 11 and 12 match, while 13 fails because 13
            // < 12.8 is false. Y is ignored, so the whole column counts.
            return pos.getX() + 1 > b.minX && pos.getX() < b.maxX
                    && pos.getZ() + 1 > b.minZ && pos.getZ() < b.maxZ;
        }
        return false;
    }
}
