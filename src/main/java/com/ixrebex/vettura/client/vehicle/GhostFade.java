/*
 * Fades a pickup truck, and anyone riding it, whenever it or the truck the local player rides is a
 * ghost, by wrapping its drawing in begin and end. with is the entry for each part: while stage is
 * collecting, between the sky and the block entities, it queues the part in WAITING; otherwise it
 * draws the part at once into own, between begin and end. begin measures the fade, finds the
 * screen rectangle, copies depth (and colour for queued ghosts) and may stamp depth; end flushes
 * and runs the closing pass. The two must pair, and they share fade, rx..rh and the kept textures.
 * drawing stops a part's own rider events from being taken over a second time.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.client.render.ShaderCompat;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleLayout;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Matrix4f;
import org.joml.Vector4f;

import static org.lwjgl.opengl.GL11C.*;
import static org.lwjgl.opengl.GL13C.*;
import static org.lwjgl.opengl.GL14C.*;
import static org.lwjgl.opengl.GL20C.*;
import static org.lwjgl.opengl.GL30C.*;
import static org.lwjgl.opengl.GL33C.*;

/**
 * <b>A ghost vehicle seen from another vehicle is faded instead of drawn whole.</b>
 *
 * <p>Before the truck draws, the depth of its rectangle on the screen is kept. Drawn at
 * once, a full-screen triangle clipped to that rectangle stamps depth 0 on the pixels a
 * 4&times;4 dither pattern drops, so the truck cannot draw there, and afterwards puts the
 * kept depth back on them. Ghosts drawn while the world is collected are kept and drawn
 * after the block entities, farthest first; for those the screen's colour is kept too and
 * laid back over the truck at the fade's alpha, together with the kept depth.</p>
 */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class GhostFade {

    /**
     * Distances between the two trucks, in the units of distanceTo, over which the fade eases from
     * NEAR_OUT to FAR_OUT.
     */
    private static final float NEAR = 6f;
    private static final float FAR = 32f;
    /**
     * The share of pixels left out: the shader stamps the dither cells whose (ORDER + 0.5) / 16 is
     * below it, so 0.70 leaves out 11 of 16 cells and 0.35 leaves out 6 of 16.
     */
    private static final float NEAR_OUT = 0.70f;
    private static final float FAR_OUT = 0.35f;

    /**
     * Values of the fragment shader's way uniform; the shader tests 0 and 2 by number, so these
     * must stay in step with it.
     */
    private static final int LEAVE_OUT = 0;
    private static final int PUT_BACK = 1;
    private static final int LAY_OVER = 2;

    /**
     * Made once by make; program stays 0 until linking succeeds, which is how begin knows it must
     * still build it.
     */
    private static int program, vao;
    /**
     * Copies of the framebuffer's depth and colour, sized to the largest viewport corner seen so
     * far and never shrunk; texel coordinates equal window coordinates, so the shader can fetch at
     * gl_FragCoord.
     */
    private static int depthTexture, colourTexture, texW, texH;
    private static int uWay, uFade, uWas, uPicture;
    /**
     * Set on any RuntimeException in begin; from then on nothing is faded or queued, and trucks
     * draw whole.
     */
    private static boolean failed;

    /**
     * True from a successful begin until end; a second begin while active ends the first.
     */
    private static boolean active;
    /**
     * Whether the current fade is a queued one: colour is kept too, and end lays it over instead
     * of putting back dithered depth.
     */
    private static boolean soft;
    /**
     * True from AFTER_SKY to AFTER_BLOCK_ENTITIES of a frame unless a shader pack or a mirror pass
     * is in use; only then does later queue parts.
     */
    private static boolean collecting;
    /**
     * Set while a part's draw callback runs; with then declines, so the render events that
     * callback fires reach the plain renderer instead of being caught again.
     */
    private static boolean drawing;
    /**
     * Parts per truck, with trucks in the order they first came; each list keeps that truck's draw
     * order.
     */
    private static final Map<PickupTruckEntity, List<Part>> WAITING = new LinkedHashMap<>();
    private record Part(com.mojang.blaze3d.vertex.PoseStack pose, MultiBufferSource buffers,
            java.util.function.BiConsumer<com.mojang.blaze3d.vertex.PoseStack, MultiBufferSource> draw) { }

    /**
     * Flushed after each part, so the part's geometry is in the framebuffer before the closing
     * pass reads or overwrites its depth.
     */
    private static final MultiBufferSource.BufferSource own =
            MultiBufferSource.immediate(new ByteBufferBuilder(65536));
    /**
     * Set by begin and read by keep and pass; the rectangle below is in window pixels.
     */
    private static float fade;
    private static int rx, ry, rw, rh;

    /**
     * The caller's buffers, flushed by end before the closing pass.
     */
    private static MultiBufferSource source;

    private GhostFade() { }

    /** Whether a ghost is being drawn between {@code begin} and {@code end}. */
    public static boolean active() {
        return active;
    }

    /** How much of this truck to fade out, seen from the truck the local player rides; 0 for none. */
    static float of(PickupTruckEntity truck) {
        // Zero unless the local player rides a truck, this is a different truck, and at least one
        // of the two is a ghost.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !(mc.player.getVehicle() instanceof PickupTruckEntity mine)
                || mine == truck
                || !(truck.ghost() || mine.ghost())) {
            return 0f;
        }
        float d = truck.distanceTo(mine);
        // Linear in the trucks' distance: at d = 19 the ratio is (19 - 6) / 26 = 0.5, giving 0.70
        // + 0.5 × (0.35 - 0.70) = 0.525; closer than 6 it stays 0.70, and beyond 32 it stays 0.35.
        return Mth.lerp(Mth.clamp((d - NEAR) / (FAR - NEAR), 0f, 1f), NEAR_OUT, FAR_OUT);
    }

    /**
     * Starts fading this truck if it needs it, unless a part is already being drawn, the
     * truck is a preview or a shadow pass is running. Returns whether it did.
     */
    static boolean begin(PickupTruckEntity truck, com.mojang.blaze3d.vertex.PoseStack pose, MultiBufferSource buffers) {
        if (failed || drawing || PickupTruckRenderer.preview || ShaderCompat.activeShadowPass()) {
            return false;
        }
        return begin(truck, pose, buffers, false);
    }

    private static boolean begin(PickupTruckEntity truck, com.mojang.blaze3d.vertex.PoseStack pose,
            MultiBufferSource buffers, boolean over) {
        float out = of(truck);
        if (out <= 0f) {
            return false;
        }
        // Only one rectangle and one set of kept textures exist, so a fade still open is closed
        // before a new one starts.
        if (active) {
            end();
        }
        // Geometry already queued in the caller's buffers is drawn now, so it is in the depth
        // about to be copied instead of being drawn later against the stamped depth.
        if (buffers instanceof MultiBufferSource.BufferSource b) {
            b.endBatch();
        }
        try {
            // Built lazily on first use; a compile or link failure throws into the catch below.
            if (program == 0) {
                make();
            }
            int[] view = new int[4];
            glGetIntegerv(GL_VIEWPORT, view);
            rectangle(truck, pose, view);
            // An empty rectangle means the box is off screen: nothing is kept or stamped, and the
            // truck draws normally.
            if (rw <= 0 || rh <= 0) {
                return false;
            }
            fade = out;
            // Set before keep, which reads it to decide whether colour is copied too.
            soft = over;
            keep(view);
            if (!soft) {
                // Depth 0 on the dithered-out pixels, so the truck cannot draw there.
                pass(LEAVE_OUT);
            }
        } catch (RuntimeException e) {
            failed = true;
            Vettura.LOGGER.error("Ghost vehicles are drawn whole", e);
            return false;
        }
        // Set only after everything above succeeded, so on an early return end has nothing to do.
        source = buffers;
        active = true;
        return true;
    }

    /** Puts back the kept depth, and for a collected ghost lays the kept screen over it. */
    static void end() {
        // Returns at once when begin declined, so callers may always call end.
        if (!active) {
            return;
        }
        if (source instanceof MultiBufferSource.BufferSource b) {
            // Everything the truck drew must be on the screen before the pass.
            b.endBatch();
        }
        active = false;
        source = null;
        pass(soft ? LAY_OVER : PUT_BACK);
    }

    /**
     * While the world is being collected, keeps a part of a fading truck to be drawn after
     * the block entities. Returns whether it did.
     */
    private static boolean later(PickupTruckEntity truck, com.mojang.blaze3d.vertex.PoseStack pose,
            MultiBufferSource buffers, java.util.function.BiConsumer<com.mojang.blaze3d.vertex.PoseStack, MultiBufferSource> draw) {
        // Queues only while collecting, never from inside a part being drawn, a preview or a
        // mirror pass, and only for trucks that would fade.
        if (failed || !collecting || drawing || PickupTruckRenderer.preview
                || VehicleMirrors.rendering() || of(truck) <= 0f) {
            return false;
        }
        // The caller's pose stack moves on after this returns, so the current pose is copied.
        com.mojang.blaze3d.vertex.PoseStack at = new com.mojang.blaze3d.vertex.PoseStack();
        // Only the top pose and normal are copied; the rest of the caller's stack is not needed to
        // draw the part.
        at.last().pose().set(pose.last().pose());
        at.last().normal().set(pose.last().normal());
        // All parts of one truck join one list, so begin and end run once per truck however many
        // parts it has.
        WAITING.computeIfAbsent(truck, t -> new java.util.ArrayList<>()).add(new Part(at, buffers, draw));
        return true;
    }

    @SubscribeEvent
    public static void stage(net.neoforged.neoforge.client.event.RenderLevelStageEvent event) {
        // At AFTER_SKY the queue starts empty for the frame, and collecting is decided for this
        // frame.
        if (event.getStage() == net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_SKY) {
            WAITING.clear();
            // Ghosts drawn from here to the block entities are kept and drawn after them.
            collecting = !failed && !ShaderCompat.shaderPackInUse() && !VehicleMirrors.rendering();
            return;
        }
        // Apart from AFTER_SKY, only AFTER_BLOCK_ENTITIES with collecting on is handled; a mirror
        // pass neither drains nor closes the queue.
        if (event.getStage()
                != net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES
                || !collecting || VehicleMirrors.rendering()) {
            return;
        }
        collecting = false;
        if (WAITING.isEmpty()) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        List<PickupTruckEntity> order = new java.util.ArrayList<>(WAITING.keySet());
        // Farthest first, so nearer ghosts are laid over farther ones.
        order.sort(java.util.Comparator.<PickupTruckEntity>comparingDouble(t -> t.distanceToSqr(camera)).reversed());
        for (PickupTruckEntity truck : order) {
            List<Part> parts = WAITING.get(truck);
            // The first part's pose decides the rectangle, and its buffers are flushed; if begin
            // declines, the parts still draw below, whole, and end returns at once.
            begin(truck, parts.get(0).pose, parts.get(0).buffers, true);
            // Set so with declines while these parts draw, letting rider events fired inside them
            // render directly.
            drawing = true;
            try {
                // Into own buffers, flushed after each part.
                for (Part part : parts) {
                    part.draw.accept(part.pose, own);
                    own.endBatch();
                }
            } finally {
                drawing = false;
                // end lays the kept colour over the truck at the fade's alpha and restores all
                // kept depth, so a queued ghost blends with the screen and leaves no depth of its
                // own in the rectangle.
                end();
            }
        }
        WAITING.clear();
    }

    /** Fades a player riding a fading truck along with it. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void playerLater(net.neoforged.neoforge.client.event.RenderPlayerEvent.Pre event) {
        var player = (net.minecraft.client.player.AbstractClientPlayer) event.getEntity();
        var renderer = event.getRenderer();
        float pt = event.getPartialTick();
        int light = event.getPackedLight();
        // The lambda calls the renderer again, which fires this event again; by then drawing is
        // set, so with declines and the player is drawn normally inside the fade.
        if (player.getVehicle() instanceof PickupTruckEntity truck
                && with(truck, event.getPoseStack(), event.getMultiBufferSource(), (pose, buffers) ->
                        renderer.render(player, Mth.lerp(pt, player.yRotO, player.getYRot()), pt,
                                pose, buffers, light))) {
            // Cancelled only when with took the draw over, so the player is not also drawn whole
            // now.
            event.setCanceled(true);
        }
    }

    /** Fades any other living rider of a fading truck along with it. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void riderLater(net.neoforged.neoforge.client.event.RenderLivingEvent.Pre<?, ?> event) {
        net.minecraft.world.entity.LivingEntity rider = event.getEntity();
        // Players are left to playerLater.
        if (rider instanceof net.minecraft.world.entity.player.Player) {
            return;
        }
        LivingEntityRenderer renderer = event.getRenderer();
        float pt = event.getPartialTick();
        int light = event.getPackedLight();
        // pt and light are captured now, so a queued draw later uses this frame's values.
        if (rider.getVehicle() instanceof PickupTruckEntity truck
                && with(truck, event.getPoseStack(), event.getMultiBufferSource(), (pose, buffers) ->
                        renderer.render(rider, Mth.lerp(pt, rider.yRotO, rider.getYRot()), pt,
                                pose, buffers, light))) {
            event.setCanceled(true);
        }
    }

    /**
     * Draws one part of a fading truck, or of a rider in it: kept for later while the world
     * is being collected, otherwise drawn at once between {@code begin} and {@code end}.
     *
     * @return whether the part was taken over, and has nothing left to do
     */
    static boolean with(PickupTruckEntity truck, com.mojang.blaze3d.vertex.PoseStack pose,
            MultiBufferSource buffers, java.util.function.BiConsumer<com.mojang.blaze3d.vertex.PoseStack, MultiBufferSource> draw) {
        // Inside a part being drawn nothing is taken over, and the caller draws as usual.
        if (drawing) {
            return false;
        }
        if (later(truck, pose, buffers, draw)) {
            return true;
        }
        if (!begin(truck, pose, buffers)) {
            return false;
        }
        // The draw gets a fresh stack holding only the current pose, so whatever it pushes or pops
        // leaves the caller's stack as it was.
        com.mojang.blaze3d.vertex.PoseStack at = new com.mojang.blaze3d.vertex.PoseStack();
        at.last().pose().set(pose.last().pose());
        at.last().normal().set(pose.last().normal());
        drawing = true;
        try {
            draw.accept(at, own);
            // On the screen before end() puts the depth back.
            own.endBatch();
        } finally {
            // Runs even if the draw throws, so the stamped depth is always put back and the
            // bracket closed.
            drawing = false;
            end();
        }
        return true;
    }

    /** The truck's box against the screen, so the pass below touches no more pixels than it must. */
    private static void rectangle(PickupTruckEntity truck,
            com.mojang.blaze3d.vertex.PoseStack pose, int[] view) {
        // Floors of 1 keep the box from collapsing when the body boxes are tiny or absent.
        float reach = 1f;
        float height = 1f;
        for (VehicleLayout.Box b : truck.layout().body) {
            // The larger of f1 and -f0, and of r1 and -r0, give the farthest extent along each
            // axis; their hypot is the farthest horizontal reach from the origin.
            reach = (float) Math.max(reach, Math.hypot(Math.max(b.f1(), -b.f0()),
                    Math.max(b.r1(), -b.r0())));
            height = (float) Math.max(height, b.y1());
        }
        // The cube's half-side is the larger of reach and height, plus 1.5: for hypot(3, 1) ≈ 3.16
        // and height 2, the half-side is about 4.66.
        reach = Math.max(reach, height) + 1.5f;
        // Takes the box from the truck's pose space into clip space.
        Matrix4f m = new Matrix4f(RenderSystem.getProjectionMatrix())
                .mul(RenderSystem.getModelViewMatrix())
                .mul(pose.last().pose());
        // Starts inverted, so the first corner sets both ends.
        float x0 = 1f, x1 = -1f, y0 = 1f, y1 = -1f;
        boolean behind = false;
        Vector4f p = new Vector4f();
        // Bit 0 picks the x sign, bit 1 y and bit 2 z, giving all eight corners; the loop stops
        // once a corner is behind.
        for (int i = 0; i < 8 && !behind; i++) {
            m.transform(p.set((i & 1) == 0 ? -reach : reach, (i & 2) == 0 ? -reach : reach, (i & 4) == 0 ? -reach : reach, 1f));
            // Dividing by a small or negative w would fling the corner across the screen.
            if (p.w < 0.05f) {
                // A corner is at or behind the camera: use the whole screen.
                behind = true;
                continue;
            }
            x0 = Math.min(x0, p.x / p.w);
            x1 = Math.max(x1, p.x / p.w);
            y0 = Math.min(y0, p.y / p.w);
            y1 = Math.max(y1, p.y / p.w);
        }
        if (behind) {
            x0 = y0 = -1f;
            x1 = y1 = 1f;
        }
        // Maps NDC -1..1 to viewport pixels, rounded outward: x0 = -0.5 on a 1920-wide view gives
        // ax = floor(0.25 × 1920) = 480.
        int ax = (int) Math.floor((Mth.clamp(x0, -1f, 1f) + 1f) / 2f * view[2]);
        int bx = (int) Math.ceil((Mth.clamp(x1, -1f, 1f) + 1f) / 2f * view[2]);
        int ay = (int) Math.floor((Mth.clamp(y0, -1f, 1f) + 1f) / 2f * view[3]);
        int by = (int) Math.ceil((Mth.clamp(y1, -1f, 1f) + 1f) / 2f * view[3]);
        // Offset by the viewport origin into window coordinates, as glScissor and
        // glCopyTexSubImage2D expect; if both edges clamp to the same side, the width or height is
        // 0.
        rx = view[0] + ax;
        ry = view[1] + ay;
        rw = bx - ax;
        rh = by - ay;
    }

    /**
     * Keeps the rectangle's depth, and for a collected ghost its colour too, out of the
     * framebuffer being drawn to, before the truck draws.
     */
    private static void keep(int[] view) {
        // These bindings are changed below and are put back at the end.
        int bound = glGetInteger(GL_TEXTURE_BINDING_2D);
        int read = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
        // The textures must reach the viewport's far corner, because copies land at window
        // coordinates.
        int w = view[0] + view[2];
        int h = view[1] + view[3];
        if (depthTexture == 0) {
            depthTexture = glGenTextures();
            colourTexture = glGenTextures();
        }
        // Both textures regrow together; their old contents are lost, which is harmless because
        // every begin copies afresh.
        if (w > texW || h > texH) {
            texW = Math.max(w, texW);
            texH = Math.max(h, texH);
            for (int i = 0; i < 2; i++) {
                glBindTexture(GL_TEXTURE_2D, i == 0 ? depthTexture : colourTexture);
                if (i == 0) {
                    // A depth format makes glCopyTexSubImage2D copy depth, not colour, from the
                    // read framebuffer.
                    glTexImage2D(GL_TEXTURE_2D, 0, GL_DEPTH_COMPONENT32F, texW, texH, 0,
                            GL_DEPTH_COMPONENT, GL_FLOAT, (ByteBuffer) null);
                } else {
                    glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, texW, texH, 0, GL_RGBA, GL_UNSIGNED_BYTE, (ByteBuffer) null);
                }
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
                if (i == 0) {
                    // Fetched as a plain depth value, not compared.
                    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_COMPARE_MODE, GL_NONE);
                }
            }
        }
        // Copy out of the framebuffer being drawn to, whatever is bound for reading.
        glBindFramebuffer(GL_READ_FRAMEBUFFER, glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING));
        // Colour is copied only for a queued ghost; depth is always copied.
        for (int i = 0; i < (soft ? 2 : 1); i++) {
            glBindTexture(GL_TEXTURE_2D, i == 0 ? depthTexture : colourTexture);
            // The same offset in texture and framebuffer, so the texel at (x, y) holds the pixel
            // at (x, y).
            glCopyTexSubImage2D(GL_TEXTURE_2D, 0, rx, ry, rx, ry, rw, rh);
        }
        glBindFramebuffer(GL_READ_FRAMEBUFFER, read);
        glBindTexture(GL_TEXTURE_2D, bound);
    }

    /**
     * Runs the full-screen triangle over the rectangle: {@code LEAVE_OUT} stamps depth 0 on
     * the dithered-out pixels, {@code PUT_BACK} puts their kept depth back, and
     * {@code LAY_OVER} puts back all kept depth and blends the kept colour over at the fade's
     * alpha.
     */
    private static void pass(int way) {
        int wasProgram = glGetInteger(GL_CURRENT_PROGRAM);
        int wasVao = glGetInteger(GL_VERTEX_ARRAY_BINDING);
        int wasUnit = glGetInteger(GL_ACTIVE_TEXTURE);
        int func = glGetInteger(GL_DEPTH_FUNC);
        int[] bound = new int[2];
        int[] sampler = new int[2];
        // Every bit of state it touches is put back afterwards.
        boolean test = glIsEnabled(GL_DEPTH_TEST);
        boolean write = glGetBoolean(GL_DEPTH_WRITEMASK);
        boolean cull = glIsEnabled(GL_CULL_FACE);
        boolean cut = glIsEnabled(GL_SCISSOR_TEST);
        boolean blend = glIsEnabled(GL_BLEND);
        int srcC = glGetInteger(GL_BLEND_SRC_RGB);
        int dstC = glGetInteger(GL_BLEND_DST_RGB);
        int srcA = glGetInteger(GL_BLEND_SRC_ALPHA);
        int dstA = glGetInteger(GL_BLEND_DST_ALPHA);
        int[] box = new int[4];
        int[] mask = new int[4];
        glGetIntegerv(GL_SCISSOR_BOX, box);
        glGetIntegerv(GL_COLOR_WRITEMASK, mask);

        // The scissor confines the full-screen triangle to the rectangle.
        glEnable(GL_SCISSOR_TEST);
        glScissor(rx, ry, rw, rh);
        glEnable(GL_DEPTH_TEST);
        // ALWAYS, with depth writes on, makes gl_FragDepth land whatever depth is already there.
        glDepthFunc(GL_ALWAYS);
        glDepthMask(true);
        // Colour is written only when laying over.
        boolean over = way == LAY_OVER;
        // Alpha is never written, so the framebuffer keeps its alpha even when laying over.
        glColorMask(over, over, over, false);
        if (over) {
            // The kept screen over the truck at the fade's alpha.
            glEnable(GL_BLEND);
            // Colour becomes fade × kept + (1 - fade) × current: at fade 0.525 the kept screen
            // gives a little over half of each pixel.
            glBlendFuncSeparate(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ZERO);
        }
        // Keeps the triangle from being culled, whatever its winding.
        glDisable(GL_CULL_FACE);
        for (int i = 0; i < 2; i++) {
            glActiveTexture(GL_TEXTURE0 + i);
            bound[i] = glGetInteger(GL_TEXTURE_BINDING_2D);
            sampler[i] = glGetInteger(GL_SAMPLER_BINDING);
            glBindTexture(GL_TEXTURE_2D, i == 0 ? depthTexture : colourTexture);
            // Sampler 0 removes any sampler object, so the textures' own nearest, no-compare
            // settings apply.
            glBindSampler(i, 0);
        }

        glUseProgram(program);
        glUniform1i(uWas, 0);
        glUniform1i(uPicture, 1);
        glUniform1i(uWay, way);
        glUniform1f(uFade, fade);

        glBindVertexArray(vao);
        // Three vertices with no attributes; the vertex shader places them from gl_VertexID.
        glDrawArrays(GL_TRIANGLES, 0, 3);

        glBindVertexArray(wasVao);
        glUseProgram(wasProgram);
        for (int i = 0; i < 2; i++) {
            glActiveTexture(GL_TEXTURE0 + i);
            glBindTexture(GL_TEXTURE_2D, bound[i]);
            glBindSampler(i, sampler[i]);
        }
        glActiveTexture(wasUnit);
        if (cull) {
            glEnable(GL_CULL_FACE);
        }
        // Blend state is put back only when it was changed.
        if (over) {
            glBlendFuncSeparate(srcC, dstC, srcA, dstA);
            if (!blend) {
                glDisable(GL_BLEND);
            }
        }
        glColorMask(mask[0] != 0, mask[1] != 0, mask[2] != 0, mask[3] != 0);
        glDepthMask(write);
        glDepthFunc(func);
        if (!test) {
            glDisable(GL_DEPTH_TEST);
        }
        glScissor(box[0], box[1], box[2], box[3]);
        if (!cut) {
            glDisable(GL_SCISSOR_TEST);
        }
    }

    private static void make() {
        // The triangle (-1,-1), (3,-1), (-1,3) covers the whole clip square with one primitive.
        int vertex = shader(GL_VERTEX_SHADER, """
                #version 150
                void main() {
                    gl_Position = vec4(gl_VertexID == 1 ? 3.0 : -1.0, gl_VertexID == 2 ? 3.0 : -1.0, 0.0, 1.0);
                }
                """);
        // A pixel's cell is ORDER[(x & 3) + 4 × (y & 3)]; at (5, 2) that is index 9, value 11, and
        // 11.5 / 16 ≈ 0.72 is not below 0.70, so the pixel is discarded and the truck still draws
        // there. Way 0 writes depth 0, ways 1 and 2 write the kept depth, and only way 2 writes
        // colour.
        int fragment = shader(GL_FRAGMENT_SHADER, """
                #version 150
                uniform sampler2D was;
                uniform sampler2D picture;
                uniform int way;
                uniform float fade;
                out vec4 colour;
                const float ORDER[16] = float[16](0.0, 8.0, 2.0, 10.0, 12.0, 4.0, 14.0, 6.0, 3.0, 11.0, 1.0, 9.0, 15.0, 7.0, 13.0, 5.0);
                void main() {
                    ivec2 p = ivec2(gl_FragCoord.xy);
                    if (way != 2 && (ORDER[(p.x & 3) + 4 * (p.y & 3)] + 0.5) / 16.0 >= fade) discard;
                    gl_FragDepth = way == 0 ? 0.0 : texelFetch(was, p, 0).r;
                    colour = way == 2 ? vec4(texelFetch(picture, p, 0).rgb, fade) : vec4(0.0);
                }
                """);
        int made = glCreateProgram();
        glAttachShader(made, vertex);
        glAttachShader(made, fragment);
        glLinkProgram(made);
        // Flagged for deletion once linked; the program keeps working without them.
        glDeleteShader(vertex);
        glDeleteShader(fragment);
        // Carries the link log and is caught by begin, which sets failed.
        if (glGetProgrami(made, GL_LINK_STATUS) == GL_FALSE) {
            throw new IllegalStateException(glGetProgramInfoLog(made));
        }
        uWas = glGetUniformLocation(made, "was");
        uPicture = glGetUniformLocation(made, "picture");
        uWay = glGetUniformLocation(made, "way");
        uFade = glGetUniformLocation(made, "fade");
        // An empty vertex array, bound for the attribute-less draw.
        vao = glGenVertexArrays();
        // Stored last, so program stays 0 if anything above throws.
        program = made;
    }

    private static int shader(int type, String text) {
        int id = glCreateShader(type);
        glShaderSource(id, text);
        glCompileShader(id);
        if (glGetShaderi(id, GL_COMPILE_STATUS) == GL_FALSE) {
            // Caught by begin like a link failure, which turns fading off.
            throw new IllegalStateException(glGetShaderInfoLog(id));
        }
        return id;
    }
}
