/*
 * Keeps a static registry from namespace to SequenceStore. install fills it once per namespace,
 * and the pack provider reads it through paths, has and read. A namespace without a store answers
 * with an empty set, false or null.
 */
package net.lannefen.liberanimalium.genetics.core;

import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/** Opened sequence containers, one store per {@code namespace}. */
public class GeneticsSequenceBuffer {

	/**
	 * Holds only namespaces whose container was read and decoded successfully.
	 */
	private static final Map<String, SequenceStore> STORES = new ConcurrentHashMap<>();
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * A namespace is added before its container is read, so a missing or failed container still
	 * blocks retries and still appears in namespaces().
	 */
	private static final Set<String> NAMESPACES = ConcurrentHashMap.newKeySet();

	/** Reads the container once per namespace; later calls for the same namespace do nothing, even when the first one found no
	 *  container or failed. */
	public static synchronized void install(String namespace, byte[] seed, Supplier<InputStream> container) {
		if (!NAMESPACES.add(namespace)) return;
		// A null stream from the supplier means there is no container; try-with-resources closes a
		// real one.
		try (InputStream in = container.get()) {
			if (in == null) {
				LOGGER.warn("[Genetics] Genetic Sequence Data not found for " + namespace + ". Using default datasets (normal in dev).");
				return;
			}
			// The whole container is kept in memory, so bodies can be decrypted later when they
			// are opened.
			SequenceStore store = SequenceStore.read(in.readAllBytes(), seed, namespace);
			STORES.put(namespace, store);
			LOGGER.debug("[Genetics] Loaded " + store.paths().size() + " genetic sequences for " + namespace + ".");
		} catch (Exception e) {
			// Failures in the header, key, decryption or index all end here and leave no store for
			// the namespace.
			LOGGER.error("[Genetics] Failed to initialize sequence buffers for " + namespace, e);
		}
	}

	public static Set<String> namespaces() {
		// The view is read-only but live, so namespaces installed later show up in it.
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

	@Nullable
	public static byte[] read(String namespace, String path) {
		SequenceStore store = STORES.get(namespace);
		return store == null ? null : store.open(path);
	}
}
