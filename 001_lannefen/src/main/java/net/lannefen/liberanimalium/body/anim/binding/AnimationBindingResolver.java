package net.lannefen.liberanimalium.body.anim.binding;

import net.lannefen.liberanimalium.anim.core.limb.LimbDef;
import net.lannefen.liberanimalium.anim.v2.LayerDriver;
import net.lannefen.liberanimalium.body.state.FaunaStateContext;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.chassis.FaunaAnimator;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.FaunaDispatcher;

/**
 * Drives the animation layers of a fauna entity each tick from the
 * {@link AnimationBindingTable} of its species.
 *
 * <ul>
 *   <li>{@link StateSnapshot} — the entity's state, read once per tick.</li>
 *   <li>{@link AnimationBindingTable} — data-driven mapping from state
 *       to animation layers, loaded from JSON.</li>
 *   <li>{@link LayerDriver} — plays, cuts and blends the layers.</li>
 * </ul>
 */
public final class AnimationBindingResolver {

    /**
     * The driver keeps layer state across ticks, so one resolver must serve one entity.
     */
    private final LayerDriver       driver           = new LayerDriver();

    /** Last transport resolved, so the resolver notices a change of transport mode. */
    private TransportMode lastTransport = null;

    /** State snapshot published for diagnostics. */
    private StateSnapshot lastSnapshot;

    /** Whether an ability-fired animation was playing on the last tick. */
    private boolean wasPlayingAbilityAnim = false;
    /**
     * Resolve animation layers for the given entity.
     *
     * @param body       the fauna entity
     * @param ctx        state context
     * @param dispatcher the entity's animation dispatcher (may be null on server)
     */
    public void resolve(FaunaBase body, FaunaStateContext ctx, FaunaDispatcher dispatcher) {
        // Animation resolution runs client-side only, with a dispatcher.
        if (!body.level().isClientSide()) return;
        // Early returns skip the ability-edge tracking and the transport update, so a change seen
        // after the dispatcher becomes ready is measured against the last tick that got this far.
        if (dispatcher == null) return;

        if (!dispatcher.ready()) return;

        // Read binding table — triggers parse on first call, cached after.
        AnimationBindingTable table = AnimationBindingLoader.get(body.animBindingKey());

        // One snapshot per tick.
        StateSnapshot snap = StateSnapshot.from(body);
        lastSnapshot = snap;

        // Clips are looked up by the clip prefix, which is separate from the binding key used to
        // pick the table.
        String species = body.animClipPrefix();

        TransportMode current = snap.transport();
        if (current != lastTransport && lastTransport != null) {
            driver.leave(lastTransport.name(), current.name(), table.v2, new Host(body, dispatcher));
        }
        // This also runs on the first tick, when lastTransport is still null, but leave does not:
        // there is no earlier mode to leave.
        if (current != lastTransport) {
            driver.woke();
        }
        // install must precede bind, and both must precede drive, so expressions evaluated in
        // drive read this tick's snapshot.
        net.lannefen.liberanimalium.anim.core.molang.AnimQueries.install(
                net.lannefen.liberanimalium.body.anim.binding.AnimSignals.queryKeys(),
                net.lannefen.liberanimalium.body.anim.binding.AnimSignals.enumChoices());
        net.lannefen.liberanimalium.anim.core.molang.AnimQueries.bind(snap);
        driver.drive(table.v2, snap, species, new Host(body, dispatcher));

        // Fire the "ability" expression event on the rising edge of an ability animation.
        handleAbility(body);

        // ticked closes the tick after drive and the ability event, so anything drive defers
        // within the tick is settled here.
        driver.ticked();

        // This is updated last, so leave and woke above always compare against the previous tick's
        // transport.
        lastTransport = snap.transport();
    }

    /**
     * Blend every playing layer's weight for this frame; skipped when the entity has no clip player.
     */
    public void frameWeights(FaunaBase body, float partialTicks) {
        if (FaunaAnimator.playerOf(body) == null) return;
        // Host holds no state of its own, so a new one per call is equivalent to reusing one.
        driver.frameWeights(partialTicks, new Host(body, body.getDispatcher()));
    }

    /**
     * The {@link LayerDriver}'s view of this entity and its dispatcher.
     */
    private record Host(FaunaBase body, FaunaDispatcher dispatcher)
            implements net.lannefen.liberanimalium.anim.v2.LayerDriver.Host {
        @Override public long                    tick()           { return body.tickCount; }
        @Override public java.util.function.IntUnaryOperator random() { return body.getRandom()::nextInt; }
        @Override public boolean                 hasClip(String clipKey) { return dispatcher != null && dispatcher.hasAnimation(clipKey); }
        @Override public net.lannefen.liberanimalium.anim.core.clip.Clip clip(String clipKey) {
            net.lannefen.liberanimalium.chassis.FaunaAnimator<?> animator = body.getAnimatorOrNull();
            return animator == null ? null : animator.clipFor(body, clipKey);
        }
        @Override public net.lannefen.liberanimalium.anim.clip.ClipPlayer.Layer layer(String layerName) {
            net.lannefen.liberanimalium.anim.clip.ClipPlayer player = net.lannefen.liberanimalium.chassis.FaunaAnimator.playerOf(body);
            return player == null ? null : player.layer(layerName);
        }
        @Override public void cancel(String ingress) { if (dispatcher != null) dispatcher.cancelSlot(ingress); }
        @Override public float  speedRead(String layer, float neutral) { return body.getBoneAccessCache().getSmoothedSpeedFactor(layer, neutral); }
        @Override public void   speedWritten(String layer, float rate) { body.getBoneAccessCache().setSmoothedSpeedFactor(layer, rate); }
        /**
         * The weight is stored in the x component of the smoothed-rotation slot, with y and z
         * zero; readers must take x.
         */
        @Override public void   weightWritten(String layer, float weight) { body.getBoneAccessCache().setSmoothedRotation(layer, new net.minecraft.world.phys.Vec3(weight, 0, 0)); }
        @Override public void   fire(String key) { net.lannefen.liberanimalium.anim.ExpressionEventClient.fireLocal(body, body.getId(), key, body.level().getGameTime()); }
        @Override public net.lannefen.liberanimalium.anim.core.clip.Easing easing(net.lannefen.liberanimalium.anim.v2.LayerSpec layer) {
            return net.lannefen.liberanimalium.chassis.FaunaAnimator.easingOf(layer);
        }

        /** Whether the clip keys any stepping-leg bone that the layer's mask lets through. */
        @Override
        public boolean movesSteppingLegs(String layerName, String clipKey) {
            // Without a dispatcher no clip can be inspected, so legs are reported as not moved.
            if (dispatcher == null) return false;
            // This is the same cached table that resolve uses; it is only parsed on the first call
            // per key.
            AnimationBindingTable table = AnimationBindingLoader.get(body.animBindingKey());
            // No limb list: nothing to test.
            if (table.steps.limbs.isEmpty()) return false;
            net.lannefen.liberanimalium.anim.mask.BoneMask mask = table.maskFor(layerName);
            // Only the bones of the stepping legs are tested.
            java.util.Set<String> legs = new java.util.HashSet<>();
            for (LimbDef limb : table.steps.limbs) {
                legs.add(limb.root()); legs.add(limb.mid()); legs.add(limb.foot());
                // Only the knee is optional; root, mid and foot are always added.
                if (limb.knee() != null) legs.add(limb.knee());
            }
            // A bone counts only if it belongs to a stepping leg and the layer's mask lets it
            // through.
            return dispatcher.clipKeys(clipKey, bone -> legs.contains(bone) && mask.allows(bone));
        }
    }

    /**
     * Detect the rising edge of an ability-fired animation and fire "ability" via
     * {@link net.lannefen.liberanimalium.anim.ExpressionEventClient#fireLocal}. Only the first
     * frame is an event.
     */
    private void handleAbility(FaunaBase body) {
        boolean hasAbilityAnim = body.hasActiveAbilityAnimation();

        // Edge tracking is per resolver: the event fires once per start, no matter how many ticks
        // the animation lasts.
        if (hasAbilityAnim && !wasPlayingAbilityAnim) {
            // Rising edge — first frame of a new ability animation.
            String animName = body.getActiveAbilityAnimation();
            // A null or empty name still marks the animation as playing, so no event fires for it
            // later either.
            if (animName != null && !animName.isEmpty()) {
                net.lannefen.liberanimalium.anim.ExpressionEventClient.fireLocal(body, body.getId(),
                        net.lannefen.liberanimalium.fauna.api.ExpressionKey.body(
                                net.lannefen.liberanimalium.fauna.api.ExpressionKey.Body.ABILITY).key(),
                        body.level().getGameTime());
            }
            wasPlayingAbilityAnim = true;
        } else if (!hasAbilityAnim && wasPlayingAbilityAnim) {
            // Falling edge — animation finished. Reset; no event is fired.
            wasPlayingAbilityAnim = false;
        }
    }

    /**
     * Interrupt a layer's clip through the driver.
     */
    public void interrupt(String layerName, String resolvedAnim, FaunaBase body) {
        // body.getDispatcher() may be null here; every Host method checks the dispatcher before
        // using it.
        driver.interrupt(layerName, resolvedAnim, new Host(body, body.getDispatcher()));
    }

    /** Active clip for a named layer — from the driver, not ClipPlayer.Layer. */
    public String getActiveClip(String layerName) {
        return driver.activeClip(layerName);
    }

    /** Whether the driver lets procedural steps run. */
    public boolean stepsAllowed() { return driver.stepsAllowed(); }

    /** Whether the driver reports stepping motion. */
    public boolean stepsMoving()  { return driver.stepsMoving(); }

    /** A clip holds the feet at rest — see {@link LayerDriver#feetHeld}. */
    public boolean feetHeld()     { return driver.feetHeld(); }

    /** Legs a sampled clip has silenced — see {@link LayerDriver#limbsOff}. */
    public java.util.Set<String> limbsOff()    { return driver.limbsOff(); }

    /** State snapshot from the last {@link #resolve} call. For diagnostics. */
    public StateSnapshot snapshot() {
        return lastSnapshot;
    }
}
