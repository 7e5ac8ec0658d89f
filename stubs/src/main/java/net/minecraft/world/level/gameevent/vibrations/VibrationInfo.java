// Stand-in for the host API type net.minecraft.world.level.gameevent.vibrations.VibrationInfo (skeleton; no registry serves it).
package net.minecraft.world.level.gameevent.vibrations;

public class VibrationInfo {
}
