/*
 * Compares where the rider is drawn with where the truck is drawn while riding. tick stores the
 * truck's position after each client tick in tickEnd. frame reads it after entities render, so
 * movedSinceTick shows any truck movement between the tick and the frame. Every offset is
 * projected on the truck's forward axis, so each logged number is a signed distance along the
 * truck.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * While the player rides a truck, logs every seventh frame how far ahead of the truck the
 * rider is drawn along the truck's forward axis, together with the tick-start and tick-end
 * offsets, the per-tick steps and how far the truck moved since the last client tick.
 * Enabled with {@code -Dvettura.dev.flatout=true}.
 */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class DevRiderLog {
    private DevRiderLog() {
    }

    /**
     * Read once when the class loads, so the property must be set at startup.
     */
    private static final boolean ON = Boolean.getBoolean("vettura.dev.flatout");
    private static int frames;
    /**
     * The truck position from the latest client tick while riding; it keeps its old value while
     * not riding.
     */
    private static net.minecraft.world.phys.Vec3 tickEnd = net.minecraft.world.phys.Vec3.ZERO;

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (ON && mc.player != null && mc.player.getVehicle() instanceof com.ixrebex.vettura.vehicle.PickupTruckEntity tk) {
            tickEnd = tk.position();
        }
    }

    @SubscribeEvent
    public static void frame(RenderLevelStageEvent event) {
        // Only the after-entities stage is used, so each frame is sampled once.
        if (!ON || event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        var mc = Minecraft.getInstance();
        if (mc.player == null || !(mc.player.getVehicle() instanceof PickupTruckEntity truck)) return;
        // Counts only frames that passed the checks above, so the seventh-frame rhythm is counted
        // while riding.
        if (frames++ % 7 != 0) return; // every seventh frame
        // The fraction of the way from the previous tick to the current one, used to interpolate
        // render positions.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // The truck's forward axis.
        Vec3 f = truck.frameDirection(1.0, 0.0, 0.0, pt);
        Vec3 p = com.ixrebex.vettura.vehicle.PickupTruckEntity.renderPosition(mc.player, pt);
        Vec3 t = com.ixrebex.vettura.vehicle.PickupTruckEntity.renderPosition(truck, pt);
        // Positive when the rider is drawn ahead of the truck along its forward axis.
        double drawn = p.subtract(t).dot(f);
        // The same offset from previous-tick positions (pOld) and current ones (pNow), to compare
        // with the interpolated drawn value.
        double pOld = new Vec3(mc.player.xOld, mc.player.yOld, mc.player.zOld)
                .subtract(truck.xOld, truck.yOld, truck.zOld).dot(f);
        double pNow = mc.player.position().subtract(truck.position()).dot(f);
        double tStep = truck.position().subtract(truck.xOld, truck.yOld, truck.zOld).dot(f);
        double pStep = mc.player.position().subtract(mc.player.xOld, mc.player.yOld, mc.player.zOld).dot(f);
        double movedSinceTick = truck.position().distanceTo(tickEnd);
        Vettura.LOGGER.info(
                "rider log: {} km/h, pt {}, drawn ahead {} m (tick start {}, end {}), "
                        + "step truck {} rider {}, camera {}, moved since its tick {} m, "
                        + "lerps {}, corrections {}",
                Math.round(truck.speedometer(1f)), String.format("%.2f", pt),
                String.format("%.3f", drawn), String.format("%.3f", pOld),
                String.format("%.3f", pNow), String.format("%.3f", tStep),
                String.format("%.3f", pStep),
                mc.options.getCameraType(), String.format("%.3f", movedSinceTick),
                PickupTruckEntity.devLerps, PickupTruckEntity.devCorrections);
    }
}
