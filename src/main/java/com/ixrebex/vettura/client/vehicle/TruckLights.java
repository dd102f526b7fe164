/*
 * Supplies dynamic light spots for pickup trucks to DynamicLights. At client setup, collect is
 * registered as a light source, and texture and shader registration is queued for the main thread.
 * collect keeps the three nearest trucks within 128 blocks that have any lamp on. truck then
 * places paired head, reverse, tail or brake spots in the truck's frame, each end sharing one
 * occlusion probe, and beacons adds beacon spots. Beacon placement differs when the camera rides
 * the truck in first person.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.client.light.DynamicLights;
import com.ixrebex.vettura.client.light.LightCone;
import com.ixrebex.vettura.client.rain.RainShaderPack;
import com.ixrebex.vettura.vehicle.HeadlightBeam;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleLayout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/** Dynamic lights cast by nearby pickups: head, tail, brake and reverse lamps and beacons. */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TruckLights {

    /**
     * Compared squared against the camera distance (16384).
     */
    private static final double RANGE = 128.0;
    // Only the nearest few lit trucks cast light.
    private static final int MAX_TRUCKS = 3;

    // Offset of the occlusion probe beyond the lamps.
    private static final double END = 0.04;
    private static final LightCone TAIL = new LightCone(20.0, 70.0, 40.0, 15.0, 5.5, 4.5, 1.5, 0.0, 0.6, 0.3, 0.2);
    /**
     * Identical to TAIL except for the sixth and seventh arguments; chosen in place of TAIL while
     * the brake is lit.
     */
    private static final LightCone BRAKE = new LightCone(20.0, 70.0, 40.0, 15.0, 5.5, 7.0, 2.4, 0.0, 0.6, 0.3, 0.2);

    // Exterior beacon light, cast straight down and straight up.
    private static final LightCone BEACON = LightCone.round(10.0, 9.0, 2.5, 0.5);
    // Beacon light seen from the cab, aimed out of a side or the front of the truck.
    private static final LightCone BEACON_HALF
            = new LightCone(0.0, 89.5, 89.5, 89.5, 10.0, 9.0, 2.5, 0.0, 0.50, 0.0, 0.0);

    // How far outside the body a cab-view beacon light sits.
    private static final double BEACON_OUT = 0.60;
    /** Brightness of a cab-view beacon light on the side away from the beacon. */
    private static final float BEACON_FAR_SIDE = 0.55f;

    // Inset of an exterior beacon light from the body edges.
    private static final double BEACON_IN = 0.40;

    // Fraction of the body top at which an exterior beacon light sits.
    private static final double BEACON_HEIGHT = 0.50;

    /**
     * The headlight and reverse cones are built from HeadlightBeam settings rather than written
     * out here.
     */
    private static final LightCone LOW = LightCone.of(HeadlightBeam.LOW);
    private static final LightCone HIGH = LightCone.of(HeadlightBeam.HIGH);
    private static final LightCone REVERSE = LightCone.of(HeadlightBeam.REVERSE);

    /**
     * RGB multipliers passed per spot: warm headlight, near-white reverse and red tail or brake.
     */
    private static final float[] HEAD = new float[] {1.0f, 0.93f, 0.82f};
    private static final float[] WHITE = new float[] {1.0f, 0.97f, 0.92f};
    private static final float[] RED = new float[] {1.0f, 0.10f, 0.06f};

    private TruckLights() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Hands collect to DynamicLights as the truck light source; it receives the output sink,
        // level, camera position and partial tick.
        DynamicLights.register(TruckLights::collect);
        RainShaderPack.warmGlass();
        // Texture and shader registration runs on the main thread.
        event.enqueueWork(() -> {
            DynamicLights.registerTextures();
            RainShaderPack.register();
        });
    }

    private static void collect(DynamicLights.Lights out, ClientLevel level, Vec3 camera, float pt) {
        List<PickupTruckEntity> lit = new ArrayList<>();
        for (Entity e : level.entitiesForRendering()) {
            if (e instanceof PickupTruckEntity t
                    && (t.headlights() || t.reverseLit() || t.brakeLit() || t.beacons())
                    && t.distanceToSqr(camera) < RANGE * RANGE) lit.add(t);
        }
        // Nearest first, so the MAX_TRUCKS cap below drops the farthest lit trucks.
        lit.sort(Comparator.comparingDouble(t -> t.distanceToSqr(camera)));
        // Math.min covers the case of fewer than three lit trucks, including none.
        for (int i = 0; i < Math.min(lit.size(), MAX_TRUCKS); i++) {
            truck(out, lit.get(i), pt);
        }
    }

    private static void truck(DynamicLights.Lights out, PickupTruckEntity t, float pt) {
        // Truck-frame axes: index 0 is forward, index 2 is up and index 1 is sideways; pt
        // interpolates within the frame.
        Vec3 fwd = t.frameDirection(1.0, 0.0, 0.0, pt).normalize();
        Vec3 up = t.frameDirection(0.0, 0.0, 1.0, pt).normalize();
        Vec3 back = fwd.scale(-1.0);

        boolean head = t.headlights();
        // High beam counts only with the headlights on.
        boolean high = head && t.highBeam();
        boolean reverse = t.reverseLit();
        boolean brake = t.brakeLit();

        // Lamp positions come from the vehicle layout.
        VehicleLayout.Lamps lamps = t.layout().lamps;
        // Each lamp array holds [forward, side, height]; the side value is mirrored by the ±1
        // loops to make left and right lamps.
        double[] lo = lamps.low();
        double[] hi = lamps.high();
        double[] rv = lamps.reverse();
        double[] tl = lamps.tail();

        if (head) {
            // Occlusion is probed just ahead of the lamps, on the centre line.
            Vec3 o = t.framePoint(lo[0] + END, 0.0, lo[2], pt);
            // One probe for the whole front, shared by both sides and by the low and high beams.
            int front = out.occluder(o.x, o.y, o.z);
            for (int side = -1; side <= 1; side += 2) {
                spot(out, t, LOW, lo[0], side * lo[1], lo[2], fwd, up, HEAD, front, pt);
                if (high) {
                    spot(out, t, HIGH, hi[0], side * hi[1], hi[2], fwd, up, HEAD, front, pt);
                }
            }
        }
        if (head || reverse || brake) {
            // The rear probe uses the reverse lamp's forward and height values even when only tail
            // or brake lamps are lit.
            Vec3 o = t.framePoint(rv[0] - END, 0.0, rv[2], pt);
            int rear = out.occluder(o.x, o.y, o.z);
            for (int side = -1; side <= 1; side += 2) {
                if (reverse) spot(out, t, REVERSE, rv[0], side * rv[1], rv[2], back, up, WHITE, rear, pt);
                // Tail lamps glow with the headlights and brighten when braking.
                if (head || brake) {
                    // Braking without headlights still lights both tail lamps using the BRAKE
                    // cone.
                    spot(out, t, brake ? BRAKE : TAIL, tl[0], side * tl[1], tl[2], back, up, RED, rear, pt);
                }
            }
        }

        // Beacons are independent of the other lamps; a truck lit only by beacons still reaches
        // here.
        if (t.beacons()) beacons(out, t, fwd, up, pt);
    }

    private static void beacons(DynamicLights.Lights out, PickupTruckEntity t, Vec3 fwd, Vec3 up, float pt) {
        VehicleLayout layout = t.layout();
        // Seen from the cab, beacons light outward from the sides and front instead of down and up.
        boolean cab = cabView(t);
        // One occlusion probe at the centre of all beacons, made on the first lit one and shared.
        int occ = Integer.MIN_VALUE;
        for (VehicleLayout.Beacon b : layout.beacons) {
            // Each beacon flashes on its own phase; unlit beacons add no spots and do not trigger
            // the probe.
            if (!t.beaconLit(b.phaseB(), pt)) continue;
            float[] c = b.colour();
            double[] a = b.at();
            // Integer.MIN_VALUE marks the probe as not yet made, so it runs at most once per
            // truck, and only if some beacon is lit.
            if (occ == Integer.MIN_VALUE) {
                double f = 0.0, r = 0.0, y = 0.0;
                // Averages every beacon, lit or not; this is reached only inside the loop, so the
                // list is non-empty and n > 0.
                for (VehicleLayout.Beacon o : layout.beacons) {
                    f += o.at()[0];
                    r += o.at()[1];
                    y += o.at()[2];
                }
                int n = layout.beacons.size();
                Vec3 o = t.framePoint(f / n, r / n, y / n + END, pt);
                occ = out.occluder(o.x, o.y, o.z);
            }
            if (cab) {
                // Full brightness on the beacon's own side, dimmer on the far side.
                double own = a[1] < 0.0 ? -1.0 : 1.0;
                for (int side = -1; side <= 1; side += 2) {
                    // A beacon on the centre line (side value 0) counts as being on the +1 side.
                    float k = side == own ? 1.0f : BEACON_FAR_SIDE;
                    // Example: with halfWidth 1.0, each side spot sits 1.6 from the centre line,
                    // at the beacon's forward position and height.
                    Vec3 o = t.framePoint(a[0], side * (layout.halfWidth + BEACON_OUT), a[2], pt);
                    out.spot(
                            BEACON_HALF,
                            o.x,
                            o.y,
                            o.z,
                            t.frameDirection(0.0, side, 0.0, pt).normalize(),
                            up,
                            c[0] * k,
                            c[1] * k,
                            c[2] * k,
                            occ);
                }
                // Placed 0.6 beyond the body front, or beyond the beacon if it sits further
                // forward; in cab view each lit beacon yields three spots.
                Vec3 o = t.framePoint(Math.max(a[0], layout.front) + BEACON_OUT, a[1], a[2], pt);
                out.spot(BEACON_HALF, o.x, o.y, o.z, fwd, up, c[0], c[1], c[2], occ);
            } else {
                // Kept inside the body outline, lighting both down and up.
                double f = Math.max(layout.rear + BEACON_IN, Math.min(layout.front - BEACON_IN, a[0]));
                double r = Math.max(BEACON_IN - layout.halfWidth, Math.min(layout.halfWidth - BEACON_IN, a[1]));
                Vec3 o = t.framePoint(f, r, layout.top * BEACON_HEIGHT, pt);
                // The direction is vertical, so fwd serves as the reference axis instead of up,
                // which would be parallel to it.
                out.spot(BEACON, o.x, o.y, o.z, new Vec3(0.0, -1.0, 0.0), fwd, c[0], c[1], c[2], occ);
                out.spot(BEACON, o.x, o.y, o.z, new Vec3(0.0, 1.0, 0.0), fwd, c[0], c[1], c[2], occ);
            }
        }
    }

    /** Whether the camera rides this truck in first person. */
    private static boolean cabView(PickupTruckEntity t) {
        Minecraft mc = Minecraft.getInstance();
        Entity cam = mc.getCameraEntity();
        // Requires both that the camera entity sits in this truck and that the view is first
        // person; third-person riders get the exterior beacons.
        return cam != null && cam.getVehicle() == t && mc.options.getCameraType().isFirstPerson();
    }

    private static void spot(
            DynamicLights.Lights out,
            PickupTruckEntity t,
            LightCone cone,
            double f,
            double r,
            double y,
            Vec3 fwd,
            Vec3 up,
            float[] colour,
            int occluder,
            float pt) {
        // Converts the truck-frame offset to a world position at partial tick pt, then forwards
        // the colour one channel at a time.
        Vec3 o = t.framePoint(f, r, y, pt);
        out.spot(cone, o.x, o.y, o.z, fwd, up, colour[0], colour[1], colour[2], occluder);
    }
}
