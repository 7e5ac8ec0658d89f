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

/** Cross-host asset resolution.

    - Texture ({@link ResourceLocation}): {@link #locate} is a first-match-in-order lookup
      through the resource manager with our own namespace as the fallback, so a host file
      overrides ours simply by living at a namespace checked first.
    - Data ({@link #open}): sealed bytes for the namespace when present, else the file
      read through that host's declared anchor class. */
public final class SpeciesAssets {

    /** Hosts in declaration order. Ours sits at the tail as the fallback, so the first
        registered host wins. */
    private static final List<String> HOSTS = new CopyOnWriteArrayList<>();

    /** namespace -> anchor class, for reading that host's own files. */
    private static final Map<String, Class<?>> ANCHORS = new ConcurrentHashMap<>();

    private SpeciesAssets() {}

    /** Registers a host namespace with the anchor class that locates its files. Idempotent. */
    public static void host(String hostNamespace, Class<?> anchor) {
        // The anchor is always replaced, while the host keeps the position of its first
        // registration.
        ANCHORS.put(hostNamespace, anchor);
        if (!HOSTS.contains(hostNamespace)) {
            HOSTS.add(hostNamespace);
        }
    }

    /** Register a host without anchoring it. Never overwrites an anchor already on record. */
    public static void host(String hostNamespace) {
        // Leaves ANCHORS untouched, so anchorFor answers with the caller for this namespace.
        if (!HOSTS.contains(hostNamespace)) {
            HOSTS.add(hostNamespace);
        }
    }

    /** {@code namespace}'s anchor class, or {@code caller} when none is on record. */
    public static Class<?> anchorFor(String namespace, Class<?> caller) {
        return ANCHORS.getOrDefault(namespace, caller);
    }

    /** Host namespaces in declaration order, without our own fallback. */
    public static List<String> hosts() {
        // An unmodifiable copy, so callers cannot reorder the chain.
        return List.copyOf(HOSTS);
    }

    // ---- per-creature host resolution ----------------------------------------------------
    // A species resolves to the host that registered it, so that host's own files win
    // before the global first-match order.

    /** entity type -> host, filled once per type. */
    private static final Map<EntityType<?>, String> TYPE_HOSTS = new ConcurrentHashMap<>();

    /** species id -> host, for callers that hold only a species id. */
    private static final Map<String, String> SPECIES_HOSTS = new ConcurrentHashMap<>();

    /** The namespace that registered this entity's type, or ours when it has no key.
        Memoized per entity type. */
    public static String hostOf(Entity creature) {
        return hostOf(creature.getType());
    }

    public static String hostOf(EntityType<?> type) {
        // Cached for good: invalidate does not clear TYPE_HOSTS, so a type's host never changes
        // after its first lookup.
        String known = TYPE_HOSTS.get(type);
        if (known != null) return known;
        ResourceLocation id = Regs.entityTypeKey(type);
        String host = id == null ? "liberanimalium" : id.getNamespace();
        TYPE_HOSTS.put(type, host);
        return host;
    }

    /** Records the host of a species id; the first host noted wins. */
    public static void noteSpecies(String id, String host) {
        SPECIES_HOSTS.putIfAbsent(id, host);
    }

    /** Null for ids never noted; callers then fall back to the global order. */
    @Nullable
    public static String hostOfSpecies(String id) {
        return SPECIES_HOSTS.get(id);
    }

    /** Registered hosts in load order, then ours. */
    public static List<String> namespaces() {
        List<String> chain = new ArrayList<>(HOSTS);
        // Ours is appended only when not already registered, so it appears once and keeps its
        // explicit position if it has one.
        if (!chain.contains("liberanimalium")) chain.add("liberanimalium");
        return chain;
    }

    /** Index {@code <namespace>:<path>} files of one family by path, hosts outranking ours.
        Namespaces absent from the chain rank after it. Two files under one id: the
        higher-ranked one is kept and the other is logged as ignored. */
    public static <T> Map<String, Map.Entry<ResourceLocation, T>> byId(Map<ResourceLocation, T> files, String what, org.slf4j.Logger log) {
        List<String> chain = namespaces();
        // ranked chain first, then namespace and path for ties
        List<Map.Entry<ResourceLocation, T>> ordered = new ArrayList<>(files.entrySet());
        ordered.sort(java.util.Comparator
                .comparingInt((Map.Entry<ResourceLocation, T> e) -> {
                    // Namespaces outside the chain rank at chain.size(), after every ranked one.
                    int rank = chain.indexOf(e.getKey().getNamespace());
                    return rank < 0 ? chain.size() : rank;
                })
                .thenComparing(e -> e.getKey().getNamespace())
                .thenComparing(e -> e.getKey().getPath()));
        // Insertion order follows the sorted ranks, so callers iterate the winners in chain order.
        Map<String, Map.Entry<ResourceLocation, T>> byId = new LinkedHashMap<>();
        for (var file : ordered) {
            // The id is the path alone, so the same path in two namespaces collides.
            String id = file.getKey().getPath();
            var kept = byId.get(id);
            if (kept != null) {
                log.warn("{} {} is ignored: {} already defines '{}'."
                        + " Override a host's file in the host's namespace.", what, file.getKey(), kept.getKey(), id);
                continue;
            }
            byId.put(id, file);
        }
        return byId;
    }

    /** First {@code <namespace>:<path>} that {@code exists} accepts, in declaration order:
        hosts as registered, then ours. Pure over the predicate so it is testable. */
    @Nullable
    public static ResourceLocation find(String path, Predicate<ResourceLocation> exists) {
        for (String ns : namespaces()) {
            ResourceLocation candidate = ResourceLocation.fromNamespaceAndPath(ns, path);
            if (exists.test(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /** Lookup cache, fallbacks included, so a known miss never re-walks the chain.
        Cleared by {@link #invalidate()}. */
    private static final Map<String, ResourceLocation> LOCATED = new ConcurrentHashMap<>();

    /** The texture to bind: first match in declaration order, our own path as the
        fallback when nothing claims it. */
    public static ResourceLocation locate(String path) {
        // The fallback is cached too, so a lookup made before resources load keeps answering with
        // ours until invalidate.
        return LOCATED.computeIfAbsent(path, p -> {
            ResourceLocation found = find(p, SpeciesAssets::clientHas);
            return found != null ? found : ResourceLocation.fromNamespaceAndPath("liberanimalium", p);
        });
    }

    /** Empty when no namespace actually ships the file; never answers with the placeholder. */
    public static Optional<ResourceLocation> findClient(String path) {
        ResourceLocation located = locate(path);
        // locate answers with our path even when no namespace has it, so existence is checked
        // again here.
        return clientHas(located) ? Optional.of(located) : Optional.empty();
    }

    /** Client-only: {@code ResourceManager} does not exist on a dedicated server.
        Kept out of {@link #find} so the predicate stays pure. */
    static boolean clientHas(ResourceLocation location) {
        try {
            // Any failure, such as no client or no resource manager yet, counts as absent.
            return Minecraft.getInstance().getResourceManager().getResource(location).isPresent();
        } catch (Exception notLoadedYet) {
            return false;
        }
    }

    /** The first namespace in the chain that has the file, opened as a stream; null when none does. */
    @Nullable
    public static InputStream open(Class<?> caller, String path) {
        // The caller owns the returned stream and must close it.
        for (String namespace : namespaces()) {
            InputStream stream = openIn(namespace, caller, path);
            if (stream != null) return stream;
        }
        return null;
    }

    /** Sealed bytes win when the namespace carries them, else the plain file via its anchor. */
    @Nullable
    private static InputStream openIn(String namespace, Class<?> caller, String path) {
        // Within each namespace, sealed bytes are tried before the plain file.
        byte[] sealed = GeneticsSequenceBuffer.read(namespace, path);
        if (sealed != null) return new ByteArrayInputStream(sealed);
        Class<?> anchor = SpeciesAssets.anchorFor(namespace, caller);
        // An absolute classpath path; getResourceAsStream gives null when the file is missing, so
        // the chain moves on.
        return anchor.getResourceAsStream("/assets/" + namespace + "/" + path);
    }

    // ---- species-scoped variants -------------------------------------------------------
    // A null host falls back to the global order.

    /** {@code host:path} when the host's own file exists, else the global chain. */
    public static ResourceLocation locateFor(@Nullable String hostNamespace, String path) {
        if (hostNamespace == null) return locate(path);
        // The "host:" prefix keeps scoped entries apart from bare-path keys in the shared cache.
        String key = hostNamespace + ":" + path;
        ResourceLocation located = LOCATED.get(key);
        if (located != null) return located;
        ResourceLocation found = findFor(hostNamespace, path, SpeciesAssets::clientHas);
        // locate never answers null, so a miss in both the host and the chain caches our path.
        if (found == null) found = locate(path);
        LOCATED.put(key, found);
        return found;
    }

    /** {@link #find} with the host's own file checked first. */
    @Nullable
    public static ResourceLocation findFor(@Nullable String hostNamespace, String path,
            Predicate<ResourceLocation> exists) {
        if (hostNamespace != null) {
            ResourceLocation own = ResourceLocation.fromNamespaceAndPath(hostNamespace, path);
            // A host that is also in the chain is tested again by find on a miss.
            if (exists.test(own)) return own;
        }
        return find(path, exists);
    }

    /** {@link #open} with the host's own file winning; falls through to the global chain. */
    @Nullable
    public static InputStream openFor(@Nullable String hostNamespace, Class<?> caller, String path) {
        if (hostNamespace != null) {
            InputStream own = openIn(hostNamespace, caller, path);
            if (own != null) return own;
        }
        return open(caller, path);
    }

    /** Empties the lookup cache and the baby-art cache, e.g. after a resource reload. */
    public static void invalidate() {
        LOCATED.clear();
        BabyArt.invalidate();
    }
}
