package net.lannefen.liberanimalium.anim.v2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lannefen.liberanimalium.anim.api.SignalView;
import net.lannefen.liberanimalium.anim.binding.AnimationPredicate;

/**
 * Drives one layer's state machine.
 *
 * <h3>dwell and clip-end</h3>
 * While the state's dwell timer has not expired, or while an
 * {@code exit_on_clip_end} state's clip has not played out, the layer holds its
 * state and only the {@code any} ladder may interrupt it — and then only with a
 * rung above the one that entered the current state.
 *
 * <p>Transitions are evaluated in two tiers, top down, first match wins:
 * <ol>
 *   <li>the controller-level {@code any} ladder;</li>
 *   <li>the current state's own {@code transitions} predicates.</li>
 * </ol>
 * A transition to the state already current does not re-enter it and does not
 * restart the dwell clock.
 */
public final class ControllerMachine {

    /**
     * The result of the last tick.
     *
     * @param state   the state now current, or {@code null} while the
     *                controller's {@code active_when} is false.
     * @param entered the state entered this tick, or {@code null} if it held.
     * @param exited  the state left this tick, or {@code null} if it held / none.
     */
    public record Step(String state, String entered, String exited) {
        /**
         * One shared instance, returned on every inactive tick after the exit has been reported.
         */
        static final Step NOTHING = new Step(null, null, null);

        public boolean moved() {
            // True on any entry or exit, including the single exit reported when the head goes
            // inactive.
            return entered != null || exited != null;
        }
    }

    /** The current state was not entered through an {@code any} rung. */
    private static final int NO_RUNG = Integer.MAX_VALUE;

    private final ControllerSpec spec;
    private String current;
    /**
     * The {@code any} rung that entered the current state, or {@link #NO_RUNG}.
     * While dwelling, only rungs above it may preempt.
     */
    private int currentRung = NO_RUNG;
    /** Exit no-earlier-than tick. */
    private long dwellUntil;
    /** Re-entry cooldown per state: {@code now} must reach this to enter it again. */
    private final Map<String, Long> nextEntry = new HashMap<>();
    /** Pool cooldowns (clip id → ready-at tick). */
    private final Map<String, Long> nextPick = new HashMap<>();
    /** The pool member rolled for the current state, resolved to a clip. */
    private String pickedClip;
    /** Whether each {@code any} rung held last tick, for edge detection. */
    private final boolean[] rungHeld;
    private Step step = Step.NOTHING;

    public ControllerMachine(ControllerSpec spec) {
        this.spec = spec;
        // One held flag per rung, all false at start, so a rung whose condition holds on the first
        // evaluation counts as a rising edge.
        this.rungHeld = new boolean[spec.any().size()];
    }

    /**
     * Advance one evaluation.
     *
     * @return the result of this tick.
     */
    public Step tick(SignalView signals, Ambit ambit) {
        // dwellUntil, both cooldown maps and the rung flags survive deactivation, so a rung still
        // holding on reactivation is not a rising edge.
        if (!spec.activeWhen().test(signals)) {
            // The head is inactive: report the exit once and clear the state.
            Step parked = current == null ? Step.NOTHING : new Step(null, null, current);
            current = null;
            pickedClip = null;
            currentRung = NO_RUNG;
            step = parked;
            return step;
        }

        if (current == null) {
            // Entering initial here skips the re-entry cooldown check and records no rung, so any
            // rung may preempt its dwell.
            return enter(spec.initial(), NO_RUNG, signals, ambit);
        }

        StateSpec state = spec.state(current);
        if (state == null) {
            // The current state no longer exists — restart at initial.
            return enter(spec.initial(), NO_RUNG, signals, ambit);
        }

        // Worked out before the rung scan because it decides which rungs may fire.
        boolean dwelling = dwelling(state, ambit);

        // The held flags must update on every tick, even inside a dwell, so edge
        // detection stays correct; only firing is gated.
        int best = -1;
        boolean bestResolved = false;
        List<ControllerSpec.Transition> any = spec.any();
        for (int i = 0; i < any.size(); i++) {
            ControllerSpec.Transition rung = any.get(i);
            boolean holds = rung.when().test(signals);
            boolean rising = holds && !rungHeld[i];
            rungHeld[i] = holds;
            // Once a result is settled, the loop keeps going only to refresh the later rungs' held
            // flags.
            if (bestResolved) continue;
            // Lower index means higher precedence, and NO_RUNG is MAX_VALUE, so every rung may
            // preempt a state entered without one. If the state was entered by rung 2, only rungs
            // 0 and 1 may fire during its dwell.
            if (dwelling && i >= currentRung) {
                // Not above the rung that entered this state: nothing may preempt.
                bestResolved = true;
            } else if (rung.edge() ? rising : holds) {
                // Best stays -1 here; a rung onto the current state keeps it, so the state's own
                // transitions are not evaluated this tick.
                if (rung.to().equals(current)) {
                    // Already there: stays put, lower rungs are not reached.
                    bestResolved = true;
                } else if (!onCooldown(rung.to(), ambit)) {
                    best = i;
                    bestResolved = true;
                }
                // else: on cooldown → keep scanning.
            }
        }
        // The rung index is recorded so that only higher rungs can preempt the new state's dwell.
        if (best >= 0) return enter(any.get(best).to(), best, signals, ambit);

        // The state is held, or a rung keeps it, so its own transitions are not evaluated.
        if (dwelling || bestResolved) {
            step = new Step(current, null, null);
            return step;
        }

        // Dwell over: the current state's own transitions, first match wins.
        for (Map.Entry<String, AnimationPredicate> transition : state.transitions().entrySet()) {
            if (!transition.getValue().test(signals)) continue;
            if (transition.getKey().equals(current)) {
                // Self-transition: stays in the state without re-entering it.
                break;
            }
            // Unlike rungs, own transitions do not check the target's re-entry cooldown.
            return enter(transition.getKey(), NO_RUNG, signals, ambit);
        }
        step = new Step(current, null, null);
        return step;
    }

    /** Whether the state is held against its own transitions and lower rungs. */
    private boolean dwelling(StateSpec state, Ambit ambit) {
        // After a state that was not found, dwellUntil is 0, so this check never holds.
        if (ambit.now() < dwellUntil) return true;
        // This holds even after the dwell timer has run out, until the layer reports its clip has
        // played out.
        return state.exitOnClipEnd() && !ambit.layerIdle();
    }

    private boolean onCooldown(String state, Ambit ambit) {
        Long until = nextEntry.get(state);
        // The cooldown ends at the stored tick itself: with until at 140, tick 140 may enter.
        return until != null && ambit.now() < until;
    }

    private Step enter(String target, int rung, SignalView signals, Ambit ambit) {
        // Captured before current is overwritten; it is null on the first entry.
        String left = current;
        current = target;
        currentRung = rung;
        StateSpec state = spec.state(target);
        if (state == null) {
            // The target names no known state: no dwell, no clip.
            dwellUntil = 0;
            pickedClip = null;
        } else {
            // The dwell is rolled before the pool pick, so a pinned random function sees the dwell
            // bound first and the pool's total weight second.
            dwellUntil = ambit.now() + state.rollDwell(ambit.random());
            // The cooldown runs from the entry tick. With a cooldown of 40, entering at tick 100
            // blocks re-entry until tick 140.
            if (state.cooldown() > 0) nextEntry.put(target, ambit.now() + state.cooldown());
            pickedClip = pick(state, signals, ambit);
        }
        step = new Step(target, target, left);
        return step;
    }

    /**
     * Weighted pick from the state's pool among entries whose filter passes,
     * whose clip exists and which are not on cooldown.
     */
    private String pick(StateSpec state, SignalView signals, Ambit ambit) {
        // Null here makes currentClip fall back to the state's own clip or play, not to this
        // field.
        if (state.pool().isEmpty()) return null;

        List<PoolEntry> eligible = new ArrayList<>();
        int totalWeight = 0;
        for (PoolEntry entry : state.pool()) {
            if (!entry.when().test(signals)) continue;                       // entry filter
            String clip = entry.resolveClip(ambit.clipPrefix());
            // Entries that name neither a clip nor a play are never eligible.
            if (clip == null) continue;
            if (!ambit.clipExists().test(clip)) continue;
            Long readyAt = nextPick.get(clip);
            if (readyAt != null && ambit.now() < readyAt) continue;         // recently used
            eligible.add(entry);
            // Parsing keeps every weight at 1 or more, so the total is positive whenever an entry
            // is eligible.
            totalWeight += entry.weight();
        }
        if (eligible.isEmpty()) {
            return null;
        }

        // Weighted roll through the injected random function.
        int roll = ambit.random().applyAsInt(totalWeight);
        // The fallback is used only if the random function returns a value outside [0,
        // totalWeight).
        PoolEntry chosen = eligible.get(eligible.size() - 1);
        for (PoolEntry entry : eligible) {
            roll -= entry.weight();
            if (roll < 0) {
                chosen = entry;
                break;
            }
        }

        String clip = chosen.resolveClip(ambit.clipPrefix());
        // The cooldown is keyed by the resolved clip id, so entries that resolve to the same clip
        // share it.
        if (chosen.cooldown() > 0) nextPick.put(clip, ambit.now() + chosen.cooldown());
        return clip;
    }

    /**
     * The clip the current state plays. A pool state returns the member rolled on
     * entry.
     */
    public String currentClip(String speciesPrefix) {
        // Non-pool states resolve with the caller's prefix, while pool clips were resolved with
        // the Ambit prefix at entry.
        StateSpec state = current == null ? null : spec.state(current);
        if (state == null) return null;
        if (!state.pool().isEmpty()) {
            return pickedClip; // may be null: every member filtered out or on cooldown
        }
        return state.resolveClip(speciesPrefix);
    }

    public String current() { return current; }
    public ControllerSpec spec() { return spec; }

    /** The last tick's result. */
    public Step step() { return step; }

    /** The states the current state suppresses; empty while there is none. */
    public List<String> suppressed() {
        StateSpec state = current == null ? null : spec.state(current);
        return state == null ? List.of() : state.suppress();
    }
}
