/* Stand-in for Minecraft 1.21.1's net.minecraft.util.profiling.InactiveProfiler: the profiler that ignores every section. */
package net.minecraft.util.profiling;

public final class InactiveProfiler implements ProfilerFiller {
    public static final InactiveProfiler INSTANCE = new InactiveProfiler();

    private InactiveProfiler() {
    }

    @Override public void push(final String name) { }
    @Override public void pop() { }
}
