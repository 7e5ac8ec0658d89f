/*
 * Tilts a rig's root bone to follow the ground under the body, banks it into turns, pitches it
 * along a fall, and drives spring-based body channels on other bones. Simulation runs at most once
 * per entity tick: tick (for FaunaBase) or tickGeneric (for other bodies) moves the current pitch,
 * roll, lean and height into their previous slots in AttitudeComponent, then computes and eases
 * new ones, and stepBody advances the springs. solve runs every frame, interpolates between the
 * previous and current values with the partial tick, and writes rest pose plus offset onto the
 * root bone. applyBody is a separate entry point that sums spring channel outputs into per-bone
 * deltas and adds them to the frame. The static force values override the measured angles for
 * every body at once, and snapshot and draw expose the state for debugging.
 */
package net.lannefen.liberanimalium.render;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mod.azure.azurelib.common.model.AzBone;
import mod.azure.azurelib.common.model.AzBoneSnapshot;

import net.lannefen.liberanimalium.anim.api.SignalView;
import net.lannefen.liberanimalium.anim.molang.AnimQueries;
import net.lannefen.liberanimalium.anim.molang.SpringChannelSpec;
import net.lannefen.liberanimalium.anim.rig.Attitude;
import net.lannefen.liberanimalium.anim.rig.BoneAxis;
import net.lannefen.liberanimalium.anim.rig.BoneFk;
import net.lannefen.liberanimalium.anim.rig.Ease;
import net.lannefen.liberanimalium.anim.rig.Footing;
import net.lannefen.liberanimalium.anim.rig.GaitQueries;
import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.RigPass;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.body.anim.binding.AnimSignals;
import net.lannefen.liberanimalium.body.anim.binding.StateSnapshot;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.LookFrame;
import net.lannefen.liberanimalium.chassis.component.AttitudeComponent;
import net.lannefen.liberanimalium.chassis.component.LimbReachComponent;
import net.lannefen.liberanimalium.debug.client.FaunaLayers;
import net.lannefen.liberanimalium.debug.client.LegReachDebugRenderer;
import net.lannefen.liberanimalium.render.limbs.StepsDebug;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Holds no per-entity data itself: all of it lives in AttitudeComponent, and the only shared
 * fields are the static force overrides.
 */
public final class AttitudePass implements RigPass {
	/**
	 * Labels for the five probe slots, in the order tick fills them: forward arm, back arm, left
	 * side, right side, centre.
	 */
	private static final String[] PROBE_NAMES = {"front", "back", "left", "right", "centre"};

	/**
	 * Makes jitterPitch a decaying peak hold: a 2° jump reads 1.8° on the next tick unless a
	 * larger change replaces it.
	 */
	private static final double JITTER_DECAY = 0.9;

	/**
	 * Height is carried along the last measured gradient only when the centre moved less than this
	 * many blocks on both X and Z; a larger jump, such as a teleport, drops the carry.
	 */
	private static final double CARRY_MAX_STEP = 2.0;

	private static final PerfClock.Section CLOCK_PROBE = PerfClock.client("rig.attitude.probe");

	/**
	 * NaN means not forced. forced() reads only the pitch, so a forced roll or lean has no effect
	 * unless a pitch is forced too.
	 */
	private static volatile double forcePitch = Double.NaN;
	private static volatile double forceRoll = Double.NaN;
	private static volatile double forceLean = Double.NaN;

	/**
	 * fallShare falls by this much per tick once it is no longer being raised, so a full share of
	 * 1.0 fades out in 8 ticks.
	 */
	private static final double FALL_SHARE_OUT = 0.125;

	/**
	 * The fall column query starts this far above floorY and reaches this much further down than
	 * the distance still left to fall.
	 */
	private static final double FALL_RAY_HEADROOM = 0.5;

	/**
	 * Takes degrees, which tick and tickGeneric convert to radians. A NaN lean counts as zero
	 * lean; a NaN pitch leaves nothing forced.
	 */
	public static void force(double pitchDeg, double rollDeg, double leanDeg) {
		forcePitch = pitchDeg;
		forceRoll = rollDeg;
		forceLean = leanDeg;
	}

	public static void release() {
		forcePitch = Double.NaN;
		forceRoll = Double.NaN;
		forceLean = Double.NaN;
	}

	public static boolean forced() {
		return !Double.isNaN(forcePitch);
	}

	/**
	 * Rest pose of the tilted bone. Every frame writes rest plus offset, and an idle frame writes
	 * these values back unchanged.
	 */
	public record Applied(String bone, float restRotX, float restRotY, float restRotZ,
						  float restPosX, float restPosY, float restPosZ) {
	}

	/**
	 * Returns null whenever the last frame wrote no offset, not only when no component exists.
	 */
	public static Applied applied(FaunaBase body) {
		var st = AttitudeComponent.of(body);
		return st != null && st.wrote ? st.applied : null;
	}

	/**
	 * Sums the terrain roll and the turning lean, using the current tick's eased values rather
	 * than frame-interpolated ones.
	 */
	public static double rollRadians(FaunaBase body) {
		var st = AttitudeComponent.of(body);
		return st != null && st.wrote ? st.roll + st.lean : 0;
	}

	/**
	 * Like the other readers here, returns 0 while the last frame wrote no offset, even if a pitch
	 * has been measured.
	 */
	public static float pitchDegrees(FaunaBase body) {
		var st = AttitudeComponent.of(body);
		return st != null && st.wrote
				? (float) Math.toDegrees(st.pitch) : 0;
	}

	public static double terrainPitchRadians(FaunaBase body) {
		var st = AttitudeComponent.of(body);
		return st != null && st.wrote ? st.pitch : 0;
	}

	public static double terrainRollRadians(FaunaBase body) {
		var st = AttitudeComponent.of(body);
		return st != null && st.wrote ? st.roll : 0;
	}

	/**
	 * Unlike the readers above, this ignores wrote: it reports the tick state even when nothing
	 * was written to the bone.
	 */
	public static boolean dropping(FaunaBase body) {
		var st = AttitudeComponent.of(body);
		return st != null && st.dropping;
	}

	/**
	 * Vertical shift of the root bone at the given partial tick, or 0 when no shift is applied.
	 */
	public static double shiftAt(FaunaBase body, float partialTick) {
		var st = AttitudeComponent.of(body);
		if (st == null || !st.wrote || !st.shifting) {
			return 0;
		}
		// Once this tick's update has run, the shift runs from last tick's height to this one;
		// before then st.height is still last tick's value, so both ends use it and the height
		// term stays put.
		double from = st.tick == body.tickCount ? st.heightO : st.height;
		Footing foot = body.footing();
		return Attitude.shift(from, st.height, foot.yo(), foot.y(), partialTick);
	}

	@Override
	public String name() {
		return "attitude";
	}

	/**
	 * Bails out when the config block is missing or has enabled=false (enabled defaults to true),
	 * when the root chain is empty, when its bone is missing or not writable in this frame, or
	 * when the body has no component.
	 */
	@Override
	public void solve(RigFrame frame) {
		JsonObject cfg = frame.steps.attitude;
		if (cfg == null || !flag(cfg, "enabled", true)) {
			return;
		}

		var root = frame.spec.chain("root");
		if (root.isEmpty()) {
			return;
		}
		// Only the first bone of the root chain is tilted.
		String boneName = root.get(0);
		AzBone bone = frame.model.getBoneOrNull(boneName);
		if (bone == null || !frame.write.has(boneName)) {
			return;
		}
		FaunaBase body = frame.body instanceof FaunaBase fauna ? fauna : null;
		Entity entity = frame.body.animEntity();
		AttitudeComponent st = AttitudeComponent.of(frame.body);
		if (st == null) {
			return;
		}
		// Captures the rest pose once, and again when the root bone name changes. It prefers the
		// bone's initial snapshot and falls back to the bone's current values when no snapshot
		// exists.
		if (st.applied == null || !st.applied.bone().equals(boneName)) {
			AzBoneSnapshot rest = bone.getInitialAzSnapshot();
			st.applied = rest != null
					? new Applied(boneName, rest.getRotX(), rest.getRotY(), rest.getRotZ(),
					rest.getOffsetX(), rest.getOffsetY(), rest.getOffsetZ())
					: new Applied(boneName, bone.getRotX(), bone.getRotY(), bone.getRotZ(),
					bone.getPosX(), bone.getPosY(), bone.getPosZ());
		}

		// solve can run many times per tick. The tick guard keeps the simulation to one step per
		// entity tick while later frames only interpolate.
		int curTick = entity != null ? entity.tickCount : frame.body.animTick();
		if (st.tick != curTick) {
			st.tick = curTick;
			if (body != null) {
				tick(body, cfg, st);
			} else {
				tickGeneric(entity, frame.body, cfg, st);
			}

			// Runs after the tick update so the springs see this tick's gait values and springs
			// flag.
			stepBody(frame.body, frame.steps.body, st);
		}
		float pt = Attitude.sampleTick(
				body != null && PoseInterpolator.blended(body), frame.partialTick);
		double pitch = Mth.lerp(pt, st.pitchO, st.pitch);
		double roll = Mth.lerp(pt, st.rollO, st.roll);
		double lean = Mth.lerp(pt, st.leanO, st.lean);
		// Translation needs both the global debug toggle and the config key, which defaults to
		// false.
		boolean translate = StepsDebug.shift
				&& flag(cfg, "translation", false);
		double shift = 0;
		// A NaN height means nothing has been measured, or that the pose is forced, so no shift is
		// applied.
		st.shifting = translate && !Double.isNaN(st.height);
		if (st.shifting) {
			Footing foot = frame.footing();
			double yO = foot != null ? foot.yo() : frame.drawnPosition.y;
			double y = foot != null ? foot.y() : frame.drawnPosition.y;
			shift = Attitude.shift(st.heightO, st.height, yO, y, pt);
		}

		// Near-zero angles and shift count as idle. The rest pose is written back once, on the
		// frame that turns idle, and later idle frames write nothing.
		boolean idle = Math.abs(pitch) < 0.001 && Math.abs(roll) < 0.001
				&& Math.abs(lean) < 0.001 && Math.abs(shift) < 0.001;
		var a = st.applied;
		if (idle) {
			if (st.wrote) {
				frame.write.set(boneName, BoneAxis.ROT_X, a.restRotX());
				frame.write.set(boneName, BoneAxis.ROT_Y, a.restRotY());
				frame.write.set(boneName, BoneAxis.ROT_Z, a.restRotZ());
				frame.write.set(boneName, BoneAxis.POS_X, a.restPosX());
				frame.write.set(boneName, BoneAxis.POS_Y, a.restPosY());
				frame.write.set(boneName, BoneAxis.POS_Z, a.restPosZ());
				st.wrote = false;
				st.write = Attitude.Write.NONE;
			}
			return;
		}

		Footing stand = frame.footing();
		// rotLerp interpolates through the short way round, so a yaw crossing ±180° does not spin
		// the body.
		float yaw = stand != null ? Mth.rotLerp(frame.partialTick, stand.yawO(), stand.yaw()) : 0;
		double holdX = 0;
		double holdY = 0;
		double holdZ = 0;
		double fallShare = Mth.lerp(pt, st.fallShareO, st.fallShare);
		// Bone pivots are in model pixels, 16 to a block. With translation on, the hold cancels
		// the pivot's offset from the stand origin; during a fall the hold is blended toward a
		// point half the bounding-box height up. Example: translation off, fallShare 0.5 gives
		// holdY = (bbHeight/2 - pivotY) × 0.5.
		if (translate || fallShare > 0) {
			Vector3f pivotWorld = frame.modelToStand().transformPosition(new Vector3f(
					bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f));
			if (translate) {
				holdX = -pivotWorld.x;
				holdY = -pivotWorld.y;
				holdZ = -pivotWorld.z;
			}
			if (fallShare > 0 && entity != null) {
				holdX += (-pivotWorld.x - holdX) * fallShare;
				holdY += (entity.getBbHeight() * 0.5 - pivotWorld.y - holdY) * fallShare;
				holdZ += (-pivotWorld.z - holdZ) * fallShare;
			}
		}
		// The offsets are added to the cached rest pose; st.write keeps them so snapshot can
		// report them.
		var w = Attitude.write(frame.modelToStand(), yaw, pitch, roll, lean, holdX, holdY, holdZ,
				shift);
		frame.write.set(boneName, BoneAxis.ROT_X, (float) (a.restRotX() + w.rotX()));
		frame.write.set(boneName, BoneAxis.ROT_Y, (float) (a.restRotY() + w.rotY()));
		frame.write.set(boneName, BoneAxis.ROT_Z, (float) (a.restRotZ() + w.rotZ()));
		frame.write.set(boneName, BoneAxis.POS_X, (float) (a.restPosX() + w.posX()));
		frame.write.set(boneName, BoneAxis.POS_Y, (float) (a.restPosY() + w.posY()));
		frame.write.set(boneName, BoneAxis.POS_Z, (float) (a.restPosZ() + w.posZ()));
		st.wrote = true;
		st.write = w;
		// Debug drawing is limited to FaunaBase bodies, and only while the RIG layer is shown.
		if (body != null && FaunaLayers.drawing(FaunaLayers.RIG)) {
			draw(body, st, pitch, roll);
		}
	}

	/**
	 * Per-tick update for FaunaBase. After current values move into the previous slots, it takes
	 * one of four branches: off-gate reset, airborne fall, forced pose, or probing the ground. The
	 * last three then ease toward their targets.
	 */
	private static void tick(FaunaBase body, JsonObject cfg, AttitudeComponent st) {
		st.pitchO = st.pitch;
		st.rollO = st.roll;
		st.leanO = st.lean;
		st.heightO = st.height;
		st.fallShareO = st.fallShare;
		// Terrain following applies only to a grounded or climbing body that is not flying, not
		// riding, and has active legs at its level of detail.
		boolean gate = !body.isFlying() && !body.isPassenger()
				&& (body.getTransportMode() == TransportMode.GROUNDED || body.isClimbing())
				&& RigLod.of(body).legsActive();
		st.gate = gate;
		st.springs = gate;
		Footing foot = body.footing();
		// A different Footing instance invalidates the height and every cached probe answer.
		if (st.footing != foot) {
			st.footing = foot;
			st.heightO = Double.NaN;
			st.height = Double.NaN;
			st.castX = Double.NaN;
			st.measured = false;
			java.util.Arrays.fill(st.grounds, Double.NaN);
		}

		// Off the gate and not forced: every angle, height and probe is cleared. If a fall had
		// taken over the nose and the body is now flying under remote control, the last nose pitch
		// is written to both the current and old x rotation, so rendering starts from that pitch
		// instead of snapping.
		if (!gate && !forced()) {
			if (st.falling && st.fallShare > 0 && body.isFlying()
					&& !body.isControlledByLocalInstance()) {
				float nose = (float) Math.toDegrees(st.pitch);
				body.setXRot(nose);
				body.xRotO = nose;
			}
			st.fallen = 0;
			st.fallShareO = 0;
			st.fallShare = 0;
			st.pitchO = 0;
			st.pitch = 0;
			st.rollO = 0;
			st.roll = 0;
			st.leanO = 0;
			st.lean = 0;
			st.heightO = Double.NaN;
			st.height = Double.NaN;
			st.leanRaw = 0;
			st.measured = false;
			st.falling = false;
			st.dropping = false;
			st.castX = Double.NaN;
			st.cross = Attitude.Cross.NONE;
			java.util.Arrays.fill(st.probes, null);
			java.util.Arrays.fill(st.grounds, Double.NaN);
			java.util.Arrays.fill(st.voids, false);
			// A body riding a player still gets gait values, with zero travel, plus the vertical
			// shoulder load, and keeps its springs running.
			if (body.getVehicle() instanceof Player
					&& RigLod.of(body).legsActive()) {
				gaitVars(body, foot, st, 0, 0);
				shoulderLoad(st);
				st.springs = true;
			}
			return;
		}
		double pitch = 0;
		double roll = 0;
		double lean = 0;
		double height = foot.y();
		double centreX = foot.x();
		double centreZ = foot.z();
		double floorY = foot.y();
		double dx = centreX - st.centreX;
		double dz = centreZ - st.centreZ;
		// Example of the carry: with gradient (0.5, 0) and dx = 0.2, the height is advanced by 0.1
		// before easing.
		boolean carry = st.measured && !Double.isNaN(st.height)
				&& Math.abs(dx) < CARRY_MAX_STEP && Math.abs(dz) < CARRY_MAX_STEP;
		double carried = carry ? st.cross.gradX() * dx + st.cross.gradZ() * dz : 0;
		st.centreX = centreX;
		st.centreY = floorY;
		st.centreZ = centreZ;
		st.measured = false;
		st.cross = Attitude.Cross.NONE;
		JsonObject probeCfg = cfg.has("probes") && cfg.get("probes").isJsonObject()
				? cfg.getAsJsonObject("probes") : null;
		double box = body.getBbWidth() * 0.5;
		// The forward arm grows with ground speed: a box half-width of 0.5 moving 0.1 per tick
		// probes 0.9 ahead.
		st.forwardArm = num(probeCfg, "forward", box)
				+ Math.hypot(foot.x() - foot.groundOld().x, foot.z() - foot.groundOld().z) * 4;
		st.backArm = num(probeCfg, "back", box);
		st.sideArm = num(probeCfg, "side", box);
		st.maxSlope = Math.toRadians(num(cfg, "max_slope", 45.0));
		st.reach = Attitude.boxReach(box, foot.yaw());

		double dy = foot.y() - foot.yo();
		boolean wasAloft = st.falling;
		double groundSpeed = Math.hypot(foot.x() - foot.groundOld().x, foot.z() - foot.groundOld().z);
		// Counts as held when standing, already aloft, or when footing reports support within 1.1
		// plus three times the ground speed.
		boolean held = foot.onGround() || wasAloft
				|| foot.held(1.1 + groundSpeed * 3.0);
		st.falling = Attitude.aloft(wasAloft, foot.onGround(), dy, held, body.hopping());
		// dropping is decided only on the tick the fall starts: the body left unsupported, without
		// rising or hopping. It keeps that value while aloft.
		st.dropping = st.falling && (wasAloft ? st.dropping
				: !held && dy <= 0 && !body.hopping());
		// Airborne: no probes are cast and the cached answers are cleared. The pitch comes from
		// the fall path, scaled by the pitch share, and roll and lean ease toward zero.
		if (st.falling && !forced()) {
			st.castX = Double.NaN;
			Arrays.fill(st.grounds, Double.NaN);
			Arrays.fill(st.voids, false);
			st.speed = Math.hypot(dx, dz);
			pitch = Attitude.fallPitch(dy, st.speed, st.maxSlope);
			pitch *= share(cfg, "pitch", true);
			st.leanRaw = 0;
			double turn = Math.toRadians(4.0);
			// At take-off the fall pitch starts from the current body pitch, so the nose does not
			// jump.
			if (!wasAloft) {
				st.fallen = 0;
				st.fallBase = st.pitch;
			}
			st.fallBase = Ease.step(st.fallBase, pitch, 0.35, turn);
			// Only downward travel counts toward the 6-block fall distance; rising mid-air does
			// not reduce it.
			if (dy < 0) {
				st.fallen -= dy;
			}
			double left = 6.0 - st.fallen;
			// The fall is caught only for a body that can fly and is not in water, once it has
			// fallen 6 blocks or the column below it, out to the remaining distance, finds no
			// ground.
			boolean caught = body.canFly() && !body.isInWater()
					&& (left <= 0 || Double.isNaN(foot.oracle().column(
					body, centreX, centreZ, floorY + FALL_RAY_HEADROOM, left + FALL_RAY_HEADROOM)));
			st.fallShare = Math.max(caught ? Attitude.fallShare(st.fallen, 6.0) : 0,
					st.fallShare - FALL_SHARE_OUT);
			// Blends from the eased fall pitch toward the path pitch: a share of 0 keeps fallBase
			// and a share of 1 gives the path pitch.
			st.pitch = st.fallBase
					+ (Attitude.pathPitch(dy, st.speed) - st.fallBase) * st.fallShare;
			st.roll = Ease.step(st.roll, 0, 0.35, turn);
			st.lean = Ease.step(st.lean, 0, 0.35, turn);
			// The height moves with the entity by dy and then eases toward the floor.
			if (!Double.isNaN(st.height)) {
				st.height = Ease.step(st.height + dy, floorY, 1.0, 0.2, 1.0);
			}

			st.jitterPitch = Math.max(st.jitterPitch * JITTER_DECAY,
					Math.abs(st.pitch - st.pitchO));
			return;
		}

		st.fallen = 0;
		st.fallShare = Math.max(0, st.fallShare - FALL_SHARE_OUT);
		if (forced()) {
			pitch = Math.toRadians(forcePitch);
			roll = Math.toRadians(forceRoll);
			lean = Math.toRadians(Double.isNaN(forceLean) ? 0 : forceLean);
		} else if (gate) {
			// Probe answers are reused only when the centre and floor moved under 0.01, the arc
			// swept by the longest arm stays under 0.01, the body is not riding, and the last cast
			// is under 10 ticks old. Example: a 1-block arm turning 1° sweeps about 0.017, which
			// forces a recast.
			float yaw = foot.yaw();
			double longestArm = Math.max(Math.max(st.forwardArm, st.backArm), st.sideArm);
			double swept = longestArm * Math.abs(Math.toRadians(Mth.wrapDegrees(yaw - st.castYaw)));
			boolean still = !Double.isNaN(st.castX)
					&& Math.abs(centreX - st.castX) < 0.01
					&& Math.abs(centreZ - st.castZ) < 0.01
					&& Math.abs(floorY - st.castY) < 0.01
					&& swept < 0.01
					&& foot.ride() == null
					&& body.tickCount - st.castTick < 10;
			if (still) {
				st.reused++;
			} else {
				st.reused = 0;
				st.castX = centreX;
				st.castZ = centreZ;
				st.castY = floorY;
				st.castYaw = yaw;
				st.castTick = body.tickCount;
				long clock = CLOCK_PROBE.start();
				// The five probes, in slot order: forward arm, back arm, left side, right side,
				// and centre at zero offset.
				double[] forward = {st.forwardArm, -st.backArm, 0, 0, 0};
				double[] side = {0, 0, -st.sideArm, st.sideArm, 0};
				double[] arm = {st.forwardArm, st.backArm, st.sideArm, st.sideArm, 0};
				double[] down = {st.forwardArm, st.backArm, st.sideArm, st.sideArm, st.reach};
				for (int i = 0; i < 5; i++) {
					var p = Attitude.at(centreX, centreZ, yaw, forward[i], side[i]);
					// A top-level band key wins over one in the probes block; otherwise the band
					// comes from the probe's downward reach and the slope limit.
					double band = num(cfg, "band", num(probeCfg, "band",
							Attitude.band(down[i], st.maxSlope)));
					st.probes[i] = p;
					st.bands[i] = band;
					// Each ray starts at half the footing height, lifted by the current tilt. The
					// clamp keeps the start at most top and no lower than 0.1 above -band.
					double start = foot.height() * 0.5;
					double top = Attitude.band(arm[i], st.maxSlope);
					double lift = Mth.clamp(Attitude.startLift(forward[i], side[i], st.pitch, st.roll),
							-start - band + 0.1, top - start);
					st.starts[i] = start + lift;

					// Arm probes that hit last time start above that hit, with 1.1 of margin plus
					// the step and sweep, capped at top.
					if (!Double.isNaN(st.grounds[i]) && arm[i] > 0) {
						double over = st.grounds[i] - floorY + 1.1 + Math.hypot(dx, dz) + swept;
						st.starts[i] = Math.max(st.starts[i], Math.min(over, top));
					}
					st.ups[i] = top - st.starts[i];
					st.grounds[i] = foot.oracle().probe(body, p.x(), p.z(),
							floorY + st.starts[i], st.ups[i], st.starts[i] + band);
					// A miss that was not blocked from above is a void; a miss that was blocked is
					// a wall and abstains.
					st.voids[i] = Double.isNaN(st.grounds[i])
							&& !foot.oracle().missedHigh(body, p.x(), p.z(), floorY + st.starts[i]);
				}

				CLOCK_PROBE.end(clock);
			}

			// Answers Attitude.cross with the distance from the centre to a ledge along one axis:
			// the oracle's share scales the arm, and NaN passes through.
			Attitude.Edges edges = (along, from, surface) -> {
				var at = along ? Attitude.at(centreX, centreZ, yaw, from, 0)
						: Attitude.at(centreX, centreZ, yaw, 0, from);
				double share = foot.oracle().edge(body, at.x(), at.z(), centreX, centreZ, surface);
				return Double.isNaN(share) ? Double.NaN : from * (1.0 - share);
			};
			double[] found = new double[5];
			for (int i = 0; i < 5; i++) {
				// Voids go in as negative infinity and walls stay NaN, so cross can tell them
				// apart.
				found[i] = st.voids[i] ? Double.NEGATIVE_INFINITY : st.grounds[i];
			}
			// The floor height is offered only while the body stands on the ground.
			var cross = Attitude.cross(found[0], found[1], found[2], found[3], found[4],
					foot.onGround() ? floorY : Double.NaN,
					st.forwardArm, st.backArm, st.sideArm, yaw, st.maxSlope, st.reach, edges);
			st.cross = cross;
			st.measured = true;
			pitch = cross.pitch();
			roll = cross.roll();
			double pitchShare = share(cfg, "pitch", true);
			double rollShare = share(cfg, "roll", false);
			// Writing 0 instead of multiplying keeps the result zero even if cross returns a NaN
			// or infinite angle.
			pitch = pitchShare == 0 ? 0 : pitch * pitchShare;
			roll = rollShare == 0 ? 0 : roll * rollShare;
			if (!Double.isNaN(cross.height())) {
				height = cross.height();
			}
			st.speed = Math.hypot(foot.x() - foot.groundOld().x, foot.z() - foot.groundOld().z);
			st.yawRate = Math.toRadians(Mth.wrapDegrees(foot.yaw() - foot.yawO()));
			// Lean comes from ground speed and yaw rate, scaled by the lean key, which defaults to
			// 1.
			lean = Attitude.lean(st.speed, st.yawRate, 0.08)
					* num(cfg, "lean", 1.0);
		}

		gaitVars(body, foot, st, dx, dz);
		st.leanRaw = lean;
		// Summary of the active writes for snapshot; it falls back to "nothing" when every write
		// is off.
		st.writes = (share(cfg, "pitch", true) > 0 ? "pitchx" + share(cfg, "pitch", true) + " " : "")
				+ (share(cfg, "roll", false) > 0 ? "rollx" + share(cfg, "roll", false) + " " : "")
				+ (num(cfg, "lean", 1.0) != 0 ? "leanx" + num(cfg, "lean", 1.0) + " " : "")
				+ (flag(cfg, "translation", false) ? "hold+shift" : "");
		if (st.writes.isBlank()) {
			st.writes = "nothing";
		}
		// A forced pose is set directly with no easing, and a NaN height turns off the shift.
		if (forced()) {
			st.pitch = pitch;
			st.roll = roll;
			st.lean = lean;
			st.height = Double.NaN;
			return;
		}

		// The height is seeded with the floor when unknown, otherwise carried along the gradient.
		// Falling targets then ease at rate 1.0 and rising ones at 0.35.
		st.height = Double.isNaN(st.height) ? floorY : st.height + carried;
		double turn = Math.toRadians(4.0);
		st.pitch = Ease.step(st.pitch, pitch, 0.35, turn);
		st.roll = Ease.step(st.roll, roll, 0.35, turn);
		st.lean = Ease.step(st.lean, lean, 0.35, turn);
		double heightRate = height < st.height ? 1.0 : 0.35;
		st.height = Ease.step(st.height, height, heightRate, 0.2, 1.0);

		st.jitterPitch = Math.max(st.jitterPitch * JITTER_DECAY, Math.abs(st.pitch - st.pitchO));
	}

	/**
	 * Fills the gait array that GaitQueries reads while springs step and evaluate. Forward is
	 * (-sin, cos) and right is (-cos, -sin) of the body yaw. Example: at yaw 0, moving +0.1 in X
	 * gives forward speed 0 and lateral speed -0.1.
	 */
	private static void gaitVars(Entity entity, Footing foot, AttitudeComponent st, double dx, double dz) {
		float bodyYaw = foot != null ? foot.yaw() : 0;
		float bodyYawO = foot != null ? foot.yawO() : 0;
		double yaw = Math.toRadians(bodyYaw);
		double fx = -Math.sin(yaw);
		double fz = Math.cos(yaw);
		double rx = -Math.cos(yaw);
		double rz = -Math.sin(yaw);
		var limbs = entity instanceof FaunaBase body ? LimbReachComponent.of(body) : null;
		var gait = limbs == null ? LimbReachComponent.Gait.NONE : limbs.gait();
		// Without an entity the tick always counts as consecutive. With one, a skipped tick resets
		// the motion tracker so acceleration does not span a gap.
		int tick = entity != null ? entity.tickCount : st.motionTick + 1;
		if (tick != st.motionTick + 1) {
			st.motion.reset();
		}
		st.motionTick = tick;
		if (foot != null) {
			st.motion.step(foot.x(), foot.y(), foot.z(), 1.0, 1.5);
		}

		double[] v = st.gaitVars;
		v[GaitQueries.Var.FRONT_SWAY.ordinal()] = gait.frontSway();
		v[GaitQueries.Var.REAR_SWAY.ordinal()] = gait.rearSway();
		v[GaitQueries.Var.FRONT_LIFT.ordinal()] = gait.frontLift();
		v[GaitQueries.Var.REAR_LIFT.ordinal()] = gait.rearLift();
		v[GaitQueries.Var.FRONT_STRIDE.ordinal()] = gait.frontStride();
		v[GaitQueries.Var.REAR_STRIDE.ordinal()] = gait.rearStride();
		v[GaitQueries.Var.SWAY.ordinal()] = gait.sway();
		v[GaitQueries.Var.LIFT.ordinal()] = gait.lift();
		v[GaitQueries.Var.STRIDE.ordinal()] = gait.stride();
		v[GaitQueries.Var.SPEED.ordinal()] = Math.hypot(dx, dz);
		v[GaitQueries.Var.FORWARD_SPEED.ordinal()] = dx * fx + dz * fz;
		v[GaitQueries.Var.LATERAL_SPEED.ordinal()] = dx * rx + dz * rz;
		v[GaitQueries.Var.YAW_RATE.ordinal()] = Mth.wrapDegrees(bodyYaw - bodyYawO);
		v[GaitQueries.Var.ACCEL_FORWARD.ordinal()] = st.motion.accelAlong(fx, 0, fz) / 0.08;
		v[GaitQueries.Var.ACCEL_RIGHT.ordinal()] = st.motion.accelAlong(rx, 0, rz) / 0.08;
		v[GaitQueries.Var.SUPPORT_RIGHT.ordinal()] = gait.supportRight();
		v[GaitQueries.Var.SUPPORT_FORWARD.ordinal()] = gait.supportForward();
	}

	/**
	 * Replaces sway and stride with zero, and sets lift from downward acceleration: a body pushed
	 * down gets positive front lift and half that at the rear.
	 */
	private static void shoulderLoad(AttitudeComponent st) {
		double[] v = st.gaitVars;
		double push = -st.motion.accelAlong(0, 1, 0) / 0.08;
		v[GaitQueries.Var.SWAY.ordinal()] = v[GaitQueries.Var.FRONT_SWAY.ordinal()]
				= v[GaitQueries.Var.REAR_SWAY.ordinal()] = 0;
		v[GaitQueries.Var.STRIDE.ordinal()] = v[GaitQueries.Var.FRONT_STRIDE.ordinal()]
				= v[GaitQueries.Var.REAR_STRIDE.ordinal()] = 0;
		v[GaitQueries.Var.LIFT.ordinal()] = v[GaitQueries.Var.FRONT_LIFT.ordinal()] = push;
		v[GaitQueries.Var.REAR_LIFT.ordinal()] = push * 0.5;
	}

	/**
	 * Steps the body springs once per tick with 0.05 s, one tick at twenty per second. With
	 * springs off and nothing forced, the springs are reset instead. The previous query binding is
	 * restored in finally, so a failing step does not leave this body's signals bound.
	 */
	private static void stepBody(RiggedBody body, SpringChannelSpec spec, AttitudeComponent st) {
		if (spec.isEmpty()) {
			return;
		}

		if (!st.springs && !forced()) {
			st.body.reset();
			return;
		}
		st.snapshot = body instanceof FaunaBase fauna ? StateSnapshot.from(fauna) : null;
		// A forced pose with springs off still steps, but as not live.
		boolean live = st.springs && body.animStepsAllowed();
		SignalView previous = AnimQueries.bound();
		AnimQueries.install(AnimSignals.scalarKeys());
		AnimQueries.bind(st.snapshot);
		GaitQueries.NS.bind(st.gaitVars);
		try {
			st.body.step(spec, 0.05, live);
		} finally {
			GaitQueries.NS.unbind();
			AnimQueries.bind(previous);
		}
	}

	/**
	 * Runs per frame. It clears each bone's six-slot delta, sums the spring channel outputs into
	 * it, and then applies the bones parents first, ordered by ancestor count.
	 */
	public static void applyBody(RigFrame frame) {
		AttitudeComponent st = AttitudeComponent.of(frame.body);
		if (st == null) {
			return;
		}

		SpringChannelSpec spec = frame.steps.body;
		boolean live = !spec.isEmpty() && st.springs;
		for (float[] d : st.bodyWrites.values()) {
			java.util.Arrays.fill(d, 0.0f);
		}
		if (live) {
			SignalView previous = AnimQueries.bound();
			AnimQueries.bind(st.snapshot);
			GaitQueries.NS.bind(st.gaitVars);
			try {
				st.body.evaluate(spec, frame.partialTick, (ch, val) -> {
					BoneAxis axis = BoneAxis.byKey(ch.dof);
					// Only the first six axes are taken: slots 0 to 2 are rotations, converted
					// from degrees to radians, and slots 3 to 5 are positions. Bones this frame
					// cannot write are skipped.
					if (axis == null || axis.ordinal() >= 6 || !frame.write.has(ch.bone)) {
						return;
					}
					boolean rotation = axis.ordinal() < 3;
					st.bodyWrites.computeIfAbsent(ch.bone, b -> new float[6])[axis.ordinal()] +=
							rotation ? (float) Math.toRadians(val) : (float) val;
				});
			} finally {
				GaitQueries.NS.unbind();
				AnimQueries.bind(previous);
			}
		}

		List<String> order = new ArrayList<>(st.bodyWrites.keySet());
		order.sort(Comparator.comparingInt(b -> depth(frame, b)));
		for (String bone : order) {
			float[] delta = st.bodyWrites.get(bone);

			// bodyLast holds the value written last frame per axis; NaN means nothing was written.
			float[] last = st.bodyLast.computeIfAbsent(bone,
					b -> new float[]{Float.NaN, Float.NaN, Float.NaN,
							Float.NaN, Float.NaN, Float.NaN});
			float[] cur = new float[6];
			float[] base = new float[6];
			float[] value = new float[6];
			for (int i = 0; i < 6; i++) {
				cur[i] = frame.write.read(bone, BoneAxis.values()[i]);

				// If the bone still holds exactly what was written last frame, nothing else moved
				// it, so the old delta is taken off to recover the base. Otherwise the current
				// value is the new base. Example: base 1.0 plus 0.2 wrote 1.2; next frame reads
				// 1.2, so the base is 1.0 again.
				boolean untouched = !Float.isNaN(last[i]) && Math.abs(cur[i] - last[i]) < 1.0e-6f;
				base[i] = untouched ? cur[i] - st.lastDelta(bone, i) : cur[i];
				value[i] = base[i] + delta[i];
			}

			// A yaw delta is redone about the parents' vertical axis by vertical, which may change
			// all three rotations, so their deltas are recomputed.
			if (delta[1] != 0) {
				vertical(frame, bone, base, value, delta[1]);
				for (int i = 0; i < 3; i++) {
					delta[i] = value[i] - base[i];
				}
			}

			for (int i = 0; i < 6; i++) {
				float added = value[i] - base[i];
				// Axes that add nothing now and wrote nothing last frame are left alone.
				if (added == 0.0f && Float.isNaN(last[i])) {
					continue;
				}
				BoneAxis axis = BoneAxis.values()[i];
				if (Math.abs(value[i] - cur[i]) > 1.0e-7f) {
					frame.write.add(bone, axis, value[i] - cur[i]);
				}
				// Storing NaN after a zero delta makes the next frame take the current value as
				// its base.
				last[i] = added == 0.0f ? Float.NaN : value[i];
				st.setLastDelta(bone, i, added);
			}
		}
	}

	/**
	 * Multiplies the rotations of every ancestor except the last chain entry, turns the bone by
	 * yaw about that parent frame's vertical, and then wraps each angle to within π of its base.
	 * Example: base 0.1 with a result of 6.38 gives a difference of 6.28, which wraps to about
	 * -0.003, so the value is about 0.097.
	 */
	private static void vertical(RigFrame frame, String bone,
								 float[] base, float[] value, float yaw) {
		AzBone az = frame.model.getBoneOrNull(bone);
		if (az == null) {
			return;
		}

		var chain = BoneFk.ancestorsTopDown(az, frame.model);
		double[] parents = LookFrame.IDENTITY;
		for (int i = 0; i < chain.size() - 1; i++) {
			AzBone p = chain.get(i);
			parents = LookFrame.mul(parents, LookFrame.of(p.getRotX(), p.getRotY(), p.getRotZ()));
		}

		float[] e = LookFrame.turn(parents, value[0], base[1], value[2], LookFrame.rotY(yaw));
		for (int i = 0; i < 3; i++) {
			value[i] = base[i] + (float) Math.IEEEremainder(e[i] - base[i], 2 * Math.PI);
		}
	}

	/**
	 * A missing bone sorts first, with depth 0.
	 */
	private static int depth(RigFrame frame, String bone) {
		AzBone az = frame.model.getBoneOrNull(bone);
		return az == null ? 0 : BoneFk.ancestorsTopDown(az, frame.model).size();
	}

	/**
	 * Returns the component's own map, which applyBody clears and refills every frame.
	 */
	public static Map<String, float[]> bodyWrites(FaunaBase body) {
		var st = AttitudeComponent.of(body);
		return st == null ? Map.of() : st.bodyWrites;
	}

	/**
	 * Per-tick update for bodies that are not FaunaBase. It casts no probes, so the only tilt
	 * comes from forced angles. Without a force, angles ease to zero while the height follows the
	 * entity's Y.
	 */
	private static void tickGeneric(Entity entity, RiggedBody body, JsonObject cfg, AttitudeComponent st) {
		st.pitchO = st.pitch;
		st.rollO = st.roll;
		st.leanO = st.lean;
		st.heightO = st.height;
		boolean gate = body.animGrounded() && (entity == null
				|| (!entity.isPassenger() && RigLod.of(entity).legsActive()));
		st.gate = gate;
		st.springs = gate;
		if (!gate && !forced()) {
			st.pitchO = 0;
			st.pitch = 0;
			st.rollO = 0;
			st.roll = 0;
			st.leanO = 0;
			st.lean = 0;
			st.heightO = Double.NaN;
			st.height = Double.NaN;
			st.leanRaw = 0;
			st.measured = false;
			st.falling = false;
			st.castX = Double.NaN;
			st.cross = Attitude.Cross.NONE;
			java.util.Arrays.fill(st.probes, null);
			java.util.Arrays.fill(st.grounds, Double.NaN);
			return;
		}

		double pitch = 0;
		double roll = 0;
		double lean = 0;
		// Without an entity every position is 0, so the centre never moves.
		double height = entity != null ? entity.getY() : 0;
		double centreX = entity != null ? entity.getX() : 0;
		double centreZ = entity != null ? entity.getZ() : 0;
		double floorY = entity != null ? entity.getY() : 0;
		double dx = centreX - st.centreX;
		double dz = centreZ - st.centreZ;
		boolean carry = st.measured && !Double.isNaN(st.height)
				&& Math.abs(dx) < CARRY_MAX_STEP && Math.abs(dz) < CARRY_MAX_STEP;
		double carried = carry ? st.cross.gradX() * dx + st.cross.gradZ() * dz : 0;
		st.centreX = centreX;
		st.centreY = floorY;
		st.centreZ = centreZ;
		st.measured = false;
		st.cross = Attitude.Cross.NONE;
		Footing foot = entity == null ? null : body.animFooting();
		gaitVars(entity, foot, st, dx, dz);
		if (forced()) {
			pitch = Math.toRadians(forcePitch);
			roll = Math.toRadians(forceRoll);
			lean = Double.isNaN(forceLean) ? 0 : Math.toRadians(forceLean);
		}

		double turn = Math.toRadians(4.0);
		st.pitch = Ease.step(st.pitch, pitch, 0.35, turn);
		st.roll = Ease.step(st.roll, roll, 0.35, turn);
		st.lean = Ease.step(st.lean, lean, 0.35, turn);
		if (Double.isNaN(st.height)) {
			st.height = height;
		} else {
			// Lowering eases at rate 1.0 and rising at 0.35, after the gradient carry is applied.
			st.height = height < st.height
					? Ease.step(st.height + carried, height, 1.0, 1.0)
					: Ease.step(st.height + carried, height, 0.35, 0.2);
		}
	}

	/**
	 * Debug view in footing space: each probe gets a green, amber or red cross for hit, void or
	 * wall, and a blue line covering its dig and band range. The arm rectangle is tilted by the
	 * given pitch and roll and drawn in magenta around a magenta centre cross.
	 */
	private static void draw(FaunaBase body, AttitudeComponent st, double pitch, double roll) {
		int id = body.getId();
		Footing foot = body.footing();
		for (int i = 0; i < st.probes.length; i++) {
			Attitude.Probe p = st.probes[i];
			if (p == null) {
				continue;
			}

			boolean found = !Double.isNaN(st.grounds[i]);
			double y = found ? st.grounds[i] : st.centreY;
			cross(foot, id, p.x(), y, p.z(), 0.25f,
					found ? 0.2f : 1.0f, found ? 1.0f : (st.voids[i] ? 0.85f : 0.2f), 0.2f);
			line(foot, id, p.x(), st.centreY - st.bands[i], p.z(),
					p.x(), st.centreY + st.starts[i], p.z(), 0.3f, 0.3f, 0.6f);
		}

		double py = Double.isNaN(st.cross.height()) ? st.centreY : st.cross.height();
		float yaw = foot.yaw();
		double sin = Math.sin(Math.toRadians(yaw));
		double cos = Math.cos(Math.toRadians(yaw));
		double halfF = Math.max(st.forwardArm, st.backArm);
		double halfR = st.sideArm;
		double[][] corners = {{halfR, halfF}, {-halfR, halfF}, {-halfR, -halfF}, {halfR, -halfF}};
		double[] wx = new double[4];
		double[] wy = new double[4];
		double[] wz = new double[4];
		for (int i = 0; i < 4; i++) {
			double r = corners[i][0];
			double f = corners[i][1];
			wx[i] = st.centreX + f * -sin + r * -cos;
			wz[i] = st.centreZ + f * cos + r * -sin;
			// Forward corners drop by f·tan(pitch) and right corners rise by r·tan(roll); with
			// pitch 0.1 rad and f = 1, the front edge sits about 0.1 lower.
			wy[i] = py - f * Math.tan(pitch) + r * Math.tan(roll);
		}

		for (int i = 0; i < 4; i++) {
			int j = (i + 1) % 4;
			line(foot, id, wx[i], wy[i], wz[i], wx[j], wy[j], wz[j], 1.0f, 0.0f, 1.0f);
		}

		cross(foot, id, st.centreX, py, st.centreZ, 0.2f, 1.0f, 0.0f, 1.0f);
	}

	private static void cross(Footing foot, int id, double x, double y, double z,
							  float size, float r, float g, float b) {
		// Points are converted from footing space to world space before the renderer receives
		// them.
		Vec3 at = foot.toWorld(new Vec3(x, y, z));
		LegReachDebugRenderer.cross(id, at.x, at.y, at.z, size, r, g, b);
	}

	private static void line(Footing foot, int id, double x0, double y0, double z0, double x1, double y1, double z1,
							 float r, float g, float b) {
		Vec3 from = foot.toWorld(new Vec3(x0, y0, z0));
		Vec3 to = foot.toWorld(new Vec3(x1, y1, z1));
		LegReachDebugRenderer.line(id, from.x, from.y, from.z, to.x, to.y, to.z, r, g, b);
	}

	/**
	 * Builds multi-line debug text covering gate and fall state, the cross result, the eased
	 * values, the last write, and each probe's answer.
	 */
	public static String snapshot(FaunaBase body) {
		var st = AttitudeComponent.of(body);
		if (st == null) {
			return "no attitude has run for this entity (no steps.attitude block, or no root chain)";
		}

		var sb = new StringBuilder();
		sb.append(String.format(Locale.ROOT, "gate=%s forced=%s%s | writes: %s"
						+ " | probes fwd=%.2f back=%.2f side=%.2f box reach=%.2f"
						+ " max slope=%.0f\u00b0 | %s",
				st.gate, forced(), st.falling
						? (st.dropping
						? " ALOFT, walked off (no rays, height carried with the entity, feet let go)"
						: " ALOFT (no rays, height carried with the entity)") : "",
				st.writes == null ? "?" : st.writes, st.forwardArm, st.backArm, st.sideArm, st.reach,
				Math.toDegrees(st.maxSlope),
				st.reused > 0 ? "still: answers reused " + st.reused + " ticks" : "cast this tick"));
		sb.append(String.format(Locale.ROOT, "\n  cross pitch=%s (%s) roll=%s (%s) height=%s"
						+ " | gradient (%.3f, %.3f) per block",
				deg(st.cross.pitch()), st.cross.along(), deg(st.cross.roll()), st.cross.across(),
				Double.isNaN(st.cross.height()) ? " - " : String.format(Locale.ROOT, "%.2f", st.cross.height()),
				st.cross.gradX(), st.cross.gradZ()));
		sb.append(String.format(Locale.ROOT, "\n  lean v=%.3f \u03c9=%s asked=%s"
						+ " | body (eased) pitch=%s roll=%s lean=%s height=%s | jitter pitch %s/tick | hold %s",
				st.speed, deg(st.yawRate), deg(st.leanRaw),
				deg(st.pitch), deg(st.roll), deg(st.lean),
				Double.isNaN(st.height) ? " - " : String.format(Locale.ROOT, "%.2f", st.height),
				deg(st.jitterPitch),
				StepsDebug.shift ? "on" : "off"));
		sb.append(String.format(Locale.ROOT, "\n  wrote=%s rot=(%s, %s, %s) pos=(%.2f, %.2f, %.2f) px",
				st.wrote, deg(st.write.rotX()), deg(st.write.rotY()), deg(st.write.rotZ()),
				st.write.posX(), st.write.posY(), st.write.posZ()));
		sb.append(String.format(Locale.ROOT, "\n  centre (%.2f, %.2f, %.2f):", st.centreX, st.centreY, st.centreZ));
		for (int i = 0; i < st.probes.length; i++) {
			Attitude.Probe p = st.probes[i];
			if (p == null) {
				sb.append(' ').append(PROBE_NAMES[i]).append("[not asked]");
			} else {
				sb.append(String.format(Locale.ROOT, " %s[x%.2f z%.2f %s dig \u2264%.2f down %.2f]",
						PROBE_NAMES[i], p.x(), p.z(),
						Double.isNaN(st.grounds[i])
								? (st.voids[i] ? "VOID" : "WALL, abstains")
								: String.format(Locale.ROOT, "ground=%.2f (%+.2f)",
								st.grounds[i], st.grounds[i] - st.centreY),
						st.ups[i], st.bands[i]));
			}
		}

		return sb.toString();
	}

	/**
	 * Shows NaN as " - ", otherwise signed degrees to one decimal.
	 */
	private static String deg(double rad) {
		return Double.isNaN(rad) ? " - " : String.format(Locale.ROOT, "%+.1f\u00b0", Math.toDegrees(rad));
	}

	/**
	 * A missing key, a non-primitive value, or a null config gives the fallback.
	 */
	private static double num(JsonObject cfg, String key, double fallback) {
		return cfg != null && cfg.has(key) && cfg.get(key).isJsonPrimitive()
				? cfg.get(key).getAsDouble() : fallback;
	}

	/**
	 * Passes the raw element, which may be null, to Attitude.share along with the default.
	 */
	private static double share(JsonObject cfg, String key, boolean fallback) {
		return Attitude.share(cfg == null ? null : cfg.get(key), fallback);
	}

	private static boolean flag(JsonObject cfg, String key, boolean fallback) {
		return cfg != null && cfg.has(key) && cfg.get(key).isJsonPrimitive()
				? cfg.get(key).getAsBoolean() : fallback;
	}
}
