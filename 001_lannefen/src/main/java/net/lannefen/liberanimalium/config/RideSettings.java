package net.lannefen.liberanimalium.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The ride subsystems' settings, as seen by the library. Each host installs a {@link Source}
 * under its namespace; the one matching the currently ridden namespace answers.
 */
public final class RideSettings {

    private RideSettings() {}

    /** One host's ride settings, with defaults for anything it does not override. */
    public interface Source {
        // Flight
        default boolean sprintToggles() { return true; }
        default boolean cameraRoll() { return true; }
        default double thirdPersonDistance() { return 8.0; }
        default double firstPersonFovOffset() { return 0.0; }
        default boolean barrelRoll() { return false; }

        // Seat
        default boolean speedFov() { return true; }
        default double speedFovStrength() { return 1.0; }
        default double mouseSensitivity() { return 1.0; }
        default boolean ridesInFirstPerson() { return false; }
        default boolean remembersLastPerspective() { return false; }

        // The camera + wind shader
        default boolean cameraLooseFollow() { return false; }
        default double cinematicRotStiffness() { return 30.0; }
        default double cinematicRotDamping() { return 15.0; }
        default double cinematicPosStiffness() { return 30.0; }
        default double cinematicPosDamping() { return 15.0; }
        default double cinematicRotLooseness() { return 0.5; }
        default double cinematicPosLoosenessLateral() { return 0.5; }
        default double cinematicPosLoosenessForward() { return 0.125; }
        default boolean turbulence() { return true; }
        default double turbulenceStrength() { return 1.0; }
        default boolean speedLines() { return true; }
        default double viewSwingSeconds() { return 0.5; }

        // Procedural rig
        default boolean proceduralRig() { return true; }
    }

    /**
     * Answers only when no host is installed at all.
     */
    private static final Source DEFAULTS = new Source() {};

    /**
     * Insertion order fixes which host is "first" for the fallback. Reinstalling an existing
     * namespace replaces its source but keeps its original position. Single calls are synchronized
     * by the wrapper, but iteration must lock the map itself, as now() does.
     */
    private static final Map<String, Source> HOSTS =
            Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * volatile so a new namespace set on one thread is seen by readers on another. Null or an
     * uninstalled namespace falls back in now().
     */
    private static volatile String riding;

    /**
     * Installs a host's settings, keyed by its namespace.
     */
    public static void install(String namespace, Source host) {
        // A later install under the same namespace replaces the earlier source.
        HOSTS.put(namespace, host);
    }

    /** Sets the namespace whose settings should answer, e.g. that of what was just mounted. */
    public static void riding(String namespace) {
        // Null is accepted and means no namespace matches.
        riding = namespace;
    }

    private static Source now() {
        // Read once, so the null check and the lookup use the same namespace even if riding
        // changes meanwhile.
        String host = riding;
        Source matched = host == null ? null : HOSTS.get(host);
        if (matched != null) return matched;
        // No match: fall back to the first installed host, or the defaults if none is installed.
        synchronized (HOSTS) {
            // Returns on the first pass, so the loop only takes the first installed value.
            for (Source first : HOSTS.values()) return first;
        }
        return DEFAULTS;
    }

    // ── Procedural Rig ──────────────────────────────────────────────────

    /** Whether the procedural rig is enabled. @see Source#proceduralRig() */
    public static boolean isProceduralRigEnabled() { return now().proceduralRig(); }

    // ── Turbulence ──────────────────────────────────────────────────────────────

    /** Whether turbulence is enabled. @see Source#turbulence() */
    public static boolean isTurbulenceEnabled() { return now().turbulence(); }

    /** The turbulence strength. @see Source#turbulenceStrength() */
    public static double getTurbulenceStrength() { return now().turbulenceStrength(); }

    // ── Speed Lines ─────────────────────────────────────────────────────────────

    /** Whether speed-line rendering is on. @see Source#speedLines() */
    public static boolean isSpeedLinesEnabled() { return now().speedLines(); }

    // ── Flight Controls ─────────────────────────────────────────────────────────

    /** Whether a sprint press toggles rather than holds.
     * @see Source#sprintToggles() */
    public static boolean isSprintToggleMode() { return now().sprintToggles(); }

    /** Whether the camera rolls with the body. @see Source#cameraRoll() */
    public static boolean isCameraRollEnabled() { return now().cameraRoll(); }

    /** The ridden third-person camera distance. @see Source#thirdPersonDistance() */
    public static double getThirdPersonDistance() { return now().thirdPersonDistance(); }

    /** The first-person FOV offset.
     * @see Source#firstPersonFovOffset() */
    public static double getFirstPersonFovOffset() { return now().firstPersonFovOffset(); }

    /** Whether barrel rolls are enabled.
     * @see Source#barrelRoll() */
    public static boolean isBarrelRollEnabled() { return now().barrelRoll(); }

    // ── The seat ────────────────────────────────────────────────────────────────

    /** Whether the speed-driven FOV effect is on.
     * @see Source#speedFov() */
    public static boolean isSpeedFovEffectEnabled() { return now().speedFov(); }

    /** The strength of the speed-driven FOV effect.
     * @see Source#speedFovStrength() */
    public static double getSpeedFovEffectStrength() { return now().speedFovStrength(); }

    /** The mouse-sensitivity multiplier.
     * @see Source#mouseSensitivity() */
    public static double getMouseSensitivity() { return now().mouseSensitivity(); }

    /** Whether riding starts in first person.
     * @see Source#ridesInFirstPerson() */
    public static boolean ridesInFirstPerson() { return now().ridesInFirstPerson(); }

    /** The duration of the view swing, in seconds.
     * @see Source#viewSwingSeconds() */
    public static double getViewSwingSeconds() { return now().viewSwingSeconds(); }

    /** Whether the last camera perspective is remembered.
     * @see Source#remembersLastPerspective() */
    public static boolean isRememberLastCameraPerspective() { return now().remembersLastPerspective(); }

    // ── The camera + wind shader ────────────────────────────────────────────────

    /** Whether the camera follows loosely.
     * @see Source#cameraLooseFollow() */
    public static boolean isCameraLooseFollowEnabled() { return now().cameraLooseFollow(); }

    /** @see Source#cinematicRotStiffness() */
    public static double getCinematicRotStiffness() { return now().cinematicRotStiffness(); }

    /** @see Source#cinematicRotDamping() */
    public static double getCinematicRotDamping() { return now().cinematicRotDamping(); }

    /** @see Source#cinematicPosStiffness() */
    public static double getCinematicPosStiffness() { return now().cinematicPosStiffness(); }

    /** @see Source#cinematicPosDamping() */
    public static double getCinematicPosDamping() { return now().cinematicPosDamping(); }

    /** @see Source#cinematicRotLooseness() */
    public static double getCinematicRotLooseness() { return now().cinematicRotLooseness(); }

    /** @see Source#cinematicPosLoosenessLateral() */
    public static double getCinematicPosLoosenessLateral() { return now().cinematicPosLoosenessLateral(); }

    /** @see Source#cinematicPosLoosenessForward() */
    public static double getCinematicPosLoosenessForward() { return now().cinematicPosLoosenessForward(); }
}
