package net.lannefen.liberanimalium.body;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.genetics.core.GeneticsSequenceBuffer;
import net.lannefen.liberanimalium.platform.registry.Regs;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.slf4j.Logger;

/**
 * The host-aware asset route. Each namespace is a <em>host</em> whose assets share the same relative layout;
 * a relative path is resolved against the registered hosts in order, with {@code faunaengine} as the fallback.
 * Relative asset paths contain no {@code ns:} literal, so the {@link ResourceLocation} is assembled in code.
 */
public final class SpeciesAssets {

    /** The registered asset hosts, in registration order. */
    private static final List<String> HOSTS = new CopyOnWriteArrayList<>();

    /**
     * Each registered host's anchor — a class in that host's jar, used to read the host's plain resources.
     * Hosts without one use the caller's class instead.
     */
    private static final Map<String, Class<?>> ANCHORS = new ConcurrentHashMap<>();

    /** Resolution cache, keyed by path (layered) or {@code host:path} (host-scoped). */
    private static final Map<String, ResourceLocation> LOCATED = new ConcurrentHashMap<>();

    private SpeciesAssets() {}

    /** Register {@code namespace} as an asset host without an anchor; idempotent. */
    public static void host(String namespace) {
        // Registration order is resolution priority: earlier hosts win.
        if (!HOSTS.contains(namespace)) HOSTS.add(namespace);
    }

    public static List<String> hosts() {
        // An immutable snapshot, so callers cannot change the host order.
        return List.copyOf(HOSTS);
    }

    /** Cache of entity type → host namespace. */
    private static final Map<EntityType<?>, String> TYPE_HOSTS = new ConcurrentHashMap<>();

    /** species-id → host namespace, as noted via {@link #noteSpecies}. */
    private static final Map<String, String> SPECIES_HOSTS = new ConcurrentHashMap<>();

    /**
     * The host namespace is the entity type's registry namespace. An unregistered type falls back to
     * {@code faunaengine}.
     */
    public static String hostOf(Entity creature) {
        return hostOf(creature.getType());
    }

    public static String hostOf(EntityType<?> type) {
        String known = TYPE_HOSTS.get(type);
        if (known != null) return known;
        ResourceLocation id = Regs.entityTypeKey(type);
        // An unregistered type is cached as faunaengine as well; invalidate() does not clear this
        // cache.
        String host = id == null ? "faunaengine" : id.getNamespace();
        TYPE_HOSTS.put(type, host);
        return host;
    }

    /** Note the host of a species; the first note for a species stands. */
    public static void noteSpecies(String species, String host) {
        // A later note with a different host is silently ignored.
        SPECIES_HOSTS.putIfAbsent(species, host);
    }

    /** The noted host namespace of a species id, or {@code null} if unnoted. */
    @Nullable public static String hostOfSpecies(String species) {
        return SPECIES_HOSTS.get(species);
    }

    /** The registered hosts in order, with {@code faunaengine} appended when it isn't registered. */
    public static List<String> namespaces() {
        List<String> out = new ArrayList<>(HOSTS);
        // faunaengine stays last unless it was registered, in which case it keeps its registration
        // position.
        if (!out.contains("faunaengine")) out.add("faunaengine");
        return out;
    }

    /**
     * Group files {@code ns:path → value} into {@code path → entry}. Files are ordered by {@link #namespaces()};
     * the first carrier of a path stands, and any later carrier of the same path is logged and ignored.
     */
    public static <T> Map<String, Map.Entry<ResourceLocation, T>> byId(Map<ResourceLocation, T> files, String what, Logger log) {
        List<String> order = namespaces();
        List<Map.Entry<ResourceLocation, T>> sorted = new ArrayList<>(files.entrySet());
        // Example: with order [a, b, faunaengine], namespace x ranks 3 and sorts after every known
        // host.
        sorted.sort(Comparator.<Map.Entry<ResourceLocation, T>>comparingInt(e -> {
                    int rank = order.indexOf(e.getKey().getNamespace());
                    return rank < 0 ? order.size() : rank;      // unknown namespace last, never dropped
                })
                .thenComparing(e -> e.getKey().getNamespace())  // ties: by namespace, then path
                .thenComparing(e -> e.getKey().getPath()));
        Map<String, Map.Entry<ResourceLocation, T>> out = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, T> file : sorted) {
            String id = file.getKey().getPath();
            Map.Entry<ResourceLocation, T> winner = out.get(id);
            if (winner != null) {
                log.warn("{} {} is ignored: {} already defines '{}'. Override a host's file in the host's namespace.",
                        what, file.getKey(), winner.getKey(), id);
                continue;
            }
            // Only the first carrier in sorted order is kept, so a higher-ranked host shadows
            // later ones for the same path.
            out.put(id, file);
        }
        return out;
    }

    // ------------------------------------------------------------------
    //  layered resolution — the first existing carrier in namespace order wins
    // ------------------------------------------------------------------

    /**
     * The first {@code ns:path} among {@link #namespaces()} that {@code exists}, or {@code null} if no layer
     * carries it.
     */
    @Nullable
    public static ResourceLocation find(String path, Predicate<ResourceLocation> exists) {
        for (String namespace : namespaces()) {
            ResourceLocation candidate = ResourceLocation.fromNamespaceAndPath(namespace, path);
            if (exists.test(candidate)) return candidate;
        }
        return null;
    }

    /** The cached layered resolve on the client; {@code faunaengine:path} when no layer carries the path. */
    public static ResourceLocation locate(String path) {
        // The fallback is cached like a real hit, so a path that no layer carries keeps resolving
        // to faunaengine:path until invalidate() runs, even if a resource pack adds it later.
        return LOCATED.computeIfAbsent(path, p -> {
            ResourceLocation found = find(p, SpeciesAssets::clientHas);
            return found != null ? found : ResourceLocation.fromNamespaceAndPath("faunaengine", p);
        });
    }

    /** {@link #locate}, present only if the client actually carries the resolved location. */
    public static Optional<ResourceLocation> findClient(String path) {
        // locate may return the unchecked faunaengine fallback, so presence is tested again here.
        ResourceLocation located = locate(path);
        return clientHas(located) ? Optional.of(located) : Optional.empty();
    }

    /** Present in the client's resource manager? Any failure yields {@code false} instead of an exception. */
    static boolean clientHas(ResourceLocation location) {
        // Any failure counts as absent, and locate then caches the fallback for that path.
        try {
            return Minecraft.getInstance().getResourceManager().getResource(location).isPresent();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The bytes of {@code path} from the first namespace in {@link #namespaces()} that carries it, or {@code null}
     * when none does.
     */
    @Nullable
    public static InputStream open(Class<?> anchor, String path) {
        for (String namespace : namespaces()) {
            InputStream in = openIn(namespace, anchor, path);
            // The caller owns the returned stream and must close it.
            if (in != null) return in;
        }
        return null;
    }

    /** The bytes of {@code path} under a single host — sealed first, plain second — or {@code null}. */
    @Nullable
    private static InputStream openIn(String namespace, Class<?> anchor, String path) {
        // Sealed bytes take precedence over a plain file at the same path.
        byte[] sealed = GeneticsSequenceBuffer.read(namespace, path);
        if (sealed != null) return new ByteArrayInputStream(sealed);
        // The leading '/' makes the name absolute within the anchor's loader, not relative to its
        // package.
        return anchorFor(namespace, anchor).getResourceAsStream("/assets/" + namespace + "/" + path);
    }

    /** The anchor registered for {@code namespace}, or {@code caller} when none is registered. */
    public static Class<?> anchorFor(String namespace, Class<?> caller) {
        return ANCHORS.getOrDefault(namespace, caller);
    }

    /** Register {@code anchor} as {@code namespace}'s content root and the namespace as a host. */
    public static void host(String namespace, Class<?> anchor) {
        // Re-registering replaces the anchor but keeps the host's original position in the order.
        ANCHORS.put(namespace, anchor);
        if (!HOSTS.contains(namespace)) HOSTS.add(namespace);
    }

    // ------------------------------------------------------------------
    //  host-scoped resolution — the host's own namespace first, then the layered set
    // ------------------------------------------------------------------

    /**
     * The host-scoped {@link #locate}: {@code host:path} first, then the layered resolve; cached. A {@code null}
     * host is exactly {@link #locate}.
     */
    public static ResourceLocation locateFor(@Nullable String host, String path) {
        if (host == null) return locate(path);
        // ResourceLocation paths cannot contain ':', so these keys never collide with the
        // plain-path keys that locate stores.
        String key = host + ":" + path;
        // Check-then-put instead of computeIfAbsent: the fallback calls locate, which writes to
        // this same map from inside the resolve. Two threads may both resolve one key, which
        // stores the same result.
        ResourceLocation known = LOCATED.get(key);
        if (known != null) return known;
        ResourceLocation found = findFor(host, path, SpeciesAssets::clientHas);
        // A miss under the host is cached under the host key too, as the layered result or the
        // faunaengine fallback.
        if (found == null) found = locate(path);
        LOCATED.put(key, found);
        return found;
    }

    /** {@code host:path} if it exists, else the layered {@link #find}. */
    @Nullable
    public static ResourceLocation findFor(@Nullable String host, String path, Predicate<ResourceLocation> exists) {
        if (host != null) {
            // The host is tried before the layered order, even when it ranks lower there or is not
            // registered at all.
            ResourceLocation own = ResourceLocation.fromNamespaceAndPath(host, path);
            if (exists.test(own)) return own;
        }
        return find(path, exists);
    }

    /** The host-scoped {@link #open}: the {@code host}'s bytes first, else the layered byte resolve. */
    @Nullable
    public static InputStream openFor(@Nullable String host, Class<?> anchor, String path) {
        if (host != null) {
            InputStream in = openIn(host, anchor, path);
            if (in != null) return in;
        }
        return open(anchor, path);
    }

    /** Drop the resolution cache so the next lookups resolve again. */
    public static void invalidate() {
        // Only path resolution is reset; type and species host caches persist.
        LOCATED.clear();
    }
}
