package net.lannefen.liberanimalium.render;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Pin recorder: when armed on an entity, writes one CSV row per solved frame with the entity's state
 * and, per recorded bone, the orientation before the solve ({@link #IN}), the orientation after it and
 * the world joint position ({@link #OUT}).
 * Header is column-per-bone: input, output and world-joint x/y/z.
 */
public final class PinRecorder {
	private static final Logger LOGGER = Logs.get();

	private PinRecorder() {
	}

	/** One recording for one entity. */
	private static final class Recording {
		final String name;
		/** Opened on the first pass that sees the entity. */
		BufferedWriter csv;
		/** Opened on the first pass that sees the entity. */
		Path path;
		int rows;
		List<String> bones = List.of();
		/** IN pass's orientations, read by OUT. */
		float[] authored = new float[0];
		int authoredTick = Integer.MIN_VALUE;
		boolean opened;

		Recording(String name) {
			this.name = name;
		}
	}

	/**
	 * Keyed by entity id; an entity that is not armed costs each pass one map lookup.
	 */
	private static final Map<Integer, Recording> RECORDINGS = new ConcurrentHashMap<>();

	// The last finished file and its row count.
	private static volatile Path last;
	private static volatile int lastRows;

	public static synchronized void start(int entityId, String label) {
		// The earlier recording's file becomes file() before the new recording replaces it.
		stop(entityId); // closes any earlier recording of this entity first
		RECORDINGS.put(entityId, new Recording(label));
	}

	public static synchronized void stop(int entityId) {
		Recording r = RECORDINGS.remove(entityId);
		if (r == null) {
			return;
		}
		WatchFiles.close(r.csv);
		// Path stays null when the recording never opened a file.
		last = r.path;
		lastRows = r.rows;
	}

	public static synchronized void stop() {
		// Iterates over a copy, because stop(id) removes entries.
		for (Integer id : List.copyOf(RECORDINGS.keySet())) {
			stop(id);
		}
	}

	public static boolean recording(int entityId) {
		return RECORDINGS.containsKey(entityId);
	}

	public static Path file() {
		return last;
	}

	public static int rows() {
		return lastRows;
	}

	/** Input sample: the recorded bones' orientations before the solve. */
	static final net.lannefen.liberanimalium.anim.rig.RigPass IN =
		new net.lannefen.liberanimalium.anim.rig.RigPass() {
			@Override
			public String name() {
				return "pin_in";
			}

			@Override
			public void solve(net.lannefen.liberanimalium.anim.rig.RigFrame frame) {
		        net.minecraft.world.entity.Entity self = frame.body.animEntity();
		        Recording r = self == null ? null : RECORDINGS.get(self.getId());
		        if (r == null || frame.skeleton == null) {
		            return;
		        }
		        synchronized (PinRecorder.class) {
		            if (RECORDINGS.get(self.getId()) != r) {
		                return;
		            }
		            // Whichever pass sees the entity first opens the file. Both run under the
		            // class lock shared with start and stop.
		            if (!r.opened) {
		                open(r, frame, self);
		            }
		            r.authored = orientations(r, frame.skeleton, null);
		            // OUT writes this tick into in_tick; Integer.MIN_VALUE there means IN has not
		            // sampled yet.
		            r.authoredTick = self.tickCount;
		        }
		    }
		};

	/** Output row: the recorded bones' orientations and world joint positions after the solve. */
	static final net.lannefen.liberanimalium.anim.rig.RigPass OUT =
		new net.lannefen.liberanimalium.anim.rig.RigPass() {
			@Override
			public String name() {
				return "pin_out";
			}

			@Override
			public void solve(net.lannefen.liberanimalium.anim.rig.RigFrame frame) {
		        net.minecraft.world.entity.Entity self = frame.body.animEntity();
		        Recording r = self == null ? null : RECORDINGS.get(self.getId());
		        if (r == null || frame.skeleton == null) {
		            return;
		        }
		        synchronized (PinRecorder.class) {
		            if (RECORDINGS.get(self.getId()) != r) {
		                return;
		            }
		            if (!r.opened) {
		                open(r, frame, self);
		            }
		            // csv is null after a failed open or a write error. The entity stays armed but
		            // no more rows are written.
		            if (r.csv != null) {
		                write(r, frame, self);
		            }
		        }
		    }
		};

	/** Picks the recorded bones and opens the file, once per recording. */
	private static void open(Recording r, net.lannefen.liberanimalium.anim.rig.RigFrame frame,
		net.minecraft.world.entity.Entity self) {
		// Set before opening, so a failed open is not retried for this recording.
		r.opened = true;
		// bone names come from the body plan when there is one, else from the frame's spec; only
		// bones the skeleton actually has are recorded
		net.lannefen.liberanimalium.body.BodyPlan plan =
			self instanceof net.lannefen.liberanimalium.chassis.FaunaBase body ? body.bodyPlan() : null;
		java.util.List<String> prefixes = plan == null ? frame.spec.prefixes() : plan.prefixes();
		List<String> out = new ArrayList<>();
		// Chain order then prefix order fixes the column order. A name already taken is skipped.
		for (String chain : new String[] { "root", "spine", "neck", "head", "tail", "tail_fork" }) {
			java.util.List<String> names = plan == null ? frame.spec.chain(chain) : plan.chain(chain);
			for (String prefix : prefixes) {
				for (String bone : names) {
					String full = prefix + bone;
					if (frame.skeleton.getBoneOrNull(full) != null && !out.contains(full)) {
						out.add(full);
					}
				}
			}
		}
		r.bones = List.copyOf(out);
		// 22 fixed columns plus 11 per bone; 3 bones give 55. write() must emit the same columns
		// in the same order.
		StringBuilder header = new StringBuilder("tick,partial,mode,x,y,z,body_yaw,transport,"
			+ "grounded,flying,aquatic,asleep,ridden,speed,omega_x,omega_y,omega_z,look_yaw,look_pitch,"
			+ "attitude_pitch,attitude_roll,in_tick");
		for (String b : r.bones) {
			for (String c : new String[] { "iqx", "iqy", "iqz", "iqw", "oqx", "oqy", "oqz", "oqw",
				"wx", "wy", "wz" }) {
				header.append(',').append(b).append('.').append(c);
			}
		}
		WatchFiles.Opened opened = WatchFiles.open("pins", r.name, self.getId(),
			header.toString(), LOGGER, "[Pin]");
		r.csv = opened == null ? null : opened.writer();
		r.path = opened == null ? null : opened.path();
	}

	/**
	 * Orientations, bone-major {@code qx,qy,qz,qw}. With {@code world} null only the quaternions;
	 * otherwise each is followed by the bone's pivot in world space ({@code modelToWorld} then
	 * {@code drawnPosition}). A missing bone gives the identity.
	 */
	private static float[] orientations(Recording r, net.lannefen.liberanimalium.anim.core.rig.Skeleton skeleton,
		net.lannefen.liberanimalium.anim.rig.RigFrame world) {
		// 4 floats per bone without world and 7 with it; 5 bones give 20 or 35.
		float[] out = new float[r.bones.size() * (world == null ? 4 : 7)];
		int k = 0;
		org.joml.Matrix4f accum = new org.joml.Matrix4f();
		org.joml.Quaternionf q = new org.joml.Quaternionf();
		for (String bone : r.bones) {
			net.lannefen.liberanimalium.anim.core.rig.Bone resolved = skeleton.getBoneOrNull(bone);
			// the bone's model-space matrix: its ancestors' local transforms, root first
			accum.identity();
			// A missing bone keeps the identity: quaternion (0,0,0,1), with its joint at the model
			// origin.
			if (resolved != null) {
				for (net.lannefen.liberanimalium.anim.core.rig.Bone a
						: net.lannefen.liberanimalium.anim.core.rig.BoneFk.ancestorsTopDown(resolved, skeleton)) {
					net.lannefen.liberanimalium.anim.core.rig.BoneFk.mulLocal(accum, a);
				}
			}
			net.lannefen.liberanimalium.anim.core.rig.BoneFk.orthonormalRotation(accum, q);
			out[k++] = q.x;
			out[k++] = q.y;
			out[k++] = q.z;
			out[k++] = q.w;
			if (world != null) {
				org.joml.Vector3f joint = (resolved == null) ? new org.joml.Vector3f()
						: accum.transformPosition(resolved.getPivotX() / 16f, resolved.getPivotY() / 16f,
							resolved.getPivotZ() / 16f, new org.joml.Vector3f());
				world.modelToWorld.transformPosition(joint);
				// modelToWorld is applied to the joint first, and drawnPosition is then added as a
				// plain offset.
				out[k++] = (float) (world.drawnPosition.x + joint.x);
				out[k++] = (float) (world.drawnPosition.y + joint.y);
				out[k++] = (float) (world.drawnPosition.z + joint.z);
			}
		}
		return out;
	}

	/**
	 * One row per solved frame: tick and partial tick, position, body yaw, transport and state flags,
	 * horizontal speed, angular velocity, look angles, attitude, the tick of the input sample, then per
	 * bone the input quaternion, the output quaternion and the world joint position. On a write error
	 * the file is closed and recording to it stops.
	 */
	private static void write(
		Recording r,
		net.lannefen.liberanimalium.anim.rig.RigFrame frame,
		net.minecraft.world.entity.Entity self
	) {
		net.lannefen.liberanimalium.chassis.FaunaBase body =
			self instanceof net.lannefen.liberanimalium.chassis.FaunaBase b ? b : null;
		float[] drawn = orientations(r, frame.skeleton, frame);
		StringBuilder row = new StringBuilder(256 + r.bones.size() * 96);
		// Horizontal distance moved since the previous tick position.
		double speed = Math.hypot(self.getX() - self.xo, self.getZ() - self.zo);
		Vec3 omega = Vec3.ZERO;
		float lookYaw0 = 0f;
		float lookPitch0 = 0f;
		if (body != null) {
			var rot = body.componentRegistry.get(net.lannefen.liberanimalium.chassis.component
				.FaunaFlightRotationComponent.class);
			if (rot != null) {
				omega = rot.getLocalOmegaAtLag(0, frame.partialTick);
			}
			lookYaw0 = body.getHeadTrackingSystem().getSmoothedHeadYaw();
			lookPitch0 = body.getHeadTrackingSystem().getSmoothedHeadPitch();
		}
		row.append(self.tickCount).append(',').append(f(frame.partialTick)).append(',')
			.append("axial").append(',')
			.append(f(self.getX())).append(',').append(f(self.getY())).append(',').append(f(self.getZ()))
			.append(',').append(f(body == null ? self.getYRot() : body.yBodyRot)).append(',')
			.append(body == null ? "-" : String.valueOf(body.getTransportMode())).append(',')
			.append(self.onGround()).append(',')
			.append(body != null && body.isFlying()).append(',')
			.append(body != null && body.isAquatic()).append(',')
			.append(body != null && body.asleep()).append(',')
			.append(self.isVehicle()).append(',').append(f(speed)).append(',')
			.append(f(omega.x)).append(',').append(f(omega.y)).append(',').append(f(omega.z)).append(',')
			.append(f(lookYaw0)).append(',').append(f(lookPitch0)).append(',')
			.append(f(body == null ? 0 : AttitudePass.pitchDegrees(body))).append(',')
			.append(f(body == null ? 0 : Math.toDegrees(AttitudePass.rollRadians(body)))).append(',')
			.append(r.authoredTick);
		for (int i = 0; i < r.bones.size(); i++) {
			// input quaternion, left empty when the IN sample has no value for this bone
			for (int c = 0; c < 4; c++) {
				row.append(',').append(i * 4 + c < r.authored.length ? f(r.authored[i * 4 + c]) : "");
			}
			for (int c = 0; c < 7; c++) {
				// drawn was built with a frame, so it holds 7 floats per bone here.
				row.append(',').append(f(drawn[i * 7 + c]));
			}
		}
		try {
			r.csv.write(row.append('\n').toString());
			// Counted only after the write succeeds.
			r.rows++;
		} catch (IOException e) {
			LOGGER.warn("[Pin] write failed", e);
			WatchFiles.close(r.csv);
			r.csv = null;
		}
	}

	// Fixed five decimals, locale-independent.
	private static String f(double v) {
		// A decimal comma would split one value across two CSV columns.
		return String.format(Locale.ROOT, "%.5f", v);
	}
}
