// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManagerReloadListener: only what this project calls.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    @Override
    default CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager resourceManager,
                                          ProfilerFiller preparationsProfiler, ProfilerFiller reloadProfiler,
                                          Executor backgroundExecutor, Executor gameExecutor) {
        // This stub does not use reloadProfiler, unlike Minecraft, which records this callback in
        // it.
        return barrier.wait(Boolean.TRUE).thenRunAsync(() -> onResourceManagerReload(resourceManager), gameExecutor);
    }

    void onResourceManagerReload(ResourceManager resourceManager);
}
