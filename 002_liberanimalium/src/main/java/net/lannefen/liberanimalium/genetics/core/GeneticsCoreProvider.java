/*
 * Serves the assets held in memory by GeneticsSequenceBuffer for one namespace as a built-in
 * client resource pack placed at the top. pack() hands Packs.create a supplier that builds a
 * provider. getResource and listResources ask the buffer which paths exist, and each stream
 * supplier fetches its bytes through GeneticsSequenceBuffer.read only when it is opened.
 * getNamespaces reports the namespace only once GeneticsSequenceBuffer.install has been called for
 * it. The pack metadata is built in code, using the game's current client pack version.
 */
package net.lannefen.liberanimalium.genetics.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Optional;
import java.util.Set;

import net.lannefen.liberanimalium.compat.Packs;
import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A built-in client resource pack, placed at {@code TOP}, that serves the assets held in memory by
 *  {@link GeneticsSequenceBuffer} for one namespace. */
public class GeneticsCoreProvider implements PackResources {

	private final String namespace;

	public GeneticsCoreProvider(String namespace) {
		this.namespace = namespace;
	}

	/**
	 * For example, the namespace "foo" gives "foo_genetics_core"; pack() and location() both use
	 * this, so they name the same pack.
	 */
	public static String packId(String namespace) {
		return namespace + "_genetics_core";
	}

	@Nullable
	public static Pack pack(String namespace) {
		return Packs.create(packId(namespace), title(namespace), true, Packs.fixed(() -> new GeneticsCoreProvider(namespace)),
				PackType.CLIENT_RESOURCES, Pack.Position.TOP, PackSource.BUILT_IN);
	}

	private static Component title(String namespace) {
		return Component.translatable("liberanimalium.pack.genetics_core", namespace);
	}

	/**
	 * Both checks must pass, so a path the buffer holds is still refused when the location asks
	 * for another namespace.
	 */
	private boolean serves(ResourceLocation location) {
		return location.getNamespace().equals(namespace) && GeneticsSequenceBuffer.has(namespace, location.getPath());
	}

	/**
	 * The bytes are fetched each time the supplier is called, not when the resource is found or
	 * listed.
	 */
	private IoSupplier<InputStream> opener(String path) {
		return () -> new ByteArrayInputStream(GeneticsSequenceBuffer.read(namespace, path));
	}

	@Nullable
	@Override
	public IoSupplier<InputStream> getRootResource(@NotNull String... names) {
		// There are no root files; the pack description comes from getMetadataSection instead.
		return null;
	}

	@Nullable
	@Override
	public IoSupplier<InputStream> getResource(@NotNull PackType packType, @NotNull ResourceLocation location) {
		return packType == PackType.CLIENT_RESOURCES && serves(location) ? opener(location.getPath()) : null;
	}

	@Override
	public void listResources(@NotNull PackType packType, @NotNull String namespace, @NotNull String prefix, @NotNull ResourceOutput output) {
		if (packType != PackType.CLIENT_RESOURCES || !namespace.equals(this.namespace)) return;
		// A trailing slash keeps sibling folders out: "textures" becomes "textures/", which
		// matches "textures/a.png" but not "texturesx/a.png".
		String folder = prefix.endsWith("/") ? prefix : prefix + "/";
		for (String path : GeneticsSequenceBuffer.paths(namespace)) {
			if (path.startsWith(folder)) output.accept(ResourceLocation.fromNamespaceAndPath(namespace, path), opener(path));
		}
	}

	@Override
	public @NotNull Set<String> getNamespaces(@NotNull PackType packType) {
		// namespaces() includes namespaces whose container was missing or failed, so the namespace
		// can be advertised while paths() is empty.
		return packType == PackType.CLIENT_RESOURCES && GeneticsSequenceBuffer.namespaces().contains(namespace)
				? Set.of(namespace) : Set.of();
	}

	@SuppressWarnings("unchecked")
	@Nullable
	@Override
	public <T> T getMetadataSection(@NotNull MetadataSectionSerializer<T> serializer) {
		// Only the "pack" section is answered; every other section name gets null.
		if (serializer.getMetadataSectionName().equals("pack")) {
			// The cast assumes that the serializer named "pack" produces a PackMetadataSection.
			return (T) new PackMetadataSection(title(namespace), SharedConstants.getCurrentVersion().getPackVersion(PackType.CLIENT_RESOURCES));
		}
		return null;
	}

	@Override
	public @NotNull PackLocationInfo location() {
		return new PackLocationInfo(packId(namespace), title(namespace), PackSource.BUILT_IN, Optional.empty());
	}

	/**
	 * Nothing to release, because the bytes belong to the store in GeneticsSequenceBuffer.
	 */
	@Override
	public void close() {
	}
}
