/*
 * Poses a shared humanoid model for the player it is about to draw, one call to apply per draw.
 * apply first undoes whatever its previous call left on that same model (leg length, torso shift,
 * hidden legs and trousers). It then picks a case. A driver aims hands at grips or key and feet at
 * pedals. Other seats get only the get-in/get-out blend. A player not in a seat gets the dive or a
 * door push. Seat anchors are world points that toModel maps into model pixels using the statics
 * scale and tilt. The static target, weight and BENT hold the results of the latest solve for
 * package code.
 */
package com.ixrebex.vettura.client.seat;

import com.ixrebex.vettura.vehicle.seat.RiderSeat;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Bends vanilla's player model for a rider sitting in a seat. Hands and feet are
 * aimed at the seat's anchors (grips, key, pedals, door handles); the pose an arm
 * or leg makes onto them is solved here, everything else is left to vanilla's
 * animation. Get-in and get-out moves, the dive and the door push are posed here
 * as well.
 */
public final class VanillaRiderPose {

    /** Uniform scale the renderer applies to the rider; undone in {@link #toModel}. */
    public static float scale = 1f;
    /** Rider-frame tilt the renderer applies; undone in {@link #toModel}. */
    public static final Quaternionf tilt = new Quaternionf();
    /** Head tilt added to the pitch. */
    public static float recline = 0f;
    /** How far the knees splay out sideways. */
    public static float kneesOut = 0f;

    /** Share of {@link #recline} that goes into the head's pitch. */
    private static final float HEAD_UP = 0.85f;

    /** Shared scratch output: the hands (0, 1) and feet (2, 3) of the current solve. */
    static final Vec3[] target = new Vec3[4];
    /**
     * Blend weight per limb, in the same order as target. It is not cleared at the start of apply,
     * so an entry means something only where the matching target is non-null.
     */
    static final float[] weight = new float[4];

    /**
     * Models whose legs were stretched or shortened to reach the pedals; reset on
     * the next call since the model is a shared one.
     */
    private static final Set<HumanoidModel<?>> LONG = Collections.newSetFromMap(new WeakHashMap<>());
    /** Limits of the leg's length scale. */
    private static final float MOST_LONG = 1.7f;
    /**
     * The leg is 12 model pixels long from hip to foot, so these limits allow a length between
     * about 6.6 and 20.4 pixels.
     */
    private static final float MOST_SHORT = 0.55f;
    /** Models whose torso was tipped forward over the bars; reset on the next call. */
    private static final Set<HumanoidModel<?>> TUCKED = Collections.newSetFromMap(new WeakHashMap<>());
    /** The tuck, rad, at rest; the extra tuck at speed; and the speed it reaches full tuck at. */
    private static final double TUCK = 0.65;
    /**
     * With the values below, tuck is 0.65 rad when still, 0.80 rad at speed 17.5, and stays at
     * 0.95 rad from speed 35 upward.
     */
    private static final double TUCK_FAST = 0.30;
    private static final double TUCK_SPEED = 35;
    /** Whether the current seated solve is on a single-track vehicle. */
    private static boolean bike;
    /**
     * Maps each model whose vanilla legs were hidden to the pedal targets and settings they were
     * hidden under. The next apply on that model removes the entry and restores visibility. Weak
     * keys let models that are no longer referenced drop out.
     */
    static final java.util.Map<HumanoidModel<?>, Bent> BENT = new java.util.WeakHashMap<>();
    /**
     * When true, bodyYaw turns the body to the seat's heading, and ownEyes always returns false.
     */
    public static boolean window;

    /** What a bent leg needs to be laid back again. */
    record Bent(Vec3 footLeft, Vec3 footRight, boolean bike,
                boolean leftTrousers, boolean rightTrousers, float recline, float kneesOut) {}

    /**
     * The body's yaw the seat is solved in. For window renders the body is turned
     * to the truck's heading plus the seat's yaw.
     */
    public static float bodyYaw(Player p, float pt) {
        // Falls back to the player's own body yaw unless this is a window render in a valid seat
        // of a pickup truck.
        float yaw = p.yBodyRot;
        if (window
                && p.getVehicle() instanceof com.ixrebex.vettura.vehicle.PickupTruckEntity pv) {
            int seat = pv.seatOf(p);
            // Rejects -1 (not seated) and any index past the layout's seats.
            if (seat >= 0 && seat < pv.layout().seats.length) {
                return pv.getYRot() + pv.layout().seats[seat].yaw();
            }
        }
        // rotLerp takes the short way round. For example, from 170 to -170 at pt 0.5 it gives 180,
        // not 0.
        return Mth.rotLerp(pt, p.yBodyRotO, yaw);
    }

    /**
     * True when this player is the camera in first-person view outside a window render. The bike
     * tuck and the leg hiding are skipped in that case.
     */
    private static boolean ownEyes(Player p) {
        Minecraft mc = Minecraft.getInstance();
        return !window && p == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    }

    public static void apply(HumanoidModel<?> model, LivingEntity entity) {
        // The model is shared, so targets from an earlier entity or frame are dropped before
        // anything else.
        target[0] = target[1] = target[2] = target[3] = null;

        // remove returns true only if the last call stretched this model, so the scale is reset
        // exactly once per stretch.
        if (LONG.remove(model)) {
            // Undo last frame's stretch so it doesn't follow the player elsewhere.
            model.leftLeg.yScale = model.rightLeg.yScale = 1.0f;
        }
        // Only z is put back here.
        if (TUCKED.remove(model)) {
            model.body.z = model.head.z = model.hat.z = 0f;
        }
        // remove both fetches and clears the record, so the restore runs only once.
        Bent first = BENT.remove(model);
        if (first != null) {
            // Show the legs again and restore the trousers as they were.
            model.leftLeg.visible = model.rightLeg.visible = true;
            if (model instanceof net.minecraft.client.model.PlayerModel<?> p) {
                p.leftPants.visible = first.leftTrousers();
                p.rightPants.visible = first.rightTrousers();
            }
        }

        // Entities that are not players keep only the resets above.
        if (!(entity instanceof Player player)) return;
        if (player.getVehicle() instanceof com.ixrebex.vettura.vehicle.seat.SeatedRiderHost host) {
            int seat = host.riderSeatIndex(player);
            // A negative index means the player holds no rider seat here.
            if (seat < 0) return;
            Minecraft mc = Minecraft.getInstance();
            float pt = mc.getTimer().getGameTimeDeltaPartialTick(true);
            RiderSeat anchors = host.riderSeat(seat, pt);
            if (anchors == null) return;

            // For example, recline 0.5 adds 0.425 rad of pitch. Copying to the hat keeps the hat
            // layer on the head.
            if (recline > 0f) {
                model.head.xRot += recline * HEAD_UP;
                model.hat.copyFrom(model.head);
            }

            Vec3 o = com.ixrebex.vettura.vehicle.PickupTruckEntity.renderPosition(player, pt);
            float bodyYaw = bodyYaw(player, pt);
            float eye = player.getEyeHeight();
            // gi is non-null only while a pickup truck reports a get-in/get-out moment. inSide is
            // read only then and is 0 otherwise.
            var gi = player.getVehicle() instanceof com.ixrebex.vettura.vehicle.PickupTruckEntity veh
                    ? veh.riderMove(player, pt) : null;
            int inSide = gi == null ? 0
                    : ((com.ixrebex.vettura.vehicle.PickupTruckEntity) player.getVehicle()).getInSide(seat);

            // Every seat kind except the driver's returns from this branch.
            if (anchors.kind() != RiderSeat.Kind.DRIVER) {
                // Other seats only get the get-in/get-out move.
                if (gi != null) getInOut(model, anchors, gi, inSide, o, bodyYaw, eye);
                return;
            }

            // The driver's seat: hands, feet, posture.
            bike = player.getVehicle() instanceof com.ixrebex.vettura.vehicle.PickupTruckEntity veh0
                    && veh0.spec().singleTrack;

            // Arm pivot in model pixels for an upright torso. The tuck below moves it.
            double shoulderY = 2, shoulderZ = 0;
            if (bike && gi == null && !ownEyes(player)) {
                // Over the bars: the torso tips forward with speed, and the shoulders
                // ride the tip.
                var v = (com.ixrebex.vettura.vehicle.PickupTruckEntity) player.getVehicle();
                // The torso pivots about its base 12 pixels below its top. That is why body.y and
                // body.z move along the circle of radius 12. For example, tuck 0.8 gives body at
                // about (y 3.64, z -8.61) and shoulders at about (5.03, -7.17), 2 pixels down the
                // tipped torso.
                float tuck = (float) (TUCK + TUCK_FAST * Mth.clamp(v.speed() / TUCK_SPEED, 0, 1));
                float cz = Mth.cos(tuck), sz = Mth.sin(tuck);
                model.body.xRot = tuck;
                model.body.y = 12 - 12 * cz;
                model.body.z = -12 * sz;
                model.head.y = model.body.y;
                model.head.z = model.body.z;
                model.hat.copyFrom(model.head);
                shoulderY = model.body.y + 2 * cz;
                shoulderZ = model.body.z + 2 * sz;
                model.leftArm.y = model.rightArm.y = (float) shoulderY;
                model.leftArm.z = model.rightArm.z = (float) shoulderZ;
                // The next apply on this model clears the z shift.
                TUCKED.add(model); // reset on the next call
            }

            Vec3 wheelL = anchors.anchor("grip_l");   // left hand
            Vec3 wheelR = anchors.anchor("grip_r");   // right hand
            Vec3 keyPt  = anchors.anchor("key_r");

            // Left arm pivot is x 5. A bike always holds fully; other seats use the seat's hold.
            if (wheelL != null) {
                target[0] = toModel(wheelL, o, bodyYaw, eye);
                weight[0] = bike ? 1f : anchors.hold();
                aim(model.leftArm, 5, shoulderY, shoulderZ, target[0], weight[0], 0);
            }

            // The right hand blends from the grip to the key by the seat's reach.
            if (wheelR != null) {
                Vec3 grip = toModel(wheelR, o, bodyYaw, eye);
                float w = bike ? 1f : anchors.hold();
                float roll = 0;
                // For example, reach 0.5 puts the hand halfway between grip and key with a weight
                // of at least 0.5. A key turned 90 degrees at reach 1 gives a roll of -π/2.
                if (keyPt != null && anchors.reach() > 0) {
                    grip = grip.lerp(toModel(keyPt, o, bodyYaw, eye), anchors.reach());
                    w = Math.max(w, anchors.reach());
                    if (player.getVehicle() instanceof com.ixrebex.vettura.vehicle.PickupTruckEntity pv
                            && pv.keyInIgnition()) {
                        // The hand rolls with the turning key.
                        roll = (float) Math.toRadians(-pv.keyTurn(pt)) * anchors.reach();
                    }
                }
                target[1] = grip;
                weight[1] = w;
                aim(model.rightArm, -5, shoulderY, shoulderZ, grip, w, roll);
            }

            // The feet meet the pedals where they are.
            Vec3 pedalL = anchors.anchor("pedal_l");
            Vec3 pedalR = anchors.anchor("pedal_r");
            if (pedalL != null) {
                target[2] = toModel(pedalL, o, bodyYaw, eye);
                weight[2] = 1;
                aim(model.leftLeg, 1.9, 12, 0, target[2], 1, 0);
                reach(model, model.leftLeg, 1.9, target[2]);
            }
            if (pedalR != null) {
                target[3] = toModel(pedalR, o, bodyYaw, eye);
                weight[3] = 1;
                aim(model.rightLeg, -1.9, 12, 0, target[3], 1, 0);
                reach(model, model.rightLeg, -1.9, target[3]);
            }
            // Bent legs are drawn elsewhere: hide the vanilla legs and trousers and
            // remember what to restore.
            if (pedalL != null && pedalR != null && gi == null && !ownEyes(player)
                    && model instanceof net.minecraft.client.model.PlayerModel<?> pm) {
                BENT.put(model, new Bent(target[2], target[3], bike,
                        pm.leftPants.visible, pm.rightPants.visible, recline, kneesOut));
                model.leftLeg.visible = model.rightLeg.visible = false;
                pm.leftPants.visible = pm.rightPants.visible = false;
            }
            // Runs after the driver aim, so legTo and armTo blend out of the seated pose just set.
            if (gi != null) getInOut(model, anchors, gi, inSide, o, bodyYaw, eye);

            return;
        }
        // Not seated: the dive, or else a hand pushing a door.
        if (!dive(model, player)) pushDoor(model, player);
    }

    /**
     * Get-in and get-out as one move: the legs step and swing over, the near hand
     * finds the door pull, the far hand the outer door handle.
     */
    private static void getInOut(HumanoidModel<?> model, RiderSeat anchors,
                                 com.ixrebex.vettura.vehicle.seat.GetInMove.Moment m,
                                 int inSide, Vec3 o, float bodyYaw, float eye) {
        // A negative side means the left; 0 counts as the right. For example, stride 0.5 gives sd
        // 0.3 rad, with the inner leg at +sd and the outer leg at -sd.
        boolean inLeft = inSide < 0;
        ModelPart inner = inLeft ? model.leftLeg : model.rightLeg;
        ModelPart outer = inLeft ? model.rightLeg : model.leftLeg;
        float sd = (float) (m.stride() * 0.6);
        legTo(inner, (float) m.innerLeg(), sd);
        legTo(outer, (float) m.outerLeg(), -sd);
        float throwSw = (float) m.swingLeg();
        float legSw = (float) m.innerSwing();
        // At full swing the outer leg pitches by -1.3 rad and rolls 0.6 rad toward the entry
        // side's outside.
        if (throwSw > 0) {
            outer.xRot -= 1.3f * throwSw;
            // The roll opens the leg to the outside, except in a cockpit.
            if (!m.cockpit()) outer.zRot += (inLeft ? 1 : -1) * 0.6f * throwSw;
        }
        if (legSw > 0) inner.xRot -= 1.3f * legSw;
        // Only feet that have a pedal target are moved. The standing foot sits 24 pixels down, at
        // the hip plus the leg, and is set forward or back by 6 pixels per radian of stride. For
        // example, sd 0.3 puts the inner foot at z -1.8. A full swing lifts it to y 15 and moves
        // it 7 pixels further.
        for (int li = 2; li < 4; li++) {
            if (target[li] == null) continue;
            boolean left = li == 2, isIn = left == inLeft;
            double sx = left ? 1.9 : -1.9;
            double fsd = isIn ? sd : -sd;
            Vec3 swing = new Vec3(sx, 24, -fsd * 6);
            // Each foot lifts as its leg swings.
            if (!isIn && throwSw > 0) swing = swing.add(0, -9 * throwSw, -7 * throwSw);
            if (isIn && legSw > 0) swing = swing.add(0, -9 * legSw, -7 * legSw);
            // Blend the standing foot position toward the seated pedal target.
            target[li] = swing.lerp(target[li], isIn ? m.innerLeg() : m.outerLeg());
        }
        // At seated 0 the arms take the opposite stride swing to the legs; at 1 they keep their
        // current pose.
        float sat = (float) m.seated();
        armTo(model.leftArm, sat, inLeft ? -sd : sd);
        armTo(model.rightArm, sat, inLeft ? sd : -sd);

        // The shoulder is taken as upright (2, 0) here. That matches, because the bike tuck only
        // happens when there is no get-in move.
        ModelPart nearArm = inLeft ? model.leftArm : model.rightArm;
        ModelPart farArm  = inLeft ? model.rightArm : model.leftArm;
        double nearSx = inLeft ? 5 : -5;
        Vec3 doorOut = anchors.anchor("door_outer");
        Vec3 doorIn  = anchors.anchor("door_pull");
        if (doorOut != null && m.outerHand() > 0)
            aim(farArm, -nearSx, 2, 0, toModel(doorOut, o, bodyYaw, eye), (float) m.outerHand(), 0);
        if (doorIn != null && m.innerHand() > 0)
            aim(nearArm, nearSx, 2, 0, toModel(doorIn, o, bodyYaw, eye), (float) m.innerHand(), 0);
    }

    /** Blend a leg from the stride pose (f = 0) to its current pose (f = 1). */
    private static void legTo(ModelPart leg, float f, float sd) {
        // For example, f 0.25 gives xRot = sd + 0.25·(current - sd). yScale is drawn toward 1, so
        // a pedal stretch fades out.
        leg.xRot = Mth.lerp(f, sd, leg.xRot);
        leg.yRot = Mth.lerp(f, 0, leg.yRot);
        leg.zRot = Mth.lerp(f, 0, leg.zRot);
        leg.yScale = Mth.lerp(f, 1, leg.yScale);
    }

    /** Blend an arm from the stride pose (f = 0) to its current pose (f = 1). */
    private static void armTo(ModelPart arm, float f, float sd) {
        arm.xRot = Mth.lerp(f, sd, arm.xRot);
        arm.yRot = Mth.lerp(f, 0, arm.yRot);
        arm.zRot = Mth.lerp(f, 0, arm.zRot);
    }

    /**
     * The dive pose: arms swept up, legs apart, head back. Returns whether it was
     * applied.
     */
    private static boolean dive(HumanoidModel<?> model, Player player) {
        // d is the dive amount; 0 or less means no dive. The seated statics are reset so values
        // from a seat do not stay in effect.
        float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
        float d = com.ixrebex.vettura.vehicle.PickupTruckEntity.dive(player, pt);
        if (d <= 0f) return false;
        tilt.identity();
        scale = 1f;
        recline = 0f;
        kneesOut = 0f;
        // Angles are in radians. For example, d 0.5 takes the arms halfway from their current
        // pitch to -2.7.
        pose(model.leftArm, d, -2.7f, 0, -0.3f);
        pose(model.rightArm, d, -2.7f, 0, 0.3f);
        pose(model.leftLeg, d, 0.3f, 0, -0.1f);
        pose(model.rightLeg, d, -0.15f, 0, 0.1f);
        model.head.xRot = Mth.lerp(d, model.head.xRot, -0.9f);
        model.hat.copyFrom(model.head);
        return true;
    }

    /** Blend one joint toward a held pose by d, from wherever it is this frame. */
    private static void pose(ModelPart part, float d, float x, float y, float z) {
        part.xRot = Mth.lerp(d, part.xRot, x);
        part.yRot = Mth.lerp(d, part.yRot, y);
        part.zRot = Mth.lerp(d, part.zRot, z);
    }

    /** A hand reaching for a vehicle door handle while the player is on foot. */
    private static void pushDoor(HumanoidModel<?> model, Player player) {
        // A null push or a weight of 0 or less leaves the model untouched. A left-side door uses
        // the right arm, with pivot x -5 at shoulder height 2.
        float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
        var push = com.ixrebex.vettura.vehicle.PickupTruckEntity.pushHand(player, pt);
        if (push == null || push.weight() <= 0f) return;
        tilt.identity();
        scale = 1f;
        recline = 0f;
        kneesOut = 0f;

        Vec3 o = com.ixrebex.vettura.vehicle.PickupTruckEntity.renderPosition(player, pt);
        // The player's own body yaw is used here, with no window or seat heading.
        float bodyYaw = Mth.rotLerp(pt, player.yBodyRotO, player.yBodyRot);
        boolean leftDoor = push.side() < 0;
        ModelPart nearArm = leftDoor ? model.rightArm : model.leftArm;
        double sx = leftDoor ? -5 : 5;
        aim(nearArm, sx, 2, 0, toModel(push.handle(), o, bodyYaw, player.getEyeHeight()), push.weight(), 0);
    }

    /**
     * World point to model space: offset from the render position, with the
     * rider-frame tilt and scale undone, rotated by the body yaw, flipped to
     * y-down and converted to model pixels.
     */
    private static Vec3 toModel(Vec3 world, Vec3 origin, float bodyYaw, float eye) {
        // Undo the tilt about eye height.
        Vector3f v = new Vector3f(
                (float) (world.x - origin.x),
                (float) (world.y - origin.y - eye),
                (float) (world.z - origin.z));
        // The tilt is inverted about eye height, so a point at eye level stays fixed.
        v = tilt.transformInverse(v);
        double x = v.x;
        double y = v.y + eye;
        double z = v.z;
        // Undo the scale about eye height.
        double s = scale <= 0 ? 1 : scale;
        y = eye + (y - eye) / s;
        x /= s;
        z /= s;
        // Undo the body yaw rotation.
        double a = Math.toRadians(180.0f - bodyYaw);
        double cosA = Math.cos(-a), sinA = Math.sin(-a);
        double rx = x * cosA + z * sinA;
        double rz = -x * sinA + z * cosA;
        // Blocks, y-up -> model pixels, y-down.
        return new Vec3(-rx * 16, (1.501 - y) * 16, rz * 16);
    }

    /**
     * Point a limb from its pivot at a model-space target. {@code weight} blends
     * between the current pose (0) and the reach (1); {@code roll} twists the
     * limb about its own axis.
     */
    private static void aim(ModelPart arm, double sx, double sy, double sz,
                            Vec3 t, float weight, float roll) {
        // A weight of 0 or less leaves the limb as it is. Weights above 1 are clamped to 1 further
        // down.
        if (weight <= 0f) return;
        double vx = t.x - sx, vy = t.y - sy, vz = t.z - sz;
        double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // A target almost at the pivot has no usable direction, so it is skipped.
        if (len < 1e-3) return;
        vx /= len; vy /= len; vz /= len;
        // A target straight below the pivot (vy 1) gives x = z = 0, the hanging rest pose.
        float x = (float) Math.asin(Mth.clamp(vz, -1, 1));
        float z = (float) Math.atan2(-vx, vy);
        float y = 0f;
        // Add the roll about the limb's axis and decompose back into Euler angles.
        if (roll != 0f) {
            // Without a roll, y stays 0. With one, the roll is composed after the aim's Z and X
            // rotations, and the three angles are read back from the matrix.
            Matrix3f m = new Matrix3f().rotationZ(z).rotateX(x).rotateY(roll);
            y = (float) Math.asin(Mth.clamp(-m.m02, -1, 1));
            x = (float) Math.atan2(m.m12, m.m22);
            z = (float) Math.atan2(m.m01, m.m00);
        }
        float k = Mth.clamp(weight, 0f, 1f);
        arm.xRot = Mth.lerp(k, arm.xRot, x);
        arm.yRot = Mth.lerp(k, arm.yRot, y);
        arm.zRot = Mth.lerp(k, arm.zRot, z);
    }

    /**
     * Stretch or shorten a leg so the foot reaches the pedal: the rotation is
     * already aimed, only yScale's length is missing.
     */
    private static void reach(HumanoidModel<?> model, ModelPart leg, double sx, Vec3 t) {
        // Distance from the hip pivot (sx, 12, 0) to the target, in pixels.
        double dx = t.x - sx, dy = t.y - 12, dz = t.z;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Only stretch when the pedal is out of reach; on a bike also shorten.
        if (len <= 12 && !(bike && len < 11.76)) return;
        // For example, length 18 gives 1.5, length 30 is clamped to 1.7, and a bike pedal at 6 is
        // clamped to 0.55.
        leg.yScale = (float) Mth.clamp(len / 12, MOST_SHORT, MOST_LONG);
        LONG.add(model);
    }

    /**
     * Only static members; no instances.
     */
    private VanillaRiderPose() {}
}
