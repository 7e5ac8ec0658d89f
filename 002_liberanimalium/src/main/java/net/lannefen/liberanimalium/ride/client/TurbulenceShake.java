package net.lannefen.liberanimalium.ride.client;

import net.lannefen.liberanimalium.anim.rig.Ease;
import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.config.RideSettings;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * The turbulence shake: at high flight speed the view buffets on several
 * frequencies with a layered faster rattle, so it never settles into a
 * rhythm. Steeper dives shake harder.
 *
 * The state is static, shared by every caller, and applied to a view
 * rotation through {@link #onto}.
 */
public final class TurbulenceShake {

	// Speed range, as a multiple of the species' roll reference speed,
	// over which the shake ramps from nothing to full.
	private static final double FROM = 0.90;
	private static final double FULL = 1.85;
	// Dive angle below the horizontal, in degrees, over which the shake
	// ramps from LEVEL_SHARE to full.
	private static final float DIVE_FROM = 15f;
	private static final float DIVE_FULL = 60f;
	/**
	 * At full speed, level flight still shakes at 45 percent.
	 */
	private static final float LEVEL_SHARE = 0.45f;

	// Builds up faster than it fades out.
	private static final float RISE = 0.25f;
	private static final float FALL = 0.50f;

	private static final float BUFFET_PITCH = 1.1f;
	private static final float BUFFET_YAW = 0.6f;
	private static final float BUFFET_ROLL = 1.4f;

	private static final float RATTLE_PITCH = 0.35f;
	private static final float RATTLE_YAW = 0.25f;
	private static final float RATTLE_ROLL = 0.4f;

	private static float strength;
	private static double clock;

	private TurbulenceShake() {
	}

	/** Moves the shared envelope and advances the shake clock. */
	public static void update(FaunaBase body, float renderDelta) {
		float target = RideSettings.isTurbulenceEnabled()
				? want(body) * (float) RideSettings.getTurbulenceStrength() : 0f;
		float tau = target > strength ? RISE : FALL;
		strength += (target - strength) * Ease.lag(renderDelta, tau);
		// Snapping to exactly zero lets pitch, yaw and roll return 0 and onto return its input
		// unchanged.
		if (strength < 0.001f && target == 0f) {
			strength = 0f;
		}
		// The clock runs up to 1.5 times faster at strength 1. The strength setting can push it
		// beyond that.
		clock += renderDelta * (1.0 + strength * 0.5);
	}

	public static void reset() {
		// Only the envelope is cleared; the clock keeps its phase.
		strength = 0f;
	}

	/** Speed share scaled by dive steepness, with a floor for level flight. */
	static float want(FaunaBase body) {
		if (!body.isFlying() || body.isAquatic()) {
			return 0f;
		}
		Vec3 velocity = body.getDeltaMovement();
		double speed = velocity.length();
		double reference = Math.max(0.05,
				PhysicsSheet.of(body).flight().rollReferenceSpeed());
		// At or below FROM times the reference speed there is no shake, whatever the dive angle.
		float fast = smoothstep((speed / reference - FROM) / (FULL - FROM));
		if (fast <= 0f) {
			return 0f;
		}
		float diveAngle = speed < 1.0E-4 ? 0f
				: (float) Math.toDegrees(Math.asin(Mth.clamp(-velocity.y / speed, -1.0, 1.0)));
		// A 37.5 degree dive gives 0.5, so the share is lerp(0.5, 0.45, 1) = 0.725.
		float dive = Mth.clamp((diveAngle - DIVE_FROM) / (DIVE_FULL - DIVE_FROM), 0f, 1f);
		return fast * Mth.lerp(dive, LEVEL_SHARE, 1f);
	}

	private static float smoothstep(double t) {
		float c = (float) Mth.clamp(t, 0.0, 1.0);
		return c * c * (3f - 2f * c);
	}

	/** Two weighted sines at unrelated frequencies: never a clean rhythm. */
	private static float buffet(double t, double p1, double p2) {
		return (float) (Math.sin(Mth.TWO_PI * t * 2.3 + p1) * 0.6
				+ Math.sin(Mth.TWO_PI * t * 3.7 + p2) * 0.4);
	}

	private static float rattle(double t, double p1, double p2) {
		return (float) (Math.sin(Mth.TWO_PI * t * 11.0 + p1) * 0.6
				+ Math.sin(Mth.TWO_PI * t * 17.3 + p2) * 0.4);
	}

	public static float pitch() {
		return strength == 0f ? 0f
				: strength * (BUFFET_PITCH * buffet(clock, 0.0, 1.3) + RATTLE_PITCH * rattle(clock, 0.4, 2.1));
	}

	public static float yaw() {
		return strength == 0f ? 0f
				: strength * (BUFFET_YAW * buffet(clock, 2.7, 0.6) + RATTLE_YAW * rattle(clock, 1.9, 0.2));
	}

	public static float roll() {
		return strength == 0f ? 0f
				: strength * (BUFFET_ROLL * buffet(clock, 4.1, 3.3) + RATTLE_ROLL * rattle(clock, 5.0, 4.4));
	}

	/**
	 * The shake composed onto the given view rotation: yaw, then pitch,
	 * then roll, all in degrees. Returns the input unchanged when there is
	 * no shake.
	 */
	public static Quaternionf onto(Quaternionf view) {
		float pitch = pitch();
		float yaw = yaw();
		float roll = roll();
		// Add CameraShakeUtil's pitch/yaw shake while it is active.
		if (CameraShakeUtil.isShaking()) {
			pitch += CameraShakeUtil.getShakePitch();
			yaw += CameraShakeUtil.getShakeYaw();
		}
		if (pitch == 0f && yaw == 0f && roll == 0f) {
			return view;
		}
		// Each rotation is applied in the frame left by the previous one. Yaw is negated before
		// use.
		return new Quaternionf(view)
				.rotateY(-yaw * Mth.DEG_TO_RAD)
				.rotateX(pitch * Mth.DEG_TO_RAD)
				.rotateZ(roll * Mth.DEG_TO_RAD);
	}
}
