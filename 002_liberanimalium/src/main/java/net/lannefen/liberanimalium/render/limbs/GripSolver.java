package net.lannefen.liberanimalium.render.limbs;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.AzBone;

import net.lannefen.liberanimalium.anim.rig.BoneFk;
import net.lannefen.liberanimalium.anim.rig.ZLeg;
import net.lannefen.liberanimalium.body.grip.GripGeometry;
import net.lannefen.liberanimalium.body.grip.GripRules;
import net.lannefen.liberanimalium.body.grip.GripSpec;
import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.GripComponent;
import net.lannefen.liberanimalium.debug.client.GripWatch;
import net.lannefen.liberanimalium.render.AttitudePass;
import net.lannefen.liberanimalium.render.CubeMesh;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Bends a body's gripping limbs onto a held box and, if asked, closes their digits around it. Returns
 * the names of the bones it wrote.
 */
public final class GripSolver {

	private GripSolver() {
	}

	private static final Logger LOG = LogUtils.getLogger();

	public static List<String> solve(FaunaBase body, LimbRig rig, AzBakedModel model, GripSpec spec,
			Supplier<GripGeometry.Box> boxOf, float weight, boolean close, Vec3 drawn, Matrix4f toWorld,
			Matrix4f toModel, float partial) {
		// A bone written by two limbs is listed once, in the order it was first written.
		Set<String> touched = new LinkedHashSet<>();
		AttitudePass.Applied attitude = AttitudePass.applied(body);
		Map<String, float[]> bodyWrites = AttitudePass.bodyWrites(body);
		double size = GripRules.size(body);
		PhysicsSheet.Grip physics = PhysicsSheet.of(body).grip();
		// Bite is given in sixteenths and scaled by body size: a bite of 4 at size 2 gives 0.5.
		double bite = physics.bite() / 16.0 * size;

		Vector3f point = new Vector3f();
		Vector3f inward = new Vector3f();
		Quaternionf drawnTurn = toWorld.getNormalizedRotation(new Quaternionf());
		List<GripSpec.Gripper> found = new ArrayList<>(spec.grippers().size());
		Vec3 sum = Vec3.ZERO;
		/* Rotation of the first found gripper's parent frame. */
		Quaternionf torso = null;
		for (GripSpec.Gripper gripper : spec.grippers()) {
			Vec3 hip;
			if (gripper.closes()) {
				Limb L = rig.named(gripper.name());
				if (L == null || L.root == null || L.mid == null || L.eff == null) {
					continue;
				}
				FaunaLegReachSolver.walk(rig, L, attitude, bodyWrites);
				if (L.iRoot < 0 || L.iMid < 0 || L.iEff < 0) {
					continue;
				}
				hip = FaunaLegReachSolver.toWorld(toWorld, drawn, L.rHip);
				/* The first gripper found fixes the torso rotation. */
				if (torso == null) {
					torso = BoneFk.orthonormalRotation(L.rootParent, new Quaternionf());
				}
			} else {
				/* A gripper that does not close: use its bone's far end, or its pivot when it has none. */
				AzBone bone = model.getBoneOrNull(gripper.bone());
				if (bone == null) {
					continue;
				}
				Matrix4f accum = new Matrix4f();
				for (AzBone b : BoneFk.ancestorsTopDown(bone, model)) {
					BoneFk.mulLocal(accum, b);
				}
				Vector3f end = CubeMesh.farEnd(bone);
				if (end == null) {
					end = new Vector3f(bone.getPivotX() / 16.0F, bone.getPivotY() / 16.0F, bone.getPivotZ() / 16.0F);
				}
				hip = FaunaLegReachSolver.toWorld(toWorld, drawn, accum.transformPosition(end));
				if (torso == null) {
					torso = BoneFk.orthonormalRotation(accum, new Quaternionf());
				}
			}
			sum = sum.add(hip);
			found.add(gripper);
		}
		if (found.isEmpty()) {
			return List.of();
		}
		/* Hand the grip component the drawn centre of the grippers, moved back by the spec's middle. */
		GripComponent grip = body.grip();
		Vec3 bodyFrame = GripGeometry.bodyPoint(drawn, body.getBbHeight() * 0.5, drawnTurn,
				sum.scale(1.0 / found.size()));
		grip.noteDrawnHips(
				body.tickCount + partial, bodyFrame.subtract(spec.middle().scale(size)), drawn, drawnTurn, torso);

		// The box is read only after the hips are noted, so the grip component gets the gripper
		// centre even when no box is held.
		GripGeometry.Box box = boxOf.get();
		if (box == null) {
			return List.of();
		}
		// The && means the per-tick stamp is only taken while watching.
		boolean watch = GripWatch.watching && firstThisTick(body, rig);
		if (watch) {
			watchBody(body, drawnTurn, box, weight, close, drawn);
		}
		/* The box's rotation in model space. */
		Quaternionf boxTurn = toModel.getNormalizedRotation(new Quaternionf()).mul(box.rotation());
		/* Rotation from the drawn torso to the stood torso; identity when none is stood. */
		Quaternionf stood = grip.stoodTorso(partial);
		// torso is set here, because found is not empty and every found gripper sets torso when it
		// is still null.
		Quaternionf calm = stood == null ? new Quaternionf() : stood.mul(new Quaternionf(torso).conjugate());
		for (GripSpec.Gripper gripper : found) {
			if (!gripper.closes()) {
				continue;// a hand carries the item, no leg to aim
			}
			// The first loop kept only closing grippers whose limb, bones and indices were
			// present, so L and its bones are bound here.
			Limb L = rig.named(gripper.name());
			Vec3 hip = FaunaLegReachSolver.toWorld(toWorld, drawn, L.rHip);
			// A gripper within 0.001 of the centre line counts as a middle one and gets the
			// downward face.
			float side = gripper.at().x > 0.001 ? 1.0F : gripper.at().x < -0.001 ? -1.0F : 0.0F;
			// The forward offset is measured from the spec's middle and scaled by size: at.z 0.5,
			// middle 0.2 and size 2 give 0.6.
			double forward = (gripper.at().z - spec.middle().z) * size;
			box.grip(side, forward, grip.bandMid(), bite, point, inward);
			Vector3f full = FaunaLegReachSolver.toModelPoint(toModel, drawn, new Vec3(point.x, point.y, point.z),
					new Vector3f());
			// The target starts at the clip's foot and moves toward the grip point by weight. At 0
			// the animated foot is kept, and at 1 the foot sits on the box.
			Vector3f target = L.target.set(L.eFoot).lerp(full, weight);
			/*
			 * Aim the eff bone's local -Y at the box face normal (sideways for a side gripper, down
			 * otherwise), slerped from its animated aim by the weight.
			 */
			Quaternionf effWorld = BoneFk.orthonormalRotation(L.effParent, new Quaternionf())
					.mul(BoneFk.localQuat(L.eff, new Quaternionf()));
			/* Carry the torso correction onto the eff rotation. */
			Quaternionf effCalm = new Quaternionf(calm).mul(effWorld);
			Vector3f face = effCalm.transform(new Vector3f(0, -1, 0));
			Vector3f normal = side != 0 ? new Vector3f(-side, 0, 0) : new Vector3f(0, -1, 0);
			/* The face lies in the box's turn. */
			Quaternionf laid = new Quaternionf(boxTurn).mul(new Quaternionf().rotationTo(face, normal)).mul(effCalm);
			Quaternionf effTarget = new Quaternionf(effWorld).slerp(laid, weight);
			// toModel may carry scale, so the inward line is normalised before it is crossed with
			// each digit's reach.
			Vector3f into = toModel.transformDirection(new Vector3f(inward)).normalize();
			FaunaLegReachSolver.aim(rig, L, target, effTarget, FaunaLegReachSolver.UNARMED);
			touched.add(L.root.getName());
			touched.add(L.mid.getName());
			touched.add(L.eff.getName());
			if (L.knee != null) {
				touched.add(L.knee.getName());
			}
			for (AzBone anchor : L.anchors) {
				touched.add(anchor.getName());
			}
			if (close) {
				closeDigits(L, box, into, physics.curlMax(), weight, drawn, toWorld, touched);
			}
			if (watch) {
				watchLimb(gripper.name(), L, hip, point, drawnTurn, drawn, toWorld);
			}

		}
		return List.copyOf(touched);
	}

	/**
	 * True only for the first call per rig in a tick, so the watch logs once a tick.
	 */
	private static boolean firstThisTick(FaunaBase body, LimbRig rig) {
		if (rig.gripWatchTick == body.tickCount) {
			return false;
		}
		rig.gripWatchTick = body.tickCount;
		return true;
	}

	/**
	 * Logs the body's drawn position and axes, and the box's offset and up axis, against the drawn
	 * transform.
	 */
	private static void watchBody(
			FaunaBase body, Quaternionf turn, GripGeometry.Box box, float weight, boolean close, Vec3 drawn) {
		Vector3f nose = turn.transform(new Vector3f(0, 0, -1));
		Vector3f back = turn.transform(new Vector3f(0, 1, 0));
		Vector3f boxUp = box.rotation().transform(new Vector3f(0, 1, 0));
		LOG.debug(String.format(
				Locale.ROOT,
				"[GripWatch] t=%d at=(%.2f,%.2f,%.2f) yaw=%.1f nose=(%.2f,%.2f,%.2f) back=(%.2f,%.2f,%.2f)"
						+ " box=(%.2f,%.2f,%.2f) boxUp=(%.2f,%.2f,%.2f) weight=%.2f close=%b",
				body.tickCount,
				drawn.x,
				drawn.y,
				drawn.z,
				body.yBodyRot,
				nose.x,
				nose.y,
				nose.z,
				back.x,
				back.y,
				back.z,
				box.centre().x - drawn.x,
				box.centre().y - drawn.y,
				box.centre().z - drawn.z,
				boxUp.x,
				boxUp.y,
				boxUp.z,
				weight,
				close));
	}

	/**
	 * Logs one limb in the body's frame: the hip, the clip's foot and the target relative to the hip,
	 * with the target distance, the leg's straight length scaled to the world and how far the solved foot
	 * misses the target.
	 */
	private static void watchLimb(
			String name, Limb L, Vec3 hip, Vector3f target, Quaternionf turn, Vec3 drawn, Matrix4f toWorld) {
		Quaternionf inverse = new Quaternionf(turn).conjugate();
		Vector3f rel = inverse.transform(new Vector3f(
				(float) (target.x - hip.x), (float) (target.y - hip.y), (float) (target.z - hip.z)));
		Vector3f hipBody = inverse.transform(new Vector3f(
				(float) (hip.x - drawn.x), (float) (hip.y - drawn.y), (float) (hip.z - drawn.z)));
		Vec3 foot = FaunaLegReachSolver.toWorld(toWorld, drawn, L.solEnd);
		// With a knee bound, the straight length comes from ZLeg.longest. Otherwise it is the sum
		// of the two segments, in model units, scaled below by the x scale of toWorld.
		double straight = L.iKnee >= 0
				? ZLeg.longest(L.rHip, L.kneeJoint, L.mKnee, L.eFoot, L.hinge)
				: L.rHip.distance(L.mKnee) + L.mKnee.distance(L.eFoot);
		double scale = toWorld.getScale(new Vector3f()).x;
		Vec3 clip = FaunaLegReachSolver.toWorld(toWorld, drawn, L.eFoot);
		Vector3f clipBody = inverse.transform(new Vector3f(
				(float) (clip.x - drawn.x), (float) (clip.y - drawn.y), (float) (clip.z - drawn.z)));
		LOG.debug(String.format(
				Locale.ROOT,
				"[GripWatch]   %s hip(body)=(%.2f,%.2f,%.2f) clipfoot(body)=(%.2f,%.2f,%.2f)"
						+ " target-hip(body)=(%.2f,%.2f,%.2f) dist=%.2f leg=%.2f miss=%.2f",
				name,
				hipBody.x,
				hipBody.y,
				-hipBody.z,
				clipBody.x,
				clipBody.y,
				-clipBody.z,
				rel.x,
				rel.y,
				-rel.z,
				rel.length(),
				straight * scale,
				foot.distanceTo(new Vec3(target.x, target.y, target.z))));
	}

	/**
	 * Curls each child digit of the eff bone about the axis across its reach and the inward line, as far
	 * as {@link #closure} allows up to {@code curlMax} degrees, scaled by {@code weight}.
	 */
	private static void closeDigits(
			Limb L, GripGeometry.Box box, Vector3f into, double curlMax, float weight, Vec3 drawn,
			Matrix4f toWorld, Set<String> touched) {
		Matrix4f effAccum = BoneFk.mulLocal(L.effParentNew, L.eff, new Matrix4f());
		Quaternionf effRotation = BoneFk.orthonormalRotation(effAccum, new Quaternionf());
		// This converts degrees to radians: a curlMax of 90 gives about 1.571.
		double most = curlMax * Mth.DEG_TO_RAD;
		for (AzBone digit : L.eff.getChildBones()) {
			Vector3f tipRest = CubeMesh.farEnd(digit);
			if (tipRest == null) {
				continue;
			}
			Matrix4f accum = BoneFk.mulLocal(effAccum, digit, new Matrix4f());
			Vector3f pivot = accum.transformPosition(new Vector3f(
					digit.getPivotX() / 16.0F, digit.getPivotY() / 16.0F, digit.getPivotZ() / 16.0F));
			Vector3f reach = accum.transformPosition(new Vector3f(tipRest)).sub(pivot);
			/* A reach along the inward line has no plane to curl in; skip rather than invent one. */
			Vector3f hinge = new Vector3f(reach).cross(into);
			if (hinge.lengthSquared() < 1e-10F) {
				continue;
			}
			hinge.normalize();
			double turn = closure(box, pivot, reach, hinge, most, drawn, toWorld);
			turn *= weight;
			// Turns under 1e-4 rad are dropped, so the digit keeps its animated pose and is not
			// reported as written.
			if (turn < 1.0e-4) {
				continue;
			}
			Quaternionf world = new Quaternionf().rotationAxis((float) turn, hinge).mul(
					effRotation.mul(BoneFk.localQuat(digit, new Quaternionf()), new Quaternionf()));
			BoneFk.lockWorldOrientation(digit, effAccum, world);
			touched.add(digit.getName());
		}
	}

	/**
	 * How far a digit turns, up to {@code most}. Only the samples with a positive depth at rest are
	 * tracked; if none has one the digit stays open. The turn is swept in eight steps, and at the first
	 * step where a tracked sample's depth reaches zero the last clear turn is refined by bisection. If no
	 * step reaches zero, the turn with the least depth is taken.
	 */
	/* Fractions of the digit's reach at which it is sampled. */
	private static final float[] ALONG = {0.4F, 0.7F, 1.0F};

	private static double closure(
			GripGeometry.Box box, Vector3f pivot, Vector3f reach, Vector3f hinge, double most, Vec3 drawn,
			Matrix4f toWorld) {
		boolean[] read = new boolean[ALONG.length];
		boolean any = false;
		for (int i = 0; i < ALONG.length; i++) {
			// A sample at or below zero depth before any turn would end the sweep at once, so only
			// samples above zero are tracked.
			read[i] = depth(box, pivot, reach, hinge, 0, ALONG[i], drawn, toWorld) > 0.0;
			any |= read[i];
		}
		if (!any) {
			return 0.0;
		}
		double nearestTurn = 0.0;
		// The search starts from no turn, so if no step gets closer than rest, the digit stays
		// open.
		double nearest = clearance(box, pivot, reach, hinge, 0, read, drawn, toWorld);
		double last = 0.0;
		for (int k = 1; k <= 8; k++) {
			// The turn goes up in eighths of the limit: a most of 1.6 rad gives 0.2, 0.4, up to
			// 1.6.
			double turn = most * k / 8.0;
			double gap = clearance(box, pivot, reach, hinge, turn, read, drawn, toWorld);
			if (gap <= 0.0) {
				double lo = last;
				double hi = turn;
				// Eight halvings narrow the bracket to 1/256 of a step: a 0.2 rad step ends within
				// about 0.0008 rad.
				for (int i = 0; i < 8; i++) {
					double mid = (lo + hi) * 0.5;
					if (clearance(box, pivot, reach, hinge, mid, read, drawn, toWorld) <= 0.0) {
						hi = mid;
					} else {
						lo = mid;
					}
				}
				// This returns the clear end of the bracket, so the digit stops just short of
				// contact. At k = 1, last is 0, whose tracked samples were all above zero.
				return lo;
			}
			if (gap < nearest) {
				nearest = gap;
				nearestTurn = turn;
			}
			last = turn;
		}
		/* No step reached zero depth: take the turn that came closest. */
		return nearestTurn;
	}

	/** The least depth among the tracked samples at this turn. */
	private static double clearance(
			GripGeometry.Box box, Vector3f pivot, Vector3f reach, Vector3f hinge, double angle, boolean[] read,
			Vec3 drawn, Matrix4f toWorld) {
		// closure returns early unless some sample is read, so this minimum always takes at least
		// one real depth.
		double least = Double.MAX_VALUE;
		for (int i = 0; i < ALONG.length; i++) {
			if (read[i]) {
				least = Math.min(least, depth(box, pivot, reach, hinge, angle, ALONG[i], drawn, toWorld));
			}
		}
		return least;
	}

	private static double depth(
			GripGeometry.Box box, Vector3f pivot, Vector3f reach, Vector3f hinge, double angle, float along,
			Vec3 drawn, Matrix4f toWorld) {
		Vector3f point = new Quaternionf().rotationAxis((float) angle, hinge)
				.transform(new Vector3f(reach).mul(along))
				.add(pivot);
		return box.depth(FaunaLegReachSolver.toWorld(toWorld, drawn, point));
	}
}
