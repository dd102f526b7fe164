/*
 * HEAD injection on AbstractArrow.onHitEntity. VehicleProjectiles.hit gets the arrow and the
 * struck entity first, and a true result cancels the rest of vanilla's hit handling. Tridents
 * override onHitEntity and go through ThrownTridentMixin instead.
 */
package com.ixrebex.vettura.mixin;

import com.ixrebex.vettura.vehicle.VehicleProjectiles;

import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Lets vehicle code handle an arrow hitting an entity; vanilla's handling is skipped
// when it does.
@Mixin(AbstractArrow.class)
public abstract class AbstractArrowVehicleMixin {
    @Inject(method = "onHitEntity", at = @At("HEAD"), cancellable = true)
    private void vettura$vehicle(EntityHitResult result, CallbackInfo ci) {
        // A false result lets vanilla handle the hit as usual.
        if (VehicleProjectiles.hit((AbstractArrow) (Object) this, result.getEntity())) {
            ci.cancel();
        }
    }
}
