package net.lannefen.liberanimalium.attack.runtime;

import net.minecraft.util.Mth;

/**
 * Derives a unified {@code Phase} + {@code progress} from an attack's drivers:
 * the input latch (a charge wind-up), the server windup timer, the firing
 * sustain, and the breathing flag.
 *
 * <p>Stateful on purpose (remembers when charging started, the longest windup
 * seen, and the last firing level) - one instance per attack per body.
 */
public final class AttackPhaseClock {

    public enum Phase { IDLE, CHARGE, RELEASE, FIRE }

    /** One sample of the per-attack signals this clock is derived from. */
    public record Inputs(boolean charging, int firingTicks, int windupTicks, boolean breathing) {}

    /** Per-attack durations for charge, windup and firing. */
    public record Clocks(int chargeTimeTicks, int windupTotalTicks, int firingTotalTicks) {}

    private Phase phase = Phase.IDLE;
    private float progress = 0F;
    private boolean wasCharging;
    private boolean wasBreathing;
    private int lastFiringTicks;
    private int chargeStartTick = Integer.MIN_VALUE;
    // Longest windup reported since the last idle tick.
    private int windupSeen = 0;

    /** Recomputes phase and progress from this tick's inputs. */
    public void update(Inputs in, Clocks clocks, int tick) {
        // Firing counts as started only on the tick firingTicks leaves 0.
        boolean firingRose = in.firingTicks() > 0 && lastFiringTicks == 0;
        // Breathing starting also counts as a release edge.
        boolean breathingRose = in.breathing() && !wasBreathing;
        // A release outranks every other signal and lasts one tick, since the edge is gone on the
        // next update.
        if (firingRose || breathingRose) {
            // One-tick release snap at full progress.
            phase = Phase.RELEASE;
            progress = 1F;
        } else if (in.breathing()) {
            phase = Phase.FIRE;
            progress = 1F;
        } else if (in.firingTicks() > 0) {
            phase = Phase.FIRE;
            progress = Mth.clamp((float) in.firingTicks() / Math.max(1, clocks.firingTotalTicks()), 0F, 1F);
        } else if (in.windupTicks() > 0) {
            // Windup counts down, so the first value seen serves as the total: seen 10 and now 4
            // gives progress 0.6.
            windupSeen = Math.max(windupSeen, in.windupTicks());
            // Take the longest windup seen as the total; guard against division by zero.
            int total = Math.max(1, Math.max(windupSeen, clocks.windupTotalTicks()));
            phase = Phase.CHARGE;
            progress = Mth.clamp(1F - (float) in.windupTicks() / total, 0F, 1F);
        } else if (in.charging()) {
            // The first charging tick sets the start, so held time starts at 0; the max guards a
            // tick earlier than the start.
            if (!wasCharging) chargeStartTick = tick;
            int heldTicks = Math.max(0, tick - chargeStartTick);
            phase = Phase.CHARGE;
            progress = Mth.clamp((float) heldTicks / Math.max(1, clocks.chargeTimeTicks()), 0F, 1F);
        } else {
            phase = Phase.IDLE;
            progress = 0F;
            // The longest windup seen is forgotten only on an idle tick.
            windupSeen = 0;
        }
        // These are saved after the branch so the next update finds edges against this tick.
        wasCharging = in.charging();
        wasBreathing = in.breathing();
        lastFiringTicks = in.firingTicks();
    }

    public Phase phase() { return phase; }

    public float progress() { return progress; }

    /** True only during the one-tick RELEASE snap. */
    public boolean releasedThisTick() { return phase == Phase.RELEASE; }

    /** Raw aura intensity, no threshold: 0 idle, progress while charging or firing, full on release. */
    public float glow() {
        return switch (phase) {
            case IDLE -> 0F;
            case CHARGE, FIRE -> progress;
            case RELEASE -> 1F;
        };
    }

}
