/*
 * HEAD inject on MouseHandler.turnPlayer, whose shadowed fields hold the mouse movement gathered
 * since the last turn. The checks short-circuit, so a consumer earlier in the chain that claims
 * the movement keeps later ones from seeing it. lookLocked receives no deltas and only decides
 * whether to discard them.
 */
package com.ixrebex.vettura.mixin.client;

import com.ixrebex.vettura.client.camera.CameraDirector;
import com.ixrebex.vettura.client.camera.VehicleChaseCamera;
import com.ixrebex.vettura.client.radio.RadioWheel;
import com.ixrebex.vettura.client.vehicle.VehicleActionWheel;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Clears the accumulated mouse deltas before turnPlayer reads them whenever something
// else takes the mouse or the look is locked, so the player's view does not turn.
@Mixin(MouseHandler.class)
public abstract class MouseHandlerLookLockMixin {
    @Shadow private double accumulatedDX;
    @Shadow private double accumulatedDY;

    @Inject(method = "turnPlayer", at = @At("HEAD"))
    private void vettura$lookLock(CallbackInfo ci) {
        // the action and radio wheels take the deltas first, then the director's look
        // lock, then the vehicle chase camera
        if (VehicleActionWheel.takeMouse(accumulatedDX, accumulatedDY)
                || RadioWheel.takeMouse(accumulatedDX, accumulatedDY)
                || CameraDirector.lookLocked()
                || VehicleChaseCamera.takeMouse(accumulatedDX, accumulatedDY)) {
            // Only the rotation is suppressed; the takeMouse callers that ran were already given
            // these deltas to use.
            accumulatedDX = 0.0;
            accumulatedDY = 0.0;
        }
    }
}
