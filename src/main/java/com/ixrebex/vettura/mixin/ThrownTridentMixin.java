/*
 * HEAD injection on ThrownTrident.onHitEntity. VehicleProjectiles.hit gets the trident and the
 * struck entity first, and a true result cancels the rest of vanilla's hit handling.
 */
package com.ixrebex.vettura.mixin;

import com.ixrebex.vettura.vehicle.VehicleProjectiles;

import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Lets vehicle code handle a trident hitting an entity; vanilla's handling is skipped
// when it does.
@Mixin(ThrownTrident.class)
public abstract class ThrownTridentMixin {
    @Inject(method = "onHitEntity", at = @At("HEAD"), cancellable = true)
    private void vettura$vehicle(EntityHitResult result, CallbackInfo ci) {
        // A false result lets vanilla handle the hit as usual.
        if (VehicleProjectiles.hit((ThrownTrident) (Object) this, result.getEntity())) {
            ci.cancel();
        }
    }
}
