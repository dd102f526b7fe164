/* Stand-in for Minecraft 1.21.1's net.minecraft.Util: a millisecond clock, a shared background executor and memoizing helpers. */
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class Util {
    /**
     * No uncaught-exception handler is given (null), unlike Minecraft's worker pool, which logs
     * worker failures.
     */
    private static final ExecutorService BACKGROUND = new ForkJoinPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 7)),
            pool -> {
                final var t = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
                t.setName("Worker-Main-" + t.getPoolIndex());
                t.setDaemon(true);
                return t;
            }, null, true);

    private Util() {
    }

    /** Milliseconds from a monotonic clock. */
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }

    public static long getNanos() { return System.nanoTime(); }

    public static ExecutorService backgroundExecutor() { return BACKGROUND; }

    public static <T, R> Function<T, R> memoize(final Function<T, R> f) {
        final Map<T, R> cache = new ConcurrentHashMap<>();
        return t -> cache.computeIfAbsent(t, f);
    }

    public static <T, U, R> BiFunction<T, U, R> memoize(final BiFunction<T, U, R> f) {
        final Map<java.util.List<Object>, R> cache = new ConcurrentHashMap<>();
        return (t, u) -> cache.computeIfAbsent(java.util.Arrays.asList(t, u), k -> f.apply(t, u));
    }
}
