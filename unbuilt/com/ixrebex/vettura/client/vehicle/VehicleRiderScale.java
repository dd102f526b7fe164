/*
 * Before each player is drawn, pushes a pose-stack transform onto the render. A pickup-truck rider
 * is tilted with the truck's pitch and roll, turned and shrunk while getting in, and reclined for
 * his seat, all about his eye height. A player not in a truck is instead leaned forward about a
 * fixed pivot by his dive amount. The rider values are also written to static fields of
 * VanillaRiderPose for later pose code. Each push records the player on a thread-local stack, and
 * the post handler pops only when that player is on top, so pre and post pair per player.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.client.seat.VanillaRiderPose;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.seat.GetInMove;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Scales and tilts a player riding a pickup truck to fit his seat, and leans a
 * diving player forward. The values are also published in
 * {@link com.ixrebex.vettura.client.seat.VanillaRiderPose} for the pose code.
 */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class VehicleRiderScale {

    /** Forward lean in degrees at a full dive. */
    private static final float DIVE_PITCH = 70f;

    /** Height of the pivot the dive bends about. */
    private static final float DIVE_PIVOT = 0.90f;

    /**
     * Players whose pose stack was pushed in {@link #pre}; {@link #post} pops them again.
     */
    private static final ThreadLocal<Deque<Player>> SCALED =
            ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Scale used when the rider's seat is unknown.
     */
    public static final float SCALE = 0.73272413f;

    /**
     * The scale he is drawn at: the seat's eye height relative to the reference height.
     */
    public static float scale(PickupTruckEntity truck, Player user) {
        int seat = truck.seatOf(user);
        // A negative or out-of-range seat index falls back to the fixed SCALE instead of indexing
        // the seat array.
        if (seat < 0 || seat >= truck.layout().seats.length) return SCALE;
        // The seat's eye height is divided by the fixed 0.917, so a seat with eyeOver 0.4585 draws
        // him at 0.5.
        return (float) (truck.layout().seats[seat].eyeOver() / 0.9170000000000001);
    }

    /**
     * Fills {@code into} with the rider's rotation: the truck's tilt, his turn while getting in,
     * and his recline. Returns the scale to draw him at.
     */
    public static float frame(PickupTruckEntity truck, Player user, float partial, Quaternionf into) {
        float scale = scale(truck, user);
        // The truck's pitch and roll come first, and the get-in turn and recline are then rotated
        // onto this same quaternion. Because each rotate post-multiplies, they act in the tilted
        // frame.
        into.set(tilt(truck, partial));
        GetInMove.Moment move = truck.riderMove(user, partial);
        if (move != null) {
            // While getting in, blend from full size to the seat scale and turn him toward the seat.
            scale = Mth.lerp((float) move.seated(), 1f, scale);
            // The turn in degrees is the seat side times 90 times the facing fraction, so a side
            // of 1 with facing 0.5 gives 45 degrees.
            into.rotateY((float) Math.toRadians(
                    truck.getInSide(truck.seatOf(user)) * 90 * move.facing()));
        }
        // recline() already eases by the seated fraction, so it is not multiplied by seated again
        // here.
        float recline = recline(truck, user, partial);
        if (recline != 0f) {
            // Lean back about his body's own sideways axis.
            float bodyYaw = (float) Math.toRadians(180.0 - Mth.rotLerp(partial,
                    user.yBodyRotO, user.yBodyRot));
            // Turning by the body yaw, rotating about X, then turning back makes the lean act
            // about his body's sideways axis rather than the frame's X axis.
            into.rotateY(bodyYaw).rotateX(recline).rotateY(-bodyYaw);
        }
        return scale;
    }

    /**
     * How far his back leans, in radians, eased in while he gets into the seat.
     */
    public static float recline(PickupTruckEntity truck, Player user, float partial) {
        int seat = truck.seatOf(user);
        if (seat < 0 || seat >= truck.layout().seats.length) return 0f;
        float full = (float) Math.toRadians(truck.layout().seats[seat].recline());
        // A seat with no recline returns early, before the riderMove lookup.
        if (full == 0f) return 0f;
        GetInMove.Moment move = truck.riderMove(user, partial);
        // With no get-in move in progress the full recline applies; otherwise it scales with
        // seated, so 20 degrees at seated 0.25 gives 5 degrees.
        return move == null ? full : full * (float) move.seated();
    }

    /**
     * How far his knees turn out, in radians, as set by his seat.
     */
    public static float kneesOut(PickupTruckEntity truck, Player user) {
        int seat = truck.seatOf(user);
        if (seat < 0 || seat >= truck.layout().seats.length) return 0f;
        // The seat's degrees are converted to radians, with no get-in easing, unlike recline.
        return (float) Math.toRadians(truck.layout().seats[seat].kneesOut());
    }

    /**
     * Tilts and scales a truck rider about his eyes before he is drawn; players not in a truck
     * may get the dive lean instead.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void pre(RenderPlayerEvent.Pre event) {
        Player user = event.getEntity();
        // Anyone not riding a pickup truck, including riders of other vehicles, goes to the dive
        // lean.
        if (!(user.getVehicle() instanceof PickupTruckEntity truck)) {
            diving(event, user);
            return;
        }
        Quaternionf tilt = new Quaternionf();
        float scale = frame(truck, user, event.getPartialTick(), tilt);
        // These are static, so they hold the values of the truck rider most recently drawn; they
        // are set before the push so pose code later in this frame reads this player's values.
        VanillaRiderPose.scale = scale;
        VanillaRiderPose.tilt.set(tilt);
        VanillaRiderPose.recline = recline(truck, user, event.getPartialTick());
        VanillaRiderPose.kneesOut = kneesOut(truck, user);

        // Rotate and scale about eye height.
        float eye = user.getEyeHeight();
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Translating up, tilting and scaling, then translating back pivots the whole transform on
        // eye height, so the head stays put while the body shrinks and tilts.
        pose.translate(0, eye, 0);
        pose.mulPose(tilt);
        pose.scale(scale, scale, scale);
        pose.translate(0, -eye, 0);
        // Recorded so that post pops exactly this push.
        SCALED.get().push(user);
    }

    /**
     * Leans a diving player forward about {@link #DIVE_PIVOT}, by up to {@link #DIVE_PITCH}
     * degrees as {@link PickupTruckEntity#dive} grows.
     */
    private static void diving(RenderPlayerEvent.Pre event, Player user) {
        float dive = PickupTruckEntity.dive(user, event.getPartialTick());
        // With no dive nothing is pushed, so post finds nothing to pop for this player.
        if (dive <= 0) return;
        double body = Math.toRadians(Mth.rotLerp(
                event.getPartialTick(), user.yBodyRotO, user.yBodyRot));
        // This is the sideways axis from the interpolated body yaw. A negative angle about it
        // leans him forward, so a dive of 0.5 gives -35 degrees.
        Vector3f right = new Vector3f((float) -Math.cos(body), 0, (float) -Math.sin(body));
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.translate(0, DIVE_PIVOT, 0);
        pose.mulPose(new Quaternionf().rotationAxis(
                (float) Math.toRadians(-DIVE_PITCH * dive), right));
        pose.translate(0, -DIVE_PIVOT, 0);
        SCALED.get().push(user);
    }

    /**
     * The truck's orientation with its heading taken out, leaving only its pitch and roll.
     */
    public static Quaternionf tilt(PickupTruckEntity truck, float partial) {
        // Heading from the front axis; when that points straight up or down, use the down axis.
        Quaternionf tilt = truck.orientation(partial, new Quaternionf());
        Vector3f prow = tilt.transform(new Vector3f(0, 0, -1));
        // The tiny threshold catches a front axis pointing almost straight up or down, whose
        // horizontal part gives no usable heading.
        if (prow.x * prow.x + prow.z * prow.z < 0.000001f) {
            prow = tilt.transform(new Vector3f(0, -1, 0));
        }
        float yaw = (float) Math.toDegrees(Math.atan2(-prow.x, prow.z));
        // Multiplying by the conjugate of the heading rotation strips the yaw from the
        // orientation, leaving only pitch and roll.
        return tilt.mul(new Quaternionf().rotationY(
                (float) Math.toRadians(180.0 - yaw)).conjugate());
    }

    /** Pops the pose pushed in {@link #pre} for this player. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void post(RenderPlayerEvent.Post event) {
        // Pre runs at lowest priority and post at highest, so this transform wraps the drawing
        // most tightly.
        Deque<Player> scaled = SCALED.get();
        // A player drawn without a push, or a different player on top, leaves the stack and the
        // pose untouched.
        if (!scaled.isEmpty() && scaled.peek() == event.getEntity()) {
            scaled.pop();
            event.getPoseStack().popPose();
        }
    }

    private VehicleRiderScale() {
    }
}
