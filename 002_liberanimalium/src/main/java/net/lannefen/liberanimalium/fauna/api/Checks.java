package net.lannefen.liberanimalium.fauna.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/// The taming-check registry, keyed by id in registration order. The core checks
/// ([#MEAL], [#TOUCH], [#MOUNT], [#APPROACH]) ship registered; checks added later must
/// carry a namespace (`<namespace>:<id>`).
public final class Checks {

    /**
     * LinkedHashMap keeps registration order for all(). The map is not thread-safe itself, so
     * every access goes through a synchronized method.
     */
    private static final Map<String, Check> BY_ID = new LinkedHashMap<>();

    /// Feeding, fed by hand or by a dropped item.
    public static final Check MEAL = register(Check.of("meal", Check.Engagement.FEEDING)
            .fedBy(Delivery.HAND, Delivery.DROPPED));
    /// Touch, holding 60 ticks.
    public static final Check TOUCH = register(Check.of("touch", Check.Engagement.TOUCH).holding(60));
    /// Mounting, with no delivery feed.
    public static final Check MOUNT = register(Check.of("mount", Check.Engagement.RODEO));
    /**
     * Static initializers run top to bottom, so these four register while librarySealed still
     * holds its default false and their bare ids pass. Moving the librarySealed field above them
     * would make class loading throw.
     */
    public static final Check APPROACH = register(Check.of("approach", Check.Engagement.APPROACH));

    // Set after the core checks above are registered; from then on ids need a namespace.
    private static boolean librarySealed = true;

    private Checks() {
    }

    /// Adds a taming check to the registry. Once the core checks are registered, an id
    /// must be namespaced. Registering a check equal to one already registered returns
    /// the registered one.
    ///
    /// @param check the check to register
    /// @return the registered check
    /// @throws IllegalArgumentException if the id carries no namespace
    /// @throws IllegalStateException    if a different check is already registered under this id
    public static synchronized Check register(Check check) {
        // A colon anywhere in the id counts as a namespace; the id is not parsed further.
        if (librarySealed && check.id().indexOf(':') < 0)
            throw new IllegalArgumentException(
                    "a host's taming check names its namespace: <namespace>:" + check.id());
        // No lowercasing is needed here, because the Check constructor already demands a lowercase
        // id.
        Check known = BY_ID.get(check.id());
        if (known != null) {
            // Records compare every component. Re-registering with different hold ticks or feeds
            // therefore throws, even when the engagement matches.
            if (known.equals(check)) return known;
            throw new IllegalStateException("taming check '" + check.id()
                    + "' is already registered as " + known
                    + " (" + known.engages() + ") and cannot also be " + check.engages());
        }
        BY_ID.put(check.id(), check);
        return check;
    }

    /// @param id the check's id, any case
    /// @return the check bound to that id, or empty if none is
    public static synchronized Optional<Check> byId(@Nullable String id) {
        if (id == null) return Optional.empty();
        // Lowercasing lets "MEAL" find meal. No namespace is tried here.
        return Optional.ofNullable(BY_ID.get(id.toLowerCase(Locale.ROOT)));
    }

    /// Resolves an id: a bare id tries `namespace:id` first, then the id itself; a
    /// qualified id is taken literally.
    ///
    /// @param id        the check's id, any case
    /// @param namespace the namespace to try first, or null
    /// @return the check the id names
    public static synchronized Optional<Check> resolve(@Nullable String id, @Nullable String namespace) {
        if (id == null) return Optional.empty();
        String bare = id.toLowerCase(Locale.ROOT);
        // Example: resolve("Trot", "herd") tries herd:trot first, then trot.
        if (namespace != null && bare.indexOf(':') < 0) {
            Check own = BY_ID.get(namespace + ':' + bare);
            if (own != null) return Optional.of(own);
        }
        return Optional.ofNullable(BY_ID.get(bare));
    }

    /// @return every registered check, in registration order
    public static synchronized List<Check> all() {
        // A snapshot copy, so checks registered afterwards do not show up in a list already
        // returned.
        return Collections.unmodifiableList(new ArrayList<>(BY_ID.values()));
    }
}
