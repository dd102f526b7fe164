/*
 * Takes over clicks, scroll-wheel input and key bindings while the road planner is in the main
 * hand, and routes each input to one mode in a fixed priority: an active RoadEdit first, then
 * template capture, then marker painting, then normal road planning. The static latches attacked
 * and used let one press act only once; the click handler sets them and the client tick clears
 * them when the key is released. A line-brush drag is started in the click handler and finished by
 * the tick once use is released. Settings changed here are written to the held ItemStack on the
 * client and also sent to the server as RoadPackets, so both sides hold the same value.
 */
package com.ixrebex.vettura.client.road;

import com.ixrebex.vettura.client.ui.KeyHint;
import com.ixrebex.vettura.network.VetturaNetwork;
import com.ixrebex.vettura.registry.VetturaItems;
import com.ixrebex.vettura.road.RoadMarker;
import com.ixrebex.vettura.road.RoadPackets;
import com.ixrebex.vettura.road.RoadPieces;
import com.ixrebex.vettura.road.RoadPlannerItem;
import com.ixrebex.vettura.road.RoadSurvey;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** Client input for the road planner: clicks, scrolling and key bindings while it is held. */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class RoadPlannerInput {

    // Modifier key for the planner's alternate actions.
    public static final KeyMapping MODIFIER = new KeyMapping("key.vettura.road_modifier",
            RoadTemplateCapture.HOLDING, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_ALT,
            "key.categories.vettura");

    // Toggles snapping on the held planner.
    public static final KeyMapping SNAP = new KeyMapping("key.vettura.road_snap",
            RoadTemplateCapture.HOLDING, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_X,
            "key.categories.vettura");

    /** A modifier state that is correct even in conflicts. */
    static boolean modifier() {
        // Checks the mapping first. If a conflicting binding on the same key leaves isDown false,
        // it falls back to polling the window for the physical key.
        if (MODIFIER.isDown()) return true;
        InputConstants.Key key = MODIFIER.getKey();
        // Only keyboard keys with a positive code are polled, so a mouse-button binding or an
        // unbound key with a non-positive code gives false here.
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() > 0
                && InputConstants.isKeyDown(Minecraft.getInstance().getWindow().getWindow(), key.getValue());
    }

    private static boolean attacked; // an attack was handled; cleared once the key is released
    private static boolean used; // a use was handled; cleared once the key is released
    private static long erased; // game time of the last erase, to drop attack triggers that follow too soon

    // Start of a line-brush drag; dragAt is null when no drag is running.
    private static BlockPos dragPos;
    @Nullable private static Vec3 dragAt;

    /**
     * A null result means no line drag is running.
     */
    @Nullable
    public static Vec3 dragStart() {
        return dragAt;
    }

    /** End of a line drag: the looked-at block hit, or the drag start when no block is in reach. */
    public static Vec3 dragEnd(Minecraft mc, float partial) {
        // The pick uses a 24-block reach and the partial tick, so it follows the interpolated
        // view. Releasing while looking at the sky gives an end equal to the start.
        return mc.player.pick(24, partial, false) instanceof BlockHitResult b
                && b.getType() == HitResult.Type.BLOCK ? b.getLocation() : dragAt;
    }

    private RoadPlannerInput() {}

    private static boolean holding(Minecraft mc) {
        // Only the main hand counts; a planner held in the off hand leaves all input to vanilla.
        return mc.player != null && mc.player.getMainHandItem().is(VetturaItems.ROAD_PLANNER.get());
    }

    /** Takes over attack, use and pick clicks while the planner is held. */
    @SubscribeEvent
    public static void click(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        if (!holding(mc)) return;
        // Claims attack and use always, but claims pick-block only while an edit is active or a
        // capture box exists, so ordinary pick-block keeps working otherwise.
        if (!(event.isAttack() || event.isUseItem()
                || event.isPickBlock() && (RoadEdit.active() || RoadTemplateCapture.box != null))) return;
        // Using the item on an entity is left to vanilla.
        if (event.isUseItem() && (Object) mc.hitResult instanceof EntityHitResult) return;
        // Cancelling stops vanilla from breaking or placing, and switching off the automatic swing
        // means the hand swings only where a branch below swings it after acting.
        event.setCanceled(true);
        event.setSwingHand(false);

        // Takes the target from RoadPlannerPreview.look so that clicks act on the same block the
        // preview shows; hit is null when no block is targeted.
        BlockHitResult hit = RoadPlannerPreview.look(mc, 1f) instanceof BlockHitResult b
                && b.getType() == HitResult.Type.BLOCK ? b : null;
        if (RoadEdit.active()) {
            // An active edit takes every click.
            if (event.isUseItem()) {
                // Held-key repeats of use are ignored until tick() sees the use key released and
                // clears the latch.
                if (used) return;
                used = true;
                RoadEdit.use(mc);
            } else if (event.isAttack()) {
                if (attacked) return;
                attacked = true;
                RoadEdit.attack(mc);
            } else RoadEdit.pick(mc);
            return;
        }
        // In template capture, use passes the looked-at block (or null), attack leaves capture,
        // and pick turns.
        if (RoadTemplateCapture.active) {
            if (event.isUseItem()) {
                if (used) return;
                used = true;
                RoadTemplateCapture.use(mc, hit != null ? hit.getBlockPos() : null);
            } else if (event.isAttack()) {
                if (attacked) return;
                attacked = true;
                // When attack() returns false, the capture-off message is shown.
                if (!RoadTemplateCapture.attack()) mc.gui.setOverlayMessage(
                        Component.translatable("message.vettura.road.template_capture_off"), false);
            } else RoadTemplateCapture.turn(mc);
            return;
        }
        if (RoadMarker.painting(mc.player.getMainHandItem())) {
            // Marker mode: attack erases, use paints; pick is ignored.
            if (event.isPickBlock()) return;
            // Falls back to game time 0 when no level is loaded.
            long now = mc.level != null ? mc.level.getGameTime() : 0;
            // Drop attack triggers that repeat within three ticks of the last erase.
            if (event.isAttack() && now - erased < 3) return;
            // Example: an erase at game time 100 makes triggers at 101 and 102 return early, while
            // one at 103 erases again and stores 103.
            if (event.isAttack()) {
                erased = now;
            } else {
                if (used) return;
                used = true;
                // A line brush starts a drag that is finished on release in tick().
                if (RoadMarker.brush(mc.player.getMainHandItem()).line()) {
                    // A drag begins only when a block is hit within 24 blocks. Either way the
                    // method returns, so a line brush never paints on click; painting waits for
                    // the release in tick().
                    if (mc.player.pick(24, 1f, false) instanceof BlockHitResult near
                            && near.getType() == HitResult.Type.BLOCK) {
                        dragPos = near.getBlockPos();
                        dragAt = near.getLocation();
                    }
                    return;
                }
            }
            // The final flag of Paint is true for an erase and false for a paint.
            if (mc.player.pick(24, 1f, false) instanceof BlockHitResult b
                    && b.getType() == HitResult.Type.BLOCK) {
                VetturaNetwork.toServer(new RoadPackets.Paint(b.getBlockPos(), b.getLocation(),
                        mc.player.getYRot(), event.isAttack()));
                mc.player.swing(InteractionHand.MAIN_HAND);
            }
            return;
        }
        // Use in planning mode checks, in order: a modifier rebuild of the looked-at road, opening
        // a looked-at bend, then a plain placement at the hit block.
        if (event.isUseItem()) {
            if (used) return;
            used = true;
            // Modifier with no start point rebuilds the looked-at road.
            if (modifier() && RoadPlannerItem.start(mc.player.getMainHandItem()) == null
                    && RoadPlannerPreview.piece) {
                // With an empty chain, nothing is rebuilt and only the rebuild_old message is
                // shown.
                if (!RoadPlannerPreview.chain.isEmpty()) {
                    RoadEdit.beginRebuild(mc, RoadPlannerPreview.chain);
                    mc.player.swing(InteractionHand.MAIN_HAND);
                } else {
                    mc.gui.setOverlayMessage(Component.translatable("message.vettura.road.rebuild_old"), false);
                }
                return;
            }
            // Looking at a bend opens it for editing.
            if (RoadPlannerPreview.current instanceof RoadPlannerItem.Bend b) {
                RoadEdit.begin(mc, b);
                mc.player.swing(InteractionHand.MAIN_HAND);
                return;
            }
            if (hit != null) {
                // The packet carries the clicked face, the exact hit point, a facing derived from
                // the player's yaw, and whether the modifier is down.
                VetturaNetwork.toServer(new RoadPackets.Use(hit.getBlockPos(), hit.getDirection(),
                        hit.getLocation(),
                        RoadSurvey.facing(mc.player.getYRot()), modifier()));
                mc.player.swing(InteractionHand.MAIN_HAND);
            }
            // Runs whether or not a packet was sent, including when nothing was hit.
            RoadPlannerPreview.askAgain();
            return;
        }
        // The attack path shares the latch with the branches above, so one held attack acts once.
        if (attacked) return;
        attacked = true;
        // Modifier undoes; otherwise cancel the start point or remove the road under the cursor.
        if (modifier()) {
            VetturaNetwork.toServer(new RoadPackets.Undo());
        } else if (RoadPlannerItem.start(mc.player.getMainHandItem()) != null) {
            // Clears the start on the local stack and tells the server, so both sides drop the
            // start point together.
            RoadPlannerItem.setStart(mc.player.getMainHandItem(), null);
            VetturaNetwork.toServer(new RoadPackets.Cancel());
        } else if (hit != null) {
            // Removal targets the ground block that RoadSurvey finds below the hit, or the hit
            // block itself when none is found.
            BlockHitResult ground = RoadSurvey.ground(mc.level, hit);
            VetturaNetwork.toServer(new RoadPackets.Remove(
                    ground != null ? ground.getBlockPos() : hit.getBlockPos()));
        }
        RoadPlannerPreview.askAgain();
    }

    /** Releases the click latches, finishes line drags and handles the planner's key bindings. */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Releasing attack re-arms the attack latch for the next press.
        if (!mc.options.keyAttack.isDown()) attacked = false;
        if (dragAt != null) {
            ItemStack held = mc.player != null ? mc.player.getMainHandItem() : ItemStack.EMPTY;
            // Drop the drag if the marker is no longer held or a screen is open.
            if (!held.is(VetturaItems.ROAD_PLANNER.get()) || !RoadMarker.painting(held)
                    || mc.screen != null) dragAt = null;
            // Paint the line once use is released.
            else if (!mc.options.keyUse.isDown()) {
                // The end is sampled at release with partial tick 1, and the packet carries both
                // the start and the end.
                Vec3 end = dragEnd(mc, 1);
                VetturaNetwork.toServer(new RoadPackets.Paint(dragPos, dragAt, mc.player.getYRot(), false, end));
                mc.player.swing(InteractionHand.MAIN_HAND);
                dragAt = null;
            }
        }
        if (!mc.options.keyUse.isDown()) used = false;
        // Draining with while consumes every queued press; presses made while the planner is not
        // held or a screen is open are thrown away, not kept for later.
        while (RoadTemplateCapture.KEY.consumeClick()) {
            if (holding(mc) && mc.screen == null) RoadTabs.open(mc);
        }
        while (SNAP.consumeClick()) {
            if (holding(mc) && mc.screen == null) {
                // Snap is stored on the stack, so it flips from the stack's current value and is
                // mirrored to the server before the preview is recounted.
                boolean on = !RoadPlannerItem.snap(mc.player.getMainHandItem());
                RoadPlannerItem.setSnap(mc.player.getMainHandItem(), on);
                VetturaNetwork.toServer(new RoadPackets.Snap(on));
                RoadPlannerPreview.countAgain();
                mc.gui.setOverlayMessage(Component.translatable(on ? "message.vettura.road.snap_on"
                        : "message.vettura.road.snap_off"), false);
            }
        }
        // Putting the planner away ends template capture.
        if (RoadTemplateCapture.active && !holding(mc)) RoadTemplateCapture.cancel();
        RoadEdit.tick(mc);
        // Confirm goes to an active edit first; otherwise it takes the capture box, but only while
        // a box exists and grabbed is negative.
        while (RoadEdit.CONFIRM.consumeClick()) {
            if (mc.screen != null) continue;
            if (RoadEdit.active()) RoadEdit.confirm(mc);
            else if (RoadTemplateCapture.active && RoadTemplateCapture.box != null
                    && RoadTemplateCapture.grabbed < 0) RoadTemplateCapture.take(mc);
        }
    }

    /** With the modifier held, scrolling adjusts the active edit, a road's widen target, the slope run or the width. */
    @SubscribeEvent
    public static void scroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // A zero vertical delta is ignored, so horizontal-only scrolling passes through.
        if (mc.screen != null || !holding(mc) || event.getScrollDeltaY() == 0) return;
        // In marker mode the wheel is left to vanilla.
        if (RoadMarker.painting(mc.player.getMainHandItem())) return;
        if (RoadEdit.active()) {
            if (!modifier()) return;
            // Only the sign of the delta is kept: a delta of 3.0 steps by 1, and -0.5 steps by -1.
            RoadEdit.scroll(mc, event.getScrollDeltaY() > 0 ? 1 : -1);
            event.setCanceled(true);
            KeyHint.scrolled();
            return;
        }
        // Without the modifier the event is not cancelled, so vanilla hotbar scrolling still
        // happens.
        if (!modifier()) return;
        ItemStack stack = mc.player.getMainHandItem();
        int dir = event.getScrollDeltaY() > 0 ? 1 : -1;
        RoadPlannerItem.Target now = RoadPlannerPreview.current;
        List<RoadPieces.Link> chain = RoadPlannerPreview.chain;
        // Widening applies when no slope is targeted, no start point is set, and a road chain is
        // under the cursor; a slope target goes to the run instead.
        if (!(now instanceof RoadPlannerItem.Slope) && RoadPlannerItem.start(stack) == null && !chain.isEmpty()) {
            // Widen the looked-at road, starting from its current start width.
            long id = chain.get(0).id();
            Integer to = RoadPlannerItem.widenTo(stack, id);
            // Starts from the stored widen target for this road, or else from the first link's
            // start width. Example: with no stored target and a start width of 5, scrolling down
            // gives 4. The result is clamped to 1..64.
            int w = Math.max(1, Math.min(64, (to != null ? to : chain.get(0).leg().startWidth()) + dir));
            RoadPlannerItem.setWidenTo(stack, id, w);
            VetturaNetwork.toServer(new RoadPackets.WidenTo(id, w));
            mc.gui.setOverlayMessage(Component.translatable("message.vettura.road.widen_width", w), false);
        } else if (now instanceof RoadPlannerItem.Slope) {
            // The run is clamped to 2..8, so scrolling up at 8 stays at 8 and still shows the
            // message.
            int run = Math.max(2, Math.min(8, RoadPlannerItem.run(stack) + dir));
            RoadPlannerItem.setRun(stack, run);
            VetturaNetwork.toServer(new RoadPackets.Run(run));
            mc.gui.setOverlayMessage(Component.translatable("message.vettura.road.run", run), false);
        } else if (widthApplies(stack, now)) {
            int w = Math.max(1, Math.min(64, RoadPlannerItem.width(stack) + dir));
            RoadPlannerItem.setWidth(stack, w);
            VetturaNetwork.toServer(new RoadPackets.Width(w));
            mc.gui.setOverlayMessage(Component.translatable("message.vettura.road.width", w), false);
        } else if (RoadPlannerItem.template(stack) != null) {
            // A template sets its own width.
            mc.gui.setOverlayMessage(Component.translatable("message.vettura.road.template_width"), false);
        } else return;
        // Reached only by a branch that handled the scroll; the final else returns earlier,
        // leaving the event to vanilla.
        event.setCanceled(true);
        KeyHint.scrolled();
    }

    /** Whether scrolling changes the brush width used by the next placement. */
    static boolean widthApplies(ItemStack stack, RoadPlannerItem.Target now) {
        if (RoadPlannerItem.template(stack) != null) return false; // a template brings its own width
        // With a start point set, the width applies only when startFree holds for that start.
        if (RoadPlannerItem.start(stack) != null) return RoadPlannerItem.startFree(stack);
        // With no start point, the width applies while looking at a free Start or at a NeedBlock
        // target.
        return now instanceof RoadPlannerItem.Start s && s.free()
                || now instanceof RoadPlannerItem.NeedBlock;
    }
}
