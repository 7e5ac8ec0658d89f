// Stand-in for the host API type net.minecraft.world.level.Level (skeleton; no registry serves it).
package net.minecraft.world.level;

public class Level {
    public static class ExplosionInteraction {
    }
}
