package net.lannefen.liberanimalium.anim.v2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lannefen.liberanimalium.anim.binding.AnimationPredicate;
import net.lannefen.liberanimalium.anim.api.SignalView;

/**
 * The per-slot finite-state machine: one `ControllerSpec` plus its mutable run-state.
 *
 * Per tick: fire the highest-priority satisfied `any` edge (subject to per-state cooldowns), else the first
 * satisfied exit edge of the current state, else stay. While a state dwells (rolled dwell time, or
 * `exit_on_clip_end` with the clip still running) exit edges are held back. Entering a state rolls its dwell
 * and, for a pool, picks one clip by weight (with a per-clip cooldown) that it then holds for the visit.
 */
public final class ControllerMachine {

    /** Sentinel for a state not entered through an `any` edge: every `any` rung may pre-empt it. */
    private static final int NO_RUNG = Integer.MAX_VALUE;

    /** What `tick` did this frame — at most one transition. */
    public record Step(String state, String entered, String exited) {
        /**
         * The empty step: no state, nothing entered or exited. An inactive slot reports it on
         * every tick after its exit has been reported.
         */
        static final Step NOTHING = new Step(null, null, null);
        public boolean moved() { return entered != null || exited != null; }
    }

    private final ControllerSpec spec;
    /** The current state; null until `active_when` first passes, and after it turns off. */
    private String current;
    /** Priority rung of the `any` edge that put us in {@link #current} ({@link #NO_RUNG} otherwise) — see `tick`. */
    private int currentRung = NO_RUNG;
    private long dwellUntil;
    /**
     * State name -> tick before which an `any` edge may not enter that state again. It is written
     * on every entry but only checked for `any` edges.
     */
    private final Map<String, Long> nextEntry = new HashMap<>();
    /**
     * Resolved clip id -> tick before which a pool may not pick that clip again. It is keyed by
     * clip, so the cooldown spans every pool that resolves to the same clip.
     */
    private final Map<String, Long> nextPick = new HashMap<>();
    /** The pool clip held for the current visit; picked once on entry, played until the state is left. */
    private String pickedClip;
    /** Whether each `any` rung's predicate held last frame — `edge` rungs fire on the false→true transition. */
    private final boolean[] rungHeld;
    private Step step = Step.NOTHING;

    public ControllerMachine(ControllerSpec spec) {
        this.spec = spec;
        this.rungHeld = new boolean[spec.any().size()];
    }

    /**
     * Advance one frame. `active_when` brackets the machine: true → behave normally; false → the slot has no
     * state (`current()` is null) and the owner should play nothing on its layer.
     */
    public Step tick(SignalView signals, Ambit ambit) {
        if (!spec.activeWhen().test(signals)) {
            // Only the first inactive tick reports the exit. Dwell, cooldowns and rungHeld
            // survive, so an `edge` rung that is still held when the slot reactivates does not
            // fire until it drops and rises again.
            step = current == null ? Step.NOTHING : new Step(null, null, current);
            current = null;
            pickedClip = null;
            currentRung = NO_RUNG;
            return step;
        }
        if (current == null) return enter(spec.initial(), NO_RUNG, signals, ambit);
        StateSpec state = spec.state(current);
        // A current name the spec no longer knows falls back to the initial state.
        if (state == null) return enter(spec.initial(), NO_RUNG, signals, ambit);

        boolean dwelling = dwelling(state, ambit);
        List<ControllerSpec.Transition> any = spec.any();
        // The first rung that decides wins; every rung still records whether it held, for edge detection.
        int chosen = -1;
        boolean decided = false;
        for (int i = 0; i < any.size(); i++) {
            ControllerSpec.Transition rung = any.get(i);
            boolean held = rung.when().test(signals);
            boolean rose = held && !rungHeld[i];
            rungHeld[i] = held;
            if (decided) continue;
            // NO_RUNG is Integer.MAX_VALUE, so no index reaches it and every rung may pre-empt a
            // state not entered by an `any` edge.
            if (dwelling && i >= currentRung) {
                // While dwelling, a rung at or below the one that put us here cannot pre-empt the state.
                decided = true;
                continue;
            }
            boolean fires = rung.edge() ? rose : held;
            if (!fires) continue;
            // A firing rung onto the current state keeps it; one onto a state on cooldown is passed over.
            if (rung.to().equals(current)) {
                decided = true;
            } else if (!onCooldown(rung.to(), ambit)) {
                chosen = i;
                decided = true;
            }
        }
        if (chosen >= 0) return enter(any.get(chosen).to(), chosen, signals, ambit);
        if (dwelling || decided) { step = new Step(current, null, null); return step; }
        for (Map.Entry<String, AnimationPredicate> exit : state.transitions().entrySet()) {
            if (!exit.getValue().test(signals)) continue;
            // Exit edges are tried in the map's iteration order. An edge back to the current state
            // ends the scan, so later edges are not tried this tick.
            if (exit.getKey().equals(current)) break; // re-enter the same state: not a transition
            return enter(exit.getKey(), NO_RUNG, signals, ambit);
        }
        step = new Step(current, null, null);
        return step;
    }

    private boolean dwelling(StateSpec state, Ambit ambit) {
        if (ambit.now() < dwellUntil) return true;                 // rolled dwell not over yet
        return state.exitOnClipEnd() && !ambit.layerIdle();        // hold until the visit's clip finishes
    }

    private boolean onCooldown(String state, Ambit ambit) {
        Long until = nextEntry.get(state);
        return until != null && ambit.now() < until;
    }

    /**
     * Exit edges and the initial state enter even when the target is on cooldown. The cooldown is
     * still re-armed here on every entry.
     */
    private Step enter(String target, int rung, SignalView signals, Ambit ambit) {
        String from = current;
        current = target;
        currentRung = rung;
        StateSpec state = spec.state(target);
        if (state == null) {
            dwellUntil = 0L;
            pickedClip = null;
        } else {
            dwellUntil = ambit.now() + state.rollDwell(ambit.random());
            if (state.cooldown() > 0) nextEntry.put(target, ambit.now() + state.cooldown());
            pickedClip = pick(state, signals, ambit);
        }
        // `from` is null on first entry, so the step then reports nothing exited.
        step = new Step(target, target, from);
        return step;
    }

    /** Weighted-pick one eligible pool entry (`when` true + clip exists + per-clip cooldown elapsed). */
    private String pick(StateSpec state, SignalView signals, Ambit ambit) {
        if (state.pool().isEmpty()) return null;
        List<PoolEntry> eligible = new ArrayList<>();
        int totalWeight = 0;
        for (PoolEntry entry : state.pool()) {
            if (!entry.when().test(signals)) continue;
            String clip = entry.resolveClip(ambit.clipPrefix());
            if (clip == null || !ambit.clipExists().test(clip)) continue;
            Long blockedUntil = nextPick.get(clip);
            if (blockedUntil != null && ambit.now() < blockedUntil) continue;
            eligible.add(entry);
            totalWeight += entry.weight();
        }
        if (eligible.isEmpty()) return null;
        // Walk the cumulative weights: with weights 3 and 1 (total 4), a roll of 0–2 picks the
        // first and 3 picks the second. If the roll never drops below zero, the last eligible
        // entry is kept.
        int roll = ambit.random().applyAsInt(totalWeight);
        PoolEntry chosen = eligible.get(eligible.size() - 1);
        for (PoolEntry entry : eligible) {
            roll -= entry.weight();
            if (roll < 0) { chosen = entry; break; }
        }
        String clip = chosen.resolveClip(ambit.clipPrefix());
        if (chosen.cooldown() > 0) nextPick.put(clip, ambit.now() + chosen.cooldown());
        return clip;
    }

    /** The clip this slot should be playing right now, or null if there is none. */
    public String currentClip(String speciesPrefix) {
        StateSpec state = current == null ? null : spec.state(current);
        if (state == null) return null;
        // A pool state plays only its picked clip, which is null when nothing was eligible on
        // entry. It never falls back to the state's own clip.
        if (!state.pool().isEmpty()) return pickedClip;
        return state.resolveClip(speciesPrefix);
    }

    public String current() { return current; }

    public ControllerSpec spec() { return spec; }

    public Step step() { return step; }

    public List<String> suppressed() {
        StateSpec state = current == null ? null : spec.state(current);
        return state == null ? List.of() : state.suppress();
    }
}
