package net.lannefen.liberanimalium.fauna.know;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.Order;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Should I do that?</b>—and nothing else.
 * <p>
 * Holds the animal's compliance, which drifts toward an equilibrium each integrated tick and is moved by events (being
 * fed, obeying, being struck by the owner), and the demand each {@link Order} makes of it. An estranged animal's
 * compliance is capped through {@link Compliance#cap}.
 * </p>
 */
public final class Obedience {

	private float compliance;
	private boolean settled;
	private long lastIntegrated = Long.MIN_VALUE;

	private float equilibrium;
	private float bondNorm;
	private float ownerFind;
	private float worstAlarm;
	private float ownerDanger;
	private float fightClaim;
	/**
	 * All zero until the first integrate fills them in.
	 */
	private final float[] demand = new float[Order.values().length];
	private boolean estranged;
	/**
	 * Stays at C_MAX until the first integrate sets it.
	 */
	private float cap = ObedienceTuning.C_MAX;

	/** Where the owner last said to stay. */
	@Nullable
	private Vec3 post;

	/** Close the books on one tick. */
	public void integrate(final long now, final float bondNorm, final float steadiness, final float sympathy,
			final float bravery, final float ownerFind, final float worstAlarm, final float ownerDanger,
			final float fightClaim, final float needPressure) {
		integrate(now, bondNorm, steadiness, sympathy, bravery, ownerFind, worstAlarm, ownerDanger, fightClaim,
				needPressure, false, 0f);
	}

	public void integrate(final long now, final float bondNorm, final float steadiness, final float sympathy,
			final float bravery, final float ownerFind, final float worstAlarm, final float ownerDanger,
			final float fightClaim, final float needPressure, final boolean estranged, final float estrangement) {
		this.bondNorm = bondNorm;
		this.ownerFind = ownerFind;
		this.worstAlarm = worstAlarm;
		this.ownerDanger = ownerDanger;
		this.fightClaim = fightClaim;
		this.estranged = estranged;
		// The cap is worked out first so that equilibrium and compliance are both held under it.
		cap = Compliance.cap(estranged, estrangement);

		final float eq = Compliance.equilibrium(bondNorm, steadiness, sympathy, ownerFind);
		equilibrium = Math.min(cap, eq); // never hold more than the cap allows

		boolean cold = lastIntegrated == Long.MIN_VALUE;
		if (!settled) {
			// The first settle: seed the will at equilibrium rather than rising from the floor.
			compliance = equilibrium;
			settled = true;
		} else if (!cold) {
			// Clamped to 0-8 ticks: a 500-tick gap drifts as if 8 passed, and a clock running
			// backwards drifts nothing.
			final int dt = (int) Math.min(Math.max(0, now - lastIntegrated), ObedienceTuning.MAX_INTEGRATE_TICKS);
			compliance = Compliance.drift(compliance, equilibrium, steadiness, dt);
			// With needPressure 1 and dt 8 this takes off 0.008.
			compliance = Compliance.afterEvent(compliance, ObedienceTuning.NEEDS_EROSION * needPressure * dt);
		}
		// Events between integrations are not held to the cap; this applies it again.
		compliance = Math.min(compliance, cap);
		lastIntegrated = now;

		for (Order o : Order.values())
			demand[o.ordinal()] = Demand.of(o, worstAlarm, ownerDanger, bravery);
	}

	/** Will this creature do as it was told? Always true before it has settled. */
	public boolean obeys(final Order o) {
		// Before settling, every order is obeyed whatever its demand.
		return !settled || Demand.obeys(compliance, demand[o.ordinal()]);
	}

	/** What this brain will demand of an order. */
	public float demand(final Order o) {
		return demand[o.ordinal()];
	}

	public boolean estranged() {
		return estranged;
	}

	public float cap() {
		return cap;
	}

	// --- reading ---

	public float compliance() {
		return compliance;
	}

	public float equilibrium() {
		return equilibrium;
	}

	public float bondNorm() {
		return bondNorm;
	}

	public float ownerFind() {
		return ownerFind;
	}

	public float worstAlarm() {
		return worstAlarm;
	}

	public float ownerDanger() {
		return ownerDanger;
	}

	public float fightClaim() {
		return fightClaim;
	}

	/** 0 before the will has settled. */
	public float share() {
		return settled ? Compliance.share(compliance) : 0f;
	}

	// --- events ---

	public void ordered(final Vec3 at) {
		post = at;
	}

	@Nullable
	public Vec3 post() {
		return post;
	}

	public boolean settled() {
		return settled;
	}

	/** Raised when the animal eats, scaled by the clamped {@code share} eaten. */
	public void fed(final float share) {
		compliance = Compliance.afterEvent(compliance, ObedienceTuning.EVENT_FED * Mth.clamp(share, 0f, 1f));
		settled = true;
	}

	/** Raised when the animal does as it is told. */
	public void obeyed() {
		compliance = Compliance.afterEvent(compliance, ObedienceTuning.EVENT_OBEYED);
		settled = true;
	}

	/** Raised when its owner hurts the animal. */
	public void struckByOwner() {
		compliance = Compliance.afterEvent(compliance, ObedienceTuning.EVENT_OWNER_BLOW);
		settled = true;
	}

	/** Sets the will outright, clamped to the walls, and returns the value set. */
	public float force(final float compliance) {
		// Clamped to the walls, not to the cap; the cap applies at the next integrate.
		this.compliance = Mth.clamp(compliance, ObedienceTuning.C_MIN, ObedienceTuning.C_MAX);
		settled = true;
		return this.compliance;
	}

	public void save(final CompoundTag tag) {
		// An unsettled will is not saved, so after a load the first integrate seeds it at
		// equilibrium.
		if (settled)
			tag.putFloat(TAG, compliance);
		if (post != null) {
			tag.putDouble(TAG_POST + "X", post.x);
			tag.putDouble(TAG_POST + "Y", post.y);
			tag.putDouble(TAG_POST + "Z", post.z);
		}
	}

	public void load(final CompoundTag tag) {
		// The post is restored whenever its X key is present, whether or not the will was settled.
		if (tag.contains(TAG_POST + "X"))
			post = new Vec3(tag.getDouble(TAG_POST + "X"), tag.getDouble(TAG_POST + "Y"), tag.getDouble(TAG_POST + "Z"));
		if (!tag.contains(TAG))
			return; // never settled
		compliance = Mth.clamp(tag.getFloat(TAG), ObedienceTuning.C_MIN, ObedienceTuning.C_MAX);
		settled = true;
	}

	private static final String TAG = "Comply";
	private static final String TAG_POST = "ComplyPost";
}
