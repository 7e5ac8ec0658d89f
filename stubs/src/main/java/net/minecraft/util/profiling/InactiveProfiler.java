// Stand-in for Minecraft's net.minecraft.util.profiling.InactiveProfiler: a profiler that records nothing.
package net.minecraft.util.profiling;

public final class InactiveProfiler implements ProfilerFiller {
    public static final InactiveProfiler INSTANCE = new InactiveProfiler();

    private InactiveProfiler() {}
}
