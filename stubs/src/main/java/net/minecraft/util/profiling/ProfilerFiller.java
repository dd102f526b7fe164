/* Stand-in for Minecraft 1.21.1's net.minecraft.util.profiling.ProfilerFiller: named timing sections; the stand-in's profiler records nothing. */
package net.minecraft.util.profiling;

import java.util.function.Supplier;

public interface ProfilerFiller {
    void push(String name);

    default void push(final Supplier<String> name) { push(name.get()); }

    void pop();

    default void popPush(final String name) {
        pop();
        push(name);
    }
}
