package net.lannefen.liberanimalium.render.limbs;

import net.lannefen.liberanimalium.anim.rig.Footing;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.render.vfx.FootDust;
import net.minecraft.world.phys.Vec3;

/**
 * Raises foot dust when a limb lands. Landing is called per limb through the hysteresis in
 * {@link #down}, and the pass runs at most once per tick, guarded by {@link LimbRig#footfallTick}.
 */
public final class Footfalls {

	private Footfalls() {
	}

	/**
	 * The hysteresis that calls a step: on at 0.5 and above, off below 0.0, held in between.
	 *
	 * @param was
	 *            The limb's state at the end of the last tick.
	 * @param share
	 *            The plant share; NaN holds the state.
	 */
	static boolean down(boolean was, double share) {
		if (Double.isNaN(share)) {
			return was;
		}
		if (share >= 0.5) {
			return true;
		}
		if (share < 0.0) {
			return false;
		}
		// Between 0.0 and 0.5 the state holds, so a share wavering inside that band cannot flicker
		// the step on and off.
		return was;
	}

	/**
	 * Spawns foot dust at every limb that touches down this tick, carrying the body's ground movement
	 * since the last tick and the ticks since that limb last landed.
	 */
	public static void tick(FaunaBase body, LimbRig rig) {
		int tick = body.tickCount;
		if (rig.footfallTick == tick) {
			return;
		}
		rig.footfallTick = tick;
		Footing foot = body.footing();
		Vec3 was = foot.groundOld();
		double vx = foot.x() - was.x;
		double vz = foot.z() - was.z;
		for (Limb limb : rig.limbs) {
			LimbState st = limb.st;
			// Limbs not updated this tick or with no foot target are skipped, and their down state
			// is left as it was.
			if (st.tick != tick || st.footTarget == null) {
				continue;
			}
			boolean down = down(st.down, st.plant.share);
			// Only the change from up to down counts, so a foot that stays planted raises dust
			// once, not every tick.
			boolean landed = down && !st.down;
			st.down = down;
			if (!landed) {
				continue;
			}
			// The first landing has no earlier one to measure from, so the stride falls back to 8
			// ticks. After that it is the tick gap: a landing at 120 after one at 112 gives 8.
			int stride = st.landedTick == Integer.MIN_VALUE ? 8 : tick - st.landedTick;
			st.landedTick = tick;
			double groundY = Double.isNaN(st.groundY) ? foot.y() : st.groundY;
			Vec3 at = foot.toWorld(new Vec3(st.footTarget.x, groundY, st.footTarget.z));
			FootDust.footfall(body, at.x, at.y, at.z, vx, vz, stride);
		}
	}
}
