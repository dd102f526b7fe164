/*
 * Collects per-frame timing for the mirror renderer, enabled only when the system property is set.
 * Callers bracket work with begin and end: begin closes any open phase, so phases never overlap.
 * Each phase adds CPU nanoseconds and drives one of several GpuTimer slots. Counters for passes,
 * sections, entities and vehicles accumulate alongside. frame closes the last phase and, once five
 * seconds have passed, logs averages per frame and resets the counters.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.client.render.GpuTimer;

import java.util.Arrays;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;

/** Dev tool: shows where the time of the vehicle mirrors goes. Off unless the system property
 * {@code vettura.dev.mirrorProfile} is true. It measures CPU and GPU time per phase separately
 * (GPU time through GpuTimer) and logs averages per frame once every window. */
final class MirrorProfile {

    /**
     * Read once at class load. Every entry point returns early when it is false.
     */
    static final boolean ON = Boolean.getBoolean("vettura.dev.mirrorProfile");

    /** Length of one reporting window. */
    static final long WINDOW_NANOS = 5_000_000_000L;

    enum Phase { PICK, MESH, SKY, BLOCKS, BLOCK_ENTITIES, VEHICLE, ENTITIES, TRANSLUCENT, RAIN, GLAZE }

    // Each phase has several GPU timers; a negative slot uses the last one.
    private static final int SLOTS = 6;
    /**
     * Phase × slot grid. Timers are created only when ON, so the entries stay null otherwise, and
     * every access is behind an ON check.
     */
    private static final GpuTimer[][] GPU = new GpuTimer[Phase.values().length][SLOTS];
    static {
        if (ON) {
            // GpuTimer.enabled is switched on only when this profiler is on.
            GpuTimer.enabled = true;
            for (int p = 0; p < GPU.length; p++)
                for (int s = 0; s < SLOTS; s++) {
                    GPU[p][s] = new GpuTimer();
                }
        }
    }
    /**
     * CPU nanoseconds per phase, summed over the current window.
     */
    private static final long[] cpu = new long[Phase.values().length];
    private static long windowStart;
    /**
     * nanoTime at which the open phase began.
     */
    private static long open;
    private static long passes;
    private static long cabins;
    private static long sections;
    private static long entities;
    private static int frames;

    /**
     * Null means no phase is open, which makes end a no-op.
     */
    private static Phase openPhase;
    private static int openSlot;

    /** Closes the open phase and opens the given one. */
    static void begin(Phase phase, int slot) {
        if (!ON) return;
        end();
        openPhase = phase;
        // Any negative slot maps to the last one: -1 becomes 5.
        openSlot = slot < 0 ? SLOTS - 1 : slot;
        GPU[phase.ordinal()][openSlot].begin();
        open = System.nanoTime();
    }

    /** Closes the current phase, CPU and GPU. */
    static void end() {
        if (!ON || openPhase == null) return;
        // Adds the elapsed CPU time to the phase that was open, not to the one about to start.
        cpu[openPhase.ordinal()] += System.nanoTime() - open;
        GPU[openPhase.ordinal()][openSlot].end();
        openPhase = null;
    }

    /** Counts one mirror pass and the sections it drew. */
    static void pass(int drawnSections, boolean cabin) {
        if (!ON) return;
        passes++;
        if (cabin) cabins++;
        sections += drawnSections;
    }

    static void entity() {
        if (ON) entities++;
    }

    // --- Per-vehicle breakdown -------------------------------------------------------------
    private static long carMark;
    private static long cars;

    /** Starts timing one vehicle drawn inside a mirror. */
    static void carBegin() {
        // Counted only while VehicleMirrors.rendering() is true. Outside a mirror, neither the
        // mark nor the count changes.
        if (ON && VehicleMirrors.rendering()) {
            // Wait for the GPU so the marks measure the finished work.
            GL11.glFinish();
            carMark = System.nanoTime();
            cars++;
        }
    }

    /** Books the time since the last mark to this part. Only inside a mirror. */
    static void carMark(int part) {
        if (ON && VehicleMirrors.rendering()) {
            GL11.glFinish();
            long now = System.nanoTime();
            // Time from the previous mark (carBegin or the last carMark) goes to this part, and
            // the mark moves on. Example: setup 0.3 ms, then queue 0.5 ms.
            car[part] += now - carMark;
            carMark = now;
        }
    }

    static final String[] CAR_PARTS = {"setup", "queue", "batch", "stored", "glass"};
    private static final long[] car = new long[CAR_PARTS.length];

    static void frame() {
        if (!ON) return;
        // A phase can still be open at the end of the frame.
        end();
        frames++;
        long now = System.nanoTime();
        // The first frame starts the window.
        if (windowStart == 0L) windowStart = now;
        // Below 5 s the counts keep accumulating without logging.
        if (now - windowStart < WINDOW_NANOS) return;
        StringBuilder b = new StringBuilder(String.format(
                "[mirror profile] %d frames, %d FPS, %.2f mirrors (%.2f inside), %.0f sections, %.1f entities a pass |",
                frames, Minecraft.getInstance().getFps(),
                passes / (double) frames, cabins / (double) frames,
                sections / (double) Math.max(1, passes), entities / (double) Math.max(1, passes)));
        double cpuSum = 0, gpuSum = 0;
        for (Phase p : Phase.values()) {
            // Milliseconds per frame: 600 ms over 300 frames prints 2.00.
            double c = cpu[p.ordinal()] / 1_000_000.0 / frames;
            double g = 0;
            // GPU figure is the sum of the slot timers' micros() in milliseconds, not divided by
            // frames.
            for (GpuTimer t : GPU[p.ordinal()]) g += t.micros() / 1000.0;
            cpuSum += c;
            gpuSum += g;
            b.append(String.format(" %s cpu %.2f gpu %.2f |", p.name().toLowerCase(), c, g));
        }
        b.append(String.format(" total cpu %.2f gpu %.2f ms | %.1f vehicles a frame:",
                cpuSum, gpuSum, cars / (double) frames));
        for (int i = 0; i < CAR_PARTS.length; i++)
            b.append(String.format(" %s %.2f", CAR_PARTS[i], car[i] / 1_000_000.0 / frames));
        // Window counters are cleared after logging. The GPU timers are not reset here.
        Arrays.fill(car, 0);
        cars = 0;
        Vettura.LOGGER.info(b.toString());
        Arrays.fill(cpu, 0);
        frames = 0;
        entities = 0;
        sections = 0;
        cabins = 0;
        passes = 0;
        windowStart = now;
    }

    private MirrorProfile() {}
}
