package net.lannefen.liberanimalium.fauna.know;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.HeardSound;
import net.minecraft.world.phys.Vec3;

/**
 * Sounds heard without a visible source: how many, how many of them were meals, and where the last one came from. The
 * count fades with time once the sounds stop.
 */
public final class Noises implements Faculty {

	private float count;
	private float meals;
	@Nullable
	private Vec3 where;

	@Override
	public String id() {
		return "noises";
	}

	@Override
	public void integrate(final FacultyContext ctx) {
		// Each unexplained sound counts once, and counts as a meal when its kind says so.
		for (HeardSound s : ctx.mysteries())
			note(s.position(), s.tick(), s.kind().meal());
		// A sound from a known creature counts only while that creature is out of sight.
		for (HeardSound s : ctx.stimuli(HeardSound.class)) {
			// Without a source id there is nothing to match against the known creatures.
			if (!s.kind().happening() || s.sourceId() == null)
				continue;
			for (Representation r : ctx.known())
				if (r.id().equals(s.sourceId()) && !r.visible())
					note(s.position(), s.tick(), false);
		}
		age(ctx.now());
	}

	private long lastHeard = Long.MIN_VALUE;
	private long lastAged = Long.MIN_VALUE;

	public void note(final Vec3 at, final long tick) {
		note(at, tick, false);
	}

	public void note(final Vec3 at, final long tick, final boolean meal) {
		this.count += 1f;
		if (meal)
			this.meals += 1f;
		this.where = at;
		lastHeard = tick;
	}

	public void age(final long now) {
		// The first call only records the time, so no fade is charged for the gap before it.
		if (lastAged == Long.MIN_VALUE) {
			lastAged = now;
			return;
		}
		long elapsed = now - lastAged;
		lastAged = now;
		if (elapsed <= 0 || count <= 0f)
			return;
		// Nothing fades while sounds are still coming in.
		if (lastHeard != Long.MIN_VALUE && now - lastHeard < KnowTuning.NOISE_QUIET_TICKS)
			return;
		float before = count;
		// Fades 0.025 per elapsed tick: a count of 2 reaches zero after 80 quiet ticks.
		count = Math.max(0, count - elapsed * KnowTuning.NOISE_DECAY_PER_TICK);
		// Meals shrink in the same ratio as count, so meals never exceed count.
		meals = before <= 0 ? 0 : meals * (count / before);
		if (count <= 0)
			where = null;
	}

	public void cleared() {
		count = 0;
		meals = 0;
		where = null;
	}

	public float count() {
		return count;
	}

	public float meals() {
		return meals;
	}

	@Nullable
	public Vec3 point() {
		return where;
	}
}
