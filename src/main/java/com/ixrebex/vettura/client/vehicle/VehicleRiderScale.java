/*
 * Wraps each mounted or diving player's render in a pose transform, which is pushed in the Pre
 * event and popped in the matching Post event. For a rider, tilt() removes the truck's heading
 * from its orientation. lean() then adds the get-in turn and seat recline and produces a uniform
 * scale. The whole transform is applied about eye height. The same values are also published to
 * VanillaRiderPose fields for other render code to read. A per-thread stack records which players
 * got a push, so that Post pops only for those.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.client.seat.VanillaRiderPose;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.seat.GetInMove;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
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
 * Wraps a mounted player's render in the vehicle's tilt and a uniform scale taken from the
 * seat's eye height, and tips a diving player forward.
 */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class VehicleRiderScale {

    /** Riders transformed by this event, between its push and pop. */
    private static final ThreadLocal<Deque<Player>> SCALED = ThreadLocal.withInitial(ArrayDeque::new);

    /** Fallback scale for a rider without a known seat. */
    public static final float SCALE = 0.73272413F;

    /** Dive bend, in degrees about the player's right axis. */
    private static final float DIVE_PITCH = 70f;
    /** Pivot height for the dive. */
    private static final float DIVE_PIVOT = 0.9f;

    /** The scale for this rider, read off their seat's eye height, or {@link #SCALE} without a seat. */
    public static float scale(PickupTruckEntity truck, Player player) {
        int slot = truck.seatOf(player);
        if (slot >= 0 && slot < truck.layout().seats.length) {
            // The seat's eye height divided by the fixed constant gives the scale. For example,
            // eyeOver 0.4585 gives 0.5. Slots out of range, including -1, fall back to SCALE.
            return (float) (truck.layout().seats[slot].eyeOver() / 0.9170000000000001);
        }
        return SCALE;
    }

    /** Sets {@code tilt} to the vehicle's tilt plus this rider's lean and returns the rider's scale. */
    public static float frame(PickupTruckEntity truck, Player player, float partialTick,
                              Quaternionf tilt) {
        // tilt is overwritten, not combined, so the caller's starting quaternion is ignored.
        tilt.set(tilt(truck, partialTick));
        return lean(truck, player, partialTick, VanillaRiderPose.bodyYaw(player, partialTick),
                tilt);
    }

    /** Folds the get-in turn and the seat recline into the tilt and returns the rider's scale. */
    private static float lean(PickupTruckEntity truck, Player player, float partialTick,
                              float bodyYaw, Quaternionf tilt) {
        float scale = scale(truck, player);
        GetInMove.Moment move = truck.riderMove(player, partialTick);
        // While getting in, the scale blends from full size by the seated fraction. For example,
        // seated 0.5 with a seat scale of 0.7 gives 0.85. The turn is getInSide × 90 × facing
        // degrees about Y.
        if (move != null) {
            // Blend from full size while getting in.
            scale = Mth.lerp((float) move.seated(), 1f, scale);
            // Turn toward the entry side while getting in.
            tilt.rotateY((float) Math.toRadians(truck.getInSide(truck.seatOf(player)) * 90
                    * move.facing()));
        }
        float recline = recline(truck, player, partialTick);
        if (recline != 0f) {
            // Recline about the body's own yaw.
            float yaw = (float) Math.toRadians(180.0 - bodyYaw);
            // Rotating to the body yaw, reclining about X and rotating back tips the rider about
            // their own side axis, not the world X axis.
            tilt.rotateY(yaw).rotateX(recline).rotateY(-yaw);
        }
        return scale;
    }

    /** The seat's recline in radians, eased by the get-in move; zero without a seat. */
    public static float recline(PickupTruckEntity truck, Player player, float partialTick) {
        int slot = truck.seatOf(player);
        if (slot < 0 || slot >= truck.layout().seats.length) return 0f;
        float lean = (float) Math.toRadians(truck.layout().seats[slot].recline());
        if (lean == 0f) return 0f;
        GetInMove.Moment move = truck.riderMove(player, partialTick);
        // A 20° seat at seated 0.5 reclines by 10°. Without a get-in move the full recline
        // applies.
        return move == null ? lean : lean * (float) move.seated();
    }

    /** The seat's knees-out angle in radians; zero without a seat. */
    public static float kneesOut(PickupTruckEntity truck, Player player) {
        int slot = truck.seatOf(player);
        if (slot < 0 || slot >= truck.layout().seats.length) return 0f;
        return (float) Math.toRadians(truck.layout().seats[slot].kneesOut());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void pre(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        if (player.getVehicle() instanceof PickupTruckEntity truck) {
            // LOWEST priority lets this push run after the other Pre listeners.
            Quaternionf tilt = new Quaternionf();
            // The window path samples with the game timer's partial tick.
            boolean window = VanillaRiderPose.window;
            float partial = window
                    ? Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true)
                    : event.getPartialTick();
            // The values published to VanillaRiderPose always use the vehicle's tilt and
            // VanillaRiderPose.bodyYaw.
            float modelScale = frame(truck, player, partial, tilt);
            VanillaRiderPose.scale = modelScale;
            VanillaRiderPose.tilt.set(tilt);
            VanillaRiderPose.recline = recline(truck, player, partial);
            VanillaRiderPose.kneesOut = kneesOut(truck, player);
            // On the window path the model is leaned with the player's own body yaw instead.
            if (window) {
                // identity() clears the vehicle tilt, so on this path the pose stack carries only
                // the rider's lean and scale.
                modelScale = lean(truck, player, partial, player.yBodyRot, tilt.identity());
            }
            float eye = player.getEyeHeight();
            PoseStack pose = event.getPoseStack();
            // Translating to eye height, rotating and scaling, then translating back pivots
            // everything about the eyes. The eye point stays fixed while the rest of the body
            // moves around it.
            pose.pushPose();
            pose.translate(0f, eye, 0f);
            pose.mulPose(tilt);
            pose.scale(modelScale, modelScale, modelScale);
            pose.translate(0f, -eye, 0f);
            // Each push is recorded here so that post() pops exactly the transforms that this
            // class opened.
            SCALED.get().push(player);
            return;
        }
        diving(event, player);
    }

    /** Tips an unmounted diving player forward, up to {@link #DIVE_PITCH} degrees about their right axis. */
    private static void diving(RenderPlayerEvent.Pre event, Player player) {
        float dive = PickupTruckEntity.dive(player, event.getPartialTick());
        // Returning before pushPose means no stack entry is made, so post() has nothing to pop for
        // this player.
        if (dive <= 0f) return;
        double radians = Math.toRadians(Mth.rotLerp(event.getPartialTick(), player.yBodyRotO,
                player.yBodyRot));
        // This is the body's right axis from the interpolated yaw. For example, yaw 0 gives (-1,
        // 0, 0).
        Vector3f right = new Vector3f((float) -Math.cos(radians), 0f, (float) -Math.sin(radians));
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.translate(0f, DIVE_PIVOT, 0f);
        // Dive scales the bend linearly. For example, dive 0.5 tips the player by 35° about the
        // pivot 0.9 above their origin.
        pose.mulPose(new Quaternionf().rotationAxis((float) Math.toRadians(-DIVE_PITCH * dive),
                right));
        pose.translate(0f, -DIVE_PIVOT, 0f);
        SCALED.get().push(player);
    }

    /**
     * The vehicle's orientation with its own heading removed, taken whole rather than by Euler
     * angles.
     */
    public static Quaternionf tilt(PickupTruckEntity truck, float partialTick) {
        Quaternionf frame = truck.orientation(partialTick, new Quaternionf());
        Vector3f forward = frame.transform(new Vector3f(0f, 0f, -1f));
        // A nearly vertical forward vector leaves no usable heading, so the transformed down axis
        // supplies one instead.
        if (forward.x * forward.x + forward.z * forward.z < 1.0e-6f) {
            // Pointing straight up or down: take the heading from the model's down axis instead.
            forward = frame.transform(new Vector3f(0f, -1f, 0f));
        }
        float yaw = (float) Math.toDegrees(Math.atan2(-forward.x, forward.z));
        // Right-multiplying by the inverse heading strips the yaw. For example, a level truck
        // facing +X gives forward (1,0,0), so yaw is -90 and rotationY(270°) maps (0,0,-1) to
        // (1,0,0). That is exactly the heading, and identity is left.
        return frame.mul(new Quaternionf().rotationY((float) Math.toRadians(180.0 - yaw)).conjugate());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void post(RenderPlayerEvent.Post event) {
        Deque<Player> scaled = SCALED.get();
        // HIGHEST priority pops before other Post listeners run. Matching the top entry against
        // the rendered player means a render that was never pushed pops nothing.
        if (!scaled.isEmpty() && scaled.peek() == event.getEntity()) {
            scaled.pop();
            event.getPoseStack().popPose();
        }
    }

    private VehicleRiderScale() {}
}
