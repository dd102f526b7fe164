/*
 * Two injections into Entity.collide work as a pair. The HEAD inject records the requested move in
 * a per-entity field. The STORE modifier on the first local List<VoxelShape> then passes the
 * entity's box, swept by that move, to VehicleColliders.withVehicles. collide goes on with
 * whatever list it returns. The field is written at HEAD, so it always holds this call's move
 * before the list is stored.
 */
package com.ixrebex.vettura.mixin;

import com.ixrebex.vettura.vehicle.VehicleColliders;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Adds the collision shapes of nearby vehicles to the shapes an entity's movement
// collides with.
@Mixin(Entity.class)
public abstract class EntityVehicleCollisionMixin {
    // the move collide() was called with, kept so the vehicle lookup covers the whole
    // box swept by this move
    @Unique
    private Vec3 apocalypse$move = Vec3.ZERO;

    @Inject(method = "collide", at = @At("HEAD"))
    private void apocalypse$keepMove(Vec3 move, CallbackInfoReturnable<Vec3> cir) {
        apocalypse$move = move;
    }

    /**
     * ordinal = 0 picks the first List<VoxelShape> local that collide stores, and the returned
     * list replaces it for the rest of the method.
     */
    @ModifyVariable(method = "collide", at = @At("STORE"), ordinal = 0)
    private List<VoxelShape> apocalypse$addVehicles(List<VoxelShape> list) {
        Entity self = (Entity) (Object) this;
        // expandTowards grows the box only on the side of the motion; a move of (0, -0.5, 2)
        // lowers minY by 0.5 and raises maxZ by 2.
        return VehicleColliders.withVehicles(self, self.getBoundingBox().expandTowards(apocalypse$move), list);
    }
}
