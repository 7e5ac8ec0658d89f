// Stand-in for the host API type net.neoforged.neoforge.registries.NeoForgeRegistries (skeleton; no registry serves it).
package net.neoforged.neoforge.registries;

public class NeoForgeRegistries {
    public static class Keys {
    }
}
