/*
 * Measures GPU time between begin() and end() with GL_TIME_ELAPSED queries in a ring of four,
 * reading results only once GL reports them available, and keeps a smoothed average in
 * microseconds.
 */
package com.ixrebex.vettura.client.render;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

/**
 * GL_TIME_ELAPSED 查询,环形 4 个槽位;只读取已可用的结果,不阻塞等待。
 * 用 -Dafl.gputimer=true 开启。
 */
public final class GpuTimer {
    private static final int RING = 4;
    private final int[] queries = new int[RING];
    private final boolean[] pending = new boolean[RING];
    private int next;
    private boolean open;
    private double mean = -1.0;

    public static boolean enabled = Boolean.getBoolean("afl.gputimer");

    public void begin() {
        if (open || !enabled) return;
        // Query objects are created lazily on the first enabled begin(), which needs a current GL
        // context.
        if (queries[0] == 0) {
            for (int i = 0; i < RING; i++) queries[i] = GL15.glGenQueries();
        }
        collect();
        // Leaving open false also turns the matching end() into a no-op, so that frame takes no
        // sample.
        if (pending[next]) return; // 环满了 — 跳过这一帧
        GL15.glBeginQuery(GL33.GL_TIME_ELAPSED, queries[next]);
        open = true;
    }

    public void end() {
        if (!open) return;
        GL15.glEndQuery(GL33.GL_TIME_ELAPSED);
        pending[next] = true;
        next = (next + 1) % RING;
        open = false;
    }

    private void collect() {
        for (int i = 0; i < RING; i++) {
            if (!pending[i]) continue;
            if (GL15.glGetQueryObjecti(queries[i], GL15.GL_QUERY_RESULT_AVAILABLE) == 0) continue;
            long ns = GL33.glGetQueryObjecti64(queries[i], GL15.GL_QUERY_RESULT);
            pending[i] = false;
            double us = ns / 1000.0;
            // The first sample sets the mean directly; after that, a mean of 100 and a 130 µs
            // sample give 101.
            mean = mean < 0 ? us : mean + (us - mean) / 30.0;
        }
    }

    /** 指数滑动平均(权重 1/30)的微秒数;无样本时为 0。 */
    public long micros() {
        return mean < 0 ? 0 : Math.round(mean);
    }
}
