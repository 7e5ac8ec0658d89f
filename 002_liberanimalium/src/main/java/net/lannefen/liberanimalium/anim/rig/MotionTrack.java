package net.lannefen.liberanimalium.anim.rig;

/**
 * Per-entity motion estimator: tracks position samples and derives smoothed velocity and acceleration
 * from their differences.
 */
public final class MotionTrack {
	private double px, py, pz;
	private double vx, vy, vz;
	private double ax, ay, az;
	/**
	 * anchored means the stored position is valid. moving means velocity has been seeded from a
	 * real difference.
	 */
	private boolean anchored, moving;

	public void reset() {
		// Position is kept, but clearing anchored makes the next step re-anchor instead of
		// differencing against a stale point.
		anchored = false;
		moving = false;
		vx = vy = vz = 0;
		ax = ay = az = 0;
	}

	/** Set the position without touching velocity or acceleration. */
	public void anchor(double x, double y, double z) {
		px = x;
		py = y;
		pz = z;
		anchored = true;
	}

	/** Advance with a new sample: the position difference gives velocity and the velocity difference gives
	 *  acceleration, both smoothed with a lag of {@code smoothTicks} while smoothing is on. */
	public void step(double x, double y, double z, double dt, double smoothTicks) {
		if (!anchored) {
			// The first sample only sets the position, so velocity and acceleration keep their
			// values (zero after reset).
			anchor(x, y, z);
			return;
		}
		double jx = x - px, jy = y - py, jz = z - pz;
		if (!moving) {
			// dt must be positive, since every difference is divided by it. Acceleration is left
			// unchanged on this step.
			vx = jx / dt; // first difference is taken raw: there is nothing to smooth against yet
			vy = jy / dt;
			vz = jz / dt;
			moving = true;
		} else {
			// The floor keeps a zero lag away from Ease.lag. With smoothing off, the 1e-3 lag is
			// used instead of smoothTicks.
			double tau = Math.max(1e-3, Smoothing.on ? smoothTicks : 0);
			double a = Ease.lag(dt, tau);
			double ux = vx + a * (jx / dt - vx);
			double uy = vy + a * (jy / dt - vy);
			double uz = vz + a * (jz / dt - vz);
			// This must read the old vx before the assignments below overwrite it.
			ax += a * ((ux - vx) / dt - ax); // second difference, smoothed with the same lag
			ay += a * ((uy - vy) / dt - ay);
			az += a * ((uz - vz) / dt - az);
			vx = ux;
			vy = uy;
			vz = uz;
		}
		anchor(x, y, z);
	}

	public double x() {
		return px;
	}

	public double y() {
		return py;
	}

	public double z() {
		return pz;
	}

	public double vx() {
		return vx;
	}

	public double vy() {
		return vy;
	}

	public double vz() {
		return vz;
	}

	/** Smoothed acceleration. */
	public double ax() {
		return ax;
	}

	public double ay() {
		return ay;
	}

	public double az() {
		return az;
	}

	/** Acceleration projected onto a unit direction (x, y, z). */
	public double accelAlong(double hx, double hy, double hz) {
		// The projection is only a true component when (hx, hy, hz) has unit length. Otherwise the
		// result scales with the vector's length.
		return ax * hx + ay * hy + az * hz;
	}
}
