// Stand-in for the host API type net.minecraft.world.level.gameevent.vibrations.VibrationSystem (skeleton; no registry serves it).
package net.minecraft.world.level.gameevent.vibrations;

public interface VibrationSystem {
    public static class Data {
    }
    public static class Listener {
    }
}
