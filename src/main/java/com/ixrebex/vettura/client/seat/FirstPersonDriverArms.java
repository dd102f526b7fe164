/*
 * In first person while riding a SeatedRiderHost, redraws the player's own torso, legs and, when
 * needed, arms into the world after entities, using the renderer's PlayerModel. stage fills the
 * shared VanillaRiderPose scale, tilt, recline and kneesOut fields and reads its per-limb targets
 * and weights. It then draws the torso leaned back by how far the rider is seated, each leg bent
 * as a thigh and shin, and the arms shifted toward their targets by reach. Every model field it
 * changes is restored before returning. hand cancels the vanilla hand in the matching cases, and
 * legs and the public leg are reused by RiderLegs.
 */
package com.ixrebex.vettura.client.seat;

import com.ixrebex.vettura.client.render.ShaderCompat;
import com.ixrebex.vettura.client.vehicle.VehicleRiderScale;
import com.ixrebex.vettura.client.vehicle.VehicleSilly;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.seat.GetInMove;
import com.ixrebex.vettura.vehicle.seat.RiderSeat;
import com.ixrebex.vettura.vehicle.seat.SeatedRiderHost;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Draws the seated player's own torso, legs and reaching arms in first person, and hides the vanilla hand while
 *  the rider is moving in or out of a seat or the driver holds or reaches for something. */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class FirstPersonDriverArms {

    /** Width and depth scale of the arms while drawn here. */
    private static final float ARM_THICKNESS = 0.7f;
    /** Shoulder-to-hand distance, in model pixels, that needs no shoulder shift. */
    private static final double ARM_REACH = 8.0;
    /** Cap, in blocks, on how far {@link #reach} slides the shoulder toward its target. */
    private static final double SHOULDER_MOVE_MAX = 0.2;
    /** The same cap for single-track vehicles. */
    private static final double SHOULDER_MOVE_BIKE = 0.6;
    /** Leg boxes baked once by {@link #legs}. */
    private static ModelPart[] legParts;
    /** Length of one leg box in pixels. */
    private static final double HALF = 6.0;
    /** Most a leg half may be stretched, as a multiple of {@link #HALF}. */
    private static final double MOST_STRETCH = 2.6;
    /** Fallback foot target for passengers without one: sideways, down and forward of the hip, in pixels. */
    private static final double PASSENGER_FOOT_X = 2.4;
    private static final double PASSENGER_FOOT_DOWN = 8.5;
    private static final double PASSENGER_FOOT_AHEAD = 7.5;
    /** How far the torso is moved back and tipped back once fully seated. */
    private static final float BODY_BACK = 4.5f;
    private static final float BODY_LEAN = 0.3f; // ~17 degrees

    /** Moves an arm and its sleeve toward {@code target}: the shoulder slides by the distance past
     *  {@link #ARM_REACH}, capped at {@code most} blocks at the given render scale, and sideways by {@code centreX}
     *  so the hand lines up with the target. {@code weight} blends the move in. */
    private static void reach(ModelPart arm, ModelPart sleeve, Vec3 target, float weight, float scale, double most, float centreX) {
        // A missing target or zero weight leaves the pivot where setupAnim put it.
        if (target == null || weight <= 0) return;
        // Weights above 1 count as a full move.
        float w = Math.min(weight, 1.0f);
        double dx = target.x - arm.x, dy = target.y - arm.y, dz = target.z - arm.z;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 0.001) return; // already at the target
        // off is the sideways offset centreX, thinned by ARM_THICKNESS and turned by the arm's
        // current rotation; subtracting it lines the arm's centre, not its edge, up with the
        // target.
        Vector3f off = new Quaternionf().rotationZYX(arm.zRot, arm.yRot, arm.xRot)
                .transform(new Vector3f(centreX * ARM_THICKNESS, 0, 0));
        // Blocks become pixels (16 per block) divided by the render scale, floored at 0.1, so the
        // cap stays the same size in the world; e.g. most 0.2 at scale 0.73 gives about 4.38
        // pixels.
        double cap = most * 16.0 / Math.max(scale, 0.1);
        // k scales the shoulder-to-target vector: with len 12, cap 4.38 and w 1 the shoulder moves
        // 4 pixels toward the target (k = 4/12); a target nearer than ARM_REACH gives a negative k
        // and pushes the shoulder away.
        double k = Mth.clamp(len - ARM_REACH, -cap, cap) * w / len;
        // Arm and sleeve move by the same amount so the sleeve layer stays on the arm.
        for (ModelPart p : new ModelPart[] { arm, sleeve }) {
            p.x += (float) (dx * k - off.x * w);
            p.y += (float) (dy * k - off.y * w);
            p.z += (float) (dz * k - off.z * w);
        }
    }

    /** Eight leg boxes baked once against the 64x64 skin: 0-1 the right thigh and shin, 2-3 the left ones, 4-7 the
     *  same for the trouser layer. */
    static ModelPart[] legs() {
        // Built once on first use and then shared by every leg draw, so each call overwrites the
        // boxes' position, rotation and scale.
        if (legParts == null) {
            MeshDefinition mesh = new MeshDefinition();
            // Texture offsets for each box; boxes 4-7 are inflated by 0.25 as the outer layer.
            // Every box runs 6 pixels along +Y from its pivot, which is HALF, so point can stretch
            // it by len / HALF.
            int[][] at = { { 0, 16 }, { 0, 22 }, { 16, 48 }, { 16, 54 }, { 0, 32 }, { 0, 38 }, { 0, 48 }, { 0, 54 } };
            for (int i = 0; i < at.length; i++) {
                mesh.getRoot().addOrReplaceChild("leg" + i, CubeListBuilder.create()
                                .texOffs(at[i][0], at[i][1])
                                .addBox(-2, 0, -2, 4, 6, 4, new CubeDeformation(i >= 4 ? 0.25f : 0)),
                        PartPose.ZERO);
            }
            ModelPart root = LayerDefinition.create(mesh, 64, 64).bakeRoot();
            ModelPart[] made = new ModelPart[at.length];
            for (int i = 0; i < made.length; i++) made[i] = root.getChild("leg" + i);
            legParts = made;
        }
        return legParts;
    }

    /** Draws one leg bent toward {@code foot}, the knee pushed along the current recline and spread, or the model's
     *  straight leg and its layer when there is no foot target. */
    private static void leg(PoseStack pose, VertexConsumer out, int light, ModelPart[] parts, int first,
            double hipX, double hipY, double hipZ, Vec3 foot, ModelPart whole, ModelPart wholeLayer) {
        // Without a foot target the model's own leg and pants are drawn as setupAnim posed them.
        if (foot == null) {
            whole.render(pose, out, light, OverlayTexture.NO_OVERLAY);
            wholeLayer.render(pose, out, light, OverlayTexture.NO_OVERLAY);
            return;
        }
        double lie = VanillaRiderPose.recline, spread = VanillaRiderPose.kneesOut;
        // The bend vector goes out to the hip's side (signum(hipX), so the right hip at -1.9 bends
        // toward -X) by spread, and along the recline otherwise. With lie 0 and spread 0 it is (0,
        // -1, 0), toward the hip, which for a foot straight below lies along the leg and falls
        // back to a forward bend.
        leg(pose, out, light, OverlayTexture.NO_OVERLAY, parts, first, hipX, hipY, hipZ, foot,
                Math.signum(hipX) * Math.sin(spread), -Math.cos(lie) * Math.cos(spread), -Math.sin(lie) * Math.cos(spread), true);
    }

    /** Draws a leg as a thigh and a shin box from the hip to {@code foot}, the knee pushed out along the part of
     *  {@code (wx, wy, wz)} across the leg. With {@code trousers} the outer layer pair is drawn too. */
    static void leg(PoseStack pose, VertexConsumer out, int light, int overlay, ModelPart[] parts, int first,
            double hipX, double hipY, double hipZ, Vec3 foot, double wx, double wy, double wz, boolean trousers) {
        double hx = hipX, hy = hipY, hz = hipZ;
        double dx = foot.x - hx, dy = foot.y - hy, dz = foot.z - hz;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist < 0.001) return; // foot in the hip: nothing to bend
        // Each segment is 8% longer than half the hip-to-foot distance, at least HALF and at most
        // HALF * MOST_STRETCH = 15.6 pixels; e.g. dist 10 gives half = max(6, 5.4) = 6.
        double half = Math.min(HALF * MOST_STRETCH, Math.max(HALF, dist / 2.0 * 1.08));
        // rise is the knee's distance from the midpoint, with half as the hypotenuse: for half 6
        // and dist 10 it is sqrt(36 - 25), about 3.32. A foot farther than 31.2 gives 0, a
        // straight leg.
        double rise = Math.sqrt(Math.max(0, half * half - dist * dist / 4.0));
        double ux = dx / dist, uy = dy / dist, uz = dz / dist;
        // Removing the component of the bend vector along the leg leaves the sideways direction
        // the knee is pushed in.
        double along = wx * ux + wy * uy + wz * uz;
        double nx = wx - along * ux, ny = wy - along * uy, nz = wz - along * uz;
        double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (nl < 0.001) { // bend direction lies along the leg: bend forward instead
            nx = 0; ny = 0; nz = -1;
            nl = 1;
        }
        // The knee sits at the hip-foot midpoint, pushed rise pixels along the normalised sideways
        // direction.
        double kx = hx + dx / 2.0 + nx / nl * rise, ky = hy + dy / 2.0 + ny / nl * rise, kz = hz + dz / 2.0 + nz / nl * rise;
        // The trouser pass uses the same knee and feet with the boxes four slots further on.
        for (int layer = 0; layer < (trousers ? 2 : 1); layer++) {
            // point stretches each box to the actual hip-to-knee and knee-to-foot lengths, so the
            // foot is reached even when half was clamped.
            point(parts[first + layer * 4], hx, hy, hz, kx - hx, ky - hy, kz - hz);
            point(parts[first + 1 + layer * 4], kx, ky, kz, foot.x - kx, foot.y - ky, foot.z - kz);
            parts[first + layer * 4].render(pose, out, light, overlay);
            parts[first + 1 + layer * 4].render(pose, out, light, overlay);
        }
    }

    /** Places {@code part} at {@code (x, y, z)}, turns its +Y toward {@code (dx, dy, dz)} and stretches it to that
     *  length. */
    private static void point(ModelPart part, double x, double y, double z, double dx, double dy, double dz) {
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // With a near-zero length the part is moved but keeps the rotation and scale it had from
        // its previous use.
        part.setPos((float) x, (float) y, (float) z);
        if (len < 0.001) return;
        // Shortest rotation taking the box's +Y axis onto the requested direction.
        Quaternionf q = new Quaternionf().rotationTo(0, 1, 0, (float) (dx / len), (float) (dy / len), (float) (dz / len));
        Matrix3f m = new Matrix3f().set(q);
        // The rotation is read back as Euler angles, yRot from asin and xRot and zRot from atan2;
        // the clamp keeps asin defined when rounding pushes the entry past ±1.
        part.yRot = (float) Math.asin(Mth.clamp(-m.m02, -1, 1));
        part.xRot = (float) Math.atan2(m.m12, m.m22);
        part.zRot = (float) Math.atan2(m.m01, m.m00);
        // The box is HALF pixels long, so a length of 9 gives yScale 1.5.
        part.yScale = (float) (len / HALF);
    }

    /**
     * Sets width and depth of both arms and sleeves; stage thins them to ARM_THICKNESS and sets
     * them back to 1.0 afterwards.
     */
    private static void thickness(PlayerModel<AbstractClientPlayer> model, float scale) {
        for (ModelPart part : new ModelPart[]{ model.rightArm, model.rightSleeve, model.leftArm, model.leftSleeve }) {
            part.xScale = scale;
            part.zScale = scale;
        }
    }

    @SubscribeEvent
    public static void stage(RenderLevelStageEvent event) {
        // Only the after-entities stage draws, once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.getInstance();
        // Only when the camera is the local player itself.
        if (!(mc.getCameraEntity() instanceof AbstractClientPlayer player) || player != mc.player) return;
        if (!mc.options.getCameraType().isFirstPerson()) return;
        // Skipped whenever ShaderCompat reports a shadow pass.
        if (ShaderCompat.activeShadowPass()) return;
        if (!(player.getVehicle() instanceof SeatedRiderHost host)) return;
        int index = host.riderSeatIndex(player);
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // A negative index means the player has no seat on this host.
        RiderSeat seat = index < 0 ? null : host.riderSeat(index, pt);
        if (seat == null) return;
        // Only pickup trucks report a get-in or get-out move; null means the rider is settled.
        GetInMove.Moment move = player.getVehicle() instanceof PickupTruckEntity t ? t.riderMove(player, pt) : null;
        // arms are drawn while getting in or out, or while the seat holds or reaches
        boolean arms = move != null || seat.hold() > 0.02f || seat.reach() > 0.02f;
        // sat runs from the move's seated amount up to 1 when settled, and scales the torso shift
        // and lean below.
        float sat = move == null ? 1.0f : (float) move.seated();
        if (!(mc.getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer)) return;
        PlayerModel<AbstractClientPlayer> model = renderer.getModel();
        // Flags that change setupAnim's pose are set for a seated adult, not attacking or
        // crouching.
        model.attackTime = 0;
        model.crouching = false;
        model.riding = true;
        model.young = false;

        Quaternionf tilt = new Quaternionf();
        // Trucks supply the scale and fill tilt; other hosts use the fixed scale and the identity
        // tilt.
        float s = player.getVehicle() instanceof PickupTruckEntity truck
                ? VehicleRiderScale.frame(truck, player, pt, tilt) : 0.73272413f;
        // The public leg reads recline and kneesOut from these shared fields.
        VanillaRiderPose.scale = s;
        VanillaRiderPose.tilt.set(tilt);
        VanillaRiderPose.recline = player.getVehicle() instanceof PickupTruckEntity lying ? VehicleRiderScale.recline(lying, player, pt) : 0;
        VanillaRiderPose.kneesOut = player.getVehicle() instanceof PickupTruckEntity astride ? VehicleRiderScale.kneesOut(astride, player) : 0;
        float bodyYaw = Mth.rotLerp(pt, player.yBodyRotO, player.yBodyRot);
        float headYaw = Mth.rotLerp(pt, player.yHeadRotO, player.yHeadRot) - bodyYaw;
        // Zero limb swing keeps the walk cycle off the arms and legs.
        model.setupAnim(player, 0, 0, player.tickCount + pt, headYaw, Mth.lerp(pt, player.xRotO, player.getXRot()));

        Vec3 cam = event.getCamera().getPosition();
        Vec3 at = PickupTruckEntity.renderPosition(player, pt);
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Stage geometry is relative to the camera, hence the subtraction.
        pose.translate(at.x - cam.x, at.y - cam.y, at.z - cam.z);
        if (player.getVehicle() instanceof PickupTruckEntity silly && VehicleSilly.applies(silly))
            VehicleSilly.about(pose, silly, at, pt);
        // tilt and scale about the eye
        float eye = player.getEyeHeight();
        // Tilting and scaling about the eye keep the eye where the camera is.
        pose.translate(0, eye, 0);
        pose.mulPose(tilt);
        pose.scale(s, s, s);
        pose.translate(0, -eye, 0);
        // Repeats the player renderer's own transform: face the body yaw, flip into model space
        // and drop 1.501 blocks.
        pose.mulPose(Axis.YP.rotationDegrees(180 - bodyYaw));
        pose.scale(-1, -1, 1);
        pose.translate(0, -1.5 - 0.001, 0); // the player renderer's own setup

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(renderer.getTextureLocation(player)));
        // Light is sampled at the eye position.
        int light = LevelRenderer.getLightColor(player.level(), BlockPos.containing(player.getEyePosition(pt)));
        thickness(model, ARM_THICKNESS);
        // arm pivots are restored afterwards: the model belongs to the renderer
        ModelPart[] parts = { model.leftArm, model.leftSleeve, model.rightArm, model.rightSleeve };
        // Three pivot coordinates per part, saved because reach moves them.
        float[] pivots = new float[parts.length * 3];
        for (int i = 0; i < parts.length; i++) {
            pivots[i * 3] = parts[i].x;
            pivots[i * 3 + 1] = parts[i].y;
            pivots[i * 3 + 2] = parts[i].z;
        }
        // the torso, moved and leaned back by how far the rider is seated
        float back = BODY_BACK * sat, lean = BODY_LEAN * sat;
        // Saved because the torso and jacket belong to the renderer and are restored right after
        // drawing.
        float bodyZ = model.body.z, jacketZ = model.jacket.z, bodyX = model.body.xRot, jacketX = model.jacket.xRot;
        model.body.z += back;
        model.jacket.z += back;
        model.body.xRot -= lean;
        model.jacket.xRot -= lean;
        model.body.render(pose, out, light, OverlayTexture.NO_OVERLAY);
        model.jacket.render(pose, out, light, OverlayTexture.NO_OVERLAY);
        model.body.z = bodyZ;
        model.jacket.z = jacketZ;
        model.body.xRot = bodyX;
        model.jacket.xRot = jacketX;
        // the legs, hung from the leaned torso's hips
        double hipY = 12.0 * Math.cos(lean), hipZ = back - 12.0 * Math.sin(lean);
        ModelPart[] legs = legs();
        // Target slots 2 and 3 are the left and right feet; 0 and 1 are the arms.
        Vec3 footR = VanillaRiderPose.target[3];
        Vec3 footL = VanillaRiderPose.target[2];
        // Settled passengers without a foot target get one 2.4 pixels out, 8.5 below and 7.5 ahead
        // of the hip; drivers without one keep straight legs.
        if (move == null && seat.kind() != RiderSeat.Kind.DRIVER) {
            if (footR == null) footR = new Vec3(-PASSENGER_FOOT_X, hipY + PASSENGER_FOOT_DOWN, hipZ - PASSENGER_FOOT_AHEAD);
            if (footL == null) footL = new Vec3(PASSENGER_FOOT_X, hipY + PASSENGER_FOOT_DOWN, hipZ - PASSENGER_FOOT_AHEAD);
        }
        // Boxes 0-1 (and 4-5 for trousers) form the right leg, 2-3 (and 6-7) the left.
        leg(pose, out, light, legs, 0, -1.9, hipY, hipZ, footR, model.rightLeg, model.rightPants);
        leg(pose, out, light, legs, 2, 1.9, hipY, hipZ, footL, model.leftLeg, model.leftPants);
        if (arms) {
            // Single-track vehicles let the shoulder move up to 0.6 blocks instead of 0.2.
            double most = player.getVehicle() instanceof PickupTruckEntity bike
                    && bike.spec().singleTrack ? SHOULDER_MOVE_BIKE : SHOULDER_MOVE_MAX;
            // slim arms sit closer to the body
            float centre = "slim".equals(player.getSkin().model().id()) ? 0.5f : 1.0f;
            reach(model.leftArm, model.leftSleeve, VanillaRiderPose.target[0], VanillaRiderPose.weight[0], s, most, centre);
            reach(model.rightArm, model.rightSleeve, VanillaRiderPose.target[1], VanillaRiderPose.weight[1], s, most, -centre);
            model.rightArm.render(pose, out, light, OverlayTexture.NO_OVERLAY);
            model.rightSleeve.render(pose, out, light, OverlayTexture.NO_OVERLAY);
            model.leftArm.render(pose, out, light, OverlayTexture.NO_OVERLAY);
            model.leftSleeve.render(pose, out, light, OverlayTexture.NO_OVERLAY);
        }

        // Thickness and pivots go back before the renderer uses the model again; thickness returns
        // to 1.0, not to any earlier value.
        thickness(model, 1.0f);
        for (int i = 0; i < parts.length; i++) {
            parts[i].x = pivots[i * 3];
            parts[i].y = pivots[i * 3 + 1];
            parts[i].z = pivots[i * 3 + 2];
        }
        // Flushes this render type's buffer so the parts are drawn now, before the pose is popped.
        buffers.endBatch(RenderType.entityCutoutNoCull(renderer.getTextureLocation(player)));
        pose.popPose();
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Only riders of a SeatedRiderHost are affected.
        if (mc.player == null || !(mc.player.getVehicle() instanceof SeatedRiderHost host)) return;
        int index = host.riderSeatIndex(mc.player);
        // The seat may be null; getting in or out still hides the hand.
        RiderSeat seat = index < 0 ? null : host.riderSeat(index, event.getPartialTick());
        boolean mounting = mc.player.getVehicle() instanceof PickupTruckEntity t
                && t.riderMove(mc.player, event.getPartialTick()) != null;
        // the vanilla hand is hidden while getting in or out, and while the driver holds or reaches
        if (mounting || (seat != null && seat.kind() == RiderSeat.Kind.DRIVER
                && (seat.hold() > 0.02f || seat.reach() > 0.02f))) event.setCanceled(true);
    }

    private FirstPersonDriverArms() {}
}
