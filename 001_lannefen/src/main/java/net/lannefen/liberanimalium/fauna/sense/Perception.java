package net.lannefen.liberanimalium.fauna.sense;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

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
 * One mob's sensory memory.
 *
 * <p>Each tick the body {@linkplain #scan scans} what is near, and the world
 * {@linkplain #deliver(AnimalHandle, HeardSound) delivers} stimuli to it. The
 * visual scan is replaced on every scan; delivered stimuli wait in bounded
 * inboxes until read.
 *
 * <p>Every stimulus accessor <em>drains</em> its inbox, so a stimulus is
 * examined once.
 *
 * <p>Scoring and gating live in {@link SightSense} / {@link HearingSense},
 * which take plain values: this class is where the handle's accessors are read.
 */
public final class Perception {

    /** A body scored by the sight model this tick. */
    public record Seen(SensedBody body, float score) {}

    /** The current visual scan; set by {@link #scan}, read until the next. */
    private List<Seen> visible = List.of();
    private List<SensedItem> items = List.of();
    /**
     * Bumped only by scan(). forget() rewrites visible without changing the serial.
     */
    private long scans;

    /**
     * The serial of the last {@link #scan} — a stamp a reader compares to know whether the
     * percept it holds is of a <em>later</em> instant.
     */
    public long scanSerial() {
        return scans;
    }

    /**
     * Stimuli that arrived since the last read. Bounded: at most
     * {@link SenseTuning#STIMULUS_INBOX} un-drained entries; beyond that the oldest is dropped.
     */
    private final Deque<HeardSound> sounds = new ArrayDeque<>();

    private final Deque<Hurt> hurts = new ArrayDeque<>();
    private final Deque<Kindness> kindnesses = new ArrayDeque<>();
    private final Deque<Touch> touches = new ArrayDeque<>();
    private final Deque<Buck> bucks = new ArrayDeque<>();
    private final Deque<Witness> witnesses = new ArrayDeque<>();
    private final Deque<Urged> urges = new ArrayDeque<>();

    /** Any other stimulus records handed in through {@link #post}. */
    private final Deque<Record> posted = new ArrayDeque<>();

    /**
     * Scan the world around {@code handle} and replace the visual perception with
     * everything scoring above zero. Items are scanned in the same moment; an
     * offered item is kept only if its holder is seen.
     */
    public void scan(AnimalHandle handle) {
        SpeciesProfile.Senses senses = handle.senses();
        Vec3 eye = handle.eyePosition();
        Vec3 facing = handle.sightDirection();
        List<SensedBody> candidates = handle.scanNearby(senses.sightRadius());
        // Only strictly positive scores are kept, so a body the sight model floors to zero is
        // absent from visible.
        List<Seen> found = new ArrayList<>(candidates.size());
        for (SensedBody body : candidates) {
            float score = SightSense.score(senses, eye, facing, body);
            if (score > SenseTuning.SEEN_THRESHOLD) {
                found.add(new Seen(body, score));
            }
        }
        // An unmodifiable snapshot. A reader still holding the previous list is unaffected when it
        // is replaced.
        visible = List.copyOf(found);
        // Ids of bodies seen this scan. An offered item counts only if its holder is among them,
        // which ties items to the same instant as visible.
        Set<UUID> seen = new HashSet<>();
        for (Seen s : found) {
            seen.add(s.body().id());
        }
        // This local shadows the field, hence the explicit this.items below.
        List<SensedItem> items = new ArrayList<>();
        for (SensedItem item : handle.scanItems(senses.sightRadius())) {
            // Non-offered items are kept whether or not anyone holding them is seen.
            if (item.offered() && !seen.contains(item.holder())) {
                continue;
            }
            items.add(item);
        }
        this.items = List.copyOf(items);
        // Incremented after both lists are replaced, so a changed serial always comes with a
        // complete new scan.
        scans++;
    }

    /** Items found by the last scan. */
    public List<SensedItem> items() {
        return items;
    }

    /** Bodies seen by the last scan. */
    public List<Seen> visible() {
        return visible;
    }

    /** Drop a body from the current visual perception. */
    public void forget(UUID id) {
        // Nothing seen: skip the copy. Items and the inboxes are never touched here.
        if (visible.isEmpty()) {
            return;
        }
        List<Seen> kept = new ArrayList<>(visible.size());
        for (Seen seen : visible) {
            if (!seen.body().id().equals(id)) {
                kept.add(seen);
            }
        }
        visible = List.copyOf(kept);
    }

    /**
     * Deliver a sound. Returns whether it was heard: a sound this body cannot hear
     * is not queued.
     */
    public boolean deliver(AnimalHandle handle, HeardSound sound) {
        // The listener's own speed feeds the hearing check, so moving affects what is heard.
        double ownSpeed = handle.velocity().length();
        if (!HearingSense.hears(handle.species().senses(), ownSpeed, sound)) {
            return false;
        }
        // Queued before logging. The log reads strength separately and cannot change whether the
        // sound is kept.
        push(sounds, sound);
        // Logged only while someone is watching; the payload is the strength it was heard at.
        if (FaunaDebug.anyoneWatching()) {
            StimulusLog.note(handle.faunaId(), sound, strengthOf(handle, sound));
        }
        return true;
    }

    /**
     * Deliver an injury. Always received: being hurt needs no line of sight.
     */
    public void deliver(AnimalHandle handle, Hurt hurt) {
        push(hurts, hurt);
        // Logged only while someone is watching; the payload is the hurt's severity.
        if (FaunaDebug.anyoneWatching()) {
            StimulusLog.note(handle.faunaId(), hurt, TouchSense.severity(hurt, handle.maxHealth()));
        }
    }

    /** Take the stimuli delivered since the last read. */
    public List<HeardSound> drainSounds() {
        return drain(sounds);
    }

    public List<Hurt> drainHurts() {
        return drain(hurts);
    }

    /** Deliver a kindness. */
    public void deliver(AnimalHandle handle, Kindness kindness) {
        push(kindnesses, kindness);
    }

    /**
     * Witness an event. Kept only when the head is clear, there is a sight line to it,
     * and it lies within sight radius; returns whether it was kept.
     */
    public boolean deliver(AnimalHandle handle, Witness witness) {
        // The sight line runs from the eye, but the range test uses the body position. Both
        // compare squared lengths, so no square root is taken.
        if (!handle.headClear() || !handle.sightLine(handle.eyePosition(), witness.position())) {
            return false;
        }
        double range = handle.species().senses().sightRadius();
        if (handle.bodyPosition().distanceToSqr(witness.position()) > range * range) {
            return false;
        }
        push(witnesses, witness);
        return true;
    }

    public List<Witness> drainWitnesses() {
        return drain(witnesses);
    }

    public List<Kindness> drainKindnesses() {
        return drain(kindnesses);
    }

    /**
     * Deliver a touch. Bounded and drained once, like the sound and hurt inboxes.
     * See {@link Touch}.
     */
    public void deliver(AnimalHandle handle, Touch touch) {
        push(touches, touch);
    }

    public List<Touch> drainTouches() {
        return drain(touches);
    }

    /** Deliver a buck. See {@link Buck}. */
    public void deliver(AnimalHandle handle, Buck buck) {
        push(bucks, buck);
    }

    public List<Buck> drainBucks() {
        return drain(bucks);
    }

    /**
     * Deliver an urge (see {@link Urged}). Bounded and drained once, like a touch.
     */
    public void deliver(AnimalHandle handle, Urged urged) {
        push(urges, urged);
    }

    public List<Urged> drainUrges() {
        return drain(urges);
    }

    /**
     * Post any other stimulus record. Kinds that have their own {@code deliver}
     * method are rejected.
     */
    public void post(AnimalHandle handle, Record stimulus) {
        // These kinds have their own deliver and drain. Posting them here would skip their gates
        // and leave them in an inbox their readers never drain.
        if (stimulus instanceof HeardSound || stimulus instanceof Hurt || stimulus instanceof Kindness || stimulus instanceof Touch
                || stimulus instanceof Buck || stimulus instanceof Witness || stimulus instanceof Urged) {
            throw new IllegalArgumentException(
                    stimulus.getClass().getSimpleName() + " has its own door; the core reads it");
        }
        push(posted, stimulus);
    }

    public List<Record> drainPosted() {
        return drain(posted);
    }

    /** How strongly this body hears a sound right now. */
    public float strengthOf(AnimalHandle handle, HeardSound sound) {
        return HearingSense.strength(handle.species().senses(), handle.velocity().length(), sound);
    }

    /**
     * Drop-oldest bound. With 16 queued, the 17th arrival evicts the first, so size never exceeds
     * STIMULUS_INBOX.
     */
    private static <T> void push(Deque<T> queue, T value) {
        if (queue.size() >= SenseTuning.STIMULUS_INBOX) {
            queue.pollFirst();
        }
        queue.addLast(value);
    }

    /**
     * An empty inbox returns a shared immutable empty list. Otherwise the result is a fresh list
     * in arrival order and the inbox is cleared.
     */
    private static <T> List<T> drain(Deque<T> queue) {
        if (queue.isEmpty()) {
            return List.of();
        }
        List<T> out = new ArrayList<>(queue);
        queue.clear();
        return out;
    }
}
