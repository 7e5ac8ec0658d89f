package net.lannefen.liberanimalium.ride.client;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.world.entity.Entity;

/**
 * Ride key maps per host namespace, looked up through the mount's host.
 */
public final class RideKeys {

    private RideKeys() {
    }

    /** One host's ride key map. A field left {@code null} is a key that host never had:
     *  it reads as {@code false} and nothing is drained for it. */
    public record Bound(KeyMapping sprint, KeyMapping primaryAbility, KeyMapping secondaryAbility,
                        KeyMapping freeCamera, KeyMapping dismount, KeyMapping flightHud,
                        KeyMapping grab, KeyMapping fins) {

        /** The seven-key shape, without fins. */
        public Bound(KeyMapping sprint, KeyMapping primaryAbility, KeyMapping secondaryAbility,
                     KeyMapping freeCamera, KeyMapping dismount, KeyMapping flightHud, KeyMapping grab) {
            this(sprint, primaryAbility, secondaryAbility, freeCamera, dismount, flightHud, grab, null);
        }

        /** The six-key shape, without grab or fins. */
        public Bound(KeyMapping sprint, KeyMapping primaryAbility, KeyMapping secondaryAbility,
                     KeyMapping freeCamera, KeyMapping dismount, KeyMapping flightHud) {
            this(sprint, primaryAbility, secondaryAbility, freeCamera, dismount, flightHud, null, null);
        }

        /** Consumes every pending click on this map's keys; the flight HUD key is left alone. */
        void drain() {
            // The flight HUD key is left out. The while loop consumes every queued click, and null
            // keys end at once because clicked() returns false.
            for (KeyMapping key : new KeyMapping[]{sprint, primaryAbility, secondaryAbility, freeCamera, dismount, grab, fins}) {
                while (clicked(key)) ;
            }
        }
    }

    /**
     * All keys null, so every read is false and drain() does nothing.
     */
    public static final Bound NONE = new Bound(null, null, null, null, null, null);

    /**
     * Synchronized for cross-thread put and get. Insertion order is kept, and rebinding a
     * namespace keeps its original place in all().
     */
    private static final Map<String, Bound> HOSTS = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * The display name of a movement key (0 left, 1 right, 2 forward, 3 back), read from the
     * live options; {@code null} for any other value.
     */
    @Nullable
    public static String moveKeyName(int dir) {
        Options options = Minecraft.getInstance().options;
        KeyMapping[] keys = {options.keyLeft, options.keyRight, options.keyUp, options.keyDown};
        // Index order is left, right, forward, back. Any other dir returns null.
        return dir >= 0 && dir < keys.length ? keys[dir].getTranslatedKeyMessage().getString() : null;
    }

    /**
     * Registers a host's key map under its namespace, replacing any earlier one.
     */
    public static void bind(String namespace, Bound keys) {
        HOSTS.put(namespace, keys);
    }

    /**
     * The key-map owner of a mount, resolved by {@link SpeciesAssets#hostOf}; {@code null}
     * for no mount.
     */
    public static String hostOf(@javax.annotation.Nullable Entity mount) {
        return mount == null ? null : SpeciesAssets.hostOf(mount);
    }

    /**
     * The mount's key map, or {@link #NONE} when there is no mount or nobody bound one for it.
     */
    public static Bound of(@javax.annotation.Nullable Entity mount) {
        String host = hostOf(mount);
        Bound keys = host == null ? null : HOSTS.get(host);
        // Never null: an unknown host or mount falls back to NONE.
        return keys == null ? NONE : keys;
    }

    /**
     * A snapshot of every bound key map.
     */
    public static Collection<Bound> all() {
        // Iterating a synchronizedMap view needs the map's lock. The copy lets callers iterate
        // without it.
        synchronized (HOSTS) {
            return List.copyOf(HOSTS.values());
        }
    }

    // Null-safe reads: any key may be absent.

    public static boolean down(@javax.annotation.Nullable KeyMapping key) {
        return key != null && key.isDown();
    }

    public static boolean clicked(@javax.annotation.Nullable KeyMapping key) {
        // Each call consumes at most one pending click.
        return key != null && key.consumeClick();
    }

    public static boolean onMouse(@javax.annotation.Nullable KeyMapping key, int button) {
        return key != null && key.matchesMouse(button);
    }
}
