package net.lannefen.liberanimalium.fauna.know;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.HeardSound;
import net.lannefen.liberanimalium.fauna.api.SoundKind;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.sense.HearingSense;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Where the animal has been <b>shaken</b>, and whether it is <b>walled</b>.
 * <p>
 * Marks are places where fighting was heard; they fade with age. The fence is a radius around a centre that holds for
 * a limited time.
 * </p>
 */
public final class Places implements Faculty {

	@Override
	public String id() {
		return "places";
	}

	private static final double MARK_RADIUS = 3.0;
	private static final double FENCE_MARGIN = 6.0;

	/** Marks kept at once; past this the weakest is dropped. */
	private static final int MAX_MARKS = 8;

	/** How long a fence holds. */
	private static final long FENCE_TICKS = 3000;

	/** A marked place, kept both as stored and as it stands now. */
	private static final class Mark {
		Vec3 at;
		/** {@link #at} as it stands now. */
		Vec3 now;
		float severity;
		long tick;

		Mark(Vec3 at, float severity, long tick) {
			this.at = at;
			this.now = at;
			this.severity = severity;
			this.tick = tick;
		}

		double distanceTo(Vec3 from) {
			// Takes the nearer of the stored and current positions, so a mark counts from either.
			return Math.min(at.distanceTo(from), now.distanceTo(from));
		}
	}

	private final List<Mark> marks = new ArrayList<>();
	@Nullable
	private AnimalHandle body;
	/** The fence's centre as made, and as it stands now. */
	@Nullable
	private Vec3 fenceCentre, fenceNow;
	private double fenceRadius;
	private long fenceTick;

	private Vec3 keep(final Vec3 at) {
		return body == null ? at : body.keepPlace(at);
	}

	@Override
	public void integrate(final FacultyContext ctx) {
		// Refreshed on each integrate; until then, keep() and placeNow are bypassed and positions
		// are used as given.
		this.body = ctx.handle();
		// A nervous animal takes more from each blow it hears.
		float nervosity = ctx.temper().get(Trait.NERVOUSNESS);
		// Nervosity 0 gives 0.03 per blow heard and 1 gives 0.15, before scaling by how strongly
		// the blow was heard.
		float severity = Mth.lerp(nervosity, 0.03f, 0.15f);
		double selfLength = ctx.handle().velocity().length();
		for (HeardSound s : ctx.stimuli(HeardSound.class)) {
			if (s.kind() != SoundKind.COMBAT)
				continue; // only fighting marks a place
			float heard = HearingSense.strength(ctx.species().senses(), selfLength, s);
			if (heard > 0f)
				mark(s.position(), severity * heard, ctx.now());
		}
	}

	public void mark(Vec3 at, final float severity, final long now) {
		if (severity <= 0f)
			return;
		// The position as passed becomes the fallback for where a new mark stands now; the mark
		// itself is stored as keep() gives it.
		Vec3 given = at;
		at = keep(at);
		// Merging compares stored positions only, not current ones.
		for (Mark m : marks)
			if (m.at.distanceToSqr(at) <= MARK_RADIUS * MARK_RADIUS) {
				// A mark close by is strengthened and refreshed instead of adding another.
				m.severity = Math.min(1f, m.severity + severity);
				m.tick = now;
				return;
			}
		Mark m = new Mark(at, Math.min(1f, severity), now);
		Vec3 here = body == null ? null : body.placeNow(at);
		m.now = here != null ? here : given;
		marks.add(m);
		if (marks.size() > MAX_MARKS) {
			int weakest = 0;
			// Strict less-than picks the earliest of equally weak marks, so a new mark is dropped
			// only when it is weaker than all the others.
			for (int i = 1; i < marks.size(); i++)
				if (marks.get(i).severity < marks.get(weakest).severity)
					weakest = i;
			marks.remove(weakest);
		}
	}

	/**
	 * The danger of standing at {@code at}, now: the strongest mark within six blocks, faded by age and by distance.
	 * Marks fade out over six thousand ticks.
	 */
	public float dangerAt(final Vec3 at, final long now) {
		float worst = 0f;
		for (Mark m : marks) {
			double d = m.distanceTo(at);
			if (d > MARK_RADIUS * 2.0)
				continue;
			float freshness = fade(m, now);
			if (freshness <= 0f)
				continue;
			// Linear out to six blocks. Severity 0.6, 3000 ticks old (fade 0.5) and 3 blocks away
			// (near 0.5) gives 0.15.
			float near = (float) (1.0 - d / (MARK_RADIUS * 2.0));
			worst = Math.max(worst, m.severity * freshness * near);
		}
		return worst;
	}

	/** Drops marks that have faded or no longer have a place, and moves the rest and the fence to where they stand now. */
	public void forget(final long now) {
		Iterator<Mark> it = marks.iterator();
		while (it.hasNext()) {
			Mark m = it.next();
			Vec3 here = body == null ? m.at : body.placeNow(m.at);
			// A mark with no place now is dropped along with the faded ones.
			if (fade(m, now) <= 0f || here == null)
				it.remove();
			else
				m.now = here;
		}
		if (fenceCentre != null) {
			Vec3 here = body == null ? fenceCentre : body.placeNow(fenceCentre);
			if (here == null)
				fenceCentre = null;
			else
				fenceNow = here;
		}
	}

	private static float fade(final Mark m, final long now) {
		long age = now - m.tick;
		if (age <= 0)
			return 1f;
		if (age >= 6000)
			return 0f;
		return 1f - age / 6000f;
	}

	public int markCount() {
		return marks.size();
	}

	/** Puts up a fence of {@code radius} around {@code at}; ignored for a radius that is not positive and finite. */
	public void fence(final Vec3 at, final double radius, final long now) {
		if (radius <= 0 || !Double.isFinite(radius))
			return;
		fenceCentre = at;
		Vec3 here = body == null ? at : body.placeNow(at);
		// Unlike forget(), a missing current place falls back to the given centre instead of
		// clearing the fence.
		fenceNow = here == null ? at : here;
		fenceRadius = radius;
		fenceTick = now;
	}

	public boolean fenced(final long now) {
		// An expired fence keeps its centre until leaveFence or forget clears it.
		return fenceCentre != null && now - fenceTick < FENCE_TICKS;
	}

	/** Whether {@code at} lies inside the fence; always true when there is none. */
	public boolean insideFence(final Vec3 at, final long now) {
		if (!fenced(now))
			return true;
		// Inside if it is within the radius of either the fence's original or current centre.
		return Math.min(fenceCentre.distanceTo(at), fenceNow.distanceTo(at)) <= fenceRadius;
	}

	/** Takes the fence down once it has expired or {@code bodyAt} is well beyond it. */
	public void leaveFence(final Vec3 bodyAt, final long now) {
		if (fenceCentre == null)
			return;
		// A fence of radius 10 comes down once the body is more than 16 blocks from its
		// current centre.
		if (!fenced(now) || fenceNow.distanceTo(bodyAt) > fenceRadius + FENCE_MARGIN) {
			fenceCentre = null;
		}
	}

	/** The fence radius, or 0 when there is no fence. */
	public double fenceRadius(final long now) {
		return fenced(now) ? fenceRadius : 0.0;
	}

	/** Ticks left on the fence, or 0 when there is no fence. */
	public long fenceRemaining(final long now) {
		// Set at 1000 and read at 2500, this leaves 1500 ticks.
		return fenced(now) ? FENCE_TICKS - (now - fenceTick) : 0;
	}

	// ---------------------------------------------------------------- NBT

	@Override
	public void save(final CompoundTag tag) {
		// Only stored positions are written, and the fence is not saved.
		ListTag list = new ListTag();
		for (Mark m : marks) {
			CompoundTag e = new CompoundTag();
			e.putDouble("X", m.at.x);
			e.putDouble("Y", m.at.y);
			e.putDouble("Z", m.at.z);
			e.putFloat("S", m.severity);
			e.putLong("T", m.tick);
			list.add(e);
		}
		tag.put("Marks", list);
	}

	@Override
	public void load(final CompoundTag tag) {
		marks.clear();
		ListTag list = tag.getList("Marks", Tag.TAG_COMPOUND);
		for (int i = 0; i < list.size(); i++) {
			CompoundTag e = list.getCompound(i);
			// A loaded mark stands at its stored position until the next forget() moves it.
			marks.add(new Mark(new Vec3(e.getDouble("X"), e.getDouble("Y"), e.getDouble("Z")), e.getFloat("S"), e.getLong("T")));
		}
	}
}
