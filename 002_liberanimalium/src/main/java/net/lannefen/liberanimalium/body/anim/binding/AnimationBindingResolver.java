package net.lannefen.liberanimalium.body.anim.binding;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import mod.azure.azurelib.common.animation.AzAnimator;
import mod.azure.azurelib.common.animation.controller.AzAnimationController;
import mod.azure.azurelib.common.animation.controller.AzAnimationControllerContainer;
import mod.azure.azurelib.common.animation.dispatch.command.AzCommand;
import mod.azure.azurelib.common.animation.dispatch.command.AzControllerCommandBuilder;
import mod.azure.azurelib.common.animation.easing.AzEasingType;

import net.lannefen.liberanimalium.anim.ExpressionEventClient;
import net.lannefen.liberanimalium.anim.mask.BoneMask;
import net.lannefen.liberanimalium.anim.molang.AnimQueries;
import net.lannefen.liberanimalium.anim.rig.LimbDef;
import net.lannefen.liberanimalium.anim.v2.Ambit;
import net.lannefen.liberanimalium.anim.v2.ControllerMachine;
import net.lannefen.liberanimalium.anim.v2.ControllerSpec;
import net.lannefen.liberanimalium.anim.v2.LayerSpec;
import net.lannefen.liberanimalium.anim.v2.StateSpec;
import net.lannefen.liberanimalium.body.anim.data.BoneAccessCache;
import net.lannefen.liberanimalium.body.state.FaunaStateContext;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.chassis.FaunaAnimator;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.FaunaDispatcher;
import net.lannefen.liberanimalium.fauna.api.ExpressionKey;
import net.minecraft.world.phys.Vec3;

/**
 * The per-client binding resolver. Drives each v2 controller layer's {@link ControllerMachine} from
 * the body's state snapshot and reconciles the resolved clips with {@link FaunaDispatcher}
 * (matching key → let it run, different → restart, nothing → clear).
 * Also detects when an ability animation becomes active and fires the ability event.
 */
public final class AnimationBindingResolver {

    /**
     * Per slot, the key of the last clip dispatched there, as clip + NUL + behavior name; a
     * differing key means the slot must restart.
     */
    private final Map<String, String>  lastKey    = new HashMap<>();
    /**
     * Slot to full clip key of a live interrupt; while present, reconciliation leaves the slot
     * alone.
     */
    private final Map<String, String>  interrupts = new HashMap<>();
    /** Slots whose one-shot keys stepping leg bones, with the tick the one-shot was started. */
    private final Map<String, Integer> feetTaken  = new HashMap<>();
    /** True while a leg-driving interrupt clip is still playing; step timing is held meanwhile. */
    private boolean feetHeld;
    /**
     * Null only before the first resolve, so the first tick counts as a transport change but
     * cancels nothing.
     */
    private TransportMode lastTransport = null;
    /** Ticks after a transport flip during which weighted states may jump straight to their target weight. */
    private static final int WAKE_TICKS = 5;
    /**
     * Counts down once per resolve; the flip tick and the next four see a positive value.
     */
    private int wake;
    /**
     * This tick's weight target per weighted layer; frameWeights interpolates toward it.
     */
    private final Map<String, Float> weights = new HashMap<>();
    /**
     * The previous tick's target, the start point for frame interpolation.
     */
    private final Map<String, Float> lastWeights = new HashMap<>();
    /** Last WEIGHTED state resolved per layer, for the animated weight target. */
    private final Map<String, StateSpec> lastWeighted = new HashMap<>();

    /** Tracks whether an ability animation was active last tick, so we can detect transitions. */
    private boolean wasPlayingAbilityAnim = false;

    /** v2: one state machine per controller layer, created lazily from its {@link ControllerSpec}. */
    private final Map<String, ControllerMachine> machines = new HashMap<>();
    /** The table the machines were built from; they are rebuilt when the table changes. */
    private AnimationBindingTable machineTable;
    /** Layers suppressed by some machine this tick; they play nothing. */
    private final Set<String> suppressedLayers = new HashSet<>();
    /** The clip prefix for the species being driven this tick. */
    private String machinePrefix;
    /** Weights below this snap to zero. */
    private static final float WEIGHT_EPSILON = 0.005f;
    /** Smoothing factor for playback-speed changes. */
    private static final float ANIM_SPEED_SMOOTHING = 0.20f;

    public void resolve(FaunaBase body, FaunaStateContext ctx,
                        FaunaDispatcher dispatcher) {
        // Runs only on the client side; a null dispatcher skips the whole tick.
        if (!body.level().isClientSide() || dispatcher == null) return;
        // Nothing can be bound until the dispatcher is ready.
        if (!dispatcher.ready()) return;
        AnimationBindingTable table = AnimationBindingLoader.get(body.animBindingKey());

        StateSnapshot snapshot = StateSnapshot.from(body);
        String prefix = body.animClipPrefix();

        // Transport flip: cancel the layers that only run in the old transport mode.
        TransportMode currentTransport = snapshot.transport();
        // Compared by identity; with no previous mode this is true on the first tick.
        boolean transportChanged = currentTransport != lastTransport;
        if (transportChanged && lastTransport != null) {
            cancelTransportGroup(lastTransport, currentTransport, table, dispatcher);
        }
        if (transportChanged) wake = WAKE_TICKS;
        // Bind this tick's scalar queries, then drive the v2 controller layers from them.
        AnimQueries.install(AnimSignals.scalarKeys());
        AnimQueries.bind(snapshot);
        driveControllers(body, table, snapshot, dispatcher, prefix);
        handleAbility(body, dispatcher);
        // Decremented after the controllers run, so WAKE_TICKS 5 gives five ticks of wake, the
        // flip tick included.
        if (wake > 0) wake--;
        lastTransport = currentTransport;
    }

    /** Cancels every v2 controller whose transport gate admits {@code mode} but not {@code next}. */
    private void cancelTransportGroup(TransportMode mode, TransportMode next,
                                      AnimationBindingTable table, FaunaDispatcher dispatcher) {
        for (Map.Entry<String, ControllerSpec> layerEntry : table.v2.controllers().entrySet()) {
            Set<String> enumChoices = layerEntry.getValue().activeWhen().enumChoices("transport");
            // Layers with no transport gate, or whose gate admits both modes, keep running across
            // the flip.
            if (enumChoices == null || !enumChoices.contains(mode.name())
                    || enumChoices.contains(next.name())) continue;
            cancelAndForget(layerEntry.getKey(), dispatcher);
            // Dropping the weights keeps frameWeights from interpolating a cancelled layer from
            // its stale weight.
            weights.remove(layerEntry.getKey()); lastWeights.remove(layerEntry.getKey());
        }
    }

    /** Cancels {@code slotName} and drops its retained resolver state, so the clip binds fresh next time. */
    private void cancelAndForget(String slotName, FaunaDispatcher dispatcher) {
        dispatcher.cancelSlot(slotName);
        clearSlotState(slotName);
    }

    /** v2: ticks each controller layer's {@link ControllerMachine} and reconciles the resolved
     *  clips against what is currently playing. */
    private void driveControllers(FaunaBase body, AnimationBindingTable table,
                                  StateSnapshot snapshot,
                                  FaunaDispatcher dispatcher, String prefix) {
        if (table.v2.controllers().isEmpty()) return;
        // Identity check: a reloaded table is a new object, so machines never outlive the table
        // they were built from.
        if (machineTable != table) {          // rebuild machines for a newly loaded table
            machines.clear(); machineTable = table;
            applyLayerProperties(table, body);
        }
        // Kept for getActiveClip, which is called outside resolve.
        machinePrefix = prefix;
        suppressedLayers.clear();
        // Leg ownership is a latch: a slot keeps the legs while its interrupt is live and it either
        // started within the last tick or its controller is still playing.
        feetHeld = false;
        Iterator<Map.Entry<String, Integer>> taken = feetTaken.entrySet().iterator();
        while (taken.hasNext()) {
            var e = taken.next();
            // Example: an interrupt started at tick 100 still owns the legs at tick 101 even if
            // its controller reads silent.
            boolean stillOwned = interrupts.containsKey(e.getKey())
                    && (body.tickCount - e.getValue() <= 1 || !isControllerSilent(e.getKey(), body));
            if (stillOwned) feetHeld = true;
            else taken.remove();
        }

        // Step 1: advance every machine.
        LinkedHashMap<String, ControllerMachine.Step> steps = new LinkedHashMap<>();
        for (String layerName : table.v2.controllers().keySet()) {
            // Machines are created lazily, one per controller name, and reused until the table
            // changes.
            ControllerMachine machine = machines.computeIfAbsent(layerName, n -> new ControllerMachine(table.v2.controller(n)));
            Ambit ambit = new Ambit(body.tickCount, body.getRandom()::nextInt, prefix,
                    dispatcher::hasAnimation, isControllerDone(layerName, body));
            steps.put(layerName, machine.tick(snapshot, ambit));
            // All machines tick before any layer is resolved, so a suppression applies whatever
            // the map order.
            suppressedLayers.addAll(machine.suppressed());
        }

        // Step 2: resolve each layer's active state + clip, recording which clips want to (re)start.
        LinkedHashMap<String, Play> plays = new LinkedHashMap<>();
        Set<String> starting = new HashSet<>();
        for (var entry : steps.entrySet()) {
            String layerName = entry.getKey();
            ControllerMachine machine = machines.get(layerName);
            // Null when the machine has no current state; the layer then has no Play and is
            // cleared in step 6.
            StateSpec state = entry.getValue().state() == null ? null
                    : machine.spec().state(entry.getValue().state());
            // A suppressed layer plays nothing this tick; its machine state is kept.
            String clip = state == null || suppressedLayers.contains(layerName) ? null
                    : machine.currentClip(prefix);
            if (clip == null) continue;
            PlayBehavior behavior = PlayBehavior.parse(state.behavior(), PlayBehavior.LOOP);
            // Including the behavior means the same clip switching from LOOP to PLAY_ONCE counts
            // as a new key.
            String key = clip + "\0" + behavior.name();
            plays.put(layerName, new Play(state, clip, behavior, key));
            // A silent controller forces a restart even with an unchanged key, e.g. after a
            // one-shot has finished.
            boolean fresh = !key.equals(lastKey.get(layerName)) || isControllerSilent(layerName, body);
            // A clip the dispatcher doesn't know is never started; its layer keeps whatever it
            // had.
            if (fresh && dispatcher.hasAnimation(clip)) starting.add(layerName);
        }

        // Step 3: a resyncing follower whose leader starts this tick (and which isn't starting itself)
        // takes the leader's transition length and restarts with it; otherwise its own transition
        // length is restored.
        for (var entry : plays.entrySet()) {
            String layerName = entry.getKey();
            StateSpec state = entry.getValue().state();
            if (!state.resyncing()) continue;
            // Only a follower that is not restarting on its own is pulled along when its leader
            // restarts.
            boolean resyncing = !starting.contains(layerName) && starting.contains(state.syncTo())
                    && dispatcher.hasAnimation(entry.getValue().clip());
            if (!resyncing) {
                restoreTransitionLength(layerName, body);
                continue;
            }
            matchTransitionLength(layerName, state.syncTo(), body);
            // Cancelling and clearing the key also drops any interrupt on the follower, so step 6
            // dispatches it together with the leader.
            dispatcher.cancelSlot(layerName);
            clearSlotState(layerName);
            starting.add(layerName);
        }

        // Step 4: two-pass speed. Layers with their own animSpeed go first; borrowing layers then
        // take the rate of the layer named by speedFrom (1 when it has none).
        Map<String, Float> rates = new HashMap<>();
        // Two passes so a borrower finds its source's rate whatever the map order.
        for (var entry : plays.entrySet()) {
            if (entry.getValue().state().borrowsSpeed()) continue;
            Float rate = applyAnimSpeed(entry.getKey(), entry.getValue().state(), body);
            if (rate != null) rates.put(entry.getKey(), rate);
        }
        for (var entry : plays.entrySet()) {
            StateSpec state = entry.getValue().state();
            if (!state.borrowsSpeed()) continue;
            // Null when the source layer plays nothing, has no usable animSpeed or borrows itself;
            // the rate then falls back to 1.
            Float rate = rates.get(state.speedFrom());
            pushAnimSpeed(entry.getKey(), rate == null ? 1f : rate, body);
        }

        // Step 5: weighted layers blend by animated weight. The previous value is kept for
        // per-frame interpolation. A layer with no weighted state decays to 0.
        for (LayerSpec layer : table.v2.layers()) {
            if (layer.mode() != LayerSpec.Mode.WEIGHTED) continue;
            String layerName = layer.name();
            Play play = plays.get(layerName);
            StateSpec weighted = play == null ? null : play.state();
            float before = weights.getOrDefault(layerName, 0f);
            float target;
            if (weighted != null && weighted.weighted()) {
                // Ramp in by weightIn, fall by 1/weightOutTicks per tick; during the wake window a
                // weight-on-wake state jumps straight to its goal.
                lastWeighted.put(layerName, weighted);
                // The goal is clamped to 0..1.
                float goal = (float) Math.max(0, Math.min(1, weighted.animWeight().eval(0)));
                // Example: before 0.2, goal 1, weightIn 0.25 gives 0.4; before 0.8, goal 0,
                // weightOutTicks 4 gives 0.55. A weightOutTicks below 1 is treated as 1.
                target = wake > 0 && weighted.weightOnWake() ? goal
                        : goal >= before ? before + (goal - before) * (float) weighted.weightIn()
                        : Math.max(goal, before - 1f / Math.max(1, lastWeighted.get(layerName).weightOutTicks()));
            } else {
                // No weighted state wants it: ease to 0 at the last state's outTicks,
                // or zero when the layer was never weighted at all.
                StateSpec was = lastWeighted.get(layerName);
                // Example: before 0.5 with weightOutTicks 2 reaches 0 after two ticks.
                target = was == null ? 0f : Math.max(0f, before - 1f / Math.max(1, was.weightOutTicks()));
            }
            if (target < WEIGHT_EPSILON) target = 0f;
            // The pre-update value is kept as the start of this tick's frame interpolation.
            lastWeights.put(layerName, before); weights.put(layerName, target);
            pushWeight(layerName, target, body);
        }

        // Step 6: enter/exit events + reconciliation.
        for (var entry : steps.entrySet()) {
            String layerName = entry.getKey();
            ControllerMachine machine = machines.get(layerName);
            ControllerMachine.Step step = entry.getValue();
            // The exit event fires before the enter event of the same step.
            if (step.exited() != null) fireStateEvent(body, table, machine.spec().state(step.exited()), false);
            if (step.entered() != null) fireStateEvent(body, table, machine.spec().state(step.entered()), true);
            // An interrupt holds the layer until the machine enters a new state or the controller goes silent.
            if (interrupts.containsKey(layerName)) {
                boolean moved = step.entered() != null;
                if (moved || isControllerSilent(layerName, body)) interrupts.remove(layerName);
                else continue;           // interrupt clip still playing
            }
            Play play = plays.get(layerName);
            if (play == null) {
                // A weighted layer still draining its weight keeps its clip until the weight reaches 0.
                if (weights.getOrDefault(layerName, 0f) > 0f && lastKey.containsKey(layerName)) continue;
                // A cancel is sent only when this resolver dispatched something there; the
                // tracking is cleared either way.
                if (lastKey.containsKey(layerName)) dispatcher.cancelSlot(layerName);
                clearSlotState(layerName);
                continue;
            }
            // A layer not starting keeps its running clip untouched; no command is sent.
            if (!starting.contains(layerName) || !dispatcher.hasAnimation(play.clip())) continue;
            AzCommand.create(layerName, play.clip(), play.behavior().az).sendForEntity(body);
            // The key is recorded only after a dispatch, so a missing clip is retried on later
            // ticks.
            lastKey.put(layerName, play.key());
        }
    }

    /** A layer resolved to play a clip this tick. */
    private record Play(StateSpec state, String clip, PlayBehavior behavior, String key) {}

    /** Evaluates the state's optional animSpeed expression and pushes a smoothed playback rate.
     *  Returns the pushed rate, or null when there is no usable speed (absent, non-finite or zero). */
    @Nullable
    private Float applyAnimSpeed(String layerName, StateSpec playing, FaunaBase body) {
        if (playing == null || playing.animSpeed() == null || !playing.animSpeed().present()) return null;
        float target = (float) playing.animSpeed().eval(1);
        // Zero and NaN or infinite rates are rejected; a borrower of this layer then runs at 1.
        if (!Float.isFinite(target) || target == 0) return null;
        BoneAccessCache cache = body.getBoneAccessCache();
        float current = cache.getSmoothedSpeedFactor(layerName, target);
        // Example: current 1, target 2 gives 1.2 this tick, 1.36 the next.
        float smoothed = current + (target - current) * ANIM_SPEED_SMOOTHING;
        pushAnimSpeed(layerName, smoothed, body);
        // The smoothed rate, not the target, is what borrowing layers receive.
        return smoothed;
    }

    private void pushWeight(String layerName, float target, FaunaBase body) {
        // The weight rides in the x component of the layer's smoothed-rotation entry; frameWeights
        // writes the same entry. It is set even when no controller exists.
        body.getBoneAccessCache().setSmoothedRotation(layerName, new Vec3(target, 0, 0));
        AzAnimator<UUID, FaunaBase> animator = body.getAnimatorOrNull();
        if (animator == null) return;
        AzAnimationControllerContainer<FaunaBase> container = animator.getAnimationControllerContainer();
        if (container == null) return;
        AzAnimationController<FaunaBase> controller = container.getOrNull(layerName);
        if (controller == null) return;
        controller.setWeight(target);
    }

    /** Render-frame weight interpolation between the per-tick weight decisions. */
    public void frameWeights(FaunaBase body, float partialTick) {
        if (weights.isEmpty()) return;
        AzAnimator<UUID, FaunaBase> animator = body.getAnimatorOrNull();
        if (animator == null) return;
        var container = animator.getAnimationControllerContainer();
        if (container == null) return;
        // partialTick is clamped to 0..1.
        float t = Math.max(0, Math.min(1, partialTick));
        for (var entry : weights.entrySet()) {
            AzAnimationController<FaunaBase> controller = container.getOrNull(entry.getKey());
            if (controller == null) continue;
            // With no previous weight the value is held at the target.
            float before = lastWeights.getOrDefault(entry.getKey(), entry.getValue());
            // Example: previous 0.2, target 0.4, t 0.5 gives 0.3.
            float value = before + (entry.getValue() - before) * t;
            controller.setWeight(value);
            body.getBoneAccessCache().setSmoothedRotation(entry.getKey(), new Vec3(value, 0, 0));
        }
    }

    private void pushAnimSpeed(String layerName, float speedFactor, FaunaBase body) {
        body.getBoneAccessCache().setSmoothedSpeedFactor(layerName, speedFactor);
        // A speed command is sent on every call, even when the rate is unchanged.
        AzCommand.controllerBuilder().setSpeed(layerName, speedFactor).build().sendForEntity(body);
    }

    /** Fire a state's enter/exit event (a no-op when the state declares none). */
    private void fireStateEvent(FaunaBase body, AnimationBindingTable table, StateSpec state, boolean enter) {
        if (state == null) return;
        String token = enter ? state.onEnterEvent() : state.onExitEvent();
        if (token == null) return;
        ExpressionEventClient.fireLocal(body, body.getId(), token, body.level().getGameTime());
    }

    /** Drops a slot's retained resolver tracking so a freshly-cancelled clip can't block re-dispatch. */
    private void clearSlotState(String key) {
        lastKey.remove(key);
        interrupts.remove(key);
    }

    /** True when the controller exists and has neither a current animation nor a queued one. */
    private boolean isControllerSilent(String controllerName, FaunaBase body) {
        var animator = body.getAnimatorOrNull();
        // No animator or container counts as not silent, so interrupts are not released by silence
        // then.
        if (animator == null) return false;
        var container = animator.getAnimationControllerContainer();
        if (container == null) return false;
        AzAnimationController<FaunaBase> controller = container.getOrNull(controllerName);
        return controller != null && controller.currentAnimation() == null && controller.animationQueue().isEmpty();
    }

    /** Match-on-transition: set a follower's transition length to its leader's so the two blend alike.
     *  A no-op when either controller is missing. */
    private void matchTransitionLength(String follower, String leader, FaunaBase body) {
        AzAnimator<UUID, FaunaBase> animator = body.getAnimatorOrNull();
        if (animator == null) return;
        AzAnimationControllerContainer<FaunaBase> container = animator.getAnimationControllerContainer();
        if (container == null) return;
        AzAnimationController<FaunaBase> leaderController = container.getOrNull(leader);
        AzAnimationController<FaunaBase> followerController = container.getOrNull(follower);
        if (leaderController == null || followerController == null) return;
        float target = leaderController.animationProperties().transitionLength();
        // Only send when it actually changes.
        if (followerController.animationProperties().transitionLength() == target) return;
        AzCommand.controllerBuilder().setTransitionSpeed(follower, target).build().sendForEntity(body);
    }

    /** Restore a layer's own transition length from its layer spec. */
    private void restoreTransitionLength(String layerName, FaunaBase body) {
        // Null until the machines have been built from a table.
        LayerSpec layer = machineTable == null ? null : machineTable.v2.layer(layerName);
        if (layer == null) return;
        AzAnimator<UUID, FaunaBase> animator = body.getAnimatorOrNull();
        if (animator == null) return;
        AzAnimationControllerContainer<FaunaBase> container = animator.getAnimationControllerContainer();
        if (container == null) return;
        AzAnimationController<FaunaBase> controller = container.getOrNull(layerName);
        if (controller == null) return;
        if (controller.animationProperties().transitionLength() == layer.transition()) return;
        AzCommand.controllerBuilder().setTransitionSpeed(layerName, layer.transition()).build().sendForEntity(body);
    }

    /**
     * Called only when the machines are rebuilt for a new table; one batched command per layer,
     * and only when something differs.
     */
    private void applyLayerProperties(AnimationBindingTable table, FaunaBase body) {
        AzAnimator<UUID, FaunaBase> animator = body.getAnimatorOrNull();
        if (animator == null) return;
        AzAnimationControllerContainer<FaunaBase> container = animator.getAnimationControllerContainer();
        if (container == null) return;
        for (LayerSpec layer : table.v2.layers()) {
            AzAnimationController<FaunaBase> controller = container.getOrNull(layer.name());
            if (controller == null) continue;
            AzControllerCommandBuilder builder = AzCommand.controllerBuilder();
            boolean changed = false;
            if (controller.animationProperties().transitionLength() != layer.transition()) {
                builder.setTransitionSpeed(layer.name(), layer.transition()); changed = true;
            }
            // A null easing leaves the controller's easing as it is.
            AzEasingType easing = FaunaAnimator.easingOf(layer);
            if (easing != null && controller.animationProperties().easingType() != easing) {
                builder.setEasingType(layer.name(), easing); changed = true;
            }
            if (changed) builder.build().sendForEntity(body);
        }
    }

    /** True when the controller is silent, or present with a stopped state machine. */
    private boolean isControllerDone(String controllerName, FaunaBase body) {
        if (isControllerSilent(controllerName, body)) return true;
        AzAnimator<UUID, FaunaBase> animator = body.getAnimatorOrNull();
        AzAnimationControllerContainer<FaunaBase> container = animator == null ? null : animator.getAnimationControllerContainer();
        AzAnimationController<FaunaBase> controller = container == null ? null : container.getOrNull(controllerName);
        // A missing controller is not done.
        return controller != null && controller.stateMachine().isStopped();
    }

    /** Detects when an ability animation becomes active and fires the ability expression event. */
    private void handleAbility(FaunaBase body, FaunaDispatcher dispatcher) {
        boolean hasAbilityAnim = body.hasActiveAbilityAnimation();

        // Fire when an ability animation becomes active (transition from false to true)
        if (hasAbilityAnim && !wasPlayingAbilityAnim) {
            String abilityAnim = body.getActiveAbilityAnimation();

            // The flag is set even for a null or empty name, so no event fires later in the same
            // activation.
            if (abilityAnim != null && !abilityAnim.isEmpty()) {
                ExpressionEventClient.fireLocal(body, body.getId(),
                        ExpressionKey.body(ExpressionKey.Body.ABILITY).key(), body.level().getGameTime());
            }
            wasPlayingAbilityAnim = true;

        } else if (!hasAbilityAnim && wasPlayingAbilityAnim) {
            // Ability animation ended
            wasPlayingAbilityAnim = false;
        }
    }

    /** Plays a clip once on a slot as an interrupt. {@code fullKey} is the full animation key. */
    public void interrupt(String slotName, String fullKey, FaunaBase body) {
        AzCommand.create(slotName, fullKey, PlayBehavior.PLAY_ONCE.az).sendForEntity(body);
        // Stored in the same clip + NUL + behavior form as the keys built in driveControllers.
        lastKey.put(slotName, fullKey + "\0" + PlayBehavior.PLAY_ONCE.name());
        interrupts.put(slotName, fullKey);
        // The start tick feeds the leg-ownership latch in driveControllers.
        if (movesSteppingLegs(slotName, fullKey, body)) feetTaken.put(slotName, body.tickCount);
        else feetTaken.remove(slotName);
    }

    /** True iff the clip has keys for a stepping limb's bones that the slot's bone mask allows. */
    private static boolean movesSteppingLegs(String slotName, String fullKey, FaunaBase body) {
        FaunaDispatcher dispatcher = body.getDispatcher();
        if (dispatcher == null) return false;
        AnimationBindingTable t = AnimationBindingLoader.get(body.animBindingKey());
        // A species without stepping limbs never has interrupts that take the legs.
        if (t.steps.limbs.isEmpty()) return false;
        BoneMask mask = t.maskFor(slotName);
        java.util.Set<String> locoBones = new java.util.HashSet<>();
        for (LimbDef limb : t.steps.limbs) {
            locoBones.add(limb.root()); locoBones.add(limb.mid()); locoBones.add(limb.foot());
            if (limb.knee() != null) locoBones.add(limb.knee());
        }
        // A bone counts only if it belongs to a limb and the slot's mask lets it through.
        return dispatcher.clipKeys(fullKey, b -> locoBones.contains(b) && mask.allows(b));
    }

    /**
     * The clip a layer's state machine is running, with the species prefix stripped when present.
     * Returns {@code null} when the layer has no machine or no current clip.
     */
    public String getActiveClip(String layerName) {
        ControllerMachine machine = machines.get(layerName);
        if (machine != null && machinePrefix != null) {
            String clip = machine.currentClip(machinePrefix);
            if (clip == null) return null;
            // Example: prefix "animation.wolf." and clip "animation.wolf.walk" give "walk".
            return clip.startsWith(machinePrefix) ? clip.substring(machinePrefix.length()) : clip;
        }
        return null;
    }

    /** Whether step timing may run: some unsuppressed, unweighted active state declares steps. */
    public boolean stepsAllowed() {
        return heldSteps(false);
    }

    /** Like {@link #stepsAllowed}, but the state must also declare stepsMoving. */
    public boolean stepsMoving() {
        return heldSteps(true);
    }

    /** The union of the unsuppressed active states' {@code limbsOff} sets. */
    public Set<String> limbsOff() {
        Set<String> combined = null;
        for (var entry : machines.entrySet()) {
            String stateName = entry.getValue().current();
            if (stateName == null || suppressedLayers.contains(entry.getKey())) continue;
            StateSpec state = entry.getValue().spec().state(stateName);
            if (state != null && !state.limbsOff().isEmpty()) {
                if (combined == null) combined = new HashSet<>();
                combined.addAll(state.limbsOff());
            }
        }
        // An immutable empty set when no state turns limbs off, otherwise a fresh set.
        return combined == null ? Set.of() : combined;
    }

    /** A species with no controller layers never allows steps (returns false). */
    private boolean heldSteps(boolean moving) {
        for (var entry : machines.entrySet()) {
            ControllerMachine machine = entry.getValue();
            String layer = machine.current();
            if (layer == null) continue;
            StateSpec state = machine.spec().state(layer);
            // The first qualifying layer decides; layers with a nonzero weight don't count.
            if (state != null && state.steps()
                    && !suppressedLayers.contains(entry.getKey())
                    && (!moving || state.stepsMoving())
                    && !(weights.getOrDefault(entry.getKey(), 0f) > 0f)) {
                return !feetHeld;   // a leg-owning interrupt is still playing; keep step timing frozen
            }
        }
        return false;
    }
}
