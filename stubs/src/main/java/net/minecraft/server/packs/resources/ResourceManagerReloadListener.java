/* Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.resources.ResourceManagerReloadListener: a reload listener with only an apply step, run on the game executor. */
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    @Override
    default CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller preparationsProfiler,
            ProfilerFiller reloadProfiler, Executor backgroundExecutor, Executor gameExecutor) {
        return barrier.wait((Void) null).thenRunAsync(() -> onResourceManagerReload(manager), gameExecutor);
    }

    void onResourceManagerReload(ResourceManager manager);
}
