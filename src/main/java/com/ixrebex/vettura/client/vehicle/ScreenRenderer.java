/*
 * Draws each of a vehicle type's screens onto its authored surface, once per frame, in the truck's
 * model space. draw updates a per-truck Clock of event times and g-loads, builds a canvas matrix
 * for every screen and sends each element through element, which recurses through nested layers
 * and hands off to path, camera, text, quad and vertex. Drawing state lives in static fields (lit,
 * alpha, reveal, order, lingering, greetMs). draw sets them per screen and resets them at the end,
 * and element saves and restores them around layers, so these calls must stay nested inside one
 * draw call on one thread. Readings turns signal names into numbers, 0..1 shares, text and lamp
 * states.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.client.render.VehicleTexture;
import com.ixrebex.vettura.client.render.VertexNormals;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleHooks;
import com.ixrebex.vettura.vehicle.VehicleLayout;
import com.ixrebex.vettura.vehicle.VehicleScreens;
import com.ixrebex.vettura.vehicle.VehicleType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws a vehicle type's screens: an optional background and layered
 * elements (needles, paths, cells, text, pictures, cameras) driven by the
 * truck's live readings.
 */
final class ScreenRenderer {
    private ScreenRenderer() {
    }

    /**
     * Plain texture for untextured shapes (needles, cells, the black camera panel, colour-only
     * path markers), tinted through the vertex colour.
     */
    private static final ResourceLocation WHITE =
            Vettura.id("textures/misc/white.png");

    /** Offset of the canvas off the authored surface, along its normal. */
    private static final float LIFT = 0.0015F;

    /**
     * Light value given to live screens in place of the world light passed to draw.
     */
    private static final int FULL = 15728880;
    /**
     * Light used by vertex and by vanilla text; draw sets it per screen and puts it back to FULL
     * when done.
     */
    private static int lit = FULL;

    /** Current layer opacity and reveal, set while drawing nested layers. */
    private static float alpha = 1;
    private static float reveal = 1;
    /**
     * Depth step counter, reset to 0 per screen and raised once per drawn non-layer element, so
     * later elements sit slightly nearer along the canvas normal.
     */
    private static int order = 0;
    private static final float ORDER_LIFT = 0.03F;
    /**
     * True while the current screen plays its sleep animation; Readings.lamp("sleeping") reads it.
     */
    private static boolean lingering = false;
    /**
     * Length of the current screen's wake greeting in ms, used by Clock.since to hold back
     * "start".
     */
    private static long greetMs = 0;

    /** Per screen: the end of its longest "wake" animation, in ms. */
    private static final Map<VehicleScreens.Screen, Long> GREETINGS =
            new WeakHashMap<>();

    /**
     * Computed once per screen and cached. For each element it walks the chain of nested layers
     * and, for layers animated from "wake", takes the largest key time from the alpha and reveal
     * tracks, whose times sit at even indices. Example: alpha {0,0, 1.5,1} gives 1.5 s, cached as
     * 1500.
     */
    private static long greeting(VehicleScreens.Screen s) {
        return GREETINGS.computeIfAbsent(s, k -> {
            float end = 0;
            for (var e : k.elements())
                for (var x = e; x instanceof VehicleScreens.Layer l; x = l.inner()) {
                    if (l.anim() == null || !l.anim().since().equals("wake")) continue;
                    for (var t : new float[][]{l.anim().alpha(), l.anim().reveal()})
                        if (t != null)
                            for (int i = 0; i < t.length; i += 2) end = Math.max(end, t[i]);
                }
            return (long) (end * 1000);
        });
    }

    /** Dev overrides: seconds since each event, by event name. */
    public static Map<String, Float> devSince = null;

    /**
     * Per-truck event times (real milliseconds) for the screen animations,
     * and the g-load estimates.
     */
    private static final class Clock {
        boolean awake, running;
        /**
         * Event times in ms from Util.getMillis; 0 means the event has not happened, which since
         * reports as 86400 s. last is the time of the previous g-load sample.
         */
        long wake, sleep, start, stop, last;
        /** Last speed (m/s) and yaw, for the g-load estimates. */
        float speed, yaw;
        /** Filtered g-loads (0.25 s time constant). */
        double gLong, gLat;

        /**
         * Seeded with the current state so that a new clock records no transition, and all event
         * times start at 0.
         */
        Clock(boolean awake, boolean running) {
            this.awake = awake;
            this.running = running;
        }

        /**
         * Records electrics and engine transitions first, then updates the g-load estimates from
         * speed and yaw change since the last sample.
         */
        void update(PickupTruckEntity truck, float pt, long now, boolean electricsOn,
                    boolean engineOn) {
            if (electricsOn != awake) {
                if (electricsOn) wake = now; else sleep = now;
                awake = electricsOn;
            }
            if (engineOn != running) {
                if (engineOn) start = now; else stop = now;
                running = engineOn;
            }
            // Speedometer reads km/h; divided by 3.6 for m/s.
            float v = truck.speedometer(pt) / 3.6F;
            float h = truck.getViewYRot(pt);
            double dt = (now - last) / 1000.0;
            // Only integrates with a previous sample and a gap between 1 ms and 0.5 s; longer gaps
            // leave the filtered values unchanged.
            if (last != 0 && dt > 0.001 && dt < 0.5) {
                // Yaw rate in rad/s; wrapDegrees keeps the step within -180..180, so going from
                // 179 to -179 counts as 2 degrees.
                double turn = Math.toRadians(
                        Mth.wrapDegrees(h - yaw)) / dt;
                // Exponential smoothing factor; with dt 0.05 s, k = 1 - e^-0.2 ≈ 0.18 of the gap
                // is closed.
                double k = 1 - Math.exp(-dt / 0.25);
                gLong += ((v - speed) / dt / 9.81 - gLong) * k;
                // Lateral load is speed times yaw rate; 20 m/s at 0.5 rad/s aims at 10 / 9.81 ≈
                // 1.02 g.
                gLat += (v * turn / 9.81 - gLat) * k;
            }
            // Samples closer than 1 ms are dropped so dt never nears zero; after a gap over 0.5 s
            // the sample is still taken, so the next frame resumes integrating.
            if (last == 0 || dt > 0.001) {
                speed = v; yaw = h; last = now;
            }
        }

        /**
         * Seconds since the named event; can be negative for "start" while the greeting still
         * runs.
         */
        float since(String event, long now) {
            if (devSince != null && devSince.containsKey(event)) {
                float v = devSince.get(event);
                // "start" never lies before the end of the wake greeting
                if (event.equals("start") && devSince.containsKey("wake"))
                    v = Math.min(v, devSince.get("wake") - greetMs / 1000f);
                return v;
            }
            long t = switch (event) {
                // "start" counts from the end of the wake greeting at the earliest
                case "start" -> start == 0 ? 0
                        : Math.max(start, wake + greetMs);
                case "stop" -> stop;
                case "sleep" -> sleep;
                default -> wake;
            };
            // Events that never happened read as a full day ago, so their animations sit at their
            // final state.
            return t == 0 ? 86400 : (now - t) / 1000f;
        }
    }

    private static final Map<PickupTruckEntity, Clock> CLOCKS =
            new WeakHashMap<>();

    /** GPU textures for every image a type shows. */
    static void ensureTextures(VehicleType type) {
        for (VehicleScreens.Font f : type.fonts.values()) VehicleTexture.ensure(f.image());
        for (VehicleScreens.Screen s : type.screens) {
            if (s.background() != null) VehicleTexture.ensure(s.background());
            for (var e : s.elements()) {
                var x = e;
                while (x instanceof VehicleScreens.Layer l) x = l.inner();
                if (x instanceof VehicleScreens.Picture p) VehicleTexture.ensure(p.image());
                else if (x instanceof VehicleScreens.Path p && p.image() != null)
                    VehicleTexture.ensure(p.image());
                // Camera elements draw a live picture, not a file
            }
        }
    }

    static void draw(PickupTruckEntity truck, PoseStack pose,
                     MultiBufferSource buffers, float pt, int light) {
        VehicleType type = truck.vehicleType();
        long now = Util.getMillis();
        boolean on = truck.electricsOn();
        boolean driver = truck.getControllingPassenger() != null;
        boolean running = truck.engineRunning();
        // screens that wake for a driver switch on without the electrics
        boolean wakes = false;
        for (var s : type.screens) wakes |= s.wakeDriver();
        // This combined state drives the truck-wide wake and sleep events in the clock.
        boolean awakeAny = on || (wakes && driver);

        Clock clock = CLOCKS.computeIfAbsent(truck,
                t -> new Clock(awakeAny, running));
        clock.update(truck, pt, now, awakeAny, running);
        Readings r = new Readings(truck, pt, clock, now);

        // Steering wheel point from the layout; the default target the screen normals face, and
        // the pivot for screens on the wheel.
        Vector3f toDriver = new Vector3f((float) type.layout.wheelX, (float) type.layout.wheelY,
                (float) type.layout.wheelZ);

        // dev: a "sleep" override holds the lingering view
        boolean devSleep = devSince != null && devSince.containsKey("sleep");
        for (var s : type.screens) {
            // a screen is awake when powered, or by the driver if it wakes for one;
            // after that it may linger for its sleep animation
            boolean awake = (on || (s.wakeDriver() && driver)) && !devSleep;
            // With a dev sleep override every screen with a linger time lingers; otherwise an
            // asleep screen lingers for linger seconds after the truck-wide sleep event, e.g.
            // linger 2 means 2000 ms.
            lingering = devSleep ? s.linger() > 0
                    : !awake && s.linger() > 0 && clock.sleep != 0
                    && now - clock.sleep < s.linger() * 1000f;
            greetMs = greeting(s);
            // Asleep, non-lingering screens are skipped unless analog; analog ones still draw
            // needles and unconditional pictures under world light.
            if (!awake && !lingering && !s.analog()) continue;
            boolean live = awake || lingering;
            lit = live ? FULL : light;

            // Surface frame; the normal is flipped to face the driver.
            Vector3f tl = new Vector3f(s.tl());
            // One canvas unit across the width and height, so element coordinates are in authored
            // units with the origin at tl and y growing toward bl.
            Vector3f ax = new Vector3f(s.tr()).sub(tl).div(s.width());
            Vector3f ay = new Vector3f(s.bl()).sub(tl).div(s.height());
            Vector3f n = new Vector3f(ax).cross(ay).normalize();
            Vector3f faces = toDriver;
            if (s.onWheel() && type.layout.seats.length > 0) {
                // screens on the wheel face the first seat
                VehicleLayout.Seat sn = type.layout.seats[0];
                faces = new Vector3f((float) sn.r(),
                        (float) (sn.cushion() + 0.65), (float) (-sn.f()));
            }
            // Flips the normal when it points away from the target, so the lift and depth steps
            // move toward the viewer.
            if (n.dot(new Vector3f(faces).sub(tl)) < 0) n.negate();
            Vector3f o = new Vector3f(n).mul(LIFT).add(tl);
            // JOML takes this column by column, so the canvas maps (x, y, z) to o + x*ax + y*ay +
            // z*n.
            Matrix4f canvas = new Matrix4f(
                    ax.x, ax.y, ax.z, 0,
                    ay.x, ay.y, ay.z, 0,
                    n.x, n.y, n.z, 0,
                    o.x, o.y, o.z, 1);
            Matrix4f m = new Matrix4f(pose.last().pose());
            // Normal matrix, rotated along with the wheel so lighting normals follow the turned
            // screen.
            var mTrans = pose.last().normal();
            // a screen on the wheel turns with it around the column
            if (s.onWheel()) {
                var turn = new Quaternionf()
                        .rotationAxis(truck.wheelTurn(pt), 0, (float) type.layout.columnY,
                                (float) type.layout.columnZ);
                // Rotates about the column axis through the wheel point: move the pivot to the
                // origin, turn, move back.
                m.translate(toDriver).rotate(turn).translate(-toDriver.x, -toDriver.y, -toDriver.z);
                mTrans = new Matrix3f(mTrans).rotate(turn);
            }
            // Canvas is applied last, after the pose and the wheel turn.
            m.mul(canvas);

            // Starts depth steps fresh for each screen; the background below uses step 0.
            order = 0;
            // background under the elements, never on a lingering screen
            if (s.background() != null && !lingering)
                quad(buffers.getBuffer(RenderType.entityTranslucent(s.background())),
                        m, mTrans, 0, 0, s.width(), s.height(), 0, 0, 1, 1, 0xFFFFFF, 0);

            for (var e : s.elements()) {
                // A lingering screen draws only top-level layers; bare elements are always
                // skipped.
                if (lingering) {
                    // only layers animated on "sleep" or shown while sleeping
                    if (e instanceof VehicleScreens.Layer l
                            && (l.anim() != null && l.anim().since().equals("sleep")
                            || "sleeping".equals(l.when())))
                        element(e, r, type, m, mTrans, buffers);
                    continue;
                }
                // Non-live analog screens keep only needles and pictures without a lamp condition.
                if (!live && !(e instanceof VehicleScreens.Needle)
                        && (!(e instanceof VehicleScreens.Picture p) || p.when() != null))
                    continue;
                element(e, r, type, m, mTrans, buffers);
            }
        }
        // Restores defaults so nothing drawn after this call inherits the last screen's light or
        // lingering state.
        lit = FULL;
        lingering = false;
        greetMs = 0;
    }

    /** Draws one element; every non-layer element gets its own depth step. */
    private static void element(VehicleScreens.Element e, Readings r, VehicleType type,
                                Matrix4f m, Matrix3f mTrans, MultiBufferSource buffers) {
        // Layers take no depth step of their own; only the element they finally draw does.
        if (!(e instanceof VehicleScreens.Layer)) order++;
        if (e instanceof VehicleScreens.Layer l) {
            // A failed condition hides the layer and everything nested in it.
            if (l.when() != null && !r.shown(l.when())) return;
            // time-driven alpha and reveal, counted from the layer's event
            float a = 1, rv = 1;
            if (l.anim() != null) {
                float s = r.clock().since(l.anim().since(), r.now());
                a = VehicleScreens.Anim.at(l.anim().alpha(), s, 1);
                rv = VehicleScreens.Anim.at(l.anim().reveal(), s, 1);
            }
            // Alpha multiplies through nested layers (0.5 outside and 0.4 inside give 0.2), while
            // reveal comes from the innermost layer; both are restored on the way out.
            float a0 = alpha, rv0 = reveal;
            alpha *= Math.max(0, Math.min(1, a));
            reveal = Math.max(0, Math.min(1, rv));
            // Content at alpha 0.02 or below, or with no reveal, is not drawn and takes no depth
            // step.
            if (alpha > 0.02F && reveal > 0) element(l.inner(), r, type, m, mTrans, buffers);
            alpha = a0;
            reveal = rv0;
        } else if (e instanceof VehicleScreens.Path p) {
            path(p, r, m, mTrans, buffers);
        } else if (e instanceof VehicleScreens.Needle n) {
            double v = r.number(n.value());
            // Clamped to -0.02..1.02 so the needle may overshoot its stops slightly. Example:
            // 0..8000 at 4000 gives t 0.5, halfway from a0 to a1.
            double t = Math.max(-0.02, Math.min(1.02, (v - n.from()) / (n.to() - n.from())));
            double a = Math.toRadians(n.a0() + (n.a1() - n.a0()) * t);
            // Angles run from canvas up (0, -1) toward +x: 90 degrees points along (1, 0). (px,
            // py) is the perpendicular used for the width.
            float dx = (float) Math.sin(a), dy = (float) -Math.cos(a);
            float px = -dy, py = dx;
            VertexConsumer out = buffers.getBuffer(RenderType.entityTranslucent(WHITE));
            float x0 = n.px() + dx * n.r0(), y0 = n.py() + dy * n.r0();
            float x1 = n.px() + dx * n.r1(), y1 = n.py() + dy * n.r1();
            float h0 = n.w0() / 2F, h1 = n.w1() / 2F;
            // Tapered quad from radius r0 to r1, half width w0/2 at the hub and w1/2 at the tip.
            vertex(out, m, mTrans, x0 - px * h0, y0 - py * h0, 0, 0, n.color(), 0.2F);
            vertex(out, m, mTrans, x1 - px * h1, y1 - py * h1, 0, 1, n.color(), 0.2F);
            vertex(out, m, mTrans, x1 + px * h1, y1 + py * h1, 1, 1, n.color(), 0.2F);
            vertex(out, m, mTrans, x0 + px * h0, y0 + py * h0, 1, 0, n.color(), 0.2F);
        } else if (e instanceof VehicleScreens.Text tx) {
            text(r.text(tx.value(), tx.decimals()), tx, type, m, mTrans, buffers);
        } else if (e instanceof VehicleScreens.Cells c) {
            // Without a range (from is NaN) the value is read as a share; otherwise it is mapped
            // linearly from from..to and clamped to 0..1.
            double share = Float.isNaN(c.from())
                    ? r.share(c.value())
                    : Math.max(0, Math.min(1,
                    (r.number(c.value()) - c.from()) / (c.to() - c.from())));
            // Rounded, so share 0.46 over 10 cells lights 5; lit cells take their own on colour,
            // the rest the off colour.
            int litCells = (int) Math.round(share * c.count());
            VertexConsumer out = buffers.getBuffer(RenderType.entityTranslucent(WHITE));
            for (int i = 0; i < c.count(); i++)
                quad(out, m, mTrans, c.x() + i * c.dx(), c.y() + i * c.dy(),
                        c.w(), c.h(), 0, 0, 1, 1, i < litCells ? c.on(i) : c.off(), 0.1F);
        } else if (e instanceof VehicleScreens.Picture p) {
            // Picture conditions use lamp directly, so a leading "!" is not read as negation here.
            if (p.when() != null && !r.lamp(p.when())) return;
            // Reveal crops from the left: width and right U shrink together, so the image is cut,
            // not squeezed.
            quad(buffers.getBuffer(RenderType.entityTranslucent(p.image())), m, mTrans,
                    p.x(), p.y(), p.w() * reveal, p.h(), 0, 0, reveal, 1, 0xFFFFFF, 0.2F);
        } else if (e instanceof VehicleScreens.Camera cam) {
            camera(cam, r, m, mTrans, buffers);
        }
    }

    /**
     * A marker placed by interpolating the path's keys (t, x, y, angle,
     * height scale) at the reading.
     */
    private static void path(VehicleScreens.Path p, Readings r, Matrix4f m,
                             Matrix3f mTrans, MultiBufferSource buffers) {
        // Keys come in groups of five: time, x, y, angle, height scale.
        float[] k = p.keys();
        int n = k.length / 5;
        float t = (float) ((r.number(p.value()) - p.from()) / (p.to() - p.from()));
        // Clamped to the first and last key times, so readings out of range hold the end
        // positions.
        t = Math.max(k[0], Math.min(k[5 * (n - 1)], t));
        // find the segment and lerp between its keys
        int i = 0;
        while (i < n - 2 && t > k[5 * (i + 1)]) i++;
        // The floor avoids dividing by zero when two keys share a time.
        float f = (t - k[5 * i]) / Math.max(1e-6F, k[5 * (i + 1)] - k[5 * i]);
        float[] at = new float[4];
        for (int j = 0; j < 4; j++)
            at[j] = k[5 * i + 1 + j] + (k[5 * (i + 1) + 1 + j] - k[5 * i + 1 + j]) * f;
        // an optional second reading shifts the marker vertically
        if (p.yValue() != null) {
            float ty = (float) ((r.number(p.yValue()) - p.yFrom()) / (p.yTo() - p.yFrom()));
            // The vertical reading adds an offset between y0 and y1, clamped at the ends of its
            // range.
            at[1] += p.y0() + (p.y1() - p.y0()) * Math.max(0, Math.min(1, ty));
        }

        double a = Math.toRadians(at[2]);
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        // Height scales with the key's height scale; both half-extents are rotated by the key
        // angle.
        float hw = p.w() / 2F, hh = p.h() * at[3] / 2;
        float rx = c * hw, ry = s * hw, dx = -s * hh, dy = c * hh;
        float x = at[0], y = at[1];
        VertexConsumer out = buffers.getBuffer(
                RenderType.entityTranslucent(p.image() != null ? p.image() : WHITE));
        // Image markers draw untinted; colour markers tint the plain texture.
        int rgb = p.image() != null ? 0xFFFFFF : p.color();
        vertex(out, m, mTrans, x - rx - dx, y - ry - dy, 0, 0, rgb, 0.2F);
        vertex(out, m, mTrans, x - rx + dx, y - ry + dy, 0, 1, rgb, 0.2F);
        vertex(out, m, mTrans, x + rx + dx, y + ry + dy, 1, 1, rgb, 0.2F);
        vertex(out, m, mTrans, x + rx - dx, y + ry - dy, 1, 0, rgb, 0.2F);
    }

    /** A panel showing a live camera picture, black when none is available. */
    private static void camera(VehicleScreens.Camera c, Readings r, Matrix4f m,
                               Matrix3f mTrans, MultiBufferSource buffers) {
        // on-screen pixel height of the panel picks the picture's resolution
        Vector3f a = m.transformPosition(new Vector3f(c.x(), c.y(), 0));
        Vector3f b = m.transformPosition(new Vector3f(c.x() + c.w(), c.y(), 0));
        Vector3f d = m.transformPosition(new Vector3f(c.x(), c.y() + c.h(), 0));
        // The mean of three corners stands in for the panel's position, and its length for the
        // viewing distance.
        Vector3f center = new Vector3f(a).add(b).add(d).div(3);
        float wide = a.distance(b), tall = a.distance(d);
        ResourceLocation picture = null;
        // A panel with no size gets no camera picture and shows black.
        if (wide > 1e-5F && tall > 1e-5F) {
            Minecraft mc = Minecraft.getInstance();
            double fov = Math.toRadians(mc.options.fov().get());
            // Projected pixel height: size over distance times window height over 2·tan(fov/2).
            // Example: 0.2 tall at distance 1, fov 70, height 1080 gives about 154 px. The 0.05
            // floor keeps close panels finite.
            double px = tall / Math.max(0.05F, center.length())
                    * mc.getWindow().getHeight() / (2 * Math.tan(fov / 2));
            picture = VehicleMirrors.camera(r.truck(), c, px, wide / tall);
        }
        if (picture == null) {
            quad(buffers.getBuffer(RenderType.entityTranslucent(WHITE)), m, mTrans,
                    c.x(), c.y(), c.w(), c.h(), 0, 0, 1, 1, 0x000000, 0.05F);
            return;
        }
        // Flip mirrors horizontally by swapping U; V runs from 1 at the top to 0 at the bottom,
        // the opposite of the other quads.
        float u0 = c.flip() ? 1 : 0, u1 = c.flip() ? 0 : 1;
        quad(buffers.getBuffer(RenderType.entityTranslucent(picture)), m, mTrans,
                c.x(), c.y(), c.w(), c.h(), u0, 1, u1, 0, 0xFFFFFF, 0.05F);
    }

    private static void text(String s, VehicleScreens.Text tx, VehicleType type, Matrix4f m,
                             Matrix3f mTrans, MultiBufferSource buffers) {
        // No font name, or a name missing from the type's fonts, falls back to the vanilla font.
        VehicleScreens.Font f = tx.font() == null ? null : type.fonts.get(tx.font());
        if (f == null) {
            // no atlas font: the vanilla font, scaled to the text size
            Font font = Minecraft.getInstance().font;
            float k = tx.size() / 9f; // vanilla default font is 9 px tall
            float w = font.width(s) * k;
            float x = tx.align() == 1 ? tx.x() - w / 2
                    : tx.align() == 2 ? tx.x() - w : tx.x();
            // Lifted off the canvas along its normal by a base offset plus the current depth step.
            Matrix4f t = new Matrix4f(m).translate(x, tx.y() - tx.size() / 2F, (0.2F + order * ORDER_LIFT) * 0.001F)
                    .scale(k, k, 1);
            // Layer alpha goes into the top byte of the ARGB colour.
            font.drawInBatch(s, 0, 0, (Math.round(alpha * 255) << 24) | tx.color(),
                    false, t, buffers, Font.DisplayMode.NORMAL, 0, lit);
            return;
        }
        // Glyph arrays hold atlas u, v, w, h in pixels, then advance, y offset and x offset.
        // Example: line height 16 at size 8 gives scale 0.5.
        float k = tx.size() / f.lineHeight();
        // total advance at scale k, for alignment
        float w = 0;
        // Characters without a glyph add no width here and are skipped when drawn.
        for (char cp : s.toCharArray()) {
            float[] g = f.glyphs().get(cp);
            if (g != null) w += g[4] * k;
        }
        float x = tx.align() == 1 ? tx.x() - w / 2
                : tx.align() == 2 ? tx.x() - w : tx.x();
        float top = tx.y() - tx.size() / 2F; // y = vertical centre
        VertexConsumer out = buffers.getBuffer(RenderType.entityTranslucent(f.image()));
        for (char cp : s.toCharArray()) {
            float[] g = f.glyphs().get(cp);
            if (g == null) continue;
            // Empty glyphs, such as spaces, only advance the pen.
            if (g[2] > 0 && g[3] > 0)
                quad(out, m, mTrans, x + g[6] * k, top + g[5] * k, g[2] * k, g[3] * k,
                        g[0] / f.width(), g[1] / f.height(),
                        (g[0] + g[2]) / f.width(), (g[1] + g[3]) / f.height(), tx.color(), 0.2F);
            x += g[4] * k;
        }
    }

    /**
     * Corners go top-left, bottom-left, bottom-right, top-right in canvas coordinates.
     */
    private static void quad(VertexConsumer out, Matrix4f m, Matrix3f mTrans,
                             float x, float y, float w, float h,
                             float u0, float v0, float u1, float v1, int rgb, float z) {
        vertex(out, m, mTrans, x, y, u0, v0, rgb, z);
        vertex(out, m, mTrans, x, y + h, u0, v1, rgb, z);
        vertex(out, m, mTrans, x + w, y + h, u1, v1, rgb, z);
        vertex(out, m, mTrans, x + w, y, u1, v0, rgb, z);
    }

    private static void vertex(VertexConsumer out, Matrix4f m, Matrix3f mTrans,
                               float x, float y, float u, float v, int rgb, float z) {
        // normal along the canvas +z
        VertexNormals.put(out.addVertex(m, x, y, (z + order * ORDER_LIFT) * 0.001F)
                        .setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, Math.round(alpha * 255))
                        .setUv(u, v)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(lit),
                mTrans, 0, 0, 1);
    }

    /** The gear as the screens show it; the HUD dash shows it the same way. */
    static String gear(PickupTruckEntity truck) {
        int g = truck.shiftTarget();
        // Electric trucks show only R, N or D; combustion trucks show the gear number,
        // prefixed by D or M when self-shifting.
        return truck.electric() ? g < 0 ? "R" : g == 0 ? "N" : "D"
                // self-shifting gearboxes show D or M with the gear index
                : g < 0 ? "R" : g == 0 ? "N"
                : !truck.shiftsItself() ? String.valueOf(g)
                : (truck.manualHold() > 0 ? "M" : "D") + g;
    }

    /** Live values read by screen elements. */
    private record Readings(PickupTruckEntity truck, float pt, Clock clock, long now) {
        /**
         * Zero for electric trucks and stopped engines; otherwise full-load torque at the current
         * rpm times the throttle.
         */
        double engineTorque() {
            return truck.engineRunning() && !truck.electric()
                    ? truck.spec().fullTorque(truck.tachometer(pt)) * truck.throttlePedal() : 0;
        }

        double number(String name) {
            return switch (name) {
                case "rpm" -> truck.tachometer(pt);
                case "speed_kmh" -> truck.speedometer(pt);
                case "speed_mph" -> truck.speedometer(pt) * 0.621371;
                case "speed" -> VetturaClientConfig.speedUnit() == VetturaClientConfig.SpeedUnit.MPH
                        ? truck.speedometer(pt) * 0.621371 : truck.speedometer(pt);
                case "fuel" -> truck.fuelGauge(pt);
                case "coolant" -> truck.coolantGauge(pt);
                case "air" -> air();
                case "battery" -> battery() * 100;
                case "range" -> VehicleHud.range(truck) * distanceUnit();
                case "power" -> truck.batteryPower();
                case "charging" -> truck.chargingKw();
                case "engineOn" -> truck.hybrid() && truck.hybridEngineOn() ? 1 : 0;
                case "evRange" -> VehicleHud.evRange(truck) * distanceUnit();
                // hybrids report their motor, pure EVs their battery draw
                case "motorPower" -> truck.hybrid() ? truck.hybridMotorKw() : truck.batteryPower();
                case "g_long" -> clock.gLong;
                case "g_lat" -> clock.gLat;
                case "engine_torque" -> engineTorque();
                // Torque in N·m times rpm over 9549.3 gives kW; 300 N·m at 3000 rpm is about 94
                // kW.
                case "engine_power" -> engineTorque() * truck.tachometer(pt) / 9549.3;
                // 0 without engine torque, otherwise throttle times the rise
                // from idle to half the cut-off rpm
                case "boost" -> engineTorque() <= 0 ? 0
                        : truck.throttlePedal()
                        * Math.max(0, Math.min(1, (truck.tachometer(pt) - truck.spec().idleRpm)
                        / Math.max(1, truck.spec().cutRpm * 0.5 - truck.spec().idleRpm)));
                // Unknown signal names read 0.
                default -> 0;
            };
        }

        /**
         * A leading "!" negates the lamp named after it.
         */
        boolean shown(String when) {
            return when.startsWith("!")
                    ? !lamp(when.substring(1)) : lamp(when);
        }

        double battery() {
            // Hybrids use stored charge over capacity, floored at 1 Wh; everything else uses the
            // fuel gauge.
            return truck.hybrid()
                    ? truck.batteryCharge() / Math.max(1.0, truck.batteryWh())
                    : truck.fuelGauge(pt);
        }

        /** Kilometres to miles when the speed unit is mph. */
        double distanceUnit() {
            return VetturaClientConfig.speedUnit() == VetturaClientConfig.SpeedUnit.MPH
                    ? 0.621371 : 1;
        }

        double motorMax() {
            return truck.hybrid() ? truck.spec().hybrid.motorPower : truck.spec().motorPower;
        }

        double regenMax() {
            return truck.hybrid() ? truck.spec().hybrid.regenPower : truck.spec().regenPower;
        }

        /** Signals as 0..1 shares for "cells". */
        double share(String name) {
            return switch (name) {
                // Shares are not clamped here: rpm above the cut rises past 1, and names not
                // listed fall back to number.
                case "rpm" -> truck.tachometer(pt) / truck.spec().cutRpm;
                case "battery" -> battery();
                case "power", "powerShare" ->
                        Math.max(0, number("motorPower")) / Math.max(1, motorMax());
                case "regen" -> Math.max(0, -number("motorPower")) / Math.max(1, regenMax());
                // Maps coolant 40..120 onto 0..1.
                case "coolant" -> (truck.coolantGauge(pt) - 40) / 80.0;
                default -> number(name);
            };
        }

        /** "text" values: a signal in a readable format, or a derived word. */
        String text(String name, int decimals) {
            return switch (name) {
                case "gear" -> gear(truck);
                case "hybridMode" -> truck.hybridModeName();
                // hh:mm from the day time; 1000 ticks per hour, tick 0 = 06:00
                case "clock" -> {
                    // Example: day time 13500 gives 19500, which reads "19:30".
                    long t = (truck.level().getDayTime() + 6000) % 24000;
                    yield String.format("%02d:%02d", t / 1000, t % 1000 * 60 / 1000);
                }
                // Zero or fewer decimals rounds to a whole number; otherwise the root locale keeps
                // a point as the decimal separator.
                default -> decimals <= 0
                        ? String.valueOf(Math.round(number(name)))
                        : String.format(Locale.ROOT, "%." + decimals + "f", number(name));
            };
        }

        /** Warning and indicator lamps. */
        boolean lamp(String name) {
            return switch (name) {
                case "high_beam" -> truck.highBeam();
                case "headlights" -> truck.headlights();
                case "low_fuel" -> truck.fuelGauge(pt) < 0.12F;
                // Lights at 92 percent of the cut-off rpm.
                case "shift" -> truck.tachometer(pt) >= truck.spec().cutRpm * 0.92;
                case "low_battery" -> battery() < 0.12;
                case "charging" -> truck.chargingKw() > 0;
                // a running hybrid with its combustion engine off
                case "ev" -> truck.hybrid() && truck.engineRunning()
                        && !truck.hybridEngineOn();
                case "ready" -> truck.engineRunning()
                        && clock.since("start", now) >= 0;
                // Reflects the screen being drawn right now, so it only holds while draw runs.
                case "sleeping" -> lingering;
                default -> false;
            };
        }

        private double air() {
            Level level = truck.level();
            return VehicleHooks.outdoorAir(level, truck.blockPosition());
        }
    }
}
