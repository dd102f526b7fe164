/*
 * Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.resources.PreparableReloadListener:
 * something reloaded with the resources, in a preparation step and an apply step separated by a
 * barrier. A launcher can run one at once with CompletableFuture::completedFuture as the barrier
 * and Runnable::run as both executors.
 */
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

public interface PreparableReloadListener {
    CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller preparationsProfiler,
            ProfilerFiller reloadProfiler, Executor backgroundExecutor, Executor gameExecutor);

    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T value);
    }
}
