/*
 * Computes a periodic squash and spin from game time, a beats-per-minute rate and a spin rate. It
 * applies the result to trucks, their riders, the camera and players on foot. now() is the single
 * source, returning a height scale, a length scale and a yaw angle that frame, camera, about,
 * apply and turn apply in the truck's local frame. The before and after render handlers push at
 * most one pose at a time, tracked in the shared static field inside. Config values and system
 * properties decide whether the effect is on.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.VetturaConfig;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side bounce and spin effect for trucks, their riders and players on foot.
 * The current squash and spin come from {@link #now}.
 */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class VehicleSilly {

    /** For watching the effect without touching anybody's config: {@code -Dvettura.dev.bounce=120} seeds a BPM. */
    private static final float DEV_BPM = Float.parseFloat(System.getProperty("vettura.dev.bounce", "0"));

    /** Same knob for the spin, in the config's unit ({@code -Dvettura.dev.spin=0.5}). */
    private static final String DEV_SPIN = System.getProperty("vettura.dev.spin");

    /** How far the height stretches at full swing. */
    private static final float TALL = 0.20f;
    /** How far the length shrinks at full swing. */
    private static final float LONG = 0.16f;
    /** Fraction of the beat spent squishing before it lets go. A snap, not a wobble. */
    private static final float SNAP = 0.28f;

    /** The entity whose pose stack was pushed in {@link #before}, popped again in {@link #after}. */
    private static LivingEntity inside;

    /**
     * Dev overrides forcing the effect on or off.
     */
    public static volatile boolean devOn, devOff;

    private VehicleSilly() {
    }

    /** Whether the effect is on at all; also publishes the local config setting. */
    public static boolean on() {
        boolean own = VetturaClientConfig.silly();
        VetturaConfig.localSilly = own;
        // devOff overrides everything. Otherwise a positive dev BPM, devOn, the local client
        // setting or the common config turns the effect on. Every call also copies the local
        // setting into VetturaConfig.localSilly.
        return !devOff && (DEV_BPM > 0 || devOn || own || VetturaConfig.silly());
    }

    /**
     * Whether this truck is affected right now; currently the same for every truck.
     */
    public static boolean applies(PickupTruckEntity truck) {
        // The truck argument is ignored, and the answer is whatever on() returns.
        return on();
    }

    /**
     * Squashes and turns a vector in the truck's local frame. A direction
     * ({@code steeringFrame}) is only turned, not scaled.
     *
     * @return whether anything was bent
     */
    public static boolean frame(PickupTruckEntity truck, float partial, Vector3f into, boolean steeringFrame) {
        if (!applies(truck)) return false;
        float[] now = now(partial);
        // y is multiplied by the height scale and z by the length scale, leaving x untouched.
        if (!steeringFrame) into.mul(1, now[0], now[1]);
        // The spin comes after the squash, so the squash follows the truck's axes before the
        // result is turned.
        into.rotateY(now[2]);
        return true;
    }

    /**
     * Moves and turns the camera as if it were part of the squashed, spinning truck.
     * {@code eye} holds x, y, z, yaw and pitch and is changed in place.
     *
     * @return whether the truck is swinging at all
     */
    public static boolean camera(PickupTruckEntity truck, float partial, double[] eye) {
        if (!applies(truck)) return false;
        float[] now = now(partial);
        // Take the eye into the truck's local frame, squash and turn it there, and bring it back.
        Vec3 at = PickupTruckEntity.renderPosition(truck, partial);
        Quaternionf body = truck.orientation(partial, new Quaternionf());
        Quaternionf back = new Quaternionf(body).conjugate();
        // The spin expressed in world space, for turning the view direction.
        Quaternionf turn = new Quaternionf(body).rotateY(now[2]).mul(back);
        // The eye's offset from the truck is rotated into the truck frame by the conjugate
        // orientation, squashed and spun there, then rotated back by body. This matches what
        // about() does to the drawn model, so the camera stays in the same place on the truck.
        Vector3f seat = back.transform(new Vector3f(
                (float) (eye[0] - at.x), (float) (eye[1] - at.y), (float) (eye[2] - at.z)));
        body.transform(seat.mul(1, now[0], now[1]).rotateY(now[2]));
        eye[0] = at.x + seat.x;
        eye[1] = at.y + seat.y;
        eye[2] = at.z + seat.z;
        // Turn the look direction with the spin and read yaw and pitch back from it.
        double yaw = Math.toRadians(eye[3]);
        double pitch = Math.toRadians(eye[4]);
        // This builds a look vector in Minecraft's convention, where yaw 0 looks along +Z and
        // positive pitch looks down; yaw 0, pitch 0 gives (0, 0, 1).
        Vector3f look = turn.transform(new Vector3f(
                (float) (-Math.sin(yaw) * Math.cos(pitch)),
                (float) -Math.sin(pitch),
                (float) (Math.cos(yaw) * Math.cos(pitch))));
        eye[3] = Math.toDegrees(Math.atan2(-look.x, look.z));
        // Clamping keeps asin defined when rounding pushes the component slightly past 1 in size.
        eye[4] = Math.toDegrees(Math.asin(Mth.clamp(-look.y, -1, 1)));
        return true;
    }

    /**
     * Applies the squash and spin to {@code pose} about the truck's position and along its
     * axes; {@code origin} is the point the pose stack is currently relative to.
     */
    public static void about(PoseStack pose, PickupTruckEntity truck, Vec3 origin, float partial) {
        // origin is subtracted because the stack is relative to it, which makes the truck's
        // position the pivot.
        Vec3 at = PickupTruckEntity.renderPosition(truck, partial).subtract(origin);
        Quaternionf body = truck.orientation(partial, new Quaternionf());
        pose.translate(at.x, at.y, at.z);
        // Rotating into the truck frame, applying the effect, then rotating and translating back
        // squashes along the truck's own axes about its position. JOML's conjugate() changes body
        // in place, and body is not used afterwards.
        pose.mulPose(body);
        apply(pose, partial);
        pose.mulPose(body.conjugate());
        pose.translate(-at.x, -at.y, -at.z);
    }

    /** {height scale, length scale, yaw}. */
    private static float[] now(float partial) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded the time is 0, and so is the beat.
        double seconds = mc.level == null ? 0 : (mc.level.getGameTime() + (double) partial) / 20.0;
        // At 120 BPM and 3 seconds the beat is 6.0; its whole part counts beats and its fraction
        // runs through each one.
        double beat = seconds * (DEV_BPM > 0 ? DEV_BPM : VetturaConfig.sillyBpm()) / 60.0;
        long n = (long) Math.floor(beat);
        // Even beats swing one way and odd beats the other.
        float sign = n % 2 == 0 ? 1f : -1f;
        // A beat fraction of 0.14 gives t = 0.14 / 0.28 - 1 = -0.5. Past the snap fraction t stays
        // at 0, so the pose holds until the next beat.
        float t = Math.min(1, (float) (beat - n) / SNAP) - 1; // runs -1..0 over the snap
        float let = 1 + 2.70158f * t * t * t + 1.70158f * t * t; // back-out easing, overshooting once
        float push = -sign + 2 * sign * let;                     // swings from -sign to sign each beat
        // The dev property is parsed on every call, and a non-numeric value throws
        // NumberFormatException here.
        double spin = DEV_SPIN != null ? Double.parseDouble(DEV_SPIN) : VetturaConfig.sillySpin();
        // At push 1 the height is 1.2 and the length 0.84. The yaw is spin turns per second times
        // the elapsed seconds, wrapped to one full turn in radians.
        return new float[] { 1 + TALL * push, 1 - LONG * push, (float) (seconds * spin * 2 * Math.PI % (2 * Math.PI)) };
    }

    /** Turns and squashes a matrix, or leaves it alone when the truck is not affected. */
    static Matrix4f apply(Matrix4f matrix, PickupTruckEntity truck, float partial) {
        if (!applies(truck)) return matrix;
        float[] now = now(partial);
        // As in frame(), the rotation is applied before the scale.
        return matrix.rotateY(now[2]).scale(1, now[0], now[1]);
    }

    /** The current spin angle, or 0 when the truck is not affected. */
    public static float turn(PickupTruckEntity truck, float partial) {
        return applies(truck) ? now(partial)[2] : 0f;
    }

    /** Squash the frame about its own middle, along the truck's own axes. */
    static void apply(PoseStack pose, float partial) {
        float[] now = now(partial);
        // Unlike about(), there is no translation here, so the stack must already be in the
        // truck's frame at its position.
        pose.mulPose(Axis.YP.rotation(now[2]));
        pose.scale(1, now[0], now[1]);
    }

    /**
     * Pushes the effect onto the pose stack before a living entity is drawn: truck riders
     * move with their truck, players on foot spin and bounce on their own.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void before(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity rider = event.getEntity();
        // While another entity's push is pending, nested renders of other entities get no effect.
        if (inside != null) return; // another entity's pose is still pushed
        float partial = event.getPartialTick();
        PoseStack pose = event.getPoseStack();
        if (rider.getVehicle() instanceof PickupTruckEntity truck) {
            if (!VehicleSilly.applies(truck)) return;
            pose.pushPose();
            // The origin is the rider's render position, the point this stack is relative to, so
            // the rider is squashed about the truck and moves with it.
            about(pose, truck, PickupTruckEntity.renderPosition(rider, partial), partial);
        } else if (rider instanceof Player && rider.getVehicle() == null && on()) {
            float[] now = now(partial);
            pose.pushPose();
            pose.mulPose(Axis.YP.rotation(now[2]));
            // Players on foot are scaled by the length factor on both x and z, so they thin evenly
            // as they stretch upward.
            pose.scale(now[1], now[0], now[1]);
        } else return;
        // This is set only after a push, so after() pops only what was pushed.
        inside = rider;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void after(RenderLivingEvent.Post<?, ?> event) {
        // The reference check means only the entity that was pushed for pops the pose and clears
        // the field.
        if (inside != event.getEntity()) return;
        event.getPoseStack().popPose();
        inside = null;
    }
}
