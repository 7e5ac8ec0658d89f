package net.lannefen.liberanimalium.ride.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.lannefen.liberanimalium.anim.rig.Ease;
import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.compat.Meshes;
import net.lannefen.liberanimalium.compat.Verts;
import net.lannefen.liberanimalium.config.RideSettings;
import net.lannefen.liberanimalium.platform.event.StageContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Flight speed lines: thin streaks spawned ahead of the camera around the
 * direction of travel, streaming back past it as the fauna flies. Drawn
 * alpha-blended, depth-tested against the world, with depth writes and
 * culling off.
 *
 * The trigger is continuous: speed relative to the species' roll reference
 * speed, smoothed in and out. Vertices are written camera-relative.
 */
public final class SpeedLines {

	// Speed range, as a multiple of the roll reference speed, over which
	// the effect ramps from nothing to full.
	private static final double FROM = 0.70;
	private static final double FULL = 1.70;
	/**
	 * Streaks owed per unit of renderDelta at full strength; scaled down by strength in update.
	 */
	private static final float RATE = 70f;
	private static final int MAX = 120;
	/**
	 * Spawn distance ahead, as a multiple of speed in blocks per second. At 1 block per tick (20
	 * blocks per second) streaks appear 10 to 22 blocks ahead.
	 */
	private static final double AHEAD_MIN = 0.5;
	private static final double AHEAD_MAX = 1.1;
	/**
	 * Distance from the line of travel, in blocks, so streaks ring the view instead of crossing
	 * its centre.
	 */
	private static final double OFF_MIN = 1.4;
	private static final double OFF_MAX = 7.0;
	private static final double STRETCH = 0.12;   // seconds of motion
	private static final float HALF_WIDTH = 0.025f;
	private static final float ALPHA = 0.32f;

	private static final float RISE = 0.30f;
	private static final float FALL = 0.60f;

	private SpeedLines() {
	}

	private static final class Streak {
		final Vec3 head;   // world, leading tip
		final Vec3 along;  // opposite the flight direction, head to tail
		final double length;
		final float life;
		float age;

		Streak(Vec3 head, Vec3 along, double length, float life) {
			this.head = head;
			this.along = along;
			this.length = length;
			this.life = life;
		}
	}

	/**
	 * Shared static state: update adds and ages streaks, render draws the same list, and reset
	 * empties it.
	 */
	private static final List<Streak> STREAKS = new ArrayList<>();
	private static final RandomSource RANDOM = RandomSource.create();
	private static float strength;
	/**
	 * Fractional backlog of spawns, carried from frame to frame so low rates still spawn now and
	 * then.
	 */
	private static float owed;

	// --- ticking ---

	public static void update(FaunaBase body, float renderDelta) {
		float target = RideSettings.isSpeedLinesEnabled() ? want(body) : 0f;
		// Builds up faster than it fades out.
		float tau = target > strength ? RISE : FALL;
		strength += (target - strength) * Ease.lag(renderDelta, tau);

		Minecraft mc = Minecraft.getInstance();
		Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
		Vec3 velocity = body.getDeltaMovement();
		double speed = velocity.length();
		Vec3 dir = speed > 1.0E-4 ? velocity.scale(1.0 / speed) : Vec3.ZERO;

		STREAKS.removeIf(s -> {
			s.age += renderDelta;
			if (s.age >= s.life) {
				return true;
			}
			// Cull streaks that have flown past the camera along the
			// direction of travel.
			return dir != Vec3.ZERO && s.head.subtract(camera).dot(dir) < -s.length - 2.0;
		});
		// Below 2 percent strength, or when not moving, nothing new spawns
		// and the spawn backlog is dropped.
		if (strength < 0.02f || dir == Vec3.ZERO) {
			owed = 0f;
			return;
		}
		owed += strength * RATE * renderDelta;
		// Per-tick velocity times 20 ticks per second.
		double perSecond = speed * 20.0;
		// Near vertical flight, the cross product with world up would be close to zero, so a fixed
		// X axis is used as the side vector.
		Vec3 side = Math.abs(dir.y) > 0.95 ? new Vec3(1, 0, 0)
				: dir.cross(new Vec3(0, 1, 0)).normalize();
		Vec3 up = side.cross(dir).normalize();
		// MAX bounds the list. The while loop can spawn several streaks in one frame after a long
		// frame.
		while (owed >= 1f && STREAKS.size() < MAX) {
			owed -= 1f;
			double ahead = perSecond * Mth.lerp(RANDOM.nextDouble(), AHEAD_MIN, AHEAD_MAX);
			double angle = RANDOM.nextDouble() * Mth.TWO_PI;
			// The square root of the random value spreads streaks evenly over the ring's area
			// rather than bunching them at OFF_MIN.
			double off = Mth.lerp(Math.sqrt(RANDOM.nextDouble()), OFF_MIN, OFF_MAX);
			Vec3 at = camera.add(dir.scale(ahead))
					.add(side.scale(Math.cos(angle) * off))
					.add(up.scale(Math.sin(angle) * off));
			// At 20 blocks per second the base length is 20 * 0.12 = 2.4 blocks, inside 1.5..10.
			// Randomising then gives 1.68 to 3.12.
			double length = Mth.clamp(perSecond * STRETCH, 1.5, 10.0)
					* (0.7 + RANDOM.nextDouble() * 0.6);
			float life = (float) (1.5 + RANDOM.nextDouble() * 0.4);
			STREAKS.add(new Streak(at, dir.reverse(), length, life));
		}
		// Cap the backlog so spawns held back by MAX don't burst out later.
		if (owed > 1f) {
			owed = 1f;
		}
	}

	public static void reset() {
		STREAKS.clear();
		strength = 0f;
		owed = 0f;
	}

	// --- the trigger ---

	static float want(FaunaBase body) {
		if (!body.isFlying() || body.isAquatic()) {
			return 0f;
		}
		double reference = Math.max(0.05, PhysicsSheet.of(body).flight().rollReferenceSpeed());
		float t = (float) Mth.clamp((body.getDeltaMovement().length() / reference - FROM)
				/ (FULL - FROM), 0.0, 1.0);
		// Smoothstep. At 1.2 times the reference speed, t = (1.2 - 0.7) / 1.0 = 0.5, giving 0.5.
		return t * t * (3f - 2f * t);
	}

	// --- drawing ---

	public static void render(StageContext event) {
		if (STREAKS.isEmpty()) {
			return;
		}
		Vec3 camera = event.getCamera().getPosition();
		Matrix4f matrix = event.getPoseStack().last().pose();

		RenderSystem.setShader(GameRenderer::getPositionColorShader);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.enableDepthTest();
		RenderSystem.depthMask(false);
		RenderSystem.disableCull();
		BufferBuilder buffer = Meshes.immediate(VertexFormat.Mode.QUADS,
				DefaultVertexFormat.POSITION_COLOR);

		for (Streak s : STREAKS) {
			// Half sine over the streak's life: zero at birth and death, full at mid-life.
			float fade = Mth.sin(Mth.PI * Mth.clamp(s.age / s.life, 0f, 1f));
			Vec3 tail = s.head.add(s.along.scale(s.length));
			Vec3 mid = s.head.add(s.along.scale(s.length * 0.5));
			double near = mid.distanceTo(camera);
			float alpha = ALPHA * fade * strength
					* (float) Mth.clamp((near - 1.0) / 2.0, 0.0, 1.0);
			if (alpha <= 0.004f) {
				continue;
			}
			// Camera-facing ribbon split at the middle: it fades in from
			// the head and back out toward the tail.
			Vec3 toCamera = camera.subtract(mid);
			Vec3 width = s.along.cross(toCamera);
			// When looking straight along a streak the cross product vanishes and no width
			// direction exists.
			if (width.lengthSqr() < 1.0E-8) {
				continue;
			}
			width = width.normalize().scale(HALF_WIDTH);
			ribbon(buffer, matrix, camera, s.head, mid, width, 0f, alpha);
			ribbon(buffer, matrix, camera, mid, tail, width, alpha, 0f);
		}

		Meshes.draw(buffer);

		// Puts back the cull, depth-write and blend state changed above.
		RenderSystem.enableCull();
		RenderSystem.depthMask(true);
		RenderSystem.disableBlend();
	}

	/** One ribbon segment, alpha interpolated between its two ends. */
	private static void ribbon(BufferBuilder buffer, Matrix4f matrix, Vec3 camera,
			Vec3 from, Vec3 to, Vec3 width, float alphaFrom, float alphaTo) {
		// Offsets from the camera are small, so they keep float precision even far from the world
		// origin.
		Vec3 fromRel = from.subtract(camera);
		Vec3 toRel = to.subtract(camera);
		Verts.posColor(buffer, matrix,
				(float) (fromRel.x - width.x), (float) (fromRel.y - width.y),
				(float) (fromRel.z - width.z), 1f, 1f, 1f, alphaFrom);
		Verts.posColor(buffer, matrix,
				(float) (fromRel.x + width.x), (float) (fromRel.y + width.y),
				(float) (fromRel.z + width.z), 1f, 1f, 1f, alphaFrom);
		Verts.posColor(buffer, matrix,
				(float) (toRel.x + width.x), (float) (toRel.y + width.y),
				(float) (toRel.z + width.z), 1f, 1f, 1f, alphaTo);
		Verts.posColor(buffer, matrix,
				(float) (toRel.x - width.x), (float) (toRel.y - width.y),
				(float) (toRel.z - width.z), 1f, 1f, 1f, alphaTo);
	}
}
