package net.lannefen.liberanimalium.anim.v2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.IntUnaryOperator;

import net.lannefen.liberanimalium.anim.clip.ClipPlayer;
import net.lannefen.liberanimalium.anim.core.clip.Clip;
import net.lannefen.liberanimalium.anim.core.clip.Easing;
import net.lannefen.liberanimalium.anim.api.SignalView;
import net.lannefen.liberanimalium.body.anim.binding.PlayBehavior;

/**
 * Drives one body's layers from a `BindingsV2` table. It ticks a `ControllerMachine` per slot,
 * starts clips, eases weights and playback rates, and lets one-shot interrupts borrow a slot.
 */
public final class LayerDriver {

    /** Weights below this snap to zero. */
    private static final float WEIGHT_EPSILON = 0.005f;

    /** Last full clip key played per slot (clip + behavior), so a state starts its clip once, not every tick. */
    private final Map<String, String> lastKey = new HashMap<>();
    /** Slot -> full clip an interrupt played, held until the slot moves on or falls silent (see {@link #silent}). */
    private final Map<String, String> interrupts = new HashMap<>();
    /** Slot -> tick on which an interrupt that moves the stepping legs started. */
    private final Map<String, Long> feetTaken = new HashMap<>();
    private boolean feetHeld;
    /** Ticks after {@link #woke()} during which `weight_on_wake` states jump straight to their target weight. */
    private static final int WAKE_TICKS = 5;
    private int wake;
    private final Map<String, Float> weights = new HashMap<>();
    private final Map<String, Float> lastWeights = new HashMap<>();
    private final Map<String, StateSpec> lastWeighted = new HashMap<>();
    private final Map<String, ControllerMachine> machines = new HashMap<>();
    /** Last table seen, so the machines are rebuilt and layer properties re-applied when it changes. */
    private BindingsV2 machineTable;
    /** Layers suppressed by the current state of some slot — {@link StateSpec#suppress()}. */
    private final Set<String> suppressedLayers = new HashSet<>();
    /** The clip prefix last driven with, used by {@link #activeClip}. */
    private String machinePrefix;

    /** Fraction of the gap to the target playback rate closed per tick. */
    private static final float ANIM_SPEED_SMOOTHING = 0.2f;

    /** Opens the wake window — see {@link #WAKE_TICKS}. */
    public void woke() { wake = WAKE_TICKS; }

    /**
     * Counts the wake window down by one and stays at zero once it is closed.
     */
    public void ticked() { if (wake > 0) wake--; }

    /**
     * Cancels every slot whose `active_when` reads `transport`, allows {@code from} and does not allow {@code to},
     * and forgets its weight.
     */
    public void leave(String from, String to, BindingsV2 table, Host host) {
        for (Map.Entry<String, ControllerSpec> slot : table.controllers().entrySet()) {
            Set<String> reads = slot.getValue().activeWhen().enumChoices("transport");
            // A null choice set means `active_when` does not read `transport`. Slots allowed under
            // both `from` and `to`, or under neither, keep running.
            if (reads == null || !reads.contains(from) || reads.contains(to)) continue;
            host.cancel(slot.getKey());
            clearSlotState(slot.getKey());
            // Dropping the weight skips the fade-out, because the layer was cancelled outright.
            weights.remove(slot.getKey());
            lastWeights.remove(slot.getKey());
        }
    }

    public void drive(BindingsV2 table, SignalView snapshot, String prefix, Host host) {
        if (table.controllers().isEmpty()) return;
        // One machine per slot, rebuilt only when the table changes.
        if (machineTable != table) {
            machines.clear();
            machineTable = table;
            applyLayerProperties(table, host);
        }
        machinePrefix = prefix;
        suppressedLayers.clear();

        // A feet-moving interrupt holds the feet while it still plays (or during the tick right after it started).
        feetHeld = false;
        long now = host.tick();
        for (Iterator<Map.Entry<String, Long>> it = feetTaken.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> taken = it.next();
            boolean live = interrupts.containsKey(taken.getKey())
                && (now - taken.getValue() <= 1 || !silent(taken.getKey(), host));
            if (live) { feetHeld = true; continue; }
            it.remove();
        }

        // Tick every machine once; everything below reads these steps.
        LinkedHashMap<String, ControllerMachine.Step> steps = new LinkedHashMap<>();
        for (String slot : table.controllers().keySet()) {
            ControllerMachine machine = machines.computeIfAbsent(slot,
                name -> new ControllerMachine(table.controller(name)));
            // `done` is read before this tick starts or stops anything, so `exit_on_clip_end` sees
            // last tick's playback.
            Ambit ambit = new Ambit(now, host.random(), prefix, host::hasClip, done(slot, host));
            steps.put(slot, machine.tick(snapshot, ambit));
            // Suppression is collected from every machine before any clip is resolved, so a later
            // slot can suppress an earlier one.
            suppressedLayers.addAll(machine.suppressed());
        }

        // Resolve what each slot should play, and which slots start a clip this tick.
        LinkedHashMap<String, Play> plays = new LinkedHashMap<>();
        HashSet<String> starting = new HashSet<>();
        for (Map.Entry<String, ControllerMachine.Step> entry : steps.entrySet()) {
            String slot = entry.getKey();
            ControllerMachine machine = machines.get(slot);
            StateSpec state = entry.getValue().state() == null ? null : machine.spec().state(entry.getValue().state());
            String clip = state != null && !suppressedLayers.contains(slot)
                ? machine.currentClip(prefix) : null;
            if (clip == null) continue;
            PlayBehavior behavior = PlayBehavior.parse(state.behavior(), PlayBehavior.LOOP);
            // The NUL separator keeps clip and behavior from running together into another pair's
            // key.
            String key = clip + '\0' + behavior.name();
            plays.put(slot, new Play(state, clip, behavior, key));
            // A changed key, or a layer that has gone silent, restarts the clip.
            if (!key.equals(lastKey.get(slot)) || silent(slot, host)) {
                // A missing clip leaves lastKey untouched, so the start is retried every tick
                // until the clip exists.
                if (host.hasClip(clip)) starting.add(slot);
            }
        }

        // A resyncing slot restarts together with its leader, using the leader's transition length; otherwise
        // its authored transition length is restored.
        for (Map.Entry<String, Play> entry : plays.entrySet()) {
            StateSpec state = entry.getValue().state();
            if (!state.resyncing()) continue;
            // Only a follower that is not already starting, and whose leader starts this tick,
            // restarts. Otherwise it keeps its own phase.
            boolean resynced = !starting.contains(entry.getKey())
                && starting.contains(state.syncTo())
                && host.hasClip(entry.getValue().clip());
            if (resynced) {
                matchTransitionLength(entry.getKey(), state.syncTo(), host);
                // Cancel and forget the key so the slot is played afresh below, alongside its
                // leader.
                host.cancel(entry.getKey());
                clearSlotState(entry.getKey());
                starting.add(entry.getKey()); // played below, in this same tick
            } else {
                // Runs every tick for a resyncing slot that does not restart, undoing any
                // transition length borrowed from the leader.
                restoreTransitionLength(entry.getKey(), host);
            }
        }

        // Own speeds first, then the slots that borrow another slot's speed.
        HashMap<String, Float> speeds = new HashMap<>();
        for (Map.Entry<String, Play> entry : plays.entrySet()) {
            if (entry.getValue().state().borrowsSpeed()) continue;
            Float applied = applyAnimSpeed(entry.getKey(), entry.getValue().state(), host);
            if (applied != null) speeds.put(entry.getKey(), applied);
        }
        // This runs after the first pass, so a borrower gets its source's eased rate from this
        // tick. A source with no rate yields 1.0.
        for (Map.Entry<String, Play> entry : plays.entrySet()) {
            StateSpec state = entry.getValue().state();
            if (!state.borrowsSpeed()) continue;
            Float borrowed = speeds.get(state.speedFrom());
            pushAnimSpeed(entry.getKey(), borrowed == null ? 1.0f : borrowed, host);
        }

        // Ease every weighted layer each tick, whether or not its machine currently plays a weighted state;
        // a layer without one fades out over the last weighted state's `weight_out_ticks`.
        for (LayerSpec layer : table.layers()) {
            if (layer.mode() != LayerSpec.Mode.WEIGHTED) continue;
            String name = layer.name();
            Play play = plays.get(name);
            StateSpec mine = play == null ? null : play.state();
            float cur = weights.getOrDefault(name, 0f);
            float next;
            if (mine != null && mine.weighted()) {
                lastWeighted.put(name, mine);
                // The weight expression is evaluated with 0 as fallback and clamped to [0, 1].
                float target = (float) Math.max(0.0, Math.min(1.0, mine.animWeight().eval(0.0)));
                // A rising weight closes a `weight_in` fraction of the gap each tick (0.25 gives 0
                // → 0.25 → 0.4375). A falling weight drops linearly by 1 / `weight_out_ticks` per
                // tick and never past the target (10 ticks gives 0.1 per tick). lastWeighted was
                // just set to this state.
                next = wake > 0 && mine.weightOnWake()
                    ? target
                    : target >= cur
                        ? cur + (target - cur) * (float) mine.weightIn()
                        : Math.max(target, cur - 1f / Math.max(1, lastWeighted.get(name).weightOutTicks()));
            } else {
                StateSpec prev = lastWeighted.get(name);
                // Without a weighted state the layer fades linearly to 0. A layer that was never
                // weighted stays at 0.
                next = prev == null ? 0f : Math.max(0f, cur - 1f / Math.max(1, prev.weightOutTicks()));
            }
            if (next < WEIGHT_EPSILON) next = 0f; // snap float residue; callers branch on "exactly 0"
            // Keep the previous value for frameWeights to interpolate from.
            lastWeights.put(name, cur);
            weights.put(name, next);
            pushWeight(name, next, host);
        }

        // Events, interrupts and playback, one pass over the machine steps.
        for (Map.Entry<String, ControllerMachine.Step> entry : steps.entrySet()) {
            String slot = entry.getKey();
            ControllerMachine machine = machines.get(slot);
            ControllerMachine.Step step = entry.getValue();
            if (step.exited() != null) fireStateEvent(machine.spec().state(step.exited()), false, host);
            if (step.entered() != null) fireStateEvent(machine.spec().state(step.entered()), true, host);
            // An interrupt keeps the slot until the machine enters a new state or the layer falls silent.
            if (interrupts.containsKey(slot)) {
                boolean advanced = step.entered() != null;
                if (!advanced && !silent(slot, host)) continue;
                interrupts.remove(slot);
            }
            Play play = plays.get(slot);
            if (play != null) {
                if (starting.contains(slot) && host.hasClip(play.clip())) {
                    play(slot, play.clip(), play.behavior(), host);
                    lastKey.put(slot, play.key());
                }
                continue;
            }
            // Nothing to play: leave a layer that still carries weight to fade out, otherwise cancel and clear.
            if (!(weights.getOrDefault(slot, 0f) > 0f) || !lastKey.containsKey(slot)) {
                if (lastKey.containsKey(slot)) host.cancel(slot);
                clearSlotState(slot);
            }
        }
    }

    /** What one slot resolved to this frame: the state, its clip, the behaviour and the combined key. */
    private record Play(StateSpec state, String clip, PlayBehavior behavior, String key) {}

    /** @return the rate written this tick (post-easing), or null when the speed is left alone. */
    private Float applyAnimSpeed(String slot, StateSpec state, Host host) {
        if (state == null || state.animSpeed() == null || !state.animSpeed().present()) return null;
        float target = (float) state.animSpeed().eval(1.0);
        // A non-finite or zero rate leaves the speed alone.
        if (!Float.isFinite(target) || target == 0f) return null;
        // Ease toward the target from the rate the host reports for the slot.
        float rate = host.speedRead(slot, target);
        rate += (target - rate) * ANIM_SPEED_SMOOTHING;
        pushAnimSpeed(slot, rate, host);
        return rate;
    }

    private void pushWeight(String slot, float weight, Host host) {
        host.weightWritten(slot, weight);
        ClipPlayer.Layer layer = host.layer(slot);
        if (layer == null) return;
        layer.weight(weight);
    }

    /**
     * Interpolates each driven layer weight between the previous tick's value ({@link #lastWeights}) and the
     * current one ({@link #weights}) by the render frame's partial tick.
     */
    public void frameWeights(float partialTicks, Host host) {
        if (weights.isEmpty()) return;
        // Clamped so an out-of-range partial tick cannot extrapolate past either tick's weight.
        float alpha = Math.max(0f, Math.min(1f, partialTicks));
        for (Map.Entry<String, Float> entry : weights.entrySet()) {
            ClipPlayer.Layer layer = host.layer(entry.getKey());
            if (layer == null) continue;
            // A slot with no previous value shows its current weight without interpolating.
            float from = lastWeights.getOrDefault(entry.getKey(), entry.getValue());
            float weight = from + (entry.getValue() - from) * alpha;
            layer.weight(weight);
            host.weightWritten(entry.getKey(), weight);
        }
    }

    private void pushAnimSpeed(String slot, float speed, Host host) {
        host.speedWritten(slot, speed);
        ClipPlayer.Layer layer = host.layer(slot);
        if (layer != null) layer.speed(speed);
    }

    private static void play(String slot, String clip, PlayBehavior behavior, Host host) {
        ClipPlayer.Layer player = host.layer(slot);
        if (player == null) return;
        Clip baked = host.clip(clip);
        if (baked != null) player.play(baked, behavior);
    }

    /** Fires the state's enter or exit event, if it has one. */
    private static void fireStateEvent(StateSpec state, boolean enter, Host host) {
        if (state == null) return;
        String event = enter ? state.onEnterEvent() : state.onExitEvent();
        if (event == null) return;
        host.fire(event);
    }

    /** Forgets the slot's last played key and any interrupt on it. */
    private void clearSlotState(String slotName) {
        lastKey.remove(slotName);
        interrupts.remove(slotName);
    }

    private static void matchTransitionLength(String follower, String leader, Host host) {
        ClipPlayer.Layer leaderLayer = host.layer(leader);
        ClipPlayer.Layer followerLayer = host.layer(follower);
        if (leaderLayer == null || followerLayer == null) return;
        followerLayer.transitionTicks(leaderLayer.transitionTicks());
    }

    /** Puts the layer's authored transition length back. */
    private void restoreTransitionLength(String slotName, Host host) {
        LayerSpec layerSpec = machineTable == null ? null : machineTable.layer(slotName);
        if (layerSpec == null) return;
        ClipPlayer.Layer layer = host.layer(slotName);
        if (layer == null) return;
        layer.transitionTicks(layerSpec.transition());
    }

    private static void applyLayerProperties(BindingsV2 bindings, Host host) {
        for (LayerSpec layer : bindings.layers()) {
            ClipPlayer.Layer slot = host.layer(layer.name());
            if (slot == null) continue;
            slot.transitionTicks(layer.transition());
            Easing shape = host.easing(layer);
            if (shape != null) slot.easing(shape);
        }
    }

    /** Whether the slot's layer is silent or its clip has stopped. */
    private static boolean done(String slotName, Host host) {
        if (silent(slotName, host)) return true;
        ClipPlayer.Layer player = host.layer(slotName);
        return player != null && player.stopped();
    }

    private static boolean silent(String slotName, Host host) {
        ClipPlayer.Layer player = host.layer(slotName);
        return player != null && player.silent();
    }

    /**
     * Plays one clip once on a slot over whatever its machine wants; the slot is handed back when its machine
     * enters a new state or the layer falls silent (see {@link #drive}).
     */
    public void interrupt(String slot, String clip, Host host) {
        play(slot, clip, PlayBehavior.PLAY_ONCE, host);
        // Recording the interrupt's own key makes the machine's clip count as changed, so that
        // clip restarts as soon as the slot is handed back.
        this.lastKey.put(slot, clip + '\0' + PlayBehavior.PLAY_ONCE.name());
        interrupts.put(slot, clip);
        // A later interrupt that does not move the legs releases any feet hold the slot's earlier
        // interrupt took.
        if (host.movesSteppingLegs(slot, clip)) feetTaken.put(slot, host.tick());
        else feetTaken.remove(slot);
    }

    /** What a slot's machine is playing, relative to the prefix when it starts with it; raw otherwise. */
    public String activeClip(String slot) {
        ControllerMachine machine = machines.get(slot);
        if (machine == null || machinePrefix == null) return null;
        String clip = machine.currentClip(machinePrefix);
        if (clip == null) return null;
        return clip.startsWith(machinePrefix) ? clip.substring(machinePrefix.length()) : clip;
    }

    /** Each slot's current state, in table order. */
    public Map<String, String> states() {
        Map<String, String> states = new LinkedHashMap<>();
        if (machineTable == null) return states;
        for (String slot : machineTable.controllers().keySet()) {
            ControllerMachine machine = machines.get(slot);
            states.put(slot, machine == null ? null : machine.current());
        }
        return states;
    }

    public float weight(String layer) {
        return weights.getOrDefault(layer, 0f);
    }

    public boolean suppressed(String layer) {
        return suppressedLayers.contains(layer);
    }

    public boolean feetHeld() {
        return feetHeld;
    }

    public boolean stepsAllowed() {
        return heldSteps(false);
    }

    public boolean stepsMoving() {
        return heldSteps(true);
    }

    /** Limbs turned off by the current states of all unsuppressed slots. */
    public Set<String> limbsOff() {
        Set<String> off = null;
        for (Map.Entry<String, ControllerMachine> entry : machines.entrySet()) {
            String current = entry.getValue().current();
            if (current == null || suppressedLayers.contains(entry.getKey())) continue;
            StateSpec state = entry.getValue().spec().state(current);
            if (state == null || state.limbsOff().isEmpty()) continue;
            if (off == null) off = new HashSet<>();
            off.addAll(state.limbsOff());
        }
        // Set.of() is immutable. When some state turns limbs off, a new set is built on each call.
        return off == null ? Set.of() : off;
    }

    /** Whether some unsuppressed, unweighted slot's state allows steps (moving ones only when asked), unless the feet are held. */
    private boolean heldSteps(boolean moving) {
        for (Map.Entry<String, ControllerMachine> entry : machines.entrySet()) {
            ControllerMachine machine = entry.getValue();
            String current = machine.current();
            if (current == null) continue;
            StateSpec state = machine.spec().state(current);
            if (state != null && state.steps() && !suppressedLayers.contains(entry.getKey())
                && (!moving || state.stepsMoving())
                && !(weights.getOrDefault(entry.getKey(), 0f) > 0f)) {
                // The first qualifying slot decides, and held feet make the answer false whatever
                // the other slots allow.
                return !feetHeld;
            }
        }
        return false;
    }

    /** Callbacks into the body whose layers are driven. */
    public interface Host {
        long tick();
        IntUnaryOperator random();
        /** Whether a clip can actually be played. */
        boolean hasClip(String clipId);
        Clip clip(String clipId);
        ClipPlayer.Layer layer(String key);
        void cancel(String key);
        /** Current rate on a slot, or the given fallback. */
        float speedRead(String slot, float fallback);
        /** Notified after a rate has been written to a slot. */
        void speedWritten(String slot, float speed);
        /** Notified after a weight has been written to a slot. */
        void weightWritten(String slot, float weight);
        void fire(String eventId);
        /** The layer's easing, or null to leave the player's own. */
        Easing easing(LayerSpec layer);
        /** Whether playing the clip on the slot moves the stepping legs. */
        boolean movesSteppingLegs(String slot, String clip);
    }

}
