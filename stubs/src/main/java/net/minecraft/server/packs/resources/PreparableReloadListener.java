// Stand-in for Minecraft's net.minecraft.server.packs.resources.PreparableReloadListener: only what this project calls.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.ProfilerFiller;

public interface PreparableReloadListener {
    CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager resourceManager,
                                   ProfilerFiller preparationsProfiler, ProfilerFiller reloadProfiler,
                                   Executor backgroundExecutor, Executor gameExecutor);

    default String getName() { return getClass().getSimpleName(); }

    /**
     * Stand-in helper: runs a listener against {@code resourceManager} on the calling thread
     * (prepare, then apply) and returns when it is done; failures are rethrown.
     */
    static void reloadNow(PreparableReloadListener listener, ResourceManager resourceManager) {
        Executor direct = Runnable::run;
        PreparationBarrier now = new PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T value) { return CompletableFuture.completedFuture(value); }
        };
        listener.reload(now, resourceManager, InactiveProfiler.INSTANCE, InactiveProfiler.INSTANCE, direct, direct).join();
    }

    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T value);
    }
}
