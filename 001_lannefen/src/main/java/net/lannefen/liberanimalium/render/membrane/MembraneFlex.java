package net.lannefen.liberanimalium.render.membrane;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.anim.core.model.membrane.MembranePanel;
import net.lannefen.liberanimalium.chassis.FaunaBase;

import org.joml.Vector3f;

/**
 * Shared membrane crease and flap math used by the membrane meshers, so its tunables live in one
 * place. The steady crease comes from foreshortening (the free end shortens relative to the shaft
 * as the wing folds); the turbulent flap is a small oscillation whose amplitude and rate grow with
 * airspeed, and which only runs while flying without accelerating.
 *
 * <p>Pure math, no rendering: {@link #beginFrame} computes the per-frame turbulence state once per
 * body, {@link #creaseHeight} then evaluates each panel from its corners and optional fold points.
 */
public final class MembraneFlex {
	/** Steady crease fraction of free-end length on the ground; half the flight value. */
	private static final float CREASE_FRAC = 0.075f;
	/** Multiplier of {@link #CREASE_FRAC} applied in flight. */
	private static final float FLIGHT_FRAC_MULT = 2f;

	/** Flap amplitude (fraction of free-end length) at full airspeed. */
	private static final float BASELINE_FRAC = 0.035f;

	private static final float TURB_FREQ = 0.35f; // phase advance per tick at the reference speed
	private static final float TURB_SPEED_REF = 0.8f; // speed (per tick) at which the flap amplitude saturates
	private static final float TURB_FREQ_EXP = 2.2f; // exponent on the normalised airspeed for amplitude and rate
	private static final float TURB_FREQ_SPEED_CAP = 3.0f; // cap on the speed ratio the rate ramps with; amplitude still saturates at 1

	/** Per-body flap phase and last sample time. The phase only advances while cruising, so a
	 *  gliding or grounded wing holds its crease steady. */
	private static final Map<UUID, float[]> TURB_PHASE = new ConcurrentHashMap<>();

	private MembraneFlex() {
	}

	/** Per-frame membrane flex terms computed once per body so the per-panel {@link #creaseHeight}
	 *  call stays allocation-free. */
	public record FrameParams(float frac, float turbAmpFrac, float basePhase) {
	}

	/** Computes the per-body {@link FrameParams}: the crease fraction, the airspeed-scaled
	 *  turbulence amplitude, and the accumulated flap phase (advanced only while flying and not
	 *  accelerating). */
	public static FrameParams beginFrame(FaunaBase body, float partialTick) {
		boolean flying = body.isFlying();
		float frac = flying ? CREASE_FRAC * FLIGHT_FRAC_MULT : CREASE_FRAC;
		float now = body.tickCount + partialTick;
		// The first sample records the current time as the last one, so a new body starts at phase
		// 0 with dt 0. Entries stay in the map until forget or clear.
		float[] st = TURB_PHASE.computeIfAbsent(body.getUUID(), k -> new float[]{0f, now});
		// Clamped so that a time going backwards, such as a tickCount reset, never rewinds the
		// phase.
		float dt = Math.max(0f, now - st[1]);
		// The sample time updates on every frame, even when the phase is held, so cruising again
		// does not jump by the whole idle gap.
		st[1] = now;
		float turbAmpFrac = 0f;
		if (flying && !body.isAccelerating()) {
			float sn = (float) body.getDeltaMovement().length() / TURB_SPEED_REF;
			// For example, sn = 0.5 gives 0.5^2.2 ≈ 0.218, so the amplitude is about 0.0076. Any
			// sn of 1 or more gives the full 0.035.
			turbAmpFrac = BASELINE_FRAC * (float) Math.pow(Math.min(1f, sn), TURB_FREQ_EXP);
			// Rate ramps with airspeed, capped so a dive stays readable.
			float freqMul = (float) Math.pow(Math.min(sn, TURB_FREQ_SPEED_CAP), TURB_FREQ_EXP);
			// At the cap, 3^2.2 ≈ 11.2, so the phase advances by about 0.35 × 11.2 ≈ 3.9 radians
			// per tick.
			st[0] += TURB_FREQ * freqMul * dt;
		}
		return new FrameParams(frac, turbAmpFrac, st[0]);
	}

	/**
	 * Signed height along the dorsal normal shared by the meshers: a steady crease proportional to
	 * how far the panel is folded, plus an airspeed-gated oscillation weighted by how unfolded it is.
	 * The panel's first corner name seeds the oscillation phase and rate so panels don't move in
	 * lockstep.
	 */
	public static float creaseHeight(MembranePanel panel, Map<String, Vector3f> pos,
	                                 Vector3f c0, Vector3f c1, Vector3f c3, FrameParams f) {
		Vector3f fA = null, fB = null, fD = null;
		if (panel.foldRef() != null) {
			fA = pos.get(panel.foldRef()[0]);
			fB = pos.get(panel.foldRef()[1]);
			fD = pos.get(panel.foldRef()[2]);
		}
		return creaseHeight(panel.corner()[0].hashCode(), panel.restRatio(), c0, c1, c3, fA, fB, fD, f);
	}

	/** Core of {@link #creaseHeight(MembranePanel, Map, Vector3f, Vector3f, Vector3f, FrameParams)} on
	 *  primitive inputs (the phase seed and rest ratio are passed directly). */
	public static float creaseHeight(int phaseSeed, float restRatio,
	                                 Vector3f c0, Vector3f c1, Vector3f c3,
	                                 Vector3f fA, Vector3f fB, Vector3f fD, FrameParams f) {
		float fshaft = c0.distance(c1), fouter = c0.distance(c3);
		if (fA != null && fB != null && fD != null) {
			// When all fold points are present they replace the panel corners for the shaft and outer lengths.
			fshaft = fA.distance(fB);
			fouter = fA.distance(fD);
		}
		float fold = 0f;
		// A near-zero shaft or rest ratio would divide by zero, so fold stays 0 and only the flap
		// term can move the panel.
		if (fshaft > 1e-4f && restRatio > 1e-4f) {
			// For example, with a rest ratio of 1.2 and a current outer/shaft of 0.9,
			// foreshortening is 1 − 0.75 = 0.25. At the rest ratio it is 0, and a longer free end
			// clamps to 0.
			float foreshortening = 1f - (fouter / fshaft) / restRatio;
			fold = Math.max(0f, Math.min(1f, foreshortening));
		}
		float steadyH = fold * f.frac() * fshaft;
		int h = phaseSeed;
		// The low 16 bits of the seed give a fixed phase offset in [0, 2π). The high 16 bits give
		// the rate jitter below.
		float ph0 = ((h & 0xFFFF) / 65536f) * (float) (2.0 * Math.PI);
		float fj = 0.75f + (((h >>> 16) & 0xFFFF) / 65536f) * 0.5f; // ~uniform [0.75..1.25)
		float phase = f.basePhase() * fj + ph0;
		// The two sines peak at 1 + 0.45 together, so dividing by 1.45 keeps osc within [-1, 1].
		float osc = (float) (Math.sin(phase) + 0.45 * Math.sin(phase * 2.3 + ph0 * 1.7)) / 1.45f;
		// The flap fades as the panel folds, so a fully folded panel shows only the steady crease.
		float ampH = f.turbAmpFrac() * (1f - fold) * fshaft;
		return steadyH + ampH * osc;
	}

	/** Drops one body's turbulence phase. */
	public static void forget(UUID id) {
		TURB_PHASE.remove(id);
	}

	/** Clears every body's turbulence phase. */
	public static void clear() {
		TURB_PHASE.clear();
	}
}
