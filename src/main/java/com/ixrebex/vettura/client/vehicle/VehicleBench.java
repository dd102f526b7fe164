/*
 * Measures render cost while playing, but only when the vettura.bench system property is true.
 * Each drawn frame calls frame, which counts frames and the longest gap between consecutive
 * frames. Once at least a second has passed, it logs the frame rate and the change in mesh-cache
 * and GPU counters since the previous report. The first such call also starts a daemon thread that
 * reads the calling thread's stack every 4 ms and logs the most frequent signatures every five
 * seconds. That thread shares only SAMPLES and the thread reference with the rest of the class.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vextris.client.GpuGeometry;
import com.ixrebex.vextris.client.MeshGpuCache;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * Measures what drawing the vehicles costs, while you drive.
 *
 * <p>Off unless {@code -Dvettura.bench} is set; when off, every frame returns at once.</p>
 *
 * <p>Two halves:
 *
 * <ul>
 *   <li>Called once a frame has been drawn, it counts the frames and the longest gap between
 *       them, and logs them once a second together with the mesh cache and GPU counters.</li>
 *   <li>A second thread reads the drawing thread's stack every few milliseconds, tallies where
 *       it was found, and logs the most frequent places every five seconds.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class VehicleBench {

    private VehicleBench() {
    }

    /**
     * Read once when the class loads; Boolean.getBoolean is true only when the property's value is
     * "true", ignoring case.
     */
    public static final boolean ON = Boolean.getBoolean("vettura.bench");

    /**
     * nanoTime of the previous frame; zero means no frame has been seen yet, so the first frame
     * records no gap.
     */
    private static long last;
    private static long window;
    private static long worst;
    private static int frames;
    private static MeshGpuCache.Stats cache;
    private static GpuGeometry.Stats gpu;
    private static Thread sampler;

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Post event) {
        if (!ON) {
            return;
        }
        // The thread running this handler is the one sampled, and the sampler is started only
        // once, on the first frame while ON.
        if (sampler == null) {
            sample(Thread.currentThread());
        }
        var now = System.nanoTime();
        if (last != 0) {
            worst = Math.max(worst, now - last);
        }
        last = now;
        frames++;
        // The first frame takes the baseline snapshot that the next report subtracts from, and it
        // already counts as one frame of the window.
        if (window == 0) {
            window = now;
            cache = MeshGpuCache.stats();
            gpu = GpuGeometry.stats();
            return;
        }
        // The window is 1e9 ns, one second; for example, 120 frames over 1.02 s would report 117.6
        // fps.
        if (now - window < 1_000_000_000L) {
            return;
        }
        // Bake, eviction, draw and group figures are deltas against the snapshot taken at the
        // window start; draws and groups are divided by frames to give per-frame averages, and
        // bytes divided by 1048576 gives MiB.
        var c = MeshGpuCache.stats();
        var g = GpuGeometry.stats();
        double seconds = (now - window) / 1e9;
        Vettura.LOGGER.info(String.format(java.util.Locale.ROOT,
            "bench: %.1f fps, worst %.0f ms | cache %d entries %d buffers %.0f MiB | bakes %d"
                + " (%.0f ms, %.2f M vertices) evicted %d idle %d invalid %d"
                + " | draws/frame %.0f groups/frame %.0f",
            frames / seconds, worst / 1e6,
            c.entries, c.buffers, c.bytes / 1048576.0,
            c.bakes - cache.bakes, (c.bakeNanos - cache.bakeNanos) / 1e6,
            (c.bakedVertices - cache.bakedVertices) / 1e6,
            c.evicted - cache.evicted, c.releasedIdle - cache.releasedIdle,
            c.invalidations - cache.invalidations,
            (double) (g.draws - gpu.draws) / frames,
            (double) (g.groups - gpu.groups) / frames));
        // Starts the next window, with this frame's snapshot as its baseline.
        window = now;
        frames = 0;
        worst = 0;
        cache = c;
        gpu = g;
    }

    /** How often each stack signature was sampled since the last report. */
    private static final java.util.Map<String, Integer> SAMPLES = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Starts a daemon thread that reads the drawing thread's stack every 4 ms and reports the
     * fifteen most frequent signatures every five seconds.
     */
    private static void sample(Thread render) {
        sampler = new Thread(() -> {
            long shown = System.nanoTime();
            int total = 0;
            while (true) {
                try {
                    // An interrupt ends the sampler; as a daemon thread it never keeps the JVM
                    // running.
                    Thread.sleep(4);
                } catch (InterruptedException e) {
                    return;
                }
                var stack = render.getStackTrace();
                // An empty trace gives nothing to attribute, so that sample is skipped and not
                // counted in total.
                if (stack.length == 0) {
                    continue;
                }
                // The top frame, followed by up to five of our own frames below it.
                String top = stack[0].getClassName().replaceAll(".*\\.", "") + "." + stack[0].getMethodName();
                String line = "";
                int callers = 0;
                for (var f : stack) {
                    // Frames of this class are left out, so the signature shows only the project's
                    // own callers, at most five of them.
                    if (f.getClassName().contains("ixrebex") && !f.getClassName().contains("VehicleBench")) {
                        line += " < " + f.getClassName().replaceAll(".*\\.", "") + "." + f.getMethodName() + ":" + f.getLineNumber();
                        if (++callers == 5) {
                            break;
                        }
                    }
                }
                // Samples with identical signatures add up under one key.
                SAMPLES.merge(top + line, 1, Integer::sum);
                total++;
                if (System.nanoTime() - shown >= 5_000_000_000L) {
                    // Percentages use integer division of each count by total; for example, 37 of
                    // 1250 samples shows as 2%. total is at least one here, because this sample
                    // was just counted.
                    int of = total;
                    var s = new StringBuilder("bench samples (" + of + "):");
                    SAMPLES.entrySet().stream().sorted((x, y) -> y.getValue() - x.getValue()).limit(15)
                        .forEach(e -> s.append(" || ").append(e.getValue() * 100 / of)
                            .append("% ").append(e.getKey()));
                    Vettura.LOGGER.info(s.toString());
                    // Clearing the map and total starts the next five-second period from zero.
                    SAMPLES.clear();
                    total = 0;
                    shown = System.nanoTime();
                }
            }
        }, "vettura-bench");
        sampler.setDaemon(true);
        sampler.start();
    }
}
