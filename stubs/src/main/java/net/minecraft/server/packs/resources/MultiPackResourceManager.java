// Stand-in for Minecraft's net.minecraft.server.packs.resources.MultiPackResourceManager: resources of one pack type over a list of packs.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.mojang.logging.LogUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.PackSource;
import org.slf4j.Logger;

/** Later packs in the list override earlier ones. */
public class MultiPackResourceManager implements ResourceManager, AutoCloseable {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final PackType type;
    private final List<PackResources> packs;

    /**
     * Pack filter sections are not read here, unlike the game, which uses them to hide matching
     * resources of earlier packs.
     */
    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    /**
     * Stand-in helper: one pack per classpath root (folder or jar) that has an assets/ or data/
     * folder (by {@code type}), found through the class loader and java.class.path.
     */
    public static MultiPackResourceManager fromClasspath(PackType type) {
        return new MultiPackResourceManager(type, classpathPacks(type));
    }

    public static List<PackResources> classpathPacks(PackType type) {
        Set<Path> roots = new LinkedHashSet<>();
        String dir = type.getDirectory();
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = MultiPackResourceManager.class.getClassLoader();
            Enumeration<URL> urls = cl.getResources(dir);
            while (urls.hasMoreElements()) {
                Path root = rootOf(urls.nextElement(), dir);
                if (root != null) roots.add(root);
            }
        } catch (IOException e) {
            LOGGER.warn("Could not list classpath {} roots", dir, e);
        }
        String cp = System.getProperty("java.class.path", "");
        for (String entry : cp.split(java.io.File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            Path p = Paths.get(entry).toAbsolutePath().normalize();
            if (Files.isDirectory(p) ? Files.isDirectory(p.resolve(dir)) : hasEntry(p, dir + "/")) roots.add(p);
        }
        List<PackResources> out = new ArrayList<>();
        int i = 0;
        for (Path root : roots) {
            PackLocationInfo info = new PackLocationInfo("classpath/" + (i++) + "/" + root.getFileName(), Component.literal(root.toString()), PackSource.BUILT_IN, Optional.empty());
            try {
                out.add(PathPackResources.open(info, root));
            } catch (IOException e) {
                LOGGER.warn("Could not open classpath root {}", root, e);
            }
        }
        return out;
    }

    private static Path rootOf(URL url, String dir) {
        try {
            if ("file".equals(url.getProtocol())) {
                return Paths.get(url.toURI()).getParent().toAbsolutePath().normalize();
            }
            if ("jar".equals(url.getProtocol())) {
                String spec = url.getPath();
                int bang = spec.indexOf("!/");
                if (bang < 0) return null;
                return Paths.get(new URL(spec.substring(0, bang)).toURI()).toAbsolutePath().normalize();
            }
        } catch (URISyntaxException | IOException | RuntimeException e) {
            LOGGER.debug("Skipping classpath root {}", url, e);
        }
        return null;
    }

    private static boolean hasEntry(Path archive, String prefix) {
        if (!Files.isRegularFile(archive)) return false;
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(archive.toFile())) {
            return zip.stream().anyMatch(e -> e.getName().startsWith(prefix));
        } catch (IOException e) {
            return false;
        }
    }

    public PackType type() { return type; }

    @Override
    public Set<String> getNamespaces() {
        Set<String> out = new LinkedHashSet<>();
        for (PackResources p : packs) out.addAll(p.getNamespaces(type));
        return out;
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            PackResources p = packs.get(i);
            IoSupplier<InputStream> s = p.getResource(type, location);
            // The resource gets no metadata from a sibling .mcmeta file, which the game attaches.
            if (s != null) return Optional.of(new Resource(p, s));
        }
        return Optional.empty();
    }

    @Override
    public List<Resource> getResourceStack(ResourceLocation location) {
        List<Resource> out = new ArrayList<>();
        for (PackResources p : packs) {
            IoSupplier<InputStream> s = p.getResource(type, location);
            if (s != null) out.add(new Resource(p, s));
        }
        return out;
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        for (PackResources p : packs) {
            for (String ns : p.getNamespaces(type)) {
                p.listResources(type, ns, path, (id, supplier) -> {
                    if (filter.test(id)) out.put(id, new Resource(p, supplier));
                });
            }
        }
        return out;
    }

    @Override
    public Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> out = new TreeMap<>();
        for (PackResources p : packs) {
            for (String ns : p.getNamespaces(type)) {
                p.listResources(type, ns, path, (id, supplier) -> {
                    if (filter.test(id)) out.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(p, supplier));
                });
            }
        }
        return out;
    }

    @Override
    public Stream<PackResources> listPacks() { return packs.stream(); }

    @Override
    public void close() { packs.forEach(PackResources::close); }
}
