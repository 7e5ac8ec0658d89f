package net.lannefen.liberanimalium.ride.client;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.platform.client.KeyContext;
import net.lannefen.liberanimalium.qte.client.ClientQteState;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Client-side key bindings a mount reads: sprint, abilities, free camera, dismount, the flight HUD,
 * grab and the QTE struggle letters. A {@link Bound} holds one host's set of keys.
 *
 * Bindings resolve by host namespace through {@link net.lannefen.liberanimalium.body.SpeciesAssets#hostOf}.
 */
public final class RideKeys {

    private RideKeys() {
    }

    /**
     * Any key may be null, and every helper below treats a null key as unbound. The letters array
     * itself must not be null.
     */
    public record Bound(KeyMapping sprint, KeyMapping primaryAbility, KeyMapping secondaryAbility,
                        KeyMapping freeCamera, KeyMapping dismount,
                        KeyMapping flightHud, KeyMapping[] struggleLetters, KeyMapping grab) {

        /** Convenience constructor without grab key. */
        public Bound(KeyMapping sprint, KeyMapping primaryAbility, KeyMapping secondaryAbility,
                     KeyMapping freeCamera, KeyMapping dismount,
                     KeyMapping flightHud, KeyMapping[] struggleLetters) {
            this(sprint, primaryAbility, secondaryAbility, freeCamera, dismount, flightHud, struggleLetters, null);
        }

        /** Consumes every queued click on the action keys and the struggle letters. */
        void drain() {
            // Loops until no click is left queued. flightHud is not in this list, so its clicks
            // stay queued.
            for (KeyMapping key : new KeyMapping[]{sprint, primaryAbility, secondaryAbility, freeCamera, dismount, grab}) {
                while (RideKeys.clicked(key)) {
                }
            }
            for (KeyMapping k : struggleLetters) {
                while (RideKeys.clicked(k)) {
                }
            }
        }
    }

    /** Every action unbound: a host that declares no key for a slot simply loses that action. */
    public static final Bound NONE = new Bound(null, null, null, null, null, null, new KeyMapping[0]);

    /**
     * Insertion order is kept. Iterating the values must happen while holding the map's lock.
     */
    private static final Map<String, Bound> HOSTS = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Active while the player's vehicle has a taming circle QTE running. */
    public static final KeyContext STRUGGLE = KeyContext.custom(() -> {
        LocalPlayer me = Minecraft.getInstance().player;
        return me != null && me.getVehicle() != null
                && ClientQteState.tameCircleActiveFor(me.getVehicle().getId());
    });

    /**
     * When a struggle letter matches the pressed key, clears the queued clicks and held state of every
     * other key mapping that matches the same key.
     */
    static void silenceShared(Bound bound, int keyId, int scanCode) {
        List<KeyMapping> letters = Arrays.asList(bound.struggleLetters());
        // Acts only when the pressed key belongs to a struggle letter. The letters themselves keep
        // their click.
        if (letters.stream().noneMatch(q -> q != null && q.matches(keyId, scanCode))) {
            return;
        }
        for (KeyMapping other : Minecraft.getInstance().options.keyMappings) {
            if (letters.contains(other) || !other.matches(keyId, scanCode)) {
                continue;
            }
            while (other.consumeClick()) {
            }
            // Also releases the held state, so down() reads false for the shadowed action.
            other.setDown(false);
        }
    }

    /** Clears the queued clicks and held state of every other key mapping bound to the same key as a struggle letter. */
    static void silenceActiveStruggle(Bound bound) {
        if (bound.struggleLetters().length == 0) return;
        List<KeyMapping> letters = Arrays.asList(bound.struggleLetters());
        for (KeyMapping letter : bound.struggleLetters()) {
            if (letter != null) {
                for (KeyMapping other : Minecraft.getInstance().options.keyMappings) {
                    // same() compares the bound key, so every mapping sharing a letter's key is
                    // silenced whether or not it was pressed.
                    if (letters.contains(other) || !other.same(letter)) continue;
                    while (other.consumeClick()) {
                    }
                    other.setDown(false);
                }
            }
        }
    }

    /** Binds the keys for {@code namespace}. */
    public static void bind(String namespace, Bound bound) {
        // A second bind for the same namespace replaces the first.
        HOSTS.put(namespace, bound);
    }

    /** The host namespace of {@code mount}, or null for a null mount. */
    public static String hostOf(Entity mount) {
        return mount == null ? null : SpeciesAssets.hostOf(mount);
    }

    /** The keys for {@code mount}; {@link #NONE} when there is no mount or its host has no keys. */
    public static Bound of(Entity mount) {
        String host = hostOf(mount);
        Bound bound = host == null ? null : HOSTS.get(host);
        return bound != null ? bound : NONE;
    }

    /** A snapshot of every host's keys. */
    public static Collection<Bound> all() {
        synchronized (HOSTS) {
            // Copies under the lock to get a stable snapshot. List.copyOf rejects null elements,
            // so a null Bound must never be bound.
            return List.copyOf(HOSTS.values());
        }
    }

    /** Whether {@code key} is held; a null key reads not-held. */
    public static boolean down(KeyMapping key) {
        return key != null && key.isDown();
    }

    /** Consumes one queued click on {@code key}; a null key has none. */
    public static boolean clicked(KeyMapping key) {
        return key != null && key.consumeClick();
    }

    /** Whether mouse {@code button} triggers {@code key}; false for a null key. */
    public static boolean onMouse(KeyMapping key, int button) {
        return key != null && key.matchesMouse(button);
    }
}
