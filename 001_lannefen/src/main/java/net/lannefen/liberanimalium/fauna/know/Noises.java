/*
 * Tallies noises from unexplained sounds and from known individuals who are out of sight. count
 * rises by one per sound, meals counts how many of those were meal sounds, and point is the latest
 * position. integrate feeds the sounds each call and then ages the tally, which fades only after a
 * quiet spell. unreachable turns the current point into a zone whose nearby sounds are ignored
 * until it goes 100 ticks without one.
 */
package net.lannefen.liberanimalium.fauna.know;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.HeardSound;
import net.minecraft.world.phys.Vec3;

public final class Noises implements Faculty {

    @Override
    public String id() {
        return "noises";
    }

    @Override
    public void integrate(FacultyContext ctx) {
        for (HeardSound sound : ctx.mysteries()) {
            note(sound.position(), sound.tick(), sound.kind().meal());
        }
        // Sounds made by known but unseen individuals also count.
        for (HeardSound sound : ctx.stimuli(HeardSound.class)) {
            if (sound.kind().happening() && sound.sourceId() != null) {
                for (Representation rep : ctx.known()) {
                    if (rep.id().equals(sound.sourceId()) && !rep.visible()) {
                        note(sound.position(), sound.tick());
                    }
                }
            }
        }
        age(ctx.now());
    }

    private float count;
    private float meals;
    private @Nullable Vec3 where;
    private long lastHeard = Long.MIN_VALUE;

    private long lastAged = Long.MIN_VALUE;

    /**
     * Zone set by unreachable: its centre, the last tick a sound fell inside it, and its radius.
     */
    private @Nullable Vec3 known;
    private long knownLast = Long.MIN_VALUE;
    private double knownRadius;

    public float count() {
        return count;
    }

    public float meals() {
        return meals;
    }

    public @Nullable Vec3 point() {
        return where;
    }

    public @Nullable Vec3 known() {
        return known;
    }

    public void note(Vec3 position, long now) {
        note(position, now, false);
    }

    public void note(Vec3 position, long now, boolean meal) {
        // Noises near a spot already found unreachable only refresh that spot.
        if (known != null && position.distanceTo(known) <= knownRadius) {
            knownLast = now;
            return;
        }
        count += 1.0f;
        if (meal) meals += 1.0f;
        where = position;
        lastHeard = now;
    }

    public void age(long now) {
        if (known != null && now - knownLast >= 100L) {
            known = null;
        }
        // The first call only sets the baseline, so no decay is charged for time before it.
        if (lastAged == Long.MIN_VALUE) { lastAged = now; return; }
        long elapsed = now - lastAged;
        lastAged = now;
        if (elapsed <= 0 || count <= 0f) return;
        // Nothing decays until NOISE_QUIET_TICKS have passed since the last sound. lastAged still
        // advances meanwhile, so only time after the quiet spell is decayed.
        if (lastHeard != Long.MIN_VALUE && now - lastHeard < KnowTuning.NOISE_QUIET_TICKS) return;
        float before = count;
        count = Math.max(0f, count - elapsed * KnowTuning.NOISE_DECAY_PER_TICK);
        // Meals shrink in proportion, keeping their share of count: count 4 with meals 2 falling
        // to 3 leaves meals 1.5.
        meals = before <= 0f ? 0f : meals * (count / before);
        if (count <= 0f) where = null;
    }

    public void cleared() {
        count = 0f;
        meals = 0f;
        where = null;
    }

    public void unreachable(double radius) {
        if (where != null) {
            known = where;
            knownRadius = radius;
            // The zone's clock starts at the last sound, so the zone can lapse 100 ticks after
            // that sound even if unreachable is called later.
            knownLast = lastHeard;
        }
        cleared();
    }
}
