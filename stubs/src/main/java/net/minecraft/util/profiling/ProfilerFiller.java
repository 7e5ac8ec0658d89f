// Stand-in for Minecraft's net.minecraft.util.profiling.ProfilerFiller: only what this project calls.
package net.minecraft.util.profiling;

import java.util.function.Supplier;

public interface ProfilerFiller {
    default void startTick() {}

    default void endTick() {}

    default void push(String name) {}

    default void push(Supplier<String> name) {}

    default void pop() {}

    default void popPush(String name) {}

    default void incrementCounter(String name) {}
}
