package net.lannefen.liberanimalium.body.locomotion;

import java.util.EnumMap;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.body.locomotion.transition.LandTransition;
import net.lannefen.liberanimalium.body.locomotion.transition.LocomotionTransition;
import net.lannefen.liberanimalium.body.locomotion.transition.SplashDownTransition;
import net.lannefen.liberanimalium.body.locomotion.transition.TakeoffTransition;
import net.lannefen.liberanimalium.body.locomotion.transition.TransitionPrimitive;
import net.lannefen.liberanimalium.body.locomotion.transition.WallHitTransition;
import net.lannefen.liberanimalium.body.locomotion.transition.WaterEnterTransition;
import net.lannefen.liberanimalium.body.locomotion.transition.WaterExitTransition;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.IFaunaComponent;
import net.lannefen.liberanimalium.chassis.component.ThrottleComponent;
import net.minecraft.world.phys.Vec3;

/**
 * Owns the transition primitives and decides each tick whether the running transition or the
 * active mode's engine moves the body. At most one transition runs at a time.
 */
public class LocomotionOrchestrator implements IFaunaComponent {

    private FaunaBase body;

    /** Who is steering this tick: a rider, or the AI. */
    public enum IntentSource { RIDER, AI }

    /**
     * Filled once in onAttach. Every request reuses the same primitive instance, so arming or
     * beginning one changes the object that may run later.
     */
    private final EnumMap<LocomotionTransition, TransitionPrimitive> transitions =
            new EnumMap<>(LocomotionTransition.class);

    /** The transition currently running; null = none. */
    private TransitionPrimitive activeTransition;

    @Override
    public void onAttach(FaunaBase host) {
        this.body = host;
        this.transitions.put(LocomotionTransition.TAKEOFF, new TakeoffTransition());
        this.transitions.put(LocomotionTransition.LAND, new LandTransition());
        this.transitions.put(LocomotionTransition.WATER_ENTER, new WaterEnterTransition());
        this.transitions.put(LocomotionTransition.WATER_EXIT, new WaterExitTransition());
        this.transitions.put(LocomotionTransition.SPLASH_DOWN, new SplashDownTransition());
        this.transitions.put(LocomotionTransition.WALL_HIT, new WallHitTransition());
    }

    /** The mode the body's transport mode currently maps to. */
    public LocomotionMode activeMode() {
        return LocomotionMode.fromTransportMode(body.getTransportMode());
    }

    /**
     * Sets the body's mode. A FLY request is resolved to WALK when flight is not available;
     * a granted FLY is reported to the throttle.
     */
    public void requestMode(LocomotionMode mode, ModeChangeCause cause) {
        // The flight check lives here, so every caller, including a transition's fallback, gets
        // FLY downgraded to WALK when flight is unavailable.
        boolean flyAvailable = body.isModeAvailable(LocomotionMode.FLY);
        LocomotionMode resolved = resolveRequestedMode(mode, flyAvailable);

        // The mode is set before the throttle hears of it, so the throttle sees FLY already in
        // place.
        body.setTransportMode(resolved.toTransportMode());

        if (resolved == LocomotionMode.FLY) {
            ThrottleComponent throttle = body.componentRegistry.get(ThrottleComponent.class);
            if (throttle != null) throttle.noteFlightGranted();
        }
    }

    /**
     * Adopts the mode claimed by the client, subject to the same flight-availability check as
     * {@link #requestMode}: a FLY claim without flight available falls back to WALK.
     */
    public void acceptClientMode(TransportMode claimed) {
        LocomotionMode claimedMode = LocomotionMode.fromTransportMode(claimed);
        // Only FLY claims are checked; any other claimed mode is adopted as it stands.
        if (claimedMode == LocomotionMode.FLY) {
            boolean flyAvailable = body.isModeAvailable(LocomotionMode.FLY);
            LocomotionMode resolved = resolveRequestedMode(claimedMode, flyAvailable);
            if (resolved != claimedMode) {
                body.setTransportMode(resolved.toTransportMode());
                return;
            }
        }
        // Writes the claimed TransportMode itself, not a value mapped back from LocomotionMode.
        body.setTransportMode(claimed);
    }

    /** FLY without flight available falls back to WALK; every other request passes. */
    public static LocomotionMode resolveRequestedMode(LocomotionMode requested, boolean flyAvailable) {
        if (requested == LocomotionMode.FLY && !flyAvailable) {
            return LocomotionMode.WALK;
        }
        return requested;
    }

    // -- Transitions -----------------------------------------------------------------------

    public boolean isTransitionActive() {
        return activeTransition != null;
    }

    /** True while a TakeoffTransition is running. */
    public boolean isTakeoffActive() {
        return activeTransition instanceof TakeoffTransition;
    }

    /** The landing in progress, or {@code null}. */
    @Nullable
    public LandTransition activeLanding() {
        return activeTransition instanceof LandTransition landing ? landing : null;
    }

    /** The wall-hit transition in progress, or {@code null}. */
    @Nullable
    public WallHitTransition activeWallHit() {
        return activeTransition instanceof WallHitTransition hit ? hit : null;
    }

    /** True while the running transition claims control of the attitude. */
    public boolean attitudeOwned() {
        return activeTransition != null && activeTransition.ownsAttitude();
    }

    /** True while the wall-hit transition reports its eject grace window. */
    public boolean ejectGrace() {
        // Asks the registered wall-hit primitive, not the active transition. The answer comes from
        // the primitive alone, whether or not it is running.
        TransitionPrimitive hit = transitions.get(LocomotionTransition.WALL_HIT);
        return hit instanceof WallHitTransition wall && wall.ejectGrace(body);
    }

    /** {@link #requestWallHit(Vec3, float, WallHit.Choice, ModeChangeCause)} with no forced choice. */
    public boolean requestWallHit(Vec3 impact, float severity, ModeChangeCause cause) {
        return requestWallHit(impact, severity, null, cause);
    }

    /**
     * Arms the wall-hit transition with the impact and requests it.
     *
     * @return false if another transition is running; nothing is armed then.
     */
    public boolean requestWallHit(Vec3 impact, float severity,
                                  @Nullable WallHit.Choice forced, ModeChangeCause cause) {
        // Checked before arming because the primitive may be the running one, and arming it would
        // replace its impact mid-run.
        if (activeTransition != null) return false;
        WallHitTransition hit = (WallHitTransition) transitions.get(LocomotionTransition.WALL_HIT);
        hit.arm(impact, severity, forced);
        // If the precondition then fails, false is returned but the impact stays armed on the
        // primitive.
        return requestTransition(LocomotionTransition.WALL_HIT, cause);
    }

    /** Simple class name of the running transition, or {@code "none"}. */
    public String activeTransitionName() {
        return activeTransition == null ? "none" : activeTransition.getClass().getSimpleName();
    }

    /**
     * Request a transition. Denied while another runs or when its precondition fails.
     * Takeoff, water entry, splash-down and water exit request their mode up front.
     */
    public boolean requestTransition(LocomotionTransition transition, ModeChangeCause cause) {
        if (activeTransition != null) return false;

        TransitionPrimitive prim = transitions.get(transition);
        // Null only before onAttach has filled the map or for a kind that was never registered.
        if (prim == null || !prim.precondition(body)) return false;

        // The mode is requested before begin, so begin already sees the new mode. Non-controlling
        // instances still apply it.
        switch (transition) {
            case TAKEOFF -> requestMode(LocomotionMode.FLY, cause);
            case WATER_ENTER, SPLASH_DOWN -> requestMode(LocomotionMode.SWIM, cause);
            case WATER_EXIT -> requestMode(LocomotionMode.WALK, cause);
            // LAND and WALL_HIT request no mode here.
            default -> { }
        }

        // Only the controlling instance runs the transition itself; others just get the mode.
        if (!body.isControlledByLocalInstance()) {
            return true;
        }

        // Set before begin, so any transition request made during begin is denied.
        this.activeTransition = prim;
        prim.begin(body);
        return true;
    }

    /** Stop the running transition and request its fallback mode. */
    public void interruptTransition(ModeChangeCause cause) {
        if (activeTransition == null) return;
        TransitionPrimitive prim = activeTransition;
        // Cleared first, so calls made from interrupt or from the fallback request see no
        // transition running.
        activeTransition = null;
        prim.interrupt(body);
        // Goes through requestMode, so a FLY fallback without flight available becomes WALK.
        requestMode(prim.fallbackMode(), cause);
    }

    // -- Tick ----------------------------------------------------------------------------

    /**
     * Ticks the running transition, then the engine of the active mode unless the transition
     * owns the physics.
     */
    public void tick(SteeringIntent intent, IntentSource source) {
        if (activeTransition != null) {
            // Read before ticking, since a finishing transition clears the gate.
            boolean ownsPhysics = activeTransition.ownsPhysics();
            if (activeTransition.tick(body)) {
                activeTransition = null;
            }
            // A physics-owning transition skips the engine even on the tick it finishes. The
            // engine resumes on the next tick.
            if (ownsPhysics) return;
        }
        // The mode is read after the transition ticked, so a mode it changed selects the engine
        // this same tick.
        ModeEngine engine = engineFor(activeMode());
        // When no engine is registered for the mode, the body gets no engine step that tick.
        if (engine != null) {
            engine.tick(intent);
        }
    }

    /**
     * Returns null when the body lacks that component. The switch has no default, so a new mode
     * fails to compile until it is mapped.
     */
    private ModeEngine engineFor(LocomotionMode mode) {
        return switch (mode) {
            case WALK -> body.componentRegistry.get(WalkEngine.class);
            case CLIMB -> body.componentRegistry.get(ClimbEngine.class);
            case FLY -> body.componentRegistry.get(FlightEngine.class);
            // Swimming and diving share one engine.
            case SWIM, DIVE -> body.componentRegistry.get(WaterEngine.class);
        };
    }
}
