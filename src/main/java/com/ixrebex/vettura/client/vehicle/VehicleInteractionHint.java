/*
 * Draws one interaction prompt just after the crosshair layer, placed at a world point projected
 * onto the screen. captureCamera stores the view and projection matrices and the camera position
 * during level rendering. render then picks a prompt: the get-out prompt just after sitting down,
 * a rider's cab prompt, the aimed truck's offer, or a loose part to pick up. It remembers the
 * prompt with its anchor and keys and eases fade towards shown or hidden. The last prompt is kept
 * after it stops applying, so it fades out in place; project turns its anchor into GUI
 * coordinates, falling back to the screen centre.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.client.radio.RadioWheel;
import com.ixrebex.vettura.client.ui.HintStyle;
import com.ixrebex.vettura.client.ui.HudLayout;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehiclePartEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** Prompt near the crosshair for what interacting with the aimed truck or part would do. */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class VehicleInteractionHint {

    /// captured each frame so a world position can be projected onto the screen
    private static final org.joml.Matrix4f VIEW = new org.joml.Matrix4f();
    private static final org.joml.Matrix4f PROJECTION = new org.joml.Matrix4f();
    /**
     * project subtracts this from world points before applying VIEW.
     */
    private static Vec3 camera = Vec3.ZERO;

    /**
     * nanoTime of the previous render call; the gap since then sets the fade step.
     */
    private static long last;

    /** nanoTime at which the player sat down in a truck; 0 while not seated. */
    private static long seatedAt;

    /** How long after sitting down the get-out prompt is shown. */
    private static final long SEATED_PROMPT_NANOS = 4_000_000_000L;

    /**
     * Prompt opacity from 0 to 1; set straight to 0 whenever prompts are blocked, so a blocked
     * prompt vanishes without fading.
     */
    private static float fade;

    /**
     * Last prompt text, kept after it stops applying so it can fade out; null until the first
     * prompt appears.
     */
    private static net.minecraft.network.chat.Component label;
    /**
     * World point the prompt is drawn at; null means the crosshair.
     */
    private static Vec3 anchor;
    /** The keys drawn with the current prompt, worked out when the prompt changes. */
    private static java.util.List<com.ixrebex.vettura.client.ui.KeyHint> keys = java.util.List.of();

    @net.neoforged.bus.api.SubscribeEvent
    public static void captureCamera(net.neoforged.neoforge.client.event.RenderLevelStageEvent event) {
        // Only the AFTER_SKY stage is captured, so the matrices are stored once per frame from
        // that frame's view.
        if (event.getStage() != net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_SKY) return;
        VIEW.set(event.getPoseStack().last().pose());
        PROJECTION.set(event.getProjectionMatrix());
        camera = event.getCamera().getPosition();
    }

    /** Draws the prompt after the crosshair layer, fading it in and out. */
    @SubscribeEvent
    public static void render(net.neoforged.neoforge.client.event.RenderGuiLayerEvent.Post event) {
        if (!event.getName().equals(VanillaGuiLayers.CROSSHAIR)) return;

        var mc = Minecraft.getInstance();
        long now = System.nanoTime();
        // Elapsed seconds, capped at 0.2, divided by 0.15, so a full fade takes about 0.15 s; a 16
        // ms frame gives 0.016 / 0.15 ≈ 0.107, and a long stall, or the first call with last at 0,
        // gives at most 1.33.
        float step = Math.min(0.2f, (now - last) / 1_000_000_000f) / 0.15f;
        last = now;

        // A null player short-circuits this chain before the held item is read.
        boolean blocked = mc.player == null || mc.level == null || mc.screen != null || mc.options.hideGui
                || VehicleActionWheel.open()
                || RadioWheel.open()
                || HudLayout.promptsHidden()
                // no prompt while holding a repair kit
                || mc.player.getMainHandItem().getItem() instanceof com.ixrebex.vettura.vehicle.RepairKitItem;
        // Replay Mod's camera player gets no prompt either.
        if (blocked || mc.player.getClass().getName().startsWith("com.replaymod")) { fade = 0; return; }

        net.minecraft.network.chat.Component l = null;
        Vec3 a = null;

        // Just seated in first person: show how to get out, for a few seconds.
        boolean seated = seatedPrompt(mc);
        boolean first = mc.options.getCameraType().isFirstPerson();
        if (seated && first) {
            l = net.minecraft.network.chat.Component.translatable("hint.vettura.pickup_t15.get_out");
        } else if (mc.player.getVehicle() instanceof PickupTruckEntity truck) {
            // In a truck: only the cab prompts rider() allows.
            Target prompt = rider(mc, truck);
            if (prompt != null) {
                l = prompt.label();
                a = prompt.anchor();
            }
        } else {
            // On foot: the aimed truck's action, or else a loose part that can be picked up.
            PickupTruckEntity aimed = VehicleAim.aimed(mc);
            PickupTruckEntity.Offer offer;
            // offer is assigned inside the condition, so it is only read when a truck is aimed.
            if (aimed != null && (offer = aimed.actionFor(mc.player)) != null) {
                l = net.minecraft.network.chat.Component.translatable(offer.key());
                a = offer.anchor();
            } else if (!mc.player.isSpectator() && mc.hitResult instanceof EntityHitResult hit
                    && hit.getEntity() instanceof VehiclePartEntity part && !part.type().isEmpty()) {
                l = net.minecraft.network.chat.Component.translatable("hint.vettura.part.pick_up");
                // A loose part is anchored at the centre of its bounding box.
                a = part.getBoundingBox().getCenter();
            }
        }
        if (l != null) {
            // Keep the last prompt so it can fade out after it stops applying.
            label = l;
            anchor = a;
            // Keys are worked out again from the stored label on every frame that a prompt
            // applies.
            keys = keysFor(mc, label);
        }

        // Moves by step towards 1 while a prompt applies and towards 0 otherwise, clamped to the
        // range 0 to 1.
        fade = Math.max(0, Math.min(1, fade + (l != null ? step : -step)));
        // Below 0.03 nothing is drawn, which cuts off the last sliver of a fade-out.
        if (fade <= 0.03f || label == null) return;

        int w = Minecraft.getInstance().getWindow().getGuiScaledWidth();
        int h = Minecraft.getInstance().getWindow().getGuiScaledHeight();

        // Draw at the anchor's screen position, or at the crosshair when there is none
        // or it is behind the camera.
        float[] at = anchor == null ? null : project(anchor, w, h);
        // Half the scaled window size stands in for the crosshair position.
        HintStyle.draw(event.getGuiGraphics(), keys, label,
                at == null ? w / 2 : Math.round(at[0]),
                at == null ? h / 2 : Math.round(at[1]), w, fade);
    }

    private record Target(net.minecraft.network.chat.Component label, Vec3 anchor) {}

    /** The prompt for a rider: only in first person below the configured cab prompt speed,
     *  and only for doors, compartments, the key and the wheel. */
    private static Target rider(Minecraft mc, PickupTruckEntity truck) {
        // Speed times 3.6 is compared with the configured cab prompt speed; at exactly that value
        // the prompt is still shown.
        if (mc.options.getCameraType().isFirstPerson()
                && !(truck.speed() * 3.6 > com.ixrebex.vettura.VetturaClientConfig.cabPromptSpeed())) {
            com.ixrebex.vettura.vehicle.PickupTruckEntity.Offer offer = truck.actionFor(mc.player);
            if (offer == null) return null;
            com.ixrebex.vettura.vehicle.PickupTruckEntity.Action a = offer.action();
            boolean shown = a == com.ixrebex.vettura.vehicle.PickupTruckEntity.Action.CLOSE_DOOR
                    || a == com.ixrebex.vettura.vehicle.PickupTruckEntity.Action.OPEN_DOOR
                    || offer.compartment() != null
                    || a == com.ixrebex.vettura.vehicle.PickupTruckEntity.Action.TAKE_KEY
                    || a == com.ixrebex.vettura.vehicle.PickupTruckEntity.Action.PUT_KEY_IN
                    || a == com.ixrebex.vettura.vehicle.PickupTruckEntity.Action.NO_KEY
                    || a == com.ixrebex.vettura.vehicle.PickupTruckEntity.Action.GRIP_WHEEL;
            // Offers for any other action give no prompt while riding.
            return shown ? new Target(net.minecraft.network.chat.Component.translatable(a.key()), offer.anchor()) : null;
        }
        return null;
    }

    /** Whether the player sat down in a truck less than {@link #SEATED_PROMPT_NANOS} ago. */
    private static boolean seatedPrompt(Minecraft mc) {
        // Leaving the truck resets seatedAt, so every new seating restarts the four-second window.
        if (!(mc.player.getVehicle() instanceof PickupTruckEntity)) {
            seatedAt = 0;
            return false;
        }
        long now = System.nanoTime();
        // The first frame spent seated starts the clock, since 0 marks not seated.
        if (seatedAt == 0) seatedAt = now;
        return now - seatedAt < SEATED_PROMPT_NANOS;
    }

    /** The keys that answer this prompt: Use by default. */
    private static java.util.List<com.ixrebex.vettura.client.ui.KeyHint> keysFor(Minecraft mc,
                                                                                   net.minecraft.network.chat.Component label) {
        // Prompts are told apart by the ending of their translation key; a label that is not
        // translatable gets an empty key and falls through to Use.
        String key = label.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents t
                ? t.getKey() : "";
        com.ixrebex.vettura.client.ui.KeyHint use = com.ixrebex.vettura.client.ui.KeyHint.of(mc.options.keyUse);
        // The get-out prompt shows the sneak key instead of Use.
        if (key.endsWith(".pickup_t15.get_out")) return java.util.List.of(com.ixrebex.vettura.client.ui.KeyHint.of(mc.options.keyShift));
        // closing a door while sneaking shows Shift together with Use
        if (key.endsWith(".pickup_t15.close_door") && mc.player.isShiftKeyDown()) {
            return java.util.List.of(com.ixrebex.vettura.client.ui.KeyHint.of(mc.options.keyShift), use);
        }
        // no key to press here
        if (key.endsWith(".pickup_t15.no_key")) return java.util.List.of();
        return java.util.List.of(use);
    }

    /** Projects a world position to GUI-scaled screen coordinates; null if behind the camera. */
    private static float[] project(Vec3 world, int width, int height) {
        // Offset from the camera first, so large world coordinates keep their precision as floats.
        org.joml.Vector4f v = new org.joml.Vector4f(
                (float) (world.x - camera.x),
                (float) (world.y - camera.y),
                (float) (world.z - camera.z), 1f);
        // Offset, then view space, then clip space; the resulting w is positive for points in
        // front of the camera.
        VIEW.transform(v);
        PROJECTION.transform(v);
        // A w at or below 0.05 puts the point behind or too close to the camera plane, where
        // dividing by w would flip or blow up the position.
        if (v.w <= 0.05f) return null;
        // Normalised coordinates are mapped to GUI pixels, with y flipped because screen y grows
        // downwards; x/w of 0 lands at width / 2, and y/w of 1 lands at the top edge.
        return new float[]{(v.x / v.w * 0.5f + 0.5f) * width, (0.5f - v.y / v.w * 0.5f) * height};
    }

    private VehicleInteractionHint() {}
}
