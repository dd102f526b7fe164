/*
 * Runs at the end of Camera.setup, only for the main render camera, after vanilla has placed it.
 * The changes come in layers, and a later layer overrides an earlier one. A first-person truck
 * rider gets the truck's eye lift added, then VehicleSilly may rewrite position and rotation
 * through a five-element array. Last, CameraDirector.place may replace the whole pose. The
 * shadowed setPosition and setRotation write the camera's own fields.
 */
package com.ixrebex.vettura.mixin.client;

import com.ixrebex.vettura.client.camera.CameraDirector;
import com.ixrebex.vettura.client.camera.CameraPose;
import com.ixrebex.vettura.client.vehicle.VehicleSilly;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Priority above the default of 1000, so these adjustments apply after other camera
// setup mixins.
@Mixin(value = Camera.class, priority = 1100)
public abstract class CameraDirectorMixin {
    @Shadow
    protected abstract void setPosition(Vec3 pos);

    @Shadow
    protected abstract void setRotation(float yaw, float pitch);

    // Adjusts the main camera for a first-person truck rider, then lets the camera
    // director override the whole pose.
    @Inject(method = "setup", at = @At("TAIL"))
    private void vettura$directorShots(BlockGetter level, Entity entity, boolean detached,
                                       boolean mirrored, float partial, CallbackInfo ci) {
        Camera self = (Camera) (Object) this;
        // Any other Camera instance that runs setup is left as vanilla placed it.
        if (self != Minecraft.getInstance().gameRenderer.getMainCamera()) return;
        // first person in the truck: lift the eye, then let VehicleSilly change the view
        if (!detached && entity != null && entity.getVehicle() instanceof PickupTruckEntity truck) {
            Vec3 lift = truck.cameraEyeLift(entity, partial);
            // Compared by identity, so only the shared Vec3.ZERO instance skips the move; any
            // other zero vector is added, which changes nothing.
            if (lift != Vec3.ZERO) {
                setPosition(self.getPosition().add(lift));
            }
            Vec3 p = self.getPosition();
            // Layout is x, y, z, yaw, pitch, starting from the camera's current (already lifted)
            // pose.
            double[] view = {p.x, p.y, p.z, self.getYRot(), self.getXRot()};
            // VehicleSilly edits the array in place, and its boolean result decides whether the
            // array is applied.
            if (VehicleSilly.camera(truck, partial, view)) {
                setPosition(new Vec3(view[0], view[1], view[2]));
                setRotation((float) view[3], (float) view[4]);
            }
        }
        CameraPose pose = CameraDirector.place(self, partial);
        // null means the director has no shot, so the truck adjustments above stay in effect.
        if (pose == null) return;
        setPosition(pose.position());
        setRotation(pose.yaw(), pose.pitch());
    }
}
