package net.lannefen.liberanimalium.fauna.debug;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.fauna.api.HeardSound;
import net.lannefen.liberanimalium.fauna.api.Hurt;
import net.minecraft.world.phys.Vec3;

/**
 * The recent stimuli each animal received, kept only while someone watches ({@link FaunaDebug})
 * and read back as {@link FaunaSnapshot.Ping}s. A stimulus is stamped with the animal's age the
 * first time it is read, and drops out {@link #KEEP_TICKS} after that.
 */
public final class StimulusLog {

    /** How long a ping stays in the snapshot, in the animal's ticks. */
    static final int KEEP_TICKS = 60;
    /** Pings kept per animal; the oldest is dropped past this. */
    static final int CAP = 32;

    private static final class Entry {
        final boolean sound;
        final int kind;
        final Vec3 at;
        final float strength;
        long stamped = Long.MIN_VALUE;

        Entry(boolean sound, int kind, Vec3 at, float strength) {
            this.sound = sound;
            this.kind = kind;
            this.at = at;
            this.strength = strength;
        }
    }

    private static final Map<UUID, Deque<Entry>> LOG = new ConcurrentHashMap<>();

    private StimulusLog() {}

    /** A sound the animal heard, at the strength it was heard. */
    public static void note(UUID animal, HeardSound sound, float strength) {
        add(animal, new Entry(true, sound.kind().ordinal(), sound.position(), strength));
    }

    /** A hurt the animal took, at its severity. Hurts are light pings: no sound kind. */
    public static void note(UUID animal, Hurt hurt, float severity) {
        add(animal, new Entry(false, -1, hurt.position(), severity));
    }

    private static void add(UUID animal, Entry e) {
        Deque<Entry> q = LOG.computeIfAbsent(animal, k -> new ArrayDeque<>());
        synchronized (q) {
            q.addLast(e);
            while (q.size() > CAP) q.pollFirst();
        }
    }

    /** The animal's recent pings at its age {@code now}, oldest first. */
    public static List<FaunaSnapshot.Ping> pings(UUID animal, long now) {
        Deque<Entry> q = LOG.get(animal);
        if (q == null) return List.of();
        List<FaunaSnapshot.Ping> out = new ArrayList<>();
        synchronized (q) {
            q.removeIf(e -> e.stamped != Long.MIN_VALUE && now - e.stamped > KEEP_TICKS);
            for (Entry e : q) {
                if (e.stamped == Long.MIN_VALUE) e.stamped = now;
                out.add(new FaunaSnapshot.Ping(e.sound, e.kind, (float) e.at.x, (float) e.at.y, (float) e.at.z,
                        e.strength, (int) Math.max(0L, now - e.stamped)));
            }
        }
        return out;
    }

    /** Drop every animal's pings. */
    public static void clearAll() {
        LOG.clear();
    }
}
