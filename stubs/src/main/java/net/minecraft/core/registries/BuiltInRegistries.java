// Stand-in for the host API type net.minecraft.core.registries.BuiltInRegistries (skeleton; no registry serves it).
package net.minecraft.core.registries;

public class BuiltInRegistries {
    public static class ITEM {
    }
}
