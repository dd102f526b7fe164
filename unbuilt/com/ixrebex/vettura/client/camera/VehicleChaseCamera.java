/*
 * Runs a third-person orbit camera behind the pickup truck the local player rides. The client tick
 * watches entering and leaving the truck, switches camera modes, reshapes F5 inside the truck, and
 * opens or closes a CameraDirector request whose provider is pose. Each frame pose eases a chase
 * heading toward the truck's yaw, decays an idle orbit, turns the rider's head, and pulls the
 * camera in ahead of blocks. takeMouse and scroll write the yaw, pitch and dist that pose reads,
 * all through shared static fields.
 */
package com.ixrebex.vettura.client.camera;

import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Chase view for the pickup truck. In third person the camera follows behind
 * the vehicle, pulls in ahead of blocks that would clip it, and the mouse
 * orbits it; left alone while driving, the orbit eases back behind the truck.
 * The seated rider's head turns with the camera within the seat's range.
 *
 * <p>The view is served through the {@link CameraDirector} under the id
 * {@code vehicle_chase}.
 */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class VehicleChaseCamera {

    /**
     * Key for opening, closing and checking this view's hold on the CameraDirector.
     */
    public static final String ID = "vehicle_chase";
    public static final int PRIORITY = 100;

    /** Past the seat's range by more than this, the rider looks straight ahead again. */
    private static final float RIDER_BACK = 20f;
    /** Pitch range the rider's head follows the camera within. */
    private static final float RIDER_PITCH_MIN = -30f;
    private static final float RIDER_PITCH_MAX = 25f;

    /** Lift of the orbit centre above the vehicle's position. */
    private static final double UP = 1.7;
    /**
     * Starting distance behind the orbit centre; the wheel keeps dist between DIST_MIN and
     * DIST_MAX.
     */
    private static final double DIST = 5.5;
    private static final double DIST_MIN = 4.0;
    private static final double DIST_MAX = 14.0;
    private static final float PITCH = 10f;
    private static final float PITCH_MIN = -30f;
    private static final float PITCH_MAX = 70f;
    /** Catch-up lag of the heading following the vehicle, seconds. */
    private static final double CHASE = 0.3;

    /** Idle this long, in seconds, before the orbit starts carrying itself back. */
    private static final double RETURN_AFTER = 1.5;
    /** Time constant, in seconds, of the orbit easing back once idle. */
    private static final double RETURN_EASE = 0.6;
    private static final double RETURN_SPEED = 2.0;
    private static final double OUT_EASE = 0.3;

    /**
     * Orbit offsets in degrees added to the chase heading and to PITCH; mouse input moves them and
     * idle decay pulls them toward zero.
     */
    private static float yaw;
    private static float pitch;
    /** Eased vehicle heading — decoupled from the snapping body yaw. */
    private static float chaseYaw;
    /** Desired offset behind the anchor; wheel steps adjust it. */
    private static double dist = DIST;
    /** Collision-clipped offset, smoothed so a clip frees up over ~0.3 s. */
    private static double shown = -1;

    /**
     * Zero gives the first frame a dt of 0, so no easing step is taken.
     */
    private static long lastFrame;
    /** Last mouse movement; an untouched orbit settles back. */
    private static long lastMouse;
    /**
     * The truck the orbit was last aligned to; cleared whenever the player is out of a truck so
     * the next ride realigns.
     */
    private static @Nullable PickupTruckEntity riding;
    /**
     * inVehicle tracks entry and exit edges; switched records that this class chose the chase
     * view, and any F5 press clears it so the player's own choice survives leaving.
     */
    private static boolean inVehicle;
    private static boolean switched;
    /** Mode to give back once the ride ends. */
    private static CameraType before = CameraType.FIRST_PERSON;

    private VehicleChaseCamera() {
    }

    /**
     * Unlike active, this ignores camera type and camera entity.
     */
    private static @Nullable PickupTruckEntity truck() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null && p.getVehicle() instanceof PickupTruckEntity t ? t : null;
    }

    /**
     * True only when riding a truck, in the back third-person view, and viewing from the player.
     */
    public static boolean active() {
        Minecraft mc = Minecraft.getInstance();
        return truck() != null && mc.options.getCameraType() == CameraType.THIRD_PERSON_BACK
                && mc.getCameraEntity() == mc.player;
    }

    /** Entering the truck can start the chase view, leaving gives the old mode back. */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        PickupTruckEntity now = truck();
        if (now != null && !inVehicle) {
            inVehicle = true;
            // Switch from first person to the chase view on entering, if the config asks for it.
            if (VetturaClientConfig.thirdPersonIn() && mc.options.getCameraType().isFirstPerson()) {
                // Only first-person modes reach here, so leaving the truck gives back first
                // person.
                before = mc.options.getCameraType();
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                yaw = 0;
                pitch = 0;
                shown = -1;
                switched = true;
            }
        } else if (now == null && inVehicle) {
            inVehicle = false;
            // Only a camera still in the chase view is switched back; a mode the player changed to
            // is kept.
            if (switched && mc.options.getCameraType() == CameraType.THIRD_PERSON_BACK) {
                mc.options.setCameraType(before);
            }
            switched = false;
        }
        // Inside the truck F5 toggles only between first person and the chase
        // view; the front view is skipped.
        if (now != null) {
            // Each queued press toggles once between first person and the chase view.
            while (mc.options.keyTogglePerspective.consumeClick()) {
                switched = false;
                if (mc.options.getCameraType().isFirstPerson()) {
                    mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                    yaw = 0;
                    pitch = 0;
                    shown = -1; // do not slide in from wherever it last sat
                } else {
                    mc.options.setCameraType(CameraType.FIRST_PERSON);
                }
            }
            // Reaching the front view any other way is turned into the back view.
            if (mc.options.getCameraType() == CameraType.THIRD_PERSON_FRONT) {
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            }
        } else {
            // The orbit does not survive leaving the truck.
            riding = null;
        }
        // Hold the director exactly while the chase view is active.
        boolean on = active();
        // Opens once when the view becomes active and closes once when it stops, so the request is
        // held exactly as long as active is true.
        if (on && !CameraDirector.holding(ID)) {
            CameraDirector.open(new CameraDirector.Request(ID, PRIORITY, VehicleChaseCamera::pose,
                    CameraDirector.Clock.REAL, 0.25, 0));
        } else if (!on && CameraDirector.holding(ID)) {
            CameraDirector.close(ID);
        }
    }

    // ---------------- provider ---------------------------------------------

    /** The pose the director moves the camera to. */
    private static @Nullable CameraPose pose(Camera camera, CameraPose current, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        PickupTruckEntity truck = truck();
        if (player == null || mc.level == null || truck == null) return null;

        long now = System.nanoTime();
        // Seconds since the last pose, clamped to 0 to 0.1.
        double dt = lastFrame == 0 ? 0 : Mth.clamp((now - lastFrame) / 1_000_000_000.0, 0, 0.1);
        lastFrame = now;

        float heading = Mth.rotLerp(partialTick, truck.yRotO, truck.getYRot());
        // First valid frame on this vehicle: align, don't sweep in from wherever
        // the orbit was left.
        if (riding != truck) {
            riding = truck;
            chaseYaw = heading;
            yaw = 0;
            pitch = 0;
        }
        // Time-based, so the easing comes out the same at any frame rate.
        chaseYaw = Mth.rotLerp((float) (1 - Math.exp(-dt / CHASE)), chaseYaw, heading);

        // Left idle while the truck moves, the player's orbit decays away so
        // the camera settles behind the truck again.
        if ((now - lastMouse) / 1e9 > RETURN_AFTER && truck.speed() > 2) {
            // At 60 fps k is about 0.973 per frame; the orbit halves in about 0.6 × ln 2 ≈ 0.42 s.
            float k = (float) Math.exp(-dt / RETURN_EASE);
            // Wrapping first makes a yaw of 350 decay as -10, back the short way to behind the
            // truck.
            yaw = Mth.wrapDegrees(yaw) * k;
            pitch *= k;
        }

        // Orbit centre above the truck; the camera sits back along the look direction.
        Vec3 centre = truck.getPosition(partialTick).add(0, UP, 0);
        float camYaw = chaseYaw + yaw;
        float camPitch = PITCH + pitch;
        // Runs every frame the pose is built, so the head follows the camera only while this view
        // provides the pose.
        riderLook(player, truck, camYaw, dt);
        // The camera is placed at the centre minus this direction times shown, so it sits back
        // along the view line.
        Vec3 look = Vec3.directionFromRotation(camPitch, camYaw);

        // Pull in ahead of blocks between the centre and the camera.
        double free = clear(mc, player, centre, look, dist);
        // Camera springs in instantly, eases back out.
        if (shown < 0 || (free < dist - 0.001 && free < shown)) {
            // Snaps on the first frame or when blocks cut in closer than the current distance; a
            // shorter dist from scrolling leaves free equal to dist and is eased instead.
            shown = free;
        } else {
            // Eases with the CHASE time constant: out after a clip clears, and either way after a
            // scroll.
            shown += (free - shown) * (1 - Math.exp(-dt / CHASE));
        }
        return new CameraPose(centre.subtract(look.scale(shown)), camYaw, camPitch);
    }

    /**
     * The seated rider turns their head to follow the camera, capped to the
     * seat's look range; far past it the head settles back to straight ahead.
     */
    private static void riderLook(LocalPlayer player, PickupTruckEntity truck, float camYaw, double dt) {
        // A negative index means the player has no seat here, and a zero dt on the first frame
        // skips the turn.
        int seat = truck.riderSeatIndex(player);
        if (seat < 0 || dt <= 0) return;
        float range = truck.layout().seats[seat].look();
        float facing = player.yBodyRot;
        float rel = Mth.wrapDegrees(camYaw - facing);
        float wantPitch = Mth.clamp(pitch, RIDER_PITCH_MIN, RIDER_PITCH_MAX);
        // With a look range of 70, a camera 100 degrees off the body is past 90, so the head faces
        // forward; at 80 it is held at 70.
        if (Math.abs(rel) > range + RIDER_BACK) {
            rel = 0;
            wantPitch = 0;
        } else {
            rel = Mth.clamp(rel, -range, range);
        }
        // Time-based easing per axis; the yaw error is kept wrapped so the head
        // always turns the short way round.
        float k = (float) (1 - Math.exp(-dt / 0.12));
        float dy = Mth.wrapDegrees(rel - Mth.wrapDegrees(player.getYRot() - facing)) * k;
        float dx = (wantPitch - player.getXRot()) * k;
        player.setYRot(player.getYRot() + dy);
        // Old rotations shift by the same step, so interpolating from them does not replay the
        // turn.
        player.yRotO += dy;
        player.setYHeadRot(player.getYRot());
        player.yHeadRotO += dy;
        player.setXRot(player.getXRot() + dx);
        player.xRotO += dx;
    }

    /**
     * The camera distance that stays clear of blocks: eight probes from the
     * corners of a small box round the centre, traced against the visual shape
     * of blocks, and the nearest hit wins.
     */
    private static double clear(Minecraft mc, LocalPlayer player, Vec3 centre, Vec3 look, double dist) {
        // Bits 0, 1 and 2 of i pick the sign of the x, y and z offsets; i = 5 gives +0.1, -0.1,
        // +0.1.
        for (int i = 0; i < 8; i++) {
            double ox = ((i & 1) * 2 - 1) * 0.1;
            double oy = (((i >> 1) & 1) * 2 - 1) * 0.1;
            double oz = (((i >> 2) & 1) * 2 - 1) * 0.1;
            Vec3 from = centre.add(ox, oy, oz);
            // Each probe runs parallel to the view line from its own corner, so a thin gap cannot
            // let the camera slip past an edge.
            Vec3 to = centre.subtract(look.scale(dist)).add(ox, oy, oz);
            HitResult hit = mc.level.clip(new ClipContext(
                    from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
            if (hit.getType() != HitResult.Type.MISS) {
                // The distance is measured from the hit to the centre, not to the corner; the
                // nearest hit wins, and with no hit dist comes back unchanged.
                dist = Math.min(dist, hit.getLocation().distanceTo(centre));
            }
        }
        return dist;
    }

    // ---------------- mouse input ------------------------------------------

    /**
     * Turns the orbit with mouse movement while the chase view holds the
     * director; true means the move was used here.
     */
    public static boolean takeMouse(double dx, double dy) {
        // Returning false leaves the movement for other handling.
        if (!active() || !CameraDirector.holding(ID)) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        // Sensitivity 0.5 gives s = 0.5 and k = 0.125 × 1.2 = 0.15 degrees per unit of movement.
        double s = mc.options.sensitivity().get() * 0.6 + 0.2;
        double k = s * s * s * 8 * 0.15;
        float turnX = (float) (dx * k);
        float turnY = (float) (dy * k * (mc.options.invertYMouse().get() ? -1 : 1));
        // Only real movement resets the idle timer that starts the orbit's return.
        if (turnX != 0 || turnY != 0) {
            lastMouse = System.nanoTime();
        }
        yaw += turnX;
        // With PITCH added in pose, the camera pitch stays between -30 and 70 degrees.
        pitch = Mth.clamp(pitch + turnY, -40, 60);
        return true;
    }

    @SubscribeEvent
    public static void scroll(InputEvent.MouseScrollingEvent event) {
        // Ignored while a screen is open; cancelling keeps the wheel from reaching its other uses
        // while zooming.
        if (active() && Minecraft.getInstance().screen == null) {
            // From 5.5, one step in gives 4.7; a large outward delta stops at 14.
            dist = Mth.clamp(dist - event.getScrollDeltaY() * 0.8, DIST_MIN, DIST_MAX);
            event.setCanceled(true);
        }
    }
}
