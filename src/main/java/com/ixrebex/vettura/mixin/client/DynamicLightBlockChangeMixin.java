/*
 * Hooks two ClientLevel methods at HEAD, so the mod's caches learn of a change before vanilla
 * handles it. Every block update goes with its position to the dynamic lights, the rain renderer
 * and the mirrors, and section dirtying goes to the mirrors alone. require = 0 on the second
 * inject lets the mod load even if that method is not found, and the mirrors then get no section
 * notices.
 */
package com.ixrebex.vettura.mixin.client;

import com.ixrebex.vettura.client.light.DynamicLights;
import com.ixrebex.vettura.client.rain.RainRenderer;
import com.ixrebex.vettura.client.vehicle.VehicleMirrors;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Forwards client block changes to the dynamic lights, the rain renderer and the
// vehicle mirrors.
@Mixin(ClientLevel.class)
public abstract class DynamicLightBlockChangeMixin {
    @Inject(method = "sendBlockUpdated", at = @At("HEAD"))
    private void vettura$lights(BlockPos pos, BlockState oldState, BlockState newState, int flags, CallbackInfo ci) {
        // Only the position is passed; old state, new state and flags are ignored, so every update
        // counts, even one that changes nothing.
        DynamicLights.blockChanged((ClientLevel) (Object) this, pos);
        RainRenderer.blockChanged((ClientLevel) (Object) this, pos);
        VehicleMirrors.blockChanged((ClientLevel) (Object) this, pos);
    }

    // Sections marked dirty are passed on to the mirrors as well.
    @Inject(method = "setSectionDirtyWithNeighbors(III)V", at = @At("HEAD"), require = 0)
    private void vettura$mirrors(int x, int y, int z, CallbackInfo ci) {
        // These are section coordinates as given to setSectionDirtyWithNeighbors, not block
        // positions.
        VehicleMirrors.sectionDirty(x, y, z);
    }
}
