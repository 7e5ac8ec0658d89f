/*
 * Keeps one SequenceStore per namespace, built once by install from the bytes of the supplied
 * stream, the seed and the namespace, and answers path listings, presence checks and byte reads
 * against it. install is synchronized and records the namespace before loading, so a later call
 * for the same namespace returns at once even when the first call found no stream or failed. Such
 * a namespace still appears in namespaces() but has no store, so paths, has and read give an empty
 * set, false and null for it.
 */
package net.lannefen.liberanimalium.genetics.core;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.platform.Logs;

import org.slf4j.Logger;

public class GeneticsSequenceBuffer {

    private static final Map<String, SequenceStore> STORES = new ConcurrentHashMap<>();
    private static final Logger LOGGER = Logs.get();
    private static final Set<String> NAMESPACES = ConcurrentHashMap.newKeySet();

    public static synchronized void install(String namespace, byte[] seed, Supplier<InputStream> container) {
        if (!NAMESPACES.add(namespace)) {
            return;
        }
        // The stream is closed by try-with-resources; any exception from reading or parsing is
        // logged and leaves no store behind.
        try (InputStream in = container.get()) {
            if (in == null) {
                LOGGER.warn("[Genetics] Genetic Sequence Data not found for " + namespace + ". Using default datasets (normal in dev).");
                return;
            }
            SequenceStore store = SequenceStore.read(in.readAllBytes(), seed, namespace);
            STORES.put(namespace, store);
            LOGGER.debug("[Genetics] Loaded " + store.paths().size() + " genetic sequences for " + namespace + ".");
        } catch (Exception e) {
            LOGGER.error("[Genetics] Failed to initialize sequence buffers for " + namespace, e);
        }
    }

    public static Set<String> namespaces() {
        return Collections.unmodifiableSet(NAMESPACES);
    }

    public static Set<String> paths(String namespace) {
        SequenceStore store = STORES.get(namespace);
        return store == null ? Set.of() : store.paths();
    }

    public static boolean has(String namespace, String path) {
        SequenceStore store = STORES.get(namespace);
        return store != null && store.has(path);
    }

    public static @Nullable byte[] read(String namespace, String path) {
        SequenceStore store = STORES.get(namespace);
        return store == null ? null : store.open(path);
    }
}
