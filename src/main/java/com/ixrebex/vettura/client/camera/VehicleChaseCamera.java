/*
 * Drives the chase camera while riding a pickup truck: each client tick tracks entering and
 * leaving, handles the perspective key, and opens or closes a CameraDirector request whose
 * per-frame callback is pose. pose measures real frame time, lets chaseYaw trail the truck
 * heading, eases the mouse offsets home, lifts the orbit centre over the truck, applies the
 * shoulder offset, pulls the camera in where terrain blocks it, and turns the rider toward the
 * view. takeMouse feeds the yaw and pitch offsets, and scroll writes the distance and arms a
 * countdown that saves it. All of this state is static and shared between these handlers.
 */
package com.ixrebex.vettura.client.camera;

import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleLayout;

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
 * The third-person chase view while riding a pickup truck, as a
 * {@link CameraDirector} take at {@link #PRIORITY}: this class decides when
 * the take opens, where the rig wants to be, and collision.
 *
 * <p>Entering a truck from first person switches to the rear view (when the
 * config asks for it) and exiting switches back; T toggles between first
 * person and the rear view while riding. The mouse orbits the view around
 * the truck, the offsets ease back home after a pause while driving, scroll
 * sets the distance, and terrain between camera and truck pulls the camera
 * in. The rider's model turns with the view within the seat's look range.
 */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class VehicleChaseCamera {

    public static final String ID = "vehicle_chase";
    /** Director arbitration priority. */
    public static final int PRIORITY = 100;

    /**
     * Degrees beyond a seat's look range before the rider stops following the view and faces
     * forward.
     */
    private static final float RIDER_BACK = 20f;
    private static final float RIDER_PITCH_MIN = -30f;
    private static final float RIDER_PITCH_MAX = 25f;

    /**
     * Bounds for the scroll-set distance.
     */
    private static final double DIST_MIN = 3;
    private static final double DIST_MAX = 14;
    /**
     * Bounds on the total pitch, the rest pitch plus the mouse offset, enforced in takeMouse.
     */
    private static final float PITCH_MIN = -30f;
    private static final float PITCH_MAX = 70f;
    /** Body reach (front or back) the default distance already clears. */
    private static final double CAR_HALF = 2.6;
    /** Body height the default height already clears. */
    private static final double CAR_HIGH = 2.0;
    /** Seconds without mouse input before the offsets ease back to zero. */
    private static final double RETURN_AFTER = 1.5;
    /**
     * Time constant, in seconds, of the offsets easing home.
     */
    private static final double RETURN_EASE = 0.6;
    /** The offsets ease back only above this speed. */
    private static final double RETURN_SPEED = 2;
    /**
     * Time constant, in seconds, of the distance easing back out; also the follow time when the
     * config is not loaded.
     */
    private static final double OUT_EASE = 0.3;

    /**
     * Mouse offsets, added to chaseYaw and to the rest pitch.
     */
    private static float yaw;
    private static float pitch;
    /** The offsets' base: the vehicle heading, followed lazily. */
    private static float chaseYaw;
    /** Orbit distance shown last frame; negative until the first frame. */
    private static double shown = -1;
    /** Extra distance and height for bodies larger than the default rig. */
    private static double extraBack;
    private static double extraUp;
    /**
     * nanoTime of the previous pose call; zero until the first one, which then gets a dt of 0.
     */
    private static long lastFrame;
    private static long lastMouse;
    /**
     * Ticks left before a scrolled distance is saved; each scroll sets it back to 20, so the save
     * waits until scrolling stops.
     */
    private static int unsaved;
    /** The vehicle the rig last rode — a change is an enter/exit edge even
     * if no frame without a vehicle was observed in between. */
    private static @Nullable PickupTruckEntity riding;
    /** Whether the previous tick had a vehicle: a false→true edge may switch
     * a first-person viewer to the rear view. */
    private static boolean inVehicle;
    /** We switched to the rear view this ride, so exiting switches back. */
    private static boolean switched;
    /** The perspective to restore on exit. */
    private static CameraType before = CameraType.FIRST_PERSON;

    private VehicleChaseCamera() {}

    /** The truck the local player rides, if any. */
    private static @Nullable PickupTruckEntity truck() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null && p.getVehicle() instanceof PickupTruckEntity t ? t : null;
    }

    /** True while riding a truck in the rear view with the player as camera entity. */
    public static boolean active() {
        Minecraft mc = Minecraft.getInstance();
        return truck() != null
                && mc.options.getCameraType() == CameraType.THIRD_PERSON_BACK
                && mc.getCameraEntity() == mc.player;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Counts down only while armed and saves once, on reaching zero.
        if (unsaved > 0 && --unsaved == 0 && VetturaClientConfig.SPEC.isLoaded()) {
            VetturaClientConfig.CHASE_DISTANCE.save();
        }
        // An enter edge from first person adopts the rear view; an exit edge
        // while we owned it steps back to what was used before.
        if (mc.player == null) {
            return;
        }
        PickupTruckEntity now = truck();
        if (now != null && !inVehicle) {
            inVehicle = true;
            // Only a first-person viewer is moved to the rear view; one already in a third-person
            // view keeps it, and switched stays false.
            if (VetturaClientConfig.thirdPersonIn() && mc.options.getCameraType().isFirstPerson()) {
                before = mc.options.getCameraType();
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                yaw = 0;
                pitch = 0;
                // shown = -1 makes the first frame snap to the free distance instead of easing
                // from an old one.
                shown = -1;
                switched = true;
            }
        } else if (now == null && inVehicle) {
            inVehicle = false;
            if (switched && mc.options.getCameraType() == CameraType.THIRD_PERSON_BACK) {
                // A player who by then chose another perspective keeps it.
                mc.options.setCameraType(before);
            }
            switched = false;
        }
        if (now != null) {
            // While riding, T toggles first person and rear view; the front
            // view is skipped.
            while (mc.options.keyTogglePerspective.consumeClick()) {
                // Pressing the key hands the perspective to the player, so leaving the truck
                // restores nothing.
                switched = false;
                if (mc.options.getCameraType().isFirstPerson()) {
                    mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                    yaw = 0;
                    pitch = 0;
                    shown = -1;
                } else {
                    mc.options.setCameraType(CameraType.FIRST_PERSON);
                }
            }
            // A front view while riding, from any source, is replaced by the rear view.
            if (mc.options.getCameraType() == CameraType.THIRD_PERSON_FRONT) {
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            }
        } else {
            // Clearing riding makes the next ride, even in the same truck, re-measure the body and
            // re-anchor chaseYaw.
            riding = null;
        }
        boolean on = active();
        // The take is opened once for each stretch of active() and closed when the truck, the rear
        // view or the player camera is lost.
        if (on && !CameraDirector.holding(ID)) {
            CameraDirector.open(new CameraDirector.Request(ID, PRIORITY,
                    VehicleChaseCamera::pose, CameraDirector.Clock.REAL, 0.25, 0));
        } else if (!on && CameraDirector.holding(ID)) {
            CameraDirector.close(ID);
        }
    }

    /** The chase pose for this frame, or null when not riding. */
    private static @Nullable CameraPose pose(Camera camera, CameraPose current, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        PickupTruckEntity truck = truck();
        if (player == null || mc.level == null || truck == null) {
            return null;
        }

        long now = System.nanoTime();
        // Seconds since the last frame, capped at 0.1 so a stall cannot jump the easing; the first
        // frame gets 0, which leaves every ease still.
        double dt = lastFrame == 0 ? 0 : Mth.clamp((now - lastFrame) / 1e9, 0, 0.1);
        lastFrame = now;

        float heading = Mth.rotLerp(partialTick, truck.yRotO, truck.getYRot());
        // A different truck, or the first frame of a new ride, snaps the base to the heading and
        // re-measures the body.
        if (riding != truck) {
            riding = truck;
            chaseYaw = heading;
            yaw = 0;
            pitch = 0;
            // How far the model's body boxes reach past what the default
            // rig already clears.
            extraBack = 0;
            extraUp = 0;
            for (VehicleLayout.Box b : truck.layout().body) {
                // A box from f0 = -3 to f1 = 2.8 reaches 3, adding 0.4 of distance; a top at y1 =
                // 2.5 adds 0.5 of height.
                extraBack = Math.max(extraBack, Math.max(b.f1(), -b.f0()) - CAR_HALF);
                extraUp = Math.max(extraUp, b.y1() - CAR_HIGH);
            }
        }
        boolean set = VetturaClientConfig.SPEC.isLoaded();
        double follow = set ? (double) VetturaClientConfig.CHASE_FOLLOW.get() : OUT_EASE;
        double dist = distance() + extraBack;
        // Exponential follow: with follow 0.3 s and dt 0.05, the factor is 1 - e^-0.167 ≈ 0.15, so
        // the base covers about 15% of the gap this frame.
        chaseYaw = Mth.rotLerp((float) (1 - Math.exp(-dt / follow)), chaseYaw, heading);
        // After a grace period without mouse input, while driving, the
        // yaw/pitch offsets settle home.
        if ((now - lastMouse) / 1e9 > RETURN_AFTER && truck.speed() > RETURN_SPEED) {
            // The yaw is wrapped first so an offset spun past a full turn comes home the short
            // way; at dt 0.05 both offsets keep e^-0.083 ≈ 92% per frame.
            float k = (float) Math.exp(-dt / RETURN_EASE);
            yaw = Mth.wrapDegrees(yaw) * k;
            pitch *= k;
        }

        Vec3 centre = truck.getPosition(partialTick).add(0,
                (set ? (double) VetturaClientConfig.CHASE_HEIGHT.get() : 1.7) + extraUp, 0);
        float camYaw = chaseYaw + yaw;
        // takeMouse's clamp keeps this sum within PITCH_MIN..PITCH_MAX.
        float camPitch = restPitch() + pitch;
        // The rider's model turns with the camera, bounded by the seat.
        riderLook(player, truck, camYaw, dt);

        // The camera sits behind the centre along -look, facing it.
        Vec3 look = Vec3.directionFromRotation(camPitch, camYaw);
        // Shoulder offset first, so the distance raycasts run around the
        // final centre.
        double side = set ? (double) VetturaClientConfig.CHASE_SIDE.get() : 0;
        // Offsets under 0.01 are skipped.
        if (Math.abs(side) > 0.01) {
            Vec3 right = Vec3.directionFromRotation(0, camYaw + 90);
            Vec3 across = right.scale(Math.signum(side));
            // A wall off to that side shortens the offset, leaving a 0.15 gap.
            side = Math.max(0, clear(mc, player, centre, across.reverse(),
                    Math.abs(side) + 0.15) - 0.15);
            centre = centre.add(across.scale(side));
        }
        double free = clear(mc, player, centre, look, dist);
        // Blocked closer than shown: jump straight in so terrain never hides the truck; otherwise
        // ease outward, or back in after a free distance shrinks while unblocked.
        if (shown < 0 || (free < dist - 1e-3 && free < shown)) {
            shown = free;   // blocked: snap in
        } else {
            shown += (free - shown) * (1 - Math.exp(-dt / OUT_EASE));
        }
        return new CameraPose(centre.subtract(look.scale(shown)), camYaw, camPitch);
    }

    private static double distance() {
        return VetturaClientConfig.SPEC.isLoaded() ? (double) VetturaClientConfig.CHASE_DISTANCE.get() : 5.5;
    }

    private static float restPitch() {
        return VetturaClientConfig.SPEC.isLoaded() ? VetturaClientConfig.CHASE_PITCH.get().floatValue() : 10f;
    }

    /** Zero the user offsets. */
    static void straight() {
        yaw = 0;
        pitch = 0;
    }

    /**
     * Ease the rider's body and head toward the camera direction, clamped to
     * the seat's look range; when the camera looks far behind, they settle
     * facing forward instead.
     */
    private static void riderLook(LocalPlayer player, PickupTruckEntity truck,
                                  float camYaw, double dt) {
        int seat = truck.riderSeatIndex(player);
        // Nothing to do outside a seat, or on the first frame, when dt is 0.
        if (seat < 0 || dt <= 0) {
            return;
        }
        float range = truck.layout().seats[seat].look();
        float facing = player.yBodyRot;
        // The camera yaw relative to the body, in -180..180.
        float rel = Mth.wrapDegrees(camYaw - facing);
        float wantPitch = Mth.clamp(pitch, RIDER_PITCH_MIN, RIDER_PITCH_MAX);
        // With a look range of 60, rel 70 clamps to 60, while rel 90 is beyond 80, so head and
        // pitch settle forward.
        if (Math.abs(rel) > range + RIDER_BACK) {
            rel = 0;
            wantPitch = 0;
        } else {
            rel = Mth.clamp(rel, -range, range);
        }
        // Fraction covered this frame, with a 0.12 s time constant.
        float k = (float) (1 - Math.exp(-dt / 0.12));
        // Moves the head's current angle from the body a fraction k toward rel.
        float dy = Mth.wrapDegrees(rel - Mth.wrapDegrees(player.getYRot() - facing)) * k;
        float dx = (wantPitch - player.getXRot()) * k;
        player.setYRot(player.getYRot() + dy);
        // The previous-tick values shift by the same delta, so partial-tick interpolation does not
        // sweep back across the change.
        player.yRotO += dy;
        player.setYHeadRot(player.getYRot());
        player.yHeadRotO += dy;
        player.setXRot(player.getXRot() + dx);
        player.xRotO += dx;
    }

    /** How far the arm can travel before terrain or a placed block swallows it. */
    private static double clear(Minecraft mc, LocalPlayer player, Vec3 centre, Vec3 look, double dist) {
        // Eight rays from the corners of a small cube around the centre.
        for (int i = 0; i < 8; i++) {
            // The three low bits of i pick a corner at ±0.1 per axis: i = 5 (binary 101) gives
            // (+0.1, -0.1, +0.1).
            double sx = ((i & 1) * 2 - 1) * 0.1;
            double sy = (((i >> 1) & 1) * 2 - 1) * 0.1;
            double sz = (((i >> 2) & 1) * 2 - 1) * 0.1;
            Vec3 from = centre.add(sx, sy, sz);
            // Rays test blocks by their visual shape.
            Vec3 to = centre.subtract(look.scale(dist)).add(sx, sy, sz);
            HitResult hit = mc.level.clip(new ClipContext(
                    from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
            if (hit.getType() != HitResult.Type.MISS) {
                // Each hit is measured to the centre itself, and the nearest over all eight rays
                // wins.
                dist = Math.min(dist, hit.getLocation().distanceTo(centre));
            }
        }
        return dist;
    }

    // ---- input ----------------------------------------------------------

    /** Turns raw mouse motion into the chase offsets while the take is held;
     * returns whether the motion was consumed. */
    public static boolean takeMouse(double dx, double dy) {
        if (!active() || !CameraDirector.holding(ID)) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        // A cubic sensitivity curve: sensitivity 0.5 gives s = 0.5 and k = 0.125 * 8 * 0.15 = 0.15
        // degrees per unit of motion.
        double s = mc.options.sensitivity().get() * 0.6 + 0.2;
        double k = s * s * s * 8 * 0.15;
        float turnX = (float) (dx * k);
        float turnY = (float) (dy * k * (mc.options.invertYMouse().get() ? -1 : 1));
        // Only real mouse motion resets the idle-return grace period.
        if (turnX != 0 || turnY != 0) {
            lastMouse = System.nanoTime();
        }
        yaw += turnX;
        // Keeps rest pitch plus offset within the pitch bounds: at rest 10 the offset may range
        // from -40 to 60.
        pitch = Mth.clamp(pitch + turnY,
                PITCH_MIN - restPitch(), PITCH_MAX - restPitch());
        return true;
    }

    @SubscribeEvent
    public static void scroll(InputEvent.MouseScrollingEvent event) {
        // With a screen open the scroll is left alone.
        if (!active() || Minecraft.getInstance().screen != null) {
            return;
        }
        if (VetturaClientConfig.SPEC.isLoaded()) {
            // Each notch of delta 1 moves the camera 0.8 closer, clamped to 3..14.
            VetturaClientConfig.CHASE_DISTANCE.set(Mth.clamp(
                    distance() - event.getScrollDeltaY() * 0.8, DIST_MIN, DIST_MAX));
        }
        // The countdown is set even when the config is not loaded, and it saves only once it is.
        unsaved = 20;
        // Cancelled so the scroll is not handled a second time elsewhere.
        event.setCanceled(true);
    }
}
