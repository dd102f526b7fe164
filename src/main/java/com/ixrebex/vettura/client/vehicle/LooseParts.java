package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleSpawnerItem;
import com.ixrebex.vettura.vehicle.VehicleType;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Renders single vehicle parts outside a spawned truck, through cached client-side stand-in
 * trucks and {@code PickupTruckRenderer.renderLoose}.
 */
public final class LooseParts {
    /**
     * Keyed by the type id and the two paint ints joined with slashes, so each paint combination
     * gets its own truck.
     */
    private static final Map<String, PickupTruckEntity> STAND_INS = new HashMap<>();
    @Nullable
    private static ClientLevel of;

    private LooseParts() {}

    /**
     * A cached client-only stand-in truck of {@code typeId} painted {@code main}/{@code second}.
     * The cache is cleared when the level changes or it grows past 256 entries.
     *
     * Returns null when there is no level or the type is unknown.
     */
    @Nullable
    public static PickupTruckEntity standIn(ResourceLocation typeId, int main, int second) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        // Trucks built against an earlier level are dropped here, before any lookup.
        if (of != mc.level) {
            STAND_INS.clear();
            of = mc.level;
        }
        VehicleType type = VehicleType.byId(typeId);
        if (type == null) return null;
        // Checked before insertion, so the map reaches at most 257 entries before the next call
        // clears it.
        if (STAND_INS.size() > 256) STAND_INS.clear();
        return STAND_INS.computeIfAbsent(typeId + "/" + main + "/" + second, k -> {
            // The entity type comes from VehicleSpawnerItem.entityOf; setVehicleType runs only
            // when the new truck does not already report the requested type.
            PickupTruckEntity truck = new PickupTruckEntity(VehicleSpawnerItem.entityOf(type), mc.level);
            if (truck.vehicleType() != type) truck.setVehicleType(type);
            truck.setPaint(main, second);
            return truck;
        });
    }

    /** Draws part {@code part} of a truck of {@code typeId} in the given paint; false if nothing was drawn. */
    public static boolean render(ResourceLocation typeId, int main, int second, int part, PoseStack pose,
                                 MultiBufferSource buffers, int light) {
        PickupTruckEntity truck = standIn(typeId, main, second);
        if (truck == null) return false;
        if (Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(truck)
                instanceof PickupTruckRenderer renderer) {
            renderer.renderLoose(truck, part, 0, pose, buffers, light);
            return true;
        }
        return false;
    }
}
