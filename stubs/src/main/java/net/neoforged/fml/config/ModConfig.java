// Stand-in for the host API type net.neoforged.fml.config.ModConfig (skeleton; no registry serves it).
package net.neoforged.fml.config;

public class ModConfig {
    public static class Type {
    }
}
