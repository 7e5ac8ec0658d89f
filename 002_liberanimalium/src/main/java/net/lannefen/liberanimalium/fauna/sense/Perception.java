package net.lannefen.liberanimalium.fauna.sense;

import java.util.List;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Buck;
import net.lannefen.liberanimalium.fauna.api.HeardSound;
import net.lannefen.liberanimalium.fauna.api.Hurt;
import net.lannefen.liberanimalium.fauna.api.Kindness;
import net.lannefen.liberanimalium.fauna.api.SensedBody;
import net.lannefen.liberanimalium.fauna.api.SensedItem;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.api.Touch;
import net.lannefen.liberanimalium.fauna.api.Urged;
import net.lannefen.liberanimalium.fauna.api.Witness;
import net.lannefen.liberanimalium.fauna.debug.FaunaDebug;
import net.lannefen.liberanimalium.fauna.debug.StimulusLog;
import net.minecraft.world.phys.Vec3;

/**
 * Everything an animal's senses have delivered to it — the mind's single sensory
 * inbox.
 *
 * <p>Sight and loose items are gathered by {@link #scan}; every other stimulus
 * arrives through a {@code deliver} door (sound, hurt, kindness, touch, buck,
 * witness, urge) or through {@link #post}, and is taken out once via the
 * {@code drain*} family.
 *
 * <p>A body sees only what it asks to see: {@link #scan} asks its own senses what
 * is before it (the seeing lives in {@link SightSense}). Sound is gated the same
 * way — {@link #deliver(AnimalHandle, HeardSound)} keeps only what the species'
 * ears can hear from where it is.
 */
public final class Perception {
    /** What it sees, and HOW WELL — score in (0, 1]. */
    public record Seen(SensedBody body, float score) {
    }

    /**
     * What it saw at the last scan — empty before the first scan or when nothing
     * is seen. An unmodifiable snapshot, replaced by {@link #scan} and {@link #forget}.
     */
    private List<Seen> visible = List.of();
    /** Loose items in reach at the last scan. */
    private List<SensedItem> items = List.of();
    /** Incremented on every {@link #scan}, for cost probes. */
    private long scans;

    /** How many scans this inbox has performed. */
    public long scanSerial() {
        return scans;
    }

    /**
     * Scans the body's own senses for what is in reach, caching it until the
     * next scan.
     */
    public void scan(AnimalHandle handle) {
        SpeciesProfile.Senses senses = handle.senses();
        Vec3 eye = handle.eyePosition();
        Vec3 facing = handle.sightDirection();
        List<SensedBody> candidates = handle.scanNearby(senses.sightRadius());
        List<Seen> found = new java.util.ArrayList<>(candidates.size());
        for (SensedBody body : candidates) {
            float score = SightSense.score(senses, eye, facing, body);
            // Strictly above the threshold: a score of exactly 0 is never kept.
            if (score > SenseTuning.SEEN_THRESHOLD) {
                found.add(new Seen(body, score));
            }
        }
        // The list is replaced, not merged: bodies seen last scan and not seen now drop out. The
        // copy is unmodifiable, so readers cannot change the cached snapshot.
        this.visible = List.copyOf(found);
        // Items are bounded only by the sight radius; no line of sight or score applies to them.
        this.items = List.copyOf(handle.scanItems(senses.sightRadius()));
        // Counted even when nothing was seen.
        this.scans++;
    }

    /** The loose items in reach — empty until the first scan. */
    public List<SensedItem> items() {
        return items;
    }

    /** What was last seen — empty before the first scan. */
    public List<Seen> visible() {
        return visible;
    }

    /** Drops one entity from what is seen, until the next scan. */
    public void forget(java.util.UUID id) {
        // Nothing to drop; the existing empty list stays in place.
        if (visible.isEmpty()) {
            return;
        }
        List<Seen> kept = new java.util.ArrayList<>(visible.size());
        for (Seen seen : visible) {
            if (!seen.body().id().equals(id)) {
                kept.add(seen);
            }
        }
        // Removes every entry with that id, and the result stays unmodifiable like a scan's.
        this.visible = List.copyOf(kept);
    }

    /**
     * Posts a heard sound into the inbox — audibility decided FIRST by the
     * species' own ears and the listener's own speed (a moving listener hears
     * less). Returns whether it was heard: a true means the inbox took the
     * stimulus, a false means it was outside the species' range.
     */
    public boolean deliver(AnimalHandle handle, HeardSound sound) {
        // Velocity length is in blocks per tick, the unit HEARING_MOVE_SATURATION is tuned in.
        double ownSpeed = handle.velocity().length();
        // The gate comes before the push, so an unheard sound never takes a slot or evicts an
        // older one.
        if (!HearingSense.hears(handle.species().senses(), ownSpeed, sound)) {
            return false;
        }
        push(sounds, sound);
        if (FaunaDebug.anyoneWatching()) {
            // Strength is recomputed from the handle's current velocity, and only when a debug
            // watcher is present, so the extra cost is paid only then.
            StimulusLog.note(handle.faunaId(), sound, strengthOf(handle, sound));
        }
        return true;
    }

    /**
     * The typed stimulus inboxes, each drained in arrival order. Each holds at
     * most {@link SenseTuning#STIMULUS_INBOX} entries; the oldest is dropped
     * to make room.
     */
    private final java.util.Deque<HeardSound> sounds = new java.util.ArrayDeque<>();
    /**
     * Each deque holds stimuli in arrival order: pushes go to the back, eviction takes from the
     * front.
     */
    private final java.util.Deque<Hurt> hurts = new java.util.ArrayDeque<>();
    private final java.util.Deque<Kindness> kindnesses = new java.util.ArrayDeque<>();
    private final java.util.Deque<Touch> touches = new java.util.ArrayDeque<>();
    private final java.util.Deque<Buck> bucks = new java.util.ArrayDeque<>();
    private final java.util.Deque<Witness> witnesses = new java.util.ArrayDeque<>();
    private final java.util.Deque<Urged> urges = new java.util.ArrayDeque<>();
    private final java.util.Deque<Record> posted = new java.util.ArrayDeque<>();

    /** Posts a hurt; debug watchers see its severity against the body's max health. */
    public void deliver(AnimalHandle handle, Hurt hurt) {
        push(hurts, hurt);
        if (FaunaDebug.anyoneWatching()) {
            StimulusLog.note(handle.faunaId(), hurt, TouchSense.severity(hurt, handle.maxHealth()));
        }
    }

    /** The heard sounds, in arrival order, consumed by this drain; empty if none. */
    public List<HeardSound> drainSounds() {
        return drain(sounds);
    }

    /**
     * The hurts in arrival order, consumed by this drain; empty if none.
     */
    public List<Hurt> drainHurts() {
        return drain(hurts);
    }

    /** Posts a kindness shown to this body. */
    public void deliver(AnimalHandle handle, Kindness kindness) {
        push(kindnesses, kindness);
    }

    /**
     * The social sense: the body watches an act happen elsewhere. It is taken
     * only if the body's head is clear, it has a line of sight to the act, and
     * the act lies within its sight radius. Returns whether the witness saw.
     */
    public boolean deliver(AnimalHandle handle, Witness witness) {
        // Head and line of sight are checked from the eye, but the distance below is measured from
        // the body position.
        if (!handle.headClear() || !handle.sightLine(handle.eyePosition(), witness.position())) {
            return false;
        }
        double range = handle.species().senses().sightRadius();
        // Squared distances avoid a square root. An act exactly at the sight radius is still
        // taken.
        if (handle.bodyPosition().distanceToSqr(witness.position()) > range * range) {
            return false;
        }
        push(witnesses, witness);
        return true;
    }

    /** The watched acts, in arrival order, consumed by this drain; empty if none. */
    public List<Witness> drainWitnesses() {
        return drain(witnesses);
    }

    public List<Kindness> drainKindnesses() {
        return drain(kindnesses);
    }

    /** Posts a touch felt by this body. */
    public void deliver(AnimalHandle handle, Touch touch) {
        push(touches, touch);
    }

    public List<Touch> drainTouches() {
        return drain(touches);
    }

    /** Posts a buck. */
    public void deliver(AnimalHandle handle, Buck buck) {
        push(bucks, buck);
    }

    public List<Buck> drainBucks() {
        return drain(bucks);
    }

    /** Posts an urge. */
    public void deliver(AnimalHandle handle, Urged urged) {
        push(urges, urged);
    }

    public List<Urged> drainUrges() {
        return drain(urges);
    }

    /**
     * The door for every other stimulus record. The kinds that have their own
     * typed {@code deliver} door are refused here, so a stimulus never reaches
     * a mind twice.
     */
    public void post(AnimalHandle handle, Record stimulus) {
        // Typed kinds are refused here, so none can sit both in its own queue and in the posted
        // queue. A wrong door throws rather than silently dropping the stimulus.
        if (stimulus instanceof HeardSound || stimulus instanceof Hurt || stimulus instanceof Kindness
                || stimulus instanceof Touch
                || stimulus instanceof Buck
                || stimulus instanceof Witness
                || stimulus instanceof Urged) {
            throw new IllegalArgumentException(stimulus.getClass().getSimpleName()
                    + " has its own door; the core reads it");
        }
        push(posted, stimulus);
    }

    public List<Record> drainPosted() {
        return drain(posted);
    }

    /**
     * How strongly a heard sound would have been heard — in [0, 1], the same
     * reading {@link #deliver(AnimalHandle, HeardSound)} makes: 0 at the edge
     * of hearing, 1 close by.
     */
    public float strengthOf(AnimalHandle handle, HeardSound sound) {
        return HearingSense.strength(handle.species().senses(), handle.velocity().length(), sound);
    }

    private static <T> void push(java.util.Deque<T> queue, T value) {
        // At capacity the oldest entry goes first. With a capacity of 16, the 17th undrained
        // delivery drops the first.
        if (queue.size() >= SenseTuning.STIMULUS_INBOX) {
            queue.pollFirst();
        }
        queue.addLast(value);
    }

    private static <T> List<T> drain(java.util.Deque<T> queue) {
        if (queue.isEmpty()) {
            return List.of();
        }
        // Copy before clearing so the caller keeps the entries, in arrival order. An empty queue
        // returns the shared immutable List.of() instead, so callers should not add to what a
        // drain returns.
        List<T> out = new java.util.ArrayList<>(queue);
        queue.clear();
        return out;
    }

}
