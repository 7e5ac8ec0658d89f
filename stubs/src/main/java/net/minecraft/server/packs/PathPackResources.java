// Stand-in for Minecraft's net.minecraft.server.packs.PathPackResources: a pack read from a folder or a zip/jar file.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * In the game this class serves folders only and zip packs use FilePackResources; this stub also
 * reads archives through a zip file system that close() releases.
 */
public class PathPackResources implements PackResources {
    private final PackLocationInfo location;
    private final Path root;
    @Nullable
    private final FileSystem ownedFileSystem;

    public PathPackResources(PackLocationInfo location, Path root) { this(location, root, null); }

    private PathPackResources(PackLocationInfo location, Path root, @Nullable FileSystem owned) {
        this.location = location;
        this.root = root;
        this.ownedFileSystem = owned;
    }

    /** A folder is read in place; a .zip/.jar file is opened as a file system (closed with this pack). */
    public static PathPackResources open(PackLocationInfo location, Path folderOrArchive) throws IOException {
        if (Files.isDirectory(folderOrArchive)) return new PathPackResources(location, folderOrArchive);
        FileSystem fs = FileSystems.newFileSystem(folderOrArchive);
        return new PathPackResources(location, fs.getPath("/"), fs);
    }

    public Path root() { return root; }

    /**
     * Splits on '/' and drops empty segments with no further check, whereas the game rejects
     * resource paths with '.' or '..' segments and returns null.
     */
    private static Path resolve(Path base, String... parts) {
        Path p = base;
        for (String part : parts) {
            for (String seg : part.split("/")) if (!seg.isEmpty()) p = p.resolve(seg);
        }
        return p;
    }

    @Nullable
    private static IoSupplier<InputStream> supplier(Path p) { return Files.isRegularFile(p) ? IoSupplier.create(p) : null; }

    @Nullable
    @Override
    public IoSupplier<InputStream> getRootResource(String... path) { return supplier(resolve(root, path)); }

    @Nullable
    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation loc) {
        return supplier(resolve(root, type.getDirectory(), loc.getNamespace(), loc.getPath()));
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Path nsRoot = resolve(root, type.getDirectory(), namespace);
        Path start = resolve(nsRoot, path);
        if (!Files.isDirectory(start)) return;
        List<Path> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(start)) {
            walk.filter(Files::isRegularFile).forEach(files::add);
        } catch (IOException e) {
            return;
        }
        for (Path f : files) {
            StringBuilder rel = new StringBuilder();
            for (Path seg : nsRoot.relativize(f)) {
                if (rel.length() > 0) rel.append('/');
                rel.append(seg.toString().replace("/", ""));
            }
            ResourceLocation id = ResourceLocation.tryBuild(namespace, rel.toString());
            if (id != null) output.accept(id, IoSupplier.create(f));
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> out = new LinkedHashSet<>();
        Path dir = resolve(root, type.getDirectory());
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> list = Files.list(dir)) {
            list.filter(Files::isDirectory).forEach(p -> {
                String name = p.getFileName().toString().replace("/", "");
                if (ResourceLocation.isValidNamespace(name)) out.add(name);
            });
        } catch (IOException ignored) {
        }
        return out;
    }

    @Nullable
    @Override
    public <T> T getMetadataSection(MetadataSectionSerializer<T> serializer) throws IOException {
        IoSupplier<InputStream> meta = getRootResource(PACK_META);
        if (meta == null) return null;
        try (Reader r = new java.io.InputStreamReader(meta.get(), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
            String name = serializer.getMetadataSectionName();
            return json.has(name) ? serializer.fromJson(json.getAsJsonObject(name)) : null;
        }
    }

    @Override
    public PackLocationInfo location() { return location; }

    @Override
    public void close() {
        if (ownedFileSystem != null) {
            try {
                ownedFileSystem.close();
            } catch (IOException | UnsupportedOperationException ignored) {
            }
        }
    }

    @Override
    public String toString() { return "PathPackResources[" + location.id() + " @ " + root + "]"; }
}
