/*
 * Adapts a rigged body and its optional entity to the AttitudeBody queries. The constructor fixes
 * the footing once. Position and tick queries fall back to zeros or a caller value when there is
 * no entity. Nose, shoulder, flight, hop and fall queries read the FaunaBase view, so they need a
 * fauna body. Probe timing goes through one shared client clock section.
 */
package net.lannefen.liberanimalium.render;

import net.lannefen.liberanimalium.anim.core.limb.AttitudeBody;
import net.lannefen.liberanimalium.anim.core.limb.LegGait;
import net.lannefen.liberanimalium.anim.core.limb.Stand;
import net.lannefen.liberanimalium.anim.rig.Footing;
import net.lannefen.liberanimalium.anim.rig.FootingStand;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.LimbReachComponent;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * {@link AttitudeBody} view of a rigged body. The footing comes from a
 * {@link FaunaBase} body when it is one, else from
 * {@link RiggedBody#animFooting()} when an entity is present.
 */
final class RigAttitudeBody implements AttitudeBody {

	private static final PerfClock.Section CLOCK_PROBE =
		PerfClock.client("rig.attitude.probe");

	private final FaunaBase fauna;
	private final RiggedBody body;
	private final Entity entity;
	private final Footing footing;

	RigAttitudeBody(RiggedBody body, Entity entity) {
		this.body = body;
		this.entity = entity;
		this.fauna = body instanceof FaunaBase f ? f : null;
		// A fauna body's own footing wins. Otherwise the rig's footing is used only when an entity
		// exists, so a body with neither gets null and stand() returns null.
		this.footing = fauna != null ? fauna.footing()
			: entity == null ? null : body.animFooting();
	}

	@Override
	public int tick() {
		// Unlike tickOr, this needs a non-null entity.
		return entity.tickCount;
	}

	@Override
	public int tickOr(int fallback) {
		return entity != null ? entity.tickCount : fallback;
	}

	@Override
	public Stand stand() {
		return footing == null ? null : FootingStand.of(footing, entity);
	}

	@Override
	public Object footingKey() {
		return footing;
	}

	@Override
	public double x() {
		return entity != null ? entity.getX() : 0.0;
	}

	@Override
	public double y() {
		return entity != null ? entity.getY() : 0.0;
	}

	@Override
	public double z() {
		return entity != null ? entity.getZ() : 0.0;
	}

	/**
	 * Java precedence groups the non-fauna check as grounded and (no entity, or not riding with
	 * legs active), so a rig without an entity counts as on feet whenever it is grounded. A fauna
	 * body must be neither flying nor riding, must be grounded or climbing, and must have legs
	 * active per RigLod.
	 */
	@Override
	public boolean onFeet() {
		// Without a fauna body, use the rig's own grounded flag.
		if (fauna == null)
			return body.animGrounded()
				&& (entity == null || !entity.isPassenger()
				&& RigLod.of(entity).legsActive());
		// Climbing counts as on feet.
		return !fauna.isFlying() && !fauna.isPassenger()
			&& (fauna.getTransportMode() == TransportMode.GROUNDED
			|| fauna.isClimbing())
			&& RigLod.of(fauna).legsActive();
	}

	@Override
	public boolean onShoulder() {
		return fauna.getVehicle() instanceof Player && RigLod.of(fauna).legsActive();
	}

	@Override
	public boolean flownElsewhere() {
		// Flying under another instance's control.
		return fauna.isFlying() && !fauna.isControlledByLocalInstance();
	}

	/**
	 * Writes both the current and previous-tick pitch, so partial-tick interpolation renders
	 * exactly this angle instead of blending from the old one.
	 */
	@Override
	public void holdNose(float degrees) {
		fauna.setXRot(degrees);
		fauna.xRotO = degrees;
	}

	@Override
	public double boxWidth() {
		return fauna.getBbWidth();
	}

	@Override
	public boolean hopping() {
		return fauna.hopping();
	}

	@Override
	public boolean catchesFalls() {
		// Fliers catch falls, except in water.
		return fauna.canFly() && !fauna.isInWater();
	}

	/**
	 * Tests the entity, not the body, for FaunaBase; any other entity yields LegGait.NONE.
	 */
	@Override
	public LegGait gait() {
		LimbReachComponent limbs =
			entity instanceof FaunaBase f ? LimbReachComponent.of(f) : null;
		return limbs == null ? LegGait.NONE : limbs.gait();
	}

	@Override
	public long clockStart() {
		return CLOCK_PROBE.start();
	}

	@Override
	public void clockEnd(long start) {
		CLOCK_PROBE.end(start);
	}
}
