// Stand-in host: finds the mods on the classpath (mods.toml ids and @Mod classes), as the real loader's discovery would.
package net.neoforged.fml.loading.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.neoforged.fml.common.Mod;

final class ModScanner {
    private static final byte[] MOD_DESCRIPTOR = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.US_ASCII);

    private final ClassLoader loader;
    private final List<String> problems = new ArrayList<>();

    ModScanner(ClassLoader loader) {
        this.loader = loader;
    }

    List<String> problems() {
        return problems;
    }

    /** Each META-INF/neoforge.mods.toml on the classpath, parsed, in classpath order; a file that cannot be read is a problem. */
    private void eachModsToml(BiConsumer<URL, CommentedConfig> read) {
        try {
            Enumeration<URL> resources = loader.getResources("META-INF/neoforge.mods.toml");
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    read.accept(url, TomlFormat.instance().createParser().parse(reader));
                } catch (IOException | RuntimeException e) {
                    problems.add(url + ": " + e);
                }
            }
        } catch (IOException e) {
            problems.add("reading neoforge.mods.toml: " + e);
        }
    }

    /** Mod ids declared in every META-INF/neoforge.mods.toml on the classpath, in classpath order. */
    Set<String> declaredModIds() {
        Set<String> ids = new LinkedHashSet<>();
        eachModsToml((url, toml) -> {
            if (!(toml.get("mods") instanceof List<?> list)) {
                problems.add(url + ": no [[mods]] table");
                return;
            }
            for (Object entry : list) {
                if (entry instanceof UnmodifiableConfig mod && mod.get("modId") instanceof String id) ids.add(id);
            }
        });
        return ids;
    }

    /** The enum extension files the mods name (enumExtensions = "..." in a [[mods]] entry), relative to their mods.toml's root. */
    List<URL> enumExtensionFiles() {
        List<URL> files = new ArrayList<>();
        eachModsToml((url, toml) -> {
            if (!(toml.get("mods") instanceof List<?> list)) return;
            for (Object entry : list) {
                if (entry instanceof UnmodifiableConfig mod && mod.get("enumExtensions") instanceof String path) {
                    try {
                        files.add(new URL(url, "../" + path));
                    } catch (java.net.MalformedURLException e) {
                        problems.add(url + ": " + e);
                    }
                }
            }
        });
        return files;
    }

    /** The mixin configs the mods name ([[mixins]] config = "..."), in classpath order. */
    List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        eachModsToml((url, toml) -> {
            if (!(toml.get("mixins") instanceof List<?> list)) return;
            for (Object entry : list) {
                if (entry instanceof UnmodifiableConfig mixin && mixin.get("config") instanceof String name) configs.add(name);
            }
        });
        return configs;
    }

    /** From every [[dependencies.<mod>]] with ordering AFTER/BEFORE: mod id -> the mod ids it must load after. */
    Map<String, Set<String>> loadAfter() {
        Map<String, Set<String>> after = new LinkedHashMap<>();
        eachModsToml((url, toml) -> {
            if (!(toml.get("dependencies") instanceof UnmodifiableConfig deps)) return;
            for (UnmodifiableConfig.Entry e : deps.entrySet()) {
                if (!(e.getValue() instanceof List<?> list)) continue;
                for (Object o : list) {
                    if (!(o instanceof UnmodifiableConfig dep) || !(dep.get("modId") instanceof String other)) continue;
                    // Only the ordering field is read, and only AFTER and BEFORE change the map.
                    // The dependency's type (required, optional, incompatible) and its side are
                    // ignored. The real loader also checks these fields and reports a missing
                    // required mod as an error.
                    String ordering = String.valueOf(dep.<Object>get("ordering"));
                    if (ordering.equals("AFTER")) after.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>()).add(other);
                    else if (ordering.equals("BEFORE")) after.computeIfAbsent(other, k -> new LinkedHashSet<>()).add(e.getKey());
                }
            }
        });
        return after;
    }

    /** Classes annotated @Mod on the classpath, by mod id (first one found wins). */
    Map<String, Class<?>> modClasses() {
        Map<String, Class<?>> found = new LinkedHashMap<>();
        // Like the real loader, scan the mod files: the folders or jars that hold a neoforge.mods.toml.
        Set<String> roots = new LinkedHashSet<>();
        try {
            Enumeration<URL> resources = loader.getResources("META-INF/neoforge.mods.toml");
            while (resources.hasMoreElements()) {
                String url = resources.nextElement().toString();
                String root = url.substring(0, url.length() - "META-INF/neoforge.mods.toml".length());
                if (root.startsWith("jar:")) root = root.substring(4, root.length() - 2);
                roots.add(Path.of(java.net.URI.create(root)).toString());
            }
        } catch (IOException | RuntimeException e) {
            problems.add("finding the mod files: " + e);
        }
        for (String entry : roots) {
            Path path = Path.of(entry);
            List<String> candidates = new ArrayList<>();
            try {
                if (Files.isDirectory(path)) scanDirectory(path, candidates);
                else if (entry.endsWith(".jar") && Files.isRegularFile(path)) scanJar(path, candidates);
            } catch (IOException e) {
                problems.add("scanning " + entry + ": " + e);
            }
            for (String className : candidates) {
                try {
                    Class<?> type = Class.forName(className, false, loader);
                    Mod mod = type.getAnnotation(Mod.class);
                    if (mod == null) continue;
                    Class<?> previous = found.putIfAbsent(mod.value(), type);
                    if (previous != null && previous != type) {
                        problems.add("mod id " + mod.value() + " claimed by " + previous.getName() + " and " + type.getName() + "; using the first");
                    }
                } catch (ReflectiveOperationException | LinkageError e) {
                    problems.add("loading " + className + ": " + e);
                }
            }
        }
        return found;
    }

    private void scanDirectory(Path root, List<String> out) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = file.toString();
                if (!name.endsWith(".class") || name.endsWith("module-info.class")) continue;
                if (containsModDescriptor(Files.readAllBytes(file))) {
                    String relative = root.relativize(file).toString().replace(File.separatorChar, '/');
                    out.add(toClassName(relative));
                }
            }
        }
    }

    private void scanJar(Path jar, List<String> out) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            Enumeration<JarEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                JarEntry e = entries.nextElement();
                String name = e.getName();
                if (!name.endsWith(".class") || name.endsWith("module-info.class") || name.startsWith("META-INF/")) continue;
                try (InputStream in = file.getInputStream(e)) {
                    if (containsModDescriptor(in.readAllBytes())) out.add(toClassName(name));
                }
            }
        }
    }

    private static String toClassName(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    static boolean containsModDescriptor(byte[] bytes) {
        outer:
        for (int i = 0; i <= bytes.length - MOD_DESCRIPTOR.length; i++) {
            for (int j = 0; j < MOD_DESCRIPTOR.length; j++) {
                if (bytes[i + j] != MOD_DESCRIPTOR[j]) continue outer;
            }
            return true;
        }
        return false;
    }
}
