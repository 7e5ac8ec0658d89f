// Stand-in for Minecraft's net.minecraft.world.level.gameevent.vibrations.VibrationSelector: only what this project calls.
package net.minecraft.world.level.gameevent.vibrations;

import java.util.Optional;

/** Keeps the nearest vibration heard in a tick; it becomes choosable from the next tick on. */
public class VibrationSelector {
    private VibrationInfo candidate;
    private long candidateTick;

    public void addCandidate(VibrationInfo info, long tick) {
        if (candidate == null || tick != candidateTick || info.distance() < candidate.distance()) {
            candidate = info;
            candidateTick = tick;
        }
    }

    public Optional<VibrationInfo> chosenCandidate(long tick) {
        return candidate != null && tick > candidateTick ? Optional.of(candidate) : Optional.empty();
    }

    public void startOver() { candidate = null; }
}
