// Stand-in for the host API type net.minecraft.util.profiling.ProfilerFiller (skeleton; no registry serves it).
package net.minecraft.util.profiling;

public class ProfilerFiller {
}
