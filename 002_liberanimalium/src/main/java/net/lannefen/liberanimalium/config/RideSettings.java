package net.lannefen.liberanimalium.config;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ride/camera settings. Ride hosts {@link #install install} a {@link Source} under a namespace,
 * and {@link #riding} records which namespace currently has the camera. Every query is answered
 * by the host in charge, or by the defaults when no host is installed.
 */
public final class RideSettings {

    private RideSettings() {}

    /**
     * A ride host's tuning. Every query has a default, so a host overrides only what it needs.
     */
    public interface Source {

        // -- Controls / camera-feel knobs --

        default boolean sprintToggles() { return true; }

        default boolean cameraRoll() { return true; }

        default double thirdPersonDistance() { return 8.0; }

        default double firstPersonFovOffset() { return 0.0; }

        default boolean barrelRoll() { return false; }

        default boolean speedFov() { return true; }

        default double speedFovStrength() { return 1.0; }

        // -- Steering feel --

        default double mouseSensitivity() { return 1.0; }

        // -- Camera persistence --

        default boolean ridesInFirstPerson() { return false; }

        default boolean remembersLastPerspective() { return false; }

        default boolean cameraLooseFollow() { return false; }

        // -- Cinematic chase camera --

        // Rotational looseness of the camera.
        default double cinematicRotLooseness() { return 0.5; }

        // Camera-position looseness, per body axis.
        default double cinematicPosLoosenessLateral() { return 0.5; }   // X: side to side

        default double cinematicPosLoosenessForward() { return 0.125; }  // Z: front/back

        // Rotational spring/damp.
        default double cinematicRotStiffness() { return 30.0; }

        default double cinematicRotDamping()   { return 15.0; }

        // Positional spring/damp.
        default double cinematicPosStiffness() { return 30.0; }

        default double cinematicPosDamping()   { return 15.0; }

        // -- Procedural rig --

        default boolean proceduralRig() { return true; }

        default boolean turbulence() { return true; }

        default double turbulenceStrength() { return 1.0; }

        default boolean speedLines() { return true; }
    }

    /** The defaults, used when no host is installed. */
    private static final Source DEFAULTS = new Source() {};

    /** Installed ride hosts, keyed by namespace, in installation order. */
    private static final Map<String, Source> HOSTS =
            Collections.synchronizedMap(new LinkedHashMap<>());

    /** The namespace whose mount has the camera right now, or null. */
    private static volatile String riding;

    /** Install a ride host under {@code namespace}, replacing any host already there. */
    public static void install(String namespace, Source host) {
        // The map keeps insertion order, and replacing an existing namespace keeps that host's
        // original position, so re-installing never changes which host counts as first.
        HOSTS.put(namespace, host);
    }

    /**
     * Claim (a namespace) or release (null) the camera focus.
     */
    public static void riding(String namespace) {
        // Not checked against the installed hosts; a namespace with no host makes queries fall
        // back to the first installed host. Volatile so the render thread sees the latest claim.
        riding = namespace;
    }

    /**
     * The host in charge right now: the riding namespace's host if it is installed, else the
     * first installed host, else the defaults.
     */
    private static Source now() {
        // Read the volatile field once so the null check and the lookup use the same namespace
        // even if the camera focus changes meanwhile.
        String host = riding;
        var source = host == null ? null : HOSTS.get(host);
        if (source != null) return source;
        // A synchronized map must be locked by hand while iterating; otherwise a concurrent
        // install can fail the iteration.
        synchronized (HOSTS) {
            // Returns on the first value, which is the earliest installed host. An empty map falls
            // through to the defaults.
            for (var only : HOSTS.values()) return only;
        }
        return DEFAULTS;
    }

    // -- The queries (active host, else defaults) --

    public static boolean isProceduralRigEnabled() {
        // Each query resolves the host again. Two queries in one frame can come from different
        // hosts if the focus changes between them.
        return now().proceduralRig();
    }

    public static boolean isTurbulenceEnabled() {
        return now().turbulence();
    }

    public static double getTurbulenceStrength() {
        return now().turbulenceStrength();
    }

    public static boolean isSpeedLinesEnabled() {
        return now().speedLines();
    }

    public static boolean isSprintToggleMode() {
        return now().sprintToggles();
    }

    public static boolean isCameraRollEnabled() {
        return now().cameraRoll();
    }

    public static double getThirdPersonDistance() {
        return now().thirdPersonDistance();
    }

    public static double getFirstPersonFovOffset() {
        return now().firstPersonFovOffset();
    }

    public static boolean isBarrelRollEnabled() {
        return now().barrelRoll();
    }

    public static boolean isSpeedFovEffectEnabled() {
        return now().speedFov();
    }

    public static double getSpeedFovEffectStrength() {
        return now().speedFovStrength();
    }

    public static double getMouseSensitivity() {
        return now().mouseSensitivity();
    }

    public static boolean ridesInFirstPerson() {
        return now().ridesInFirstPerson();
    }

    public static boolean isRememberLastCameraPerspective() {
        return now().remembersLastPerspective();
    }

    public static boolean isCameraLooseFollowEnabled() {
        return now().cameraLooseFollow();
    }

    public static double getCinematicRotStiffness() {
        return now().cinematicRotStiffness();
    }

    public static double getCinematicRotDamping()   {
        return now().cinematicRotDamping();
    }

    public static double getCinematicPosStiffness() {
        return now().cinematicPosStiffness();
    }

    public static double getCinematicPosDamping()   {
        return now().cinematicPosDamping();
    }

    public static double getCinematicRotLooseness() {
        return now().cinematicRotLooseness();
    }

    public static double getCinematicPosLoosenessLateral() {
        return now().cinematicPosLoosenessLateral();
    }

    public static double getCinematicPosLoosenessForward() {
        return now().cinematicPosLoosenessForward();
    }
}
