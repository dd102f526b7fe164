/*
 * Keeps a priority-ordered list of scripted camera requests and, each frame, composes their shots
 * over the game's camera, while also applying shake, field-of-view steps, input locks and HUD
 * hiding through client event handlers. Each request's weight comes from its own CameraFade
 * measured on its chosen clock, and finished requests are pruned when the camera is placed.
 * place() fills the shared placed pose and FOV_STEPS, which the angle and field-of-view handlers
 * read later in the same frame. frameStart clears placed each frame, and logging out drops every
 * request and all derived state.
 */
package com.ixrebex.vettura.client.camera;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * The single authority over the main camera.
 *
 * <p>Continuous devices register with {@link CameraSources} and are asked once per frame.
 * Scripted shots register a {@link Request} that opens, holds and closes, each blended onto
 * the pose beneath it by its fade ({@link CameraFade}).
 */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class CameraDirector {

    /** A mount camera retargeting a living vehicle. */
    public static final int PRIORITY_MACHINE = 200;
    /** A living character's camera, or a body pose that reads with that character. */
    public static final int PRIORITY_BODY_EYE = 300;
    /** A UI being open. */
    public static final int PRIORITY_SCREEN = 400;
    /** A scripted sequence. */
    public static final int PRIORITY_CUTSCENE = 500;
    /** Death, which owns the camera last. */
    public static final int PRIORITY_DEATH = 600;

    /** Which clock a request's fade runs on. */
    public enum Clock {
        /** The simulation — freezes when the game pauses. */
        GAME,
        /** Wall time — for a pause screen, which is open precisely because the game stopped. */
        REAL;

        /**
         * REAL gives seconds from System.nanoTime, whose origin is arbitrary, so only differences
         * between readings mean anything. GAME gives game ticks plus the partial tick over 20,
         * e.g. tick 100 at partial 0.5 gives 5.025 seconds. With no level it returns 0, so a GAME
         * fade stands still.
         */
        public double now(float partialTick) {
            if (this == REAL) {
                return System.nanoTime() / 1_000_000_000.0;
            }
            ClientLevel level = Minecraft.getInstance().level;
            return level == null ? 0.0 : (level.getGameTime() + (double) partialTick) / 20.0;
        }
    }

    /** How much of the HUD survives a request. */
    public enum Hud {
        /** The default — the whole HUD. */
        NORMAL,
        /** No hands; the rest of the HUD stands. */
        NO_HANDS,
        /** No HUD at all. */
        NO_HUD;
    }

    /** A camera shot: a pose blended onto the one beneath it, by how far the request has opened. */
    @FunctionalInterface
    public interface Shot {
        /** Returns null when the shot presently has nothing to say. */
        @Nullable CameraPose pose(Camera camera, CameraPose under, float partialTick);
    }

    /** A camera offset for an entity. Returns null when it has nothing to say. */
    @FunctionalInterface
    public interface BodyOffset {
        @Nullable Vec3 offset(Entity entity);
    }

    /**
     * A lock a request can hold. Scoped to the holding request: closing it ends the lock.
     */
    public enum Lock {
        MOVE, SNEAK_ON, SNEAK_OFF, LOOK, ATTACK, USE;
    }

    /**
     * A shot's identity, priority, fade and locks. Fields are package-visible.
     */
    public static final class Request {
        final String id;
        final int priority;
        final Shot shot;
        final Clock clock;
        final CameraFade fade;
        /**
         * Starts empty; locks() adds to it, and the set absorbs duplicates.
         */
        final Set<Lock> locks = EnumSet.noneOf(Lock.class);
        Hud hud = Hud.NORMAL;

        /**
         * in and out are fade lengths in seconds on the chosen clock; the fade has not opened yet,
         * so its weight stays 0 until open() is called.
         */
        public Request(String id, int priority, Shot shot, Clock clock, double in, double out) {
            this.id = id;
            this.priority = priority;
            this.shot = shot;
            this.clock = clock;
            this.fade = new CameraFade(in, out);
        }

        /**
         * Adds to the locks already held rather than replacing them, and returns this so calls
         * chain.
         */
        public Request locks(Lock... locks) {
            this.locks.addAll(List.of(locks));
            return this;
        }

        public Request hud(Hud hud) {
            this.hud = hud;
            return this;
        }

        /** The shot's current weight, measured on its own clock. */
        public float weight(float partialTick) {
            return (float) fade.weight(clock.now(partialTick));
        }
    }

    /**
     * Kept sorted by ascending priority, with equal priorities in opening order; compose walks it
     * front to back, so the highest-priority shot blends last and has the final say.
     */
    private static final List<Request> REQUESTS = new ArrayList<>();

    /** Multiplies every shake offset. */
    public static float shakeScale = 1.0f;

    private static final CameraShake SHAKE = new CameraShake();
    /**
     * The pose place() composed this frame, read by angles() for roll; null after frameStart until
     * place() runs, or when no shot applied.
     */
    private static @Nullable CameraPose placed;
    /** FOV steps the shots have claimed: field of view and weight. */
    private static final List<double[]> FOV_STEPS = new ArrayList<>();

    private CameraDirector() {
    }

    // ---- requests ---------------------------------------------------------------------

    /** Open a shot, replacing any open request with the same id. */
    public static void open(Request request) {
        // A request replacing one with the same id resumes from that one's present weight, so the
        // camera does not snap back to weight 0 and fade in again.
        double from = 0.0;
        for (Request r : REQUESTS) {
            if (r.id.equals(request.id)) {
                from = r.fade.weight(r.clock.now(0.0f));
            }
        }
        REQUESTS.removeIf(r -> r.id.equals(request.id));
        request.fade.open(request.clock.now(0.0f), from);
        // Steps past every request of equal or lower priority, so the newest of equal priority
        // lands last: priorities [200, 300, 300, 500] with a new 300 insert at index 3.
        int at = 0;
        while (at < REQUESTS.size() && REQUESTS.get(at).priority <= request.priority) {
            at++;
        }
        REQUESTS.add(at, request);
    }

    /** Hold open no longer — the locks end now, and the shot settles over its fade. */
    public static void close(String id) {
        // The request stays in the list until prune drops it; a second close does nothing, since
        // the fade ignores a close while already closing.
        for (Request r : REQUESTS) {
            if (r.id.equals(id)) {
                r.fade.close(r.clock.now(0.0f));
            }
        }
    }

    /** Whether a request is open and not closing. */
    public static boolean holding(String id) {
        // Only the first request with the id is checked; false when it is closing or absent.
        for (Request r : REQUESTS) {
            if (r.id.equals(id)) {
                return !r.fade.closing();
            }
        }
        return false;
    }

    /** Whether a request is currently open, including one that is still settling. */
    public static boolean isOpen(String id) {
        for (Request r : REQUESTS) {
            if (r.id.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** Drop the finished requests. */
    private static void prune() {
        // A request is dropped once it is closing and its weight has reached 0, or if its fade was
        // never opened.
        REQUESTS.removeIf(r -> r.fade.finished(r.clock.now(0.0f)));
    }

    // ---- the camera -------------------------------------------------------------------

    /**
     * Place the camera for the frame and return the composed pose, or null when no shot
     * applies.
     */
    public static @Nullable CameraPose place(Camera camera, float partialTick) {
        // Clearing here too keeps a previous frame's zoom from lingering once every request is
        // gone.
        if (REQUESTS.isEmpty()) {
            FOV_STEPS.clear();
            return null;
        }
        prune();
        FOV_STEPS.clear();
        // The base is the camera's present position and angles with no roll and no field-of-view
        // claim.
        placed = compose(REQUESTS, camera, new CameraPose(
                camera.getPosition(), camera.getYRot(), camera.getXRot()), partialTick, FOV_STEPS);
        return placed;
    }

    /**
     * Compose the shots over a base pose, in request order.
     *
     * @param fovSteps receives each stepping shot's field of view and weight, for {@link #fov}
     */
    static @Nullable CameraPose compose(List<Request> requests, Camera camera, CameraPose base,
            float partialTick, List<double[]> fovSteps) {
        // Each shot sees the pose composed so far as its under pose, and the result moves toward
        // its target by its weight. Shots at weight 0 or with nothing to say are skipped and do
        // not count toward returning a pose. E.g. base yaw 0 and a shot at weight 0.5 aiming at
        // yaw 90 gives 45.
        CameraPose pose = base;
        boolean any = false;
        for (Request r : requests) {
            float w = r.weight(partialTick);
            if (w <= 0.0f) {
                continue;
            }
            CameraPose target = r.shot.pose(camera, pose, partialTick);
            if (target == null) {
                continue;
            }
            pose = CameraPose.blend(pose, target, w);
            // NaN claims no field of view, so it adds no step.
            if (!Double.isNaN(target.fov())) {
                fovSteps.add(new double[] {target.fov(), w});
            }
            any = true;
        }
        return any ? pose : null;
    }

    /**
     * The field of view after the shots have had their steps. The steps compose in request
     * order, each lerping from the value left by the ones before it.
     */
    static double fov(double game, List<double[]> steps) {
        // E.g. game 70 with steps {30, 0.5} then {50, 1}: 70 goes halfway to 30, giving 50, then
        // fully to 50, giving 50.
        double fov = game;
        for (double[] step : steps) {
            fov = Mth.lerp(step[1], fov, step[0]);
        }
        return fov;
    }

    /** The live requests. */
    static List<Request> requests() {
        // Hands out the live list, not a copy.
        return REQUESTS;
    }

    @SubscribeEvent
    public static void frameStart(RenderFrameEvent.Pre event) {
        // Without this, a frame in which place() is not called would reapply the previous frame's
        // roll.
        placed = null;
    }

    @SubscribeEvent
    public static void angles(ViewportEvent.ComputeCameraAngles event) {
        Camera camera = event.getCamera();
        float partial = (float) event.getPartialTick();
        // Shot roll is added on top of whatever roll the event already carries.
        if (placed != null && placed.roll() != 0.0f) {
            event.setRoll(event.getRoll() + placed.roll());
        }
        // The shake is rebuilt from zero each frame; every registered source adds its part,
        // independent of any open request.
        SHAKE.reset();
        for (CameraShake.Source source : CameraSources.SHAKES) {
            source.shake(camera, partial, SHAKE);
        }
        // With no shake at all, the angles are left untouched.
        if (SHAKE.pitch == 0.0 && SHAKE.yaw == 0.0 && SHAKE.roll == 0.0) {
            return;
        }
        event.setPitch((float) (event.getPitch() + SHAKE.pitch * shakeScale));
        event.setYaw((float) (event.getYaw() + SHAKE.yaw * shakeScale));
        event.setRoll((float) (event.getRoll() + SHAKE.roll * shakeScale));
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void fov(ViewportEvent.ComputeFov event) {
        // Steps apply only when the event used the configured field of view, and start from
        // whatever value earlier handlers left, since LOW priority runs after the normal ones.
        if (!event.usedConfiguredFov() || FOV_STEPS.isEmpty()) {
            return;
        }
        event.setFOV(fov(event.getFOV(), FOV_STEPS));
    }

    /**
     * The camera offset for an entity, summed across every {@link BodyOffset} source, or null
     * when none has anything to say.
     */
    public static @Nullable Vec3 bodyOffset(Entity entity) {
        // Stays null until a source answers, so null means no opinion rather than a zero offset.
        Vec3 sum = null;
        for (BodyOffset source : CameraSources.BODY_OFFSETS) {
            Vec3 o = source.offset(entity);
            if (o != null) {
                sum = sum == null ? o : sum.add(o);
            }
        }
        return sum;
    }

    // ---- input ------------------------------------------------------------------------

    /** Whether any request still holding open locks a behaviour. */
    public static boolean locked(Lock lock) {
        // Locks of a closing request no longer count, so a lock ends at close() even while the
        // shot fades out.
        for (Request r : REQUESTS) {
            if (!r.fade.closing() && r.locks.contains(lock)) {
                return true;
            }
        }
        return false;
    }

    /** Whether turning the camera is locked. */
    public static boolean lookLocked() {
        return locked(Lock.LOOK);
    }

    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent event) {
        // Only the local player's input is changed.
        if (REQUESTS.isEmpty() || event.getEntity() != Minecraft.getInstance().player) {
            return;
        }
        Input input = event.getInput();
        // Clears both the movement impulses and the key flags that produce them, and jumping.
        if (locked(Lock.MOVE)) {
            input.forwardImpulse = 0.0f;
            input.leftImpulse = 0.0f;
            input.jumping = false;
            input.right = false;
            input.left = false;
            input.down = false;
            input.up = false;
        }
        // If both sneak locks are held, SNEAK_ON wins.
        if (locked(Lock.SNEAK_ON)) {
            input.shiftKeyDown = true;
        } else if (locked(Lock.SNEAK_OFF)) {
            input.shiftKeyDown = false;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void click(InputEvent.InteractionKeyMappingTriggered event) {
        if (REQUESTS.isEmpty()) {
            return;
        }
        // Both cancels the interaction and suppresses the hand swing it would have shown.
        if (event.isAttack() && locked(Lock.ATTACK) || event.isUseItem() && locked(Lock.USE)) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    // ---- hud --------------------------------------------------------------------------

    /** The most thorough HUD any open request asks for. */
    public static Hud hud() {
        // Relies on constant order: NORMAL < NO_HANDS < NO_HUD, so the largest ordinal wins.
        // Closing requests still count until pruned.
        Hud hud = Hud.NORMAL;
        for (Request r : REQUESTS) {
            if (r.hud.ordinal() > hud.ordinal()) {
                hud = r.hud;
            }
        }
        return hud;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hands(RenderHandEvent event) {
        // Hands hide under both NO_HANDS and NO_HUD.
        if (hud() != Hud.NORMAL) {
            event.setCanceled(true);
        }
    }

    /** No block-face outline drawn over a shot. */
    @SubscribeEvent
    public static void outline(RenderHighlightEvent.Block event) {
        if (hud() != Hud.NORMAL) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void gui(RenderGuiEvent.Pre event) {
        // Only NO_HUD hides the rest of the HUD.
        if (hud() == Hud.NO_HUD) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drops every request, including their locks and HUD choices, so nothing carries into the
        // next session.
        REQUESTS.clear();
        placed = null;
        FOV_STEPS.clear();
    }
}
