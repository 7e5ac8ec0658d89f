package net.lannefen.liberanimalium.render.membrane;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.chassis.FaunaBase;

import org.joml.Vector3f;

/**
 * Per-animal flex of the membrane: the crease that lets panels droop along their dorsal
 * normal, plus a coherent turbulence flutter. The turbulence phase is kept per animal in
 * {@link #TURB_PHASE} and accumulates by the frame's {@code dt}.
 *
 * <p>The steady fold is derived from the shaft length ({@code P1→P2}) and the outer distance
 * ({@code P1→P4}) compared against the panel's rest ratio, giving a fold in [0,1].
 * {@code CREASE_FRAC} is the steady fold depth, {@code FLIGHT_FRAC_MULT} the deeper in-flight
 * depth, {@code BASELINE_FRAC} the turbulence amplitude, and the {@code TURB_*} constants the
 * turbulence frequency response; both amplitude and frequency grow with normalised airspeed
 * ({@code sn = speed / TURB_SPEED_REF}). Turbulence only runs while flying and not accelerating.
 */
public final class MembraneFlex {

    // Crease depth as a fraction of the shaft length.
    private static final float CREASE_FRAC      = 0.075F;
    // Multiplier on the crease depth while flying.
    private static final float FLIGHT_FRAC_MULT = 2.0F;
    // Turbulence amplitude as a fraction of the shaft length.
    private static final float BASELINE_FRAC    = 0.035F;
    // Turbulence phase rate; scaled by normalised airspeed raised to TURB_FREQ_EXP.
    private static final float TURB_FREQ        = 0.35F;
    /**
     * Airspeed at which sn reaches 1. From there on the amplitude stays at BASELINE_FRAC.
     */
    private static final float TURB_SPEED_REF   = 0.8F;
    private static final float TURB_FREQ_EXP    = 2.2F;
    /**
     * Caps sn for the frequency only. The largest phase-rate multiplier is 3^2.2 ≈ 11.2.
     */
    private static final float TURB_FREQ_SPEED_CAP = 3.0F;
    // Per-animal turbulence state {phase, lastUpdateTick} keyed by UUID. Phase accrues by dt.
    private static final Map<UUID, float[]> TURB_PHASE = new ConcurrentHashMap<>();

    private MembraneFlex() {}

    /**
     * Per-frame crease parameters, computed once in {@link #beginFrame} and passed to every
     * panel: the crease {@code frac}, the turbulence amplitude {@code turbAmpFrac}, and the
     * per-animal {@code basePhase} of the turbulence.
     */
    public record FrameParams(float frac, float turbAmpFrac, float basePhase) {}

    /**
     * Resolves an animal's fold depth and turbulence state for the frame, advancing its
     * turbulence phase.
     */
    public static FrameParams beginFrame(FaunaBase body, float partialTick) {
        boolean flying = body.isFlying();

        float frac = flying ? CREASE_FRAC * FLIGHT_FRAC_MULT : CREASE_FRAC;
        float now  = body.tickCount + partialTick;
        // A new entry starts with lastUpdate = now, so an animal's first frame has dt = 0 and no
        // phase jump.
        float[] st = TURB_PHASE.computeIfAbsent(body.getUUID(), k -> new float[]{0.0F, now});
        // A clock that moves backwards adds no phase instead of rewinding it.
        float dt = Math.max(0.0F, now - st[1]);
        // The timestamp moves every frame, even without turbulence, so the phase does not jump by
        // the grounded time when flutter resumes.
        st[1] = now;
        float turbAmpFrac = 0.0F;
        if (flying && !body.isAccelerating()) {
            // Example: speed 0.4 gives sn = 0.5 and 0.5^2.2 ≈ 0.218. The amplitude is then 0.035 ×
            // 0.218 ≈ 0.0076, and the phase advances 0.35 × 0.218 ≈ 0.076 per tick.
            float sn = (float) body.getDeltaMovement().length() / TURB_SPEED_REF;
            turbAmpFrac = BASELINE_FRAC * (float) Math.pow(Math.min(1.0F, sn), TURB_FREQ_EXP);
            float freqMul = (float) Math.pow(Math.min(sn, TURB_FREQ_SPEED_CAP), TURB_FREQ_EXP);
            st[0] += TURB_FREQ * freqMul * dt;
        }
        return new FrameParams(frac, turbAmpFrac, st[0]);
    }

    /**
     * The crease height ({@code creaseH}) for one panel. The steady fold is the shortfall of the
     * {@code p1→p4} / {@code p1→p2} ratio against the rest ratio (or of the {@code foldRef} bones
     * when present), scaled by {@code frac}; the turbulence is a per-panel static phase plus a
     * second harmonic, so the fold depth reads as gusty rather than a single oscillation.
     */
    public static float creaseHeight(MembranePanel panel, Map<String, Vector3f> positions,
                                     Vector3f p1, Vector3f p2, Vector3f p4, FrameParams f) {
        float fshaft = p1.distance(p2);
        float fouter = p1.distance(p4);
        if (panel.foldRef() != null) {
            // foldRef needs at least three names, in the order anchor, shaft end, outer end.
            Vector3f fa = positions.get(panel.foldRef()[0]);
            Vector3f fb = positions.get(panel.foldRef()[1]);
            Vector3f fd = positions.get(panel.foldRef()[2]);
            // If any of the three bones has no position, the corner distances are kept.
            if (fa != null && fb != null && fd != null) {
                fshaft = fa.distance(fb);
                fouter = fa.distance(fd);
            }
        }

        float fold = 0.0F;
        // Guards the division. A zero-length shaft or a restRatio of about 0 means no steady fold.
        if (fshaft > 1e-4F && panel.restRatio() > 1e-4F) {
            // Example: restRatio 1.2 and outer/shaft 0.9 give 1 − 0.75 = 0.25. A panel stretched
            // past rest gives a negative value, which is clamped to 0.
            fold = Math.max(0.0F, Math.min(1.0F, 1.0F - (fouter / fshaft) / panel.restRatio()));
        }

        float steadyH = fold * f.frac() * fshaft;
        // Turbulence: a per-panel static phase and frequency jitter derived from the first corner name.
        int   h    = panel.corner()[0].hashCode();
        // The low 16 bits give a phase in [0, 2π). The high 16 bits give a frequency jitter in
        // [0.75, 1.25). Panels with the same first corner name flutter in step.
        float ph0  = (h & 0xFFFF) / 65536.0F * (float) (2 * Math.PI);
        float fj   = 0.75F + ((h >>> 16) & 0xFFFF) / 65536.0F * 0.5F;
        float phase = f.basePhase() * fj + ph0;
        // The fundamental is weight 1 and the second term 0.45. Dividing by 1.45 keeps |osc| ≤ 1.
        float osc = (float) (Math.sin(phase)
                + 0.45 * Math.sin(phase * 2.3 + ph0 * 1.7)) / 1.45F;
        // Flutter fades as the fold deepens and vanishes when fold = 1.
        float ampH = f.turbAmpFrac() * (1.0F - fold) * fshaft;
        return steadyH + ampH * osc;
    }

    /** Drops the turbulence entry for an animal. */
    public static void forget(UUID id) {
        TURB_PHASE.remove(id);
    }

    /** Drops every turbulence entry. */
    public static void clear() {
        TURB_PHASE.clear();
    }
}
